/*
 * Drives DistributeActivity end to end against the stub server: a logged-in store creates a
 * distribution from a fetched pass model. The tests then check what the stub received, the local
 * record written to the database, sending by e-mail and SMS, and reopening the distribution from
 * the record list. Each test goes through createDistribution, so the stub's first distribution id
 * is expected to be D-1.
 */
package com.obravex.checkout.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.obravex.checkout.AppTest;
import com.obravex.checkout.Consts;
import com.obravex.checkout.R;
import com.obravex.checkout.RecordActivity;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.items.PassModelItem;
import com.obravex.checkout.db.DBManager;
import com.obravex.checkout.fragment.DistributeRecordListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class DistributeActivityTest extends AppTest {

    /**
     * Logs in, fetches the pass model and opens the screen with it. Then fills the two field
     * inputs and the barcode message, supplies a thumbnail, presses create and waits until the
     * send section appears.
     */
    private DistributeActivity createDistribution() throws Exception {
        loginAs("store01", "secret01", "123456");
        PassModelItem model = (PassModelItem) ApiManager.getPassModel(RuntimeEnvironment.getApplication(), "M-COFFEE", false).getResponseItem();
        DistributeActivity activity = Robolectric.buildActivity(DistributeActivity.class,
                new Intent().putExtra("pass", model)).setup().get();
        LinearLayout fields = activity.findViewById(R.id.layoutFields);
        // The test relies on this model producing exactly two field inputs, which are filled by
        // index below.
        assertEquals(2, fields.getChildCount());
        ((EditText) fields.getChildAt(0)).setText("Dee Fox");
        ((EditText) fields.getChildAt(1)).setText("Gold");
        ((EditText) activity.findViewById(R.id.edtBarcodeMessage)).setText("DF-2026");

        // the camera app (a stand-in) writes the thumbnail photo it was asked for
        activity.findViewById(R.id.ivThumbnail).performClick();
        // The thumbnail click starts a capture intent. The test writes a 30 by 30 JPEG to tmp.jpg
        // in the cache folder itself and returns RESULT_OK with no data, so the activity must read
        // the photo from that file.
        Intent capture = nextStarted(activity);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "tmp.jpg"))) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        activity.findViewById(R.id.btnCreate).performClick();
        // Creation runs on worker threads, so the visible send section is the sign that it
        // finished.
        waitFor("QR code", () -> activity.findViewById(R.id.layoutSend).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void send(DistributeActivity activity, String recipient) {
        ((EditText) activity.findViewById(R.id.edtRecipient)).setText(recipient);
        activity.findViewById(R.id.btnSend).performClick();
    }

    /**
     * Counts records of any account and action whose mailto column is set, then closes the cursor.
     */
    private static int mailtoRecords() {
        Cursor cursor = DBManager.getInstance(RuntimeEnvironment.getApplication()).getAllRecordes();
        int count = 0;
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("mailto")) != null) {
                count++;
            }
        }
        cursor.close();
        return count;
    }

    @Test
    public void createsDistributionWithFieldsThumbnailAndMessage() throws Exception {
        DistributeActivity activity = createDistribution();
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivQRCode)).getDrawable()).getBitmap());
        JsonObject distribution = stub.distributions.get("D-1");
        assertEquals("Dee Fox", distribution.getAsJsonArray("fields").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("DF-2026", distribution.get("barcode2DMessage").getAsString());
        // The image entry refers to the upload by its hex key, showing the thumbnail reached the
        // stub.
        String hex = distribution.getAsJsonArray("images").get(0).getAsJsonObject().get("hex").getAsString();
        assertTrue(stub.images.containsKey(hex));

        // Exactly one success record for this account, action and R-COFFEE must exist, and it must
        // carry the distribution id.
        Cursor cursor = DBManager.getInstance(activity).getRecords("store01", Consts.RecordAction.CreateDistributeSuccess.name(), "R-COFFEE", null, 0, 0);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("D-1", cursor.getString(cursor.getColumnIndex("duid")));
        cursor.close();
    }

    @Test
    public void sendsByEmailAndSmsAndRefusesBadAddress() throws Exception {
        DistributeActivity activity = createDistribution();
        // Neither string is accepted as a recipient; each sets an error on the field.
        for (String bad : new String[]{"not an address", "12345"}) {
            send(activity, bad);
            assertNotNull(bad, ((EditText) activity.findViewById(R.id.edtRecipient)).getError());
        }

        send(activity, "dee@example.com");
        // Waiting for the dialog to close as well keeps the next send from starting while this one
        // is still in progress.
        waitFor("e-mail", () -> stub.emails.size() == 1 && !dialogShowing());
        assertEquals("dee@example.com", stub.emails.get(0).get("email").getAsString());
        send(activity, "0912345678");
        waitFor("sms", () -> stub.smsMessages.size() == 1 && !dialogShowing());
        assertEquals("0912345678", stub.smsMessages.get(0).getAsJsonArray("payloads").get(0).getAsJsonObject().get("destAddr").getAsString());
        // There is one record per successful send, so two in all.
        assertEquals(2, mailtoRecords());
    }

    @Test
    public void distributionRecordReopensIt() throws Exception {
        createDistribution();
        // An empty pass list is enough here; the distribution list fragment is found among the
        // attached fragments and its grid is clicked at position 0.
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class,
                new Intent().putExtra(Consts.INTENT_KEY_PASSES, new ArrayList<>())).setup().get();
        GridView list = null;
        for (androidx.fragment.app.Fragment fragment : records.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DistributeRecordListFragment) {
                list = fragment.getView().findViewById(R.id.gridView);
            }
        }
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent reopen = nextStarted(records);
        assertEquals("D-1", reopen.getStringExtra("duid"));
        // Reopened with the duid, the screen shows the send section at once, without another
        // create step.
        DistributeActivity again = Robolectric.buildActivity(DistributeActivity.class, reopen).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutSend).getVisibility());
        send(again, "eve@example.com");
        waitFor("e-mail", () -> stub.emails.size() == 1);
    }
}
