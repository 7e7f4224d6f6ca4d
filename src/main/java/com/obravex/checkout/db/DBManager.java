/*
 * Wraps the ContentResolver calls that read and write checkout records through the provider at
 * DBConst.RECORD_TABLE_URI. Inserts stamp each row with the pincode currently stored in
 * PrefManager. getRecords returns only rows whose pincode equals that stored value, so the visible
 * history is limited to the current pincode. Queries return Cursors that the caller must close,
 * and all except getRecord are sorted by scanDate, newest first. getInstance creates one shared
 * instance lazily, using double-checked locking.
 */
package com.obravex.checkout.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obravex.checkout.Consts;
import com.obravex.checkout.db.table.RecordTable;
import com.obravex.checkout.manager.PrefManager;
import com.obravex.checkout.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile DBManager dbMgr = null;
    private ContentResolver resolver;
    private Context context;

    public DBManager(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Only the context from the first call is kept. Later calls return the same instance, whatever
     * context they pass.
     */
    public static DBManager getInstance(Context context) {
        if (dbMgr == null) {
            synchronized (DBManager.class) {
                if (dbMgr == null) {
                    dbMgr = new DBManager(context);
                }
            }
        }
        return dbMgr;
    }

    /**
     * Looks for rows with the same puid and duid. If the first one found has an empty mailto,
     * every matching row gets this mailto and the record's scanDate, and null is returned because
     * nothing is inserted. Otherwise a new row is inserted with the current pincode, mailto and
     * scanDate, and its URI is returned, or null if the insert failed.
     */
    @SuppressWarnings("deprecation")
    public Uri insertRecord(RecordTable.RecordItem record, String mailto) {

        //1. check if there is another record item which does NOT have mail address.
        String sel = "puid = ? " + " and " + "duid = ? ";
        String[] selArg = new String[]{record.getPuid(), record.getDuid()};
        Cursor cursor = resolver.query(DBConst.RECORD_TABLE_URI, null, sel, selArg, null);

        // Only the first matching row's mailto is checked. If that row already has an address, a
        // new row is added even when other matching rows lack one.
        if (cursor != null && cursor.getCount() >= 1) {
            cursor.moveToFirst();
            String mail = cursor.getString(cursor.getColumnIndex("mailto"));
            if (StringUtil.isEmpty(mail)) {
                //2. if another record item exists which do not have mail address , update the record, do NOT add new record item.
                ContentValues values = new ContentValues();
                values.put("mailto", mailto);
                values.put("scanDate", record.getScanDate());
                // The cursor is closed here because this path returns before the close below.
                cursor.close();

                //update the same pass id with mail item
                resolver.update(DBConst.RECORD_TABLE_URI, values, sel, selArg);

                return null;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        //3. if there is no other record item which does not have mail address , add new record item.
        ContentValues values = RecordTable.record2value(record);
        values.put("pincode", PrefManager.getInstance(context).getString("pincode", ""));
        values.put("mailto", mailto);
        values.put("scanDate", record.getScanDate());

        return resolver.insert(DBConst.RECORD_TABLE_URI, values);

    }

    /**
     * Inserts the record2value columns plus the current pincode and leaves mailto and scanDate as
     * the record sets them.
     */
    public Uri insertRecord(RecordTable.RecordItem record) {

        ContentValues values = RecordTable.record2value(record);

        //added pin code so we can filter records by this
        values.put("pincode", PrefManager.getInstance(context).getString("pincode", ""));
        return resolver.insert(DBConst.RECORD_TABLE_URI, values);
    }

    public Cursor getAllRecordes() {
        return resolver.query(DBConst.RECORD_TABLE_URI, null, null, null,
                "scanDate desc");
    }

    /**
     * Builds a selection from optional filters that always ends with account and the stored
     * pincode. A zero scanDateFrom or scanDateTo means no bound on that side. Example: action
     * Redeem, puid "p1", empty redeemItem, from 100 and to 0 give the action clause, then puid =
     * ?, (scanDate > 100), account = ? and pincode = ?, with arguments p1, the account and the
     * pincode.
     */
    public Cursor getRecords(String account, String action, String puid, String redeemItem, long scanDateFrom, long scanDateTo) {

        StringBuilder selectionBuilder = new StringBuilder();
        List<String> selectionArgs = new ArrayList<String>();
        String redeemItemFilter = redeemItem;

        // When listing successful distributions, redeemItem is ignored, so only puid (if given)
        // narrows the result further.
        if (action != null && action.equals(Consts.RecordAction.CreateDistributeSuccess.toString())) {
            selectionBuilder.append("action = '" + action + "'");
            redeemItemFilter = "";

        } else if (action != null && action.equals(Consts.RecordAction.Redeem.toString())) {
            // AND binds tighter than OR, so this reads as (neither distribution outcome) or action
            // is null.
            selectionBuilder.append("(" + "action" + " != '" + Consts.RecordAction.CreateDistributeSuccess.toString() + "' and " +
                    "action" + " != '" + Consts.RecordAction.CreateDistributeFail.toString() + "' " + "or " + "action" + " is null)" + " ");

        } else {
            // Any other action, including null, matches every row except failed distributions.
            selectionBuilder.append("(" + "action" + " is null" + " or " + "action" + " != '" + Consts.RecordAction.CreateDistributeFail + "')");
        }

        // With a redeemItem, the puid column is matched as well.
        if (redeemItemFilter != null && !redeemItemFilter.equals("")) {
            if (selectionBuilder.length() != 0) {
                selectionBuilder.append(" and ");
            }

            selectionBuilder.append("puid = ? ");
            // String.valueOf turns a null puid into the text "null" rather than a null argument.
            selectionArgs.add(String.valueOf(puid));

            selectionBuilder.append(" and ");

            selectionBuilder.append("redeemItem = ? ");
            selectionArgs.add(redeemItemFilter);

        } else if (puid != null && !puid.equals("")) {
            if (selectionBuilder.length() != 0) {
                selectionBuilder.append(" and ");
            }
            selectionBuilder.append("puid = ? ");
            selectionArgs.add(puid);
        }

        // Both bounds are strict, so a row whose scanDate equals either bound is excluded.
        if (scanDateFrom != 0 && scanDateTo != 0) {
            if (selectionBuilder.length() != 0) {
                selectionBuilder.append(" and ");
            }

            selectionBuilder.append("(");
            selectionBuilder.append("scanDate > " + scanDateFrom);
            selectionBuilder.append(" and ");
            selectionBuilder.append("scanDate < " + scanDateTo);
            selectionBuilder.append(")");
        } else if (scanDateFrom != 0) {
            if (selectionBuilder.length() != 0) {
                selectionBuilder.append(" and ");
            }
            selectionBuilder.append("(");
            selectionBuilder.append("scanDate > " + scanDateFrom);
            selectionBuilder.append(")");
        } else if (scanDateTo != 0) {
            if (selectionBuilder.length() != 0) {
                selectionBuilder.append(" and ");
            }
            selectionBuilder.append("(");
            selectionBuilder.append("scanDate < " + scanDateTo);
            selectionBuilder.append(")");
        }

        if (selectionBuilder.length() != 0) {
            selectionBuilder.append(" and ");
        }

        selectionBuilder.append("account = ?");
        // The account filter is always applied, and a null account becomes the text "null".
        selectionArgs.add(String.valueOf(account));

        // The pincode is read at query time, the same way insertRecord reads it, so rows saved
        // under a different pincode are not returned.
        String pinCode = PrefManager.getInstance(context).getString("pincode", "");

        selectionBuilder.append(" and ").append("pincode is not null");
        selectionBuilder.append(" and ").append("pincode = ?");
        selectionArgs.add(String.valueOf(pinCode));

        return resolver.query(DBConst.RECORD_TABLE_URI, null, selectionBuilder.toString(),
                selectionArgs.toArray(new String[0]), "scanDate desc");
    }

    /**
     * Returns true when at least one row had that _id.
     */
    public boolean removeRecord(long rowIndex) {
        return resolver.delete(DBConst.RECORD_TABLE_URI, "_id = "
                + rowIndex, null) > 0;
    }

    public int removeAllRecordes() {
        return resolver.delete(DBConst.RECORD_TABLE_URI, null, null);
    }

    /**
     * Deletes the rows for one puid and type and returns how many were removed.
     */
    public int removeAllRecordes(String puid, int type) {
        String where = "puid = ?" + " AND "
                + "type = " + type;
        return resolver.delete(DBConst.RECORD_TABLE_URI, where, new String[]{String.valueOf(puid)});
    }

    public Cursor getRecordes(String puid) {
        String where = "puid = ?";
        return resolver.query(DBConst.RECORD_TABLE_URI, null, where, new String[]{String.valueOf(puid)}, "scanDate desc");
    }

    public Cursor getRecordes(String puid, int type) {
        String where = "puid = ?" + " AND "
                + "type = " + type;
        return resolver.query(DBConst.RECORD_TABLE_URI, null, where, new String[]{String.valueOf(puid)},
                "scanDate desc");
    }

    public Cursor getRecord(long rowIndex) {
        String where = "_id = " + rowIndex;
        return resolver.query(DBConst.RECORD_TABLE_URI, null, where, null, null);
    }

    /**
     * Runs the same delete as removeAllRecordes() but discards the count.
     */
    public void clearData() {
        resolver.delete(DBConst.RECORD_TABLE_URI, null, null);
    }
}
