/*
 * Maps scan records between an in-memory bean and Android SQLite rows. record2value copies a
 * RecordItem's fields into ContentValues keyed by the column-name constants, and value2record
 * reads them back from a Cursor row by the same names. createTable builds the create-table SQL
 * from the same constants. Because both directions share one set of name strings, renaming a
 * constant changes the key used on write and on read together. RecordItem is a plain mutable
 * holder with no validation, and its toString renders it as JSON through Gson.
 */
package com.obravex.checkout.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

public class RecordTable {

    /**
     * Name of the table targeted by the statement that createTable builds.
     */
    public static final String TABLE_NAME = "record";

    /**
     * Each constant is both the literal SQL column name and the ContentValues/Cursor key, so
     * editing one string changes the stored column name for every mapper that uses it.
     */
    public static final String RECORD_PUID = "puid";
    public static final String RECORD_DUID = "duid";
    public static final String RECORD_SCANDATE = "scanDate";
    public static final String RECORD_SCANSTATUS = "scanStatus";
    /**
     * Upload status appears in createTable but is neither written by record2value nor read by
     * value2record, so mapping a RecordItem leaves that column to whatever other code stores
     * there.
     */
    public static final String RECORD_UPLOADSTATUS = "uploadStatus";
    public static final String RECORD_BARCODE = "barcode";
    public static final String RECORD_VALUE = "value";
    public static final String RECORD_TYPE = "type";
    public static final String RECORD_ACCOUNT = "account";
    public static final String RECORD_ACTION = "action";
    public static final String RECORD_MAILTO = "mailto";
    public static final String RECORD_REDEEM_ITEM = "redeemItem";
    public static final String RECORD_REDEEM_NAME = "redeemName";
    public static final String RECORD_MODIFICATION = "modification";
    public static final String RECORD_CREATE_TIME = "createTime";
    public static final String RECORD_PASS_NAME = "passName";
    public static final String RECORD_PINCODE = "pincode";
    public static final String RECORD_PASS_SNAPSHOT = "passSnapShot";

    /**
     * Copies every RecordItem field except upload status into a new ContentValues instance.
     * ContentValues.put accepts null Strings, so a null field is stored as SQL NULL. scanDate goes
     * in as a long, and scanStatus and type go in as ints. A null recordItem throws
     * NullPointerException at the first getter.
     */
    public static ContentValues record2value(RecordItem recordItem){
        ContentValues cv = new ContentValues();
        cv.put(RECORD_PUID,recordItem.getPuid());
        cv.put(RECORD_DUID,recordItem.getDuid());
        cv.put(RECORD_SCANDATE,recordItem.getScanDate());
        cv.put(RECORD_SCANSTATUS,recordItem.getScanStatus());
        cv.put(RECORD_BARCODE,recordItem.getBarcode());
        cv.put(RECORD_VALUE,recordItem.getValue());
        cv.put(RECORD_TYPE,recordItem.getType());
        cv.put(RECORD_ACCOUNT,recordItem.getAccount());
        cv.put(RECORD_ACTION,recordItem.getAction());
        cv.put(RECORD_MAILTO,recordItem.getMailto());
        cv.put(RECORD_REDEEM_ITEM,recordItem.getRedeemItem());
        cv.put(RECORD_REDEEM_NAME,recordItem.getRedeemName());
        cv.put(RECORD_MODIFICATION,recordItem.getModification());
        cv.put(RECORD_CREATE_TIME,recordItem.getCreateTime());
        cv.put(RECORD_PASS_NAME,recordItem.getPassName());
        cv.put(RECORD_PASS_SNAPSHOT,recordItem.getSnapShot());
        return cv;
    }

    /**
     * Reads only the cursor's current row, so the caller must first move the cursor onto a valid
     * row. Each column is looked up by name with getColumnIndex, so column order in the projection
     * doesn't matter, but every named column must be present in it. A fresh RecordItem is returned
     * on each call.
     */
    public static RecordItem value2record(Cursor cursor){
        RecordItem recordItem = new RecordItem();
        recordItem.setPuid(cursor.getString(cursor.getColumnIndex(RECORD_PUID)));
        recordItem.setDuid(cursor.getString(cursor.getColumnIndex(RECORD_DUID)));
        recordItem.setScanDate(cursor.getLong(cursor.getColumnIndex(RECORD_SCANDATE)));
        recordItem.setScanStatus(cursor.getInt(cursor.getColumnIndex(RECORD_SCANSTATUS)));
        recordItem.setBarcode(cursor.getString(cursor.getColumnIndex(RECORD_BARCODE)));
        recordItem.setValue(cursor.getString(cursor.getColumnIndex(RECORD_VALUE)));
        recordItem.setType(cursor.getInt(cursor.getColumnIndex(RECORD_TYPE)));
        recordItem.setAccount(cursor.getString(cursor.getColumnIndex(RECORD_ACCOUNT)));
        recordItem.setAction(cursor.getString(cursor.getColumnIndex(RECORD_ACTION)));
        recordItem.setMailto(cursor.getString(cursor.getColumnIndex(RECORD_MAILTO)));
        recordItem.setRedeemItem(cursor.getString(cursor.getColumnIndex(RECORD_REDEEM_ITEM)));
        recordItem.setRedeemName(cursor.getString(cursor.getColumnIndex(RECORD_REDEEM_NAME)));
        recordItem.setModification(cursor.getString(cursor.getColumnIndex(RECORD_MODIFICATION)));
        recordItem.setCreateTime(cursor.getString(cursor.getColumnIndex(RECORD_CREATE_TIME)));
        recordItem.setPassName(cursor.getString(cursor.getColumnIndex(RECORD_PASS_NAME)));
        recordItem.setSnapShot(cursor.getString(cursor.getColumnIndex(RECORD_PASS_SNAPSHOT)));
        return recordItem;
    }

    /**
     * Builds the create statement with an autoincrement _id primary key plus four columns, giving
     * for example "create table if not exists record(_id integer primary key autoincrement,barcode
     * varchar,scanDate bigint,scanStatus varchar,uploadStatus varchar)". Because of "if not
     * exists", running it against an existing table does nothing and adds no columns.
     */
    public static String createTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(TABLE_NAME);
        sb.append("(");
        sb.append("_id");
        sb.append(" integer primary key autoincrement,");

        sb.append(RECORD_BARCODE);
        sb.append(" varchar,");

        sb.append(RECORD_SCANDATE);
        sb.append(" bigint,");

        sb.append(RECORD_SCANSTATUS);
        sb.append(" varchar,");

        sb.append(RECORD_UPLOADSTATUS);
        // The last column has no trailing comma because the closing parenthesis follows directly.
        sb.append(" varchar");

        sb.append(")");

        return sb.toString();
    }

    /**
     * Mutable bean filled field by field through its setters. The no-argument constructor leaves
     * every String null and the numeric fields 0 until set.
     */
    public static class RecordItem {

        private String puid;
        private String duid;
        /**
         * Held as a long to match the bigint column and the getLong/put(long) calls in the
         * mappers.
         */
        private long scanDate;
        private int scanStatus;
        private String barcode;
        private String value;
        private int type;
        private String account;
        private String action;
        private String mailto;
        private String redeemItem;
        private String redeemName;
        private String modification;
        private String createTime;
        private String passName;
        private String snapShot;

        public RecordItem() {

        }

        public String getPuid() {
            return puid;
        }

        public void setPuid(String puid) {
            this.puid = puid;
        }

        public String getDuid() {
            return duid;
        }

        public void setDuid(String duid) {
            this.duid = duid;
        }

        public long getScanDate() {
            return scanDate;
        }

        public void setScanDate(long scanDate) {
            this.scanDate = scanDate;
        }

        public int getScanStatus() {
            return scanStatus;
        }

        public void setScanStatus(int scanStatus) {
            this.scanStatus = scanStatus;
        }

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getMailto() {
            return mailto;
        }

        public void setMailto(String mailto) {
            this.mailto = mailto;
        }

        public String getRedeemItem() {
            return redeemItem;
        }

        public void setRedeemItem(String redeemItem) {
            this.redeemItem = redeemItem;
        }

        public String getRedeemName() {
            return redeemName;
        }

        public void setRedeemName(String redeemName) {
            this.redeemName = redeemName;
        }

        public String getModification() {
            return modification;
        }

        public void setModification(String modification) {
            this.modification = modification;
        }

        /**
         * Creates a new Gson on every call and serializes the fields by their Java names, for
         * example {"scanDate":0,"scanStatus":0,"type":0} for a fresh item. Gson's default settings
         * omit null fields.
         */
        @Override
        public String toString(){
            return new Gson().toJson(this);
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getPassName() {
            return passName;
        }

        public void setPassName(String passName) {
            this.passName = passName;
        }

        public String getSnapShot() {
            return snapShot;
        }

        public void setSnapShot(String snapShot) {
            this.snapShot = snapShot;
        }
    }

}
