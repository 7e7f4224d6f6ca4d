/*
 * Builds and migrates the checkout SQLite schema as an ordered array of patches, where the patch
 * at index i moves the schema from version i to version i+1. The version passed to
 * SQLiteOpenHelper is the number of patches, so appending a patch raises the version and makes
 * existing databases run only the new patch in onUpgrade. A new database applies every patch in
 * order in onCreate, and a downgrade reverts patches from the newest down. Each revert undoes only
 * its own apply, so the array order must stay fixed.
 */
package com.obravex.checkout.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obravex.checkout.db.table.RecordTable;
import com.obravex.checkout.utils.LogUtil;

/**
 * This class helps open, create, and upgrade the database file.
 */
public class CheckoutDBHelper extends SQLiteOpenHelper {
    private static final String TAG = CheckoutDBHelper.class.getSimpleName();

    /**
     * Version 1 creates the record table from RecordTable's SQL, and its revert drops the whole
     * table.
     */
    private static final Patch PATCH_V_1 = new Patch() {
        @Override
        public void apply(SQLiteDatabase db) {
            LogUtil.i("================== apply PATCH_V_1 ==================");
            db.execSQL(RecordTable.createTable());
        }

        @Override
        public void revert(SQLiteDatabase db) {
            LogUtil.i("================== revert PATCH_V_1 ==================");
            db.execSQL("DROP TABLE IF EXISTS record");
        }
    };

    private static final Patch PATCH_V_2 = new Patch() {
        @Override
        public void apply(SQLiteDatabase db) {
            LogUtil.i("================== apply PATCH_V_2 ==================");
            db.execSQL("alter table record add puid varchar");
            db.execSQL("alter table record add value varchar");
            // Existing rows get null for puid and value and 0 for type, since only type has a
            // default.
            db.execSQL("alter table record add type int DEFAULT 0");
        }

        @Override
        public void revert(SQLiteDatabase db) {
            LogUtil.i("================== revert PATCH_V_2 ==================");
            db.execSQL("alter table record drop puid");
            db.execSQL("alter table record drop value");
            db.execSQL("alter table record drop type");
        }
    };

    private static final Patch PATCH_V_3 = new Patch() {
        @Override
        public void apply(SQLiteDatabase db) {
            LogUtil.i("================== apply PATCH_V_3 ==================");
            db.execSQL("alter table record add account varchar");
            db.execSQL("alter table record add action varchar");
            db.execSQL("alter table record add mailto varchar");
            db.execSQL("alter table record add duid varchar");
            db.execSQL("alter table record add redeemItem varchar");
            db.execSQL("alter table record add redeemName varchar");
            db.execSQL("alter table record add modification varchar");
            db.execSQL("alter table record add createTime varchar");
            db.execSQL("alter table record add passName varchar");
        }

        @Override
        public void revert(SQLiteDatabase db) {
            LogUtil.i("================== revert PATCH_V_3 ==================");
            db.execSQL("alter table record drop account");
            db.execSQL("alter table record drop action");
            db.execSQL("alter table record drop mailto");
            db.execSQL("alter table record drop duid");
            db.execSQL("alter table record drop redeemItem");
            db.execSQL("alter table record drop redeemName");
            db.execSQL("alter table record drop modification");
            db.execSQL("alter table record drop createTime");
            db.execSQL("alter table record drop passName");
        }
    };

    private static final Patch PATCH_V_4 = new Patch() {
        @Override
        public void apply(SQLiteDatabase db) {
            LogUtil.i("================== apply PATCH_V_4 ==================");
            db.execSQL("alter table record add passSnapShot varchar");
        }

        @Override
        public void revert(SQLiteDatabase db) {
            LogUtil.i("================== revert PATCH_V_4 ==================");
            db.execSQL("alter table record drop passSnapShot");
        }
    };

    private static final Patch PATCH_V_5 = new Patch() {
        @Override
        public void apply(SQLiteDatabase db) {
            LogUtil.i("================== apply PATCH_V_5 ==================");
            // Every existing row is deleted before pincode is added, so no row from an older
            // version is left without a pincode, which DBManager.getRecords filters on.
            db.execSQL("delete from record");
            db.execSQL("alter table record add pincode varchar");
        }

        @Override
        public void revert(SQLiteDatabase db) {
            LogUtil.i("================== revert PATCH_V_5 ==================");
            db.execSQL("alter table record drop pincode");
        }
    };

    /**
     * Array order defines the version numbers. Index i holds the step from version i to i+1, and
     * the length (5) is the current schema version.
     */
    private static final Patch[] PATCHES = new Patch[]{PATCH_V_1, PATCH_V_2, PATCH_V_3, PATCH_V_4, PATCH_V_5};

    private Context context;

    public CheckoutDBHelper(Context context) {
        // Using PATCHES.length as the version ties the on-disk version to the patch count, so
        // adding a patch is enough to trigger onUpgrade.
        super(context, DBConst.DATABASE_NAME, null, PATCHES.length);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database counts as version 0, so all patches run in order to reach the latest
        // schema.
        for (int i = 0; i < PATCHES.length; i++) {
            LogUtil.i("onCreate, PATCH : " + i);
            PATCHES[i].apply(db);
        }

        // Foreign keys are enabled here only on a writable connection. The provider also enables
        // them on every open.
        if (!db.isReadOnly())
            db.execSQL("PRAGMA foreign_keys = ON;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: oldVersion 2 and newVersion 5 apply PATCHES[2], [3] and [4], which are
        // PATCH_V_3 to PATCH_V_5. The log prints the index, not the version.
        for (int i = oldVersion; i < newVersion; i++) {
            LogUtil.i(TAG, "onUpgrade, PATCH : " + i);
            PATCHES[i].apply(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: oldVersion 5 and newVersion 3 revert PATCHES[4] and then PATCHES[3] (PATCH_V_5,
        // then PATCH_V_4). Going newest first means each revert sees the schema its own apply
        // produced.
        for (int i = oldVersion; i > newVersion; i--) {
            LogUtil.i(TAG, "onDowngrade, PATCH : " + i);
            PATCHES[i - 1].revert(db);
        }
    }

    /**
     * The base class has no-op apply and revert, and each version constant overrides both.
     */
    private static class Patch {
        public void apply(SQLiteDatabase db) {
        }

        public void revert(SQLiteDatabase db) {
        }
    }
}
