/*
 * Gathers the app's shared static constants in one place: an enum of record actions, numeric codes
 * for distribution, scan, redeem, sequence and upload outcomes, campaign action names, directory
 * and file names, setting keys, Intent extra keys, a record time pattern and request codes. The
 * numbered status and type groups start at 1, while the permission request codes start at 0.
 */
package com.obravex.checkout;

public class Consts {

    /**
     * record action
     */
    public enum RecordAction {
        /**
         * Enum constants compare by identity, and each ordinal follows this declaration order, so
         * inserting a value shifts the ordinals of every later one.
         */
        Redeem, Stamp, CreateDistributeSuccess, CreateDistributeFail, RecordAction
    }

    /**
     * 配發狀態
     */
    public static final int DIST_STATUS_SUCCESSFULLY = 1;
    /**
     * Success and failure are distinct non-zero values, so 0 matches neither status.
     */
    public static final int DIST_STATUS_FAILED = 2;

    /**
     * pk_barcode
     */
    public static final String BARCODE_FORMAT_NFC = "PKBarcodeFormatNfc";
    /**
     * 錯誤Exception
     */
    public static final String INSUFFUCENT_FUNDS_EXCEPTION = "InsufficientFundsException";

    /**
     * 建構方式
     */
    public static final String ACTION_REWARD = "Reward";
    /**
     * These are matched as exact, case-sensitive strings; ACTION_STAMP has the same text as
     * RecordAction.Stamp.name().
     */
    public static final String ACTION_CHECK_IN = "CheckIn";
    public static final String ACTION_PREPAY = "Prepay";
    public static final String ACTION_ONE_REDEEM = "OneRedeem";
    public static final String ACTION_STAMP = "Stamp";

    /**
     * Name of the app's root directory, given as a bare name with no path separators.
     */
    public static final String DIR_ROOT = "Checkout";

    /**
     * .nomedia 表示子目錄不需被媒體掃描
     */
    public static final String FILE_NO_MEDIA = ".nomedia";

    /**
     * Keys for the scanner settings; each string is different from the others, so no two settings
     * share one entry.
     */
    public static final String SEQUENCE_SETTING = "sequenceSetting";
    public static final String LIGHT_MODE_SETTING = "lightModeSetting";
    public static final String DIRECT_SENSING_MODE_SETTING = "directSensingModeSetting";
    public static final String QUICK_SCAN_MODE_SETTING = "quickScanModeSetting";
    public static final String VIBRATE_SETTING = "vibrateSetting";
    public static final String SOUND_SETTING = "soundSetting";
    /**
     * Values for the sequence setting: 1 puts campaigns first, 2 puts the pass first.
     */
    public static final int SEQUENCE_TYPE_CAMPAIGNS_FIRST = 1;
    public static final int SEQUENCE_TYPE_PASS_FIRST = 2;


    /**
     * Each scan outcome has its own code from 1 to 11, with success and failure paired as adjacent
     * numbers for redeem (1, 2), unredeem (3, 4) and check-in (10, 11).
     */
    public static final int SCAN_STATUS_REDEEM_SUCCESSFULLY = 1;
    public static final int SCAN_STATUS_REDEEM_FAILED = 2;
    public static final int SCAN_STATUS_UNREDEEM_SUCCESSFULLY = 3;
    public static final int SCAN_STATUS_UNREDEEM_FAILED = 4;
    public static final int SCAN_STATUS_POINTS = 5;
    public static final int SCAN_STATUS_PREPAID = 6;
    public static final int SCAN_STATUS_POINTS_PREPAID = 7;
    public static final int SCAN_STATUS_STAMP_POINT = 8;
    public static final int SCAN_STATUS_STAMP_REWARD = 9;
    public static final int SCAN_STATUS_CHECK_IN_SUCCESSFULLY = 10;
    public static final int SCAN_STATUS_CHECK_IN_FAILED = 11;

    /**
     * Intent extra keys; RecordActivity reads INTENT_KEY_PASSES as a serializable list of passes.
     */
    public static final String INTENT_KEY_BARCODE = "barcode";
    public static final String INTENT_KEY_BARCODE_FORMAT = "barcodeFormat";
    public static final String INTENT_KEY_PUID = "puid";
    public static final String INTENT_KEY_CANREDEEM = "can_redeem";
    public static final String INTENT_KEY_CANUNREDEEM = "can_unredeem";
    public static final String INTENT_KEY_CAMPAIGN = "campaign";
    public static final String INTENT_KEY_PASS_NAME = "pass_name";
    public static final String INTENT_KEY_STAMP_ITEM = "stamp_item";
    public static final String INTENT_KEY_THUMBNAIL = "thumbnail";
    public static final String INTENT_KEY_RECORD_ACTION = "action";
    /**
     * INTENT_KEY_ISREDEEM and INTENT_KEY_IS_REDEEM hold the same string, so an extra put under
     * either name is read through the other.
     */
    public static final String INTENT_KEY_ISREDEEM = "isRedeem";
    public static final String INTENT_KEY_IS_REDEEM = "isRedeem";
    public static final String INTENT_KEY_IS_ADDING_ACCOUNT = "isAddingAccount";
    public static final String INTENT_KEY_IS_DYNAMIC = "isDynamic";
    public static final String INTENT_KEY_PASS_ID = "passId";
    public static final String INTENT_KEY_FINAL_VALUE = "finalValue";
    /**
     * The key strings keep the compaign spelling, and an extra only matches when sender and reader
     * use the same text.
     */
    public static final String INTENT_KEY_COMPAIGN_ACTION = "compaignAction";
    public static final String INTENT_KEY_COMPAIGN_ID = "compaignId";
    public static final String INTENT_KEY_DUID = "duid";
    public static final String INTENT_KEY_PASSES = "passes";
    public static final String INTENT_KEY_PASS = "pass";
    public static final String INTENT_KEY_LOGIN = "login";
    public static final String INTENT_KEY_PASS_TYPE = "passType";
    public static final String INTENT_KEY_COMPAIGN_NAME = "compaignName";
    public static final String INTENT_KEY_SNAPSHOT = "snapshot";
    public static final String INTENT_KEY_CANDECREASE = "canDecrease";
    public static final String INTENT_KEY_CANINCREASE = "canIncrease";
    public static final String INTENT_KEY_NAME = "name";
    public static final String INTENT_KEY_FIELDS = "fields";
    public static final String INTENT_KEY_QR_ALTERNATIVE = "useQrAsNfcAlternative";
    public static final String INTENT_KEY_QUERY_TYPE = "queryType";


    /**
     * Redeem types: 1 without balance, 2 with balance, 3 for stamps.
     */
    public static final int REDEEM_TYPE_NOT_BALANCE = 1;
    public static final int REDEEM_TYPE_BALANCE = 2;
    public static final int REDEEM_TYPE_STAMP = 3;

    /**
     * 0x0001 is simply 1 written in hex.
     */
    public static final int ACTIVITY_REQUEST_SETTING = 0x0001;

    /**
     * In the usual Java date pattern letters, yyyy is a four-digit year, MM the month, dd the day,
     * HH the 0 to 23 hour and mm the minutes; seconds are dropped, so two times within the same
     * minute render identically.
     */
    public static final String RECORD_TIME_FORMAT = "yyyy/MM/dd HH:mm";

    public static final int MAX_CALCULATOR_DIGITS = 9;

    /**
     * Each permission request code is one more than the previous: storage and camera 0, storage 1,
     * camera 2, so the three stay distinct.
     */
    public static final int PERMISSION_CODE_STORAGE_AND_CAMERA = 0;
    public static final int PERMISSION_CODE_STORAGE = PERMISSION_CODE_STORAGE_AND_CAMERA + 1;
    public static final int PERMISSION_CODE_CAMERA = PERMISSION_CODE_STORAGE + 1;

    /**
     * Upload outcomes: 1 for success, 2 for failure.
     */
    public static final int UPLOAD_STATUS_SUCCESS = 1;
    public static final int UPLOAD_STATUS_FAILURE = 2;

}
