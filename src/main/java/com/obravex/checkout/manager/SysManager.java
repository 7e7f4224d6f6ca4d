/*
 * Static helpers for the rest of the app to call: they show toasts through one shared Toast field,
 * check network and Google Play services status, build Intents that start the app's screens, and
 * save scan records to the database. Every navigation helper puts its arguments into Intent extras
 * under string keys and starts the target activity. Both scanner helpers call
 * checkGooglePlayServiceAvailability first, which decides between BarcodeCaptureActivity and
 * CaptureActivity. Every insertRecord overload stamps the record with the "scannerAccount"
 * preference before DBManager stores it.
 */
package com.obravex.checkout.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.zxing.client.android.CaptureActivity;
import com.obravex.checkout.Consts;
import com.obravex.checkout.R;
import com.obravex.checkout.RecordActivity;
import com.obravex.checkout.activity.AccountActivity;
import com.obravex.checkout.activity.DistributeActivity;
import com.obravex.checkout.activity.LoginActivity;
import com.obravex.checkout.activity.MainActivity;
import com.obravex.checkout.activity.NewQueryActivity;
import com.obravex.checkout.activity.NewRedemptionRecordsActivity;
import com.obravex.checkout.activity.PassInfoActivity;
import com.obravex.checkout.activity.SequenceActivity;
import com.obravex.checkout.activity.SettingsActivity;
import com.obravex.checkout.api.Field;
import com.obravex.checkout.api.items.CampaignItem;
import com.obravex.checkout.api.items.FieldItem;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.api.items.PassModelItem;
import com.obravex.checkout.db.DBManager;
import com.obravex.checkout.db.table.RecordTable;
import com.obravex.checkout.scanner.BarcodeCaptureActivity;
import com.obravex.checkout.utils.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @brief System Manager<br>
 *        Handle UI related operations, such as, toast message, dialog,...etc.
 */
public class SysManager {
    /**
     * Both showToast overloads share this one Toast. Each call cancels the previous toast first,
     * so a new message replaces the old one on screen instead of waiting in a queue behind it.
     */
    public static Toast toast;

    // check current is tablet or not.
    public static boolean isPad(Context context) {
        // The value comes from the R.bool.isTablet resource, so the answer depends on which
        // resource variant the system picks for the current device configuration.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static String getToken(Context context) {
        // Returns null when no "authToken" has been stored, so callers must handle a missing
        // token.
        return PrefManager.getInstance(context).getString("authToken", null);
    }

    /**
     * Checks for an active network connection; shows a toast if there is none.
     *
     * @return true if connectable
     */
    public static boolean checkInternet(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // There is no connection when there is no active network, or when that network is
        // unavailable or not connected. The null check comes first because the other two calls
        // would fail on a null NetworkInfo.
        if (cm.getActiveNetworkInfo() == null ||
                !cm.getActiveNetworkInfo().isAvailable() ||
                !cm.getActiveNetworkInfo().isConnected()) {

            // Show toast on UI thread
            try {
                // The toast is posted to the main looper, so this check can run on a background
                // thread and still show UI safely on the main thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(context, R.string.plz_check_internet);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns straight away without waiting for the posted toast, so the caller can stop
            // its work at once.
            return false;
        }
        return true;
    }

    /**
     * Show toast message with specific resource id
     *
     * @param resId - resource id
     */
    public static void showToast(Context context, int resId) {
        // Example: two quick calls with different resource ids cancel the first toast, and only
        // the second message stays visible.
        if (toast == null)
            toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        else {
            toast.cancel();
            toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * Show toast message with a message string
     *
     * @param msg - message string
     */
    public static void showToast(Context context, String msg) {
        if (toast == null)
            toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        else {
            toast.cancel();
            toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        }
        toast.show();
    }

    public static void contactUs(Context context) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // If the package lookup below fails, the exception is only printed and the chooser still
        // opens, just without a subject line.
        i.setType("plain/text");
        i.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{"contact@company.example"});

        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            CharSequence appName = context.getPackageManager().getApplicationLabel(pInfo.applicationInfo);
            // The subject is the app label followed by its version name, separated by a space.
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        context.startActivity(i);
    }

    public static void gotoMainActivity(Context context, boolean login) {
        Intent intent = new Intent(context, MainActivity.class);
        // The "login" boolean extra tells MainActivity whether it was reached straight after
        // logging in.
        intent.putExtra("login", login);
        context.startActivity(intent);
    }

    public static void gotoLoginActivity(Context context, boolean isAddingAccount) {

        Intent intent = new Intent(context, LoginActivity.class);
        // The "isAddingAccount" extra tells LoginActivity whether to add another account rather
        // than run a first login.
        intent.putExtra("isAddingAccount", isAddingAccount);
        context.startActivity(intent);
    }

    public static void gotoAccountActivity(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        context.startActivity(intent);
    }

    public static void gotoSequenceActivity(Context context) {
        Intent intent = new Intent(context, SequenceActivity.class);
        context.startActivity(intent);
    }


    public static void gotoPassRecord(Context context, List<PassListItem> passes) {
        Intent intent = new Intent(context, RecordActivity.class);
        // The "passes" extra is attached only when the list has items, so for a null or empty list
        // the started activity finds no "passes" extra at all.
        if (passes != null && passes.size() != 0) {
            intent.putExtra("passes", (Serializable) passes);
        }

        context.startActivity(intent);
    }

    public static void gotoCaptureActivity(
            Context context,
            String puid,
            String name,
            String campaignId,
            String campaignName,
            String campaignAction,
            String snapshot,
            String barcodeFormat,
            boolean canUnRedeem,
            List<Field> fields,
            boolean canIncrease,
            boolean canDecrease,
            Handler handler) {

        Intent intent;
        // When Play services is available, or needs an update, the Play-services scanner is used.
        // Otherwise the app falls back to the ZXing CaptureActivity.
        if (checkGooglePlayServiceAvailability(context, handler))
            intent = new Intent(context, BarcodeCaptureActivity.class);
        else
            intent = new Intent(context, CaptureActivity.class);

        intent.putExtra("puid", puid);
        intent.putExtra("name", name);
        // The campaign keys are spelled "compaignId", "compaignName" and "compaignAction". Extras
        // are looked up by exact key, so renaming a key here means the receiving activity must
        // read the same new key.
        intent.putExtra("compaignId", campaignId);
        intent.putExtra("compaignName", campaignName);
        intent.putExtra("compaignAction", campaignAction);
        intent.putExtra("snapshot", snapshot);
        intent.putExtra("barcodeFormat", barcodeFormat);
        intent.putExtra("can_unredeem", canUnRedeem);
        intent.putExtra("canIncrease", canIncrease);
        intent.putExtra("canDecrease", canDecrease);
        // The list is cast to Serializable so it fits in the Intent. This only works if the list
        // object itself can be serialized.
        intent.putExtra("fields", (Serializable) fields);
        context.startActivity(intent);
    }

    public static void showPassInfo(Context context, String snapshot, List<FieldItem> fieldItemList) {
        Intent intent = new Intent(context, PassInfoActivity.class);
        intent.putExtra("fields", (Serializable) fieldItemList);
        // Marks the screen as dynamic and sends the snapshot along with the field list.
        intent.putExtra("isDynamic", true);
        intent.putExtra("snapshot", snapshot);
        context.startActivity(intent);

    }

    public static void gotoPlayStore(Context context) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=" + context.getPackageName()));
        // FLAG_ACTIVITY_NO_HISTORY keeps the store screen out of the back stack once the user
        // leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(goToMarket);
    }

    /**
     * @Brief check availability of google play service
     */
    public static boolean checkGooglePlayServiceAvailability(final Context context, Handler handler) {
        // The status code is logged so the scanner choice can be traced in the logs.
        final int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        LogUtil.d("checkGooglePlayServiceAvailability status code > " + statusCode);
        if (statusCode == ConnectionResult.SUCCESS) {
            return true;

        } else if (statusCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {

            // Show play store update dialog through the given handler
            if (handler != null) {
                // The update dialog is shown only when a handler is given. It needs an Activity to
                // attach to, and the context is cast to Activity to supply one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, (Activity) context, 0);
                        dialog.show();
                    }
                });
            }

            // An update-required status still counts as available, so callers choose
            // BarcodeCaptureActivity while the update dialog is shown.
            return true; //google play services is available
        }

        return false;
    }

    public static void gotoSettingActivity(Context context, List<PassListItem> passes) {
        Intent intent = new Intent(context, SettingsActivity.class);
        // Unlike the other helpers, this one uses startActivityForResult with
        // Consts.ACTIVITY_REQUEST_SETTING, so the result comes back to the calling activity. That
        // is why the context must be an Activity.
        intent.putExtra("passes", (Serializable) passes);
        ((Activity) context).startActivityForResult(intent, Consts.ACTIVITY_REQUEST_SETTING);

    }

    public static void gotoQueryActivity(Context context, PassListItem pass) {
        Intent intent = new Intent(context, NewQueryActivity.class);
        // The whole PassListItem is passed as a single "pass" extra rather than as separate
        // fields.
        intent.putExtra("pass", pass);
        context.startActivity(intent);
    }

    public static void gotoRedemptionRecordsActivity(Context context, PassListItem pass) {
        Intent intent = new Intent(context, NewRedemptionRecordsActivity.class);
        intent.putExtra("pass", pass);
        context.startActivity(intent);
    }

    public static void gotoDistributeActivity(Context context, PassModelItem pass) {
        Intent intent = new Intent(context, DistributeActivity.class);
        intent.putExtra("pass", pass);
        context.startActivity(intent);

    }


    /**
     * This overload sends the pass as separate name, puid, duid and snapshot extras, while the
     * PassModelItem overload above sends one "pass" object. DistributeActivity therefore has to
     * handle both kinds of extras.
     */
    public static void gotoDistributeActivity(Context context, String passName, String puid, String duid, String snapshot) {
        Intent intent = new Intent(context, DistributeActivity.class);
        intent.putExtra("pass_name", passName);
        intent.putExtra("puid", puid);
        intent.putExtra("duid", duid);
        intent.putExtra("snapshot", snapshot);
        context.startActivity(intent);
    }

    public static void gotoCaptureActivity(Context context, PassListItem passListItem,
                                           CampaignItem campaignItem, Handler handler) {
        Intent intent;

        // Uses the same scanner choice as the long overload above, including the update dialog
        // posted through the handler.
        if (checkGooglePlayServiceAvailability(context, handler))
            intent = new Intent(context, BarcodeCaptureActivity.class);
        else
            intent = new Intent(context, CaptureActivity.class);

        // Here "puid" comes from the pass's rootModelPuid, not from a puid argument as in the
        // other overload.
        intent.putExtra("puid", passListItem.rootModelPuid);
        intent.putExtra("name", passListItem.name);
        intent.putExtra("snapshot", passListItem.snapshot);
        intent.putExtra("barcodeFormat", passListItem.barcodeFormat);
        // Besides the single values, the full pass and campaign objects are attached, so the
        // scanner screen can read any other field it needs from them.
        intent.putExtra("useQrAsNfcAlternative", passListItem.useQrAsNfcAlternative);
        intent.putExtra("pass", passListItem);
        intent.putExtra("campaign", campaignItem);

        context.startActivity(intent);
    }

    /**
     * insert a record to database
     */
    public static void insertRecord(
            Context context,
            String puid,
            String name,
            String barcode,
            long scanDate,
            CampaignItem campaignItem,
            int scanStatus,
            int type) {

        // campaignItem must be non-null. Its campaignId and name are read without a check.
        RecordTable.RecordItem recordItem = new RecordTable.RecordItem();
        recordItem.setPuid(puid);
        recordItem.setPassName(name);
        recordItem.setBarcode(barcode);
        recordItem.setScanDate(scanDate);
        recordItem.setRedeemItem(campaignItem.campaignId);
        recordItem.setRedeemName(campaignItem.name);
        // The account falls back to an empty string when no "scannerAccount" preference is set, so
        // the record is never given a null account.
        recordItem.setAccount(PrefManager.getInstance(context).getString("scannerAccount", ""));
        recordItem.setScanStatus(scanStatus);
        recordItem.setType(type);

        DBManager.getInstance(context).insertRecord(recordItem);
    }


    public static void insertRecord(
            Context context,
            String puid,
            String name,
            String barcode,
            long scanDate,
            CampaignItem campaignItem,
            int scanStatus,
            int type, String campaignAction, int currentValue) {

        // Like the first overload, this one reads campaignItem fields directly, so campaignItem
        // must be non-null.
        RecordTable.RecordItem recordItem = new RecordTable.RecordItem();
        recordItem.setPuid(puid);
        recordItem.setPassName(name);
        recordItem.setBarcode(barcode);
        recordItem.setScanDate(scanDate);
        recordItem.setRedeemItem(campaignItem.campaignId);
        recordItem.setRedeemName(campaignItem.name);
        recordItem.setAccount(PrefManager.getInstance(context).getString("scannerAccount", ""));
        recordItem.setScanStatus(scanStatus);
        recordItem.setType(type);
        recordItem.setAction(campaignAction);
        // The modification is stored as text with a leading plus. For example, currentValue 3 is
        // stored as "+3".
        recordItem.setModification("+" + currentValue);
        DBManager.getInstance(context).insertRecord(recordItem);
    }

    public static void insertRecord(
            Context context,
            String puid,
            String name,
            String barcode,
            long scanDate,
            CampaignItem campaignItem,
            int scanStatus,
            int type,
            String value) {

        RecordTable.RecordItem recordItem = new RecordTable.RecordItem();
        recordItem.setPuid(puid);
        recordItem.setPassName(name);
        recordItem.setBarcode(barcode);
        recordItem.setScanDate(scanDate);
        recordItem.setRedeemItem(campaignItem.campaignId);
        recordItem.setRedeemName(campaignItem.name);
        recordItem.setAccount(PrefManager.getInstance(context).getString("scannerAccount", ""));
        recordItem.setScanStatus(scanStatus);
        recordItem.setType(type);
        // The caller's value is stored as the modification unchanged, with no sign added, unlike
        // the "+" form in the overload above.
        recordItem.setModification(value);
        DBManager.getInstance(context).insertRecord(recordItem);
    }


    /**
     * insert a record
     */
    public static void insertRecord(Context context, RecordTable.RecordItem entry) {
        // Only the account is overwritten here; every other field is saved exactly as the caller
        // filled it in.
        entry.setAccount(PrefManager.getInstance(context).getString("scannerAccount", ""));
        DBManager.getInstance(context).insertRecord(entry);
    }

    /**
     * insert a record
     */
    public static void insertRecord(Context context, RecordTable.RecordItem entry, String originBarcode) {
        entry.setAccount(PrefManager.getInstance(context).getString("scannerAccount", ""));
        // Same as above, but originBarcode is passed on to DBManager's two-argument insertRecord.
        DBManager.getInstance(context).insertRecord(entry, originBarcode);
    }

    // Check permissions
    public static boolean checkOnePermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static String[] checkPermission(
            Context context, String... permissionStrings) {
        // Collects only the permissions that are not yet granted. For example, if CAMERA is
        // granted and a second requested permission is not, the result holds just the second one.
        List<String> shouldRequestPermissionList = new ArrayList<>();

        for (int i = 0; i < permissionStrings.length; i++) {
            if (!checkOnePermission(context, permissionStrings[i])) {
                shouldRequestPermissionList.add(permissionStrings[i]);
            }
        }
        // Returns an empty array when every permission is already granted, so callers can test the
        // length before requesting.
        return shouldRequestPermissionList.toArray(
                new String[shouldRequestPermissionList.size()]);
    }

    public static boolean shouldShowRequestPermissionRationale(
            Context context, String... shouldRequestPermissionString) {
        return true;
    }

}
