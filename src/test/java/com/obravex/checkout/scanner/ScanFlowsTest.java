/*
 * Runs end-to-end scanner flows against the test backend. They cover stamp punching and reward
 * claims, a points keypad with a negative check and a backend outage, and a keypad limited to
 * decreases. They also cover a key-typing reader topping up a prepaid balance, quick mode,
 * switching campaign from the menu, choosing a campaign after the scan, and opening pass
 * information. Codes come in by typing, camera frames or key events through the helpers in
 * CaptureActivityTest. Each test reads back the status text, the stub's stored pass values and the
 * record count.
 */
package com.obravex.checkout.scanner;

import static com.obravex.checkout.scanner.CaptureActivityTest.openScanner;
import static com.obravex.checkout.scanner.CaptureActivityTest.recordCount;
import static com.obravex.checkout.scanner.CaptureActivityTest.showCode;
import static com.obravex.checkout.scanner.CaptureActivityTest.startCamera;
import static com.obravex.checkout.scanner.CaptureActivityTest.type;
import static com.obravex.checkout.scanner.CaptureActivityTest.waitForStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.client.android.CaptureActivity;
import com.obravex.checkout.AppTest;
import com.obravex.checkout.R;
import com.obravex.checkout.activity.NikeRedemptionActivity;
import com.obravex.checkout.activity.PassInfoActivity;
import com.obravex.checkout.api.items.CampaignItem;
import com.obravex.checkout.manager.PrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class ScanFlowsTest extends AppTest {

    /**
     * Presses the positive button of the latest AlertDialog; each confirm step in these tests
     * opens one.
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Checks that a notice view inside the balance overlay is visible and shows the given string
     * resource.
     */
    private static void assertNotice(View balance, int view, int text) {
        TextView notice = balance.findViewById(view);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(notice.getContext().getString(text), notice.getText().toString());
    }

    /**
     * Clicks the keypad buttons in the order given, so each key goes into the amount in that
     * order.
     */
    private static void press(View balance, int... keys) {
        for (int key : keys) {
            balance.findViewById(key).performClick();
        }
    }

    private static void waitForOverlay(CaptureActivity activity) {
        // The stamp card and the balance keypad both sit in layoutBalance, so one wait serves
        // both.
        waitFor("balance or stamp card", () -> activity.findViewById(R.id.layoutBalance).getVisibility() == View.VISIBLE);
    }

    @Test
    public void stampCardPunchesConfirmsAndClaimsReward() throws Exception {
        CaptureActivity activity = openScanner("M-CARD", "C-STAMP");
        type(activity, "STP-0001");
        waitForOverlay(activity);
        ViewGroup stamps = activity.findViewById(R.id.layoutPoint);
        // Ten stamps are drawn, and the test waits until the fifth is enabled before clicking it.
        waitFor("stamps", () -> stamps.getChildCount() == 10 && stamps.getChildAt(4).isEnabled());
        // Clicking index 4, the fifth stamp, sets the pass to 5 stamps once it is confirmed.
        stamps.getChildAt(4).performClick();
        activity.findViewById(R.id.layoutBalance).findViewById(R.id.btnConfirm).performClick();
        confirmLatestDialog();
        assertEquals(activity.getString(R.string.updateSuccessfully), waitForStatus(activity));
        assertEquals(5, stub.pass("STP-0001").get("stamps").getAsInt());

        activity.findViewById(R.id.layoutScanResult).performClick();
        type(activity, "STP-0001");
        waitForOverlay(activity);
        View reward = activity.findViewById(R.id.layoutBalance).findViewById(R.id.btnReward);
        waitFor("reward button", () -> reward.getVisibility() == View.VISIBLE);
        // The reward button is clicked twice; only after both clicks does the stub's stamp count
        // fall to 0 and a second record appear.
        reward.performClick();
        reward.performClick();
        waitFor("reward", () -> stub.pass("STP-0001").get("stamps").getAsInt() == 0);
        waitFor("records", () -> recordCount() == 2);
    }

    @Test
    public void rewardPointsKeypadConfirmsNewBalance() throws Exception {
        CaptureActivity activity = openScanner("M-COFFEE", "C-POINTS");
        type(activity, "COF-0002");
        waitForOverlay(activity);
        View balance = activity.findViewById(R.id.layoutBalance);
        assertNotice(balance, R.id.tvTips, R.string.balance_empty_tips);
        // Worked amounts: the pass starts at 40 points, and 5, 0, minus gives -50, which would
        // leave -10, so the negative notice shows and confirm is disabled. Then plus, 7, 5, done
        // adds +75, which leaves two entries in the list and a total of 40 - 50 + 75 = 65.
        press(balance, R.id.btnFive, R.id.btnZero, R.id.btnReduce);
        assertNotice(balance, R.id.tvNotice, R.string.balance_negative_notice);
        assertFalse(balance.findViewById(R.id.btnConfirm).isEnabled());
        press(balance, R.id.btnPlus, R.id.btnSeven, R.id.btnFive, R.id.btnDone);
        assertEquals(2, ((ListView) balance.findViewById(R.id.lvItems)).getCount());
        balance.findViewById(R.id.btnConfirm).performClick();
        confirmLatestDialog();
        assertEquals(activity.getString(R.string.updateSuccessfully), waitForStatus(activity));
        assertEquals(65, stub.pass("COF-0002").get("points").getAsInt());
        assertEquals("Points raised from 40 to 65", ((TextView) activity.findViewById(R.id.tvStatusDetail)).getText().toString());
        String info = ((TextView) activity.findViewById(R.id.tvInformationValue)).getText().toString();
        assertTrue(info, info.contains(" 65 "));
        waitFor("records", () -> recordCount() == 1);

        // the backend goes down before the next change is confirmed: the failure is shown
        activity.findViewById(R.id.layoutScanResult).performClick();
        type(activity, "COF-0002");
        waitForOverlay(activity);
        // The outage is set after the overlay is up, so loading the pass still works and only the
        // confirmed change meets the 503.
        stub.outage = 503;
        press(balance, R.id.btnFive, R.id.btnDone);
        balance.findViewById(R.id.btnConfirm).performClick();
        confirmLatestDialog();
        assertEquals(activity.getString(R.string.update_failed), waitForStatus(activity));
        assertEquals(activity.getString(R.string.unknownError), ((TextView) activity.findViewById(R.id.tvStatusDetail)).getText().toString());
    }

    @Test
    public void keypadOfACampaignWithoutIncreasesStartsInMinus() throws Exception {
        Intent intent = CaptureActivityTest.scannerIntent("M-COFFEE", "C-POINTS", "store01", "secret01", "123456");
        // The campaign is read from the intent, changed to forbid increases and put back, so the
        // activity starts with the changed copy.
        CampaignItem campaign = (CampaignItem) intent.getSerializableExtra("campaign");
        campaign.canIncrease = false;
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent.putExtra("campaign", campaign)).setup().get();
        type(activity, "COF-0002");
        waitForOverlay(activity);
        View balance = activity.findViewById(R.id.layoutBalance);
        // Without increases, the keypad starts in minus and its plus key is disabled.
        assertEquals("-", ((TextView) balance.findViewById(R.id.tvAction)).getText().toString());
        assertFalse(balance.findViewById(R.id.btnPlus).isEnabled());
    }

    @Test
    public void keyWedgeReaderTopsUpPrepaidBalance() throws Exception {
        CaptureActivity activity = openScanner("M-WALLET", "C-PREPAY");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutNfcReader).getVisibility());
        // Each digit is sent as KEYCODE_0 plus the digit, because KEYCODE_0 to KEYCODE_9 are
        // consecutive; Enter then ends the code.
        for (char c : "2001000001".toCharArray()) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (c - '0')));
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForOverlay(activity);
        View balance = activity.findViewById(R.id.layoutBalance);
        // Four, dot, five enters 4.5, which raises 25.50 to 30.00.
        press(balance, R.id.btnFour, R.id.btnDot, R.id.btnFive, R.id.btnDone);
        balance.findViewById(R.id.btnConfirm).performClick();
        confirmLatestDialog();
        assertEquals(activity.getString(R.string.updateSuccessfully), waitForStatus(activity));
        assertEquals(30.0, stub.pass("2001000001").get("credit").getAsDouble(), 0.001);
        assertEquals("Balance raised from 25.50 to 30.00", ((TextView) activity.findViewById(R.id.tvStatusDetail)).getText().toString());
        waitFor("records", () -> recordCount() == 1);
    }

    @Test
    public void quickModeKeepsScanningWithoutPausing() throws Exception {
        CaptureActivity activity = openScanner("M-COFFEE", "C-GIFT");
        activity.findViewById(R.id.btnQuickMode).performClick();
        assertTrue(PrefManager.getInstance(activity).getBoolean("quickScanModeSetting", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutQuickMode).getVisibility());
        TextView quickBarcode = activity.findViewById(R.id.itemQuickMode).findViewById(R.id.tvBarCode);
        startCamera(activity);
        // Two frames in a row with no click on a result in between; quick mode shows each code in
        // the quick item and keeps layoutScanResult hidden.
        for (String code : new String[]{"COF-0003", "COF-0004"}) {
            showCode(activity, code);
            waitFor("quick result " + code, () -> code.equals(quickBarcode.getText().toString()));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.layoutScanResult).getVisibility());
        waitFor("records", () -> recordCount() == 2);
    }

    @Test
    public void campaignMenuSwitchesCampaign() throws Exception {
        CaptureActivity activity = openScanner("M-COFFEE", "C-GIFT");
        // The menu item is passed straight to onOptionsItemSelected; item 0 of the campaign list
        // it opens is a check-in campaign, as the status below shows.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_change));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        type(activity, "COF-0005");
        assertEquals(activity.getString(R.string.checkInSuccessfully), waitForStatus(activity));
        waitFor("records", () -> recordCount() == 1);
    }

    @Test
    public void passFirstListsRedeemableCampaigns() throws Exception {
        // With sequenceSetting 2 and no campaign in the intent, the campaign list shows up only
        // after the code is typed.
        PrefManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).put("sequenceSetting", 2, true);
        CaptureActivity activity = openScanner("M-COFFEE", null);
        type(activity, "COF-0006");
        waitFor("campaign list", () -> dialogShowing() && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Four campaigns are offered for this pass, and item 1 is a redeem campaign.
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(activity.getString(R.string.redeemedSuccessfully), waitForStatus(activity));
        waitFor("records", () -> recordCount() == 1);
    }

    @Test
    public void resultOpensPassInformation() throws Exception {
        CaptureActivity activity = openScanner("M-COFFEE", "C-GIFT");
        // The information link stays hidden until a scan result exists.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutInformation).getVisibility());
        type(activity, "COF-0007");
        waitForStatus(activity);
        waitFor("records", () -> recordCount() == 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutInformation).getVisibility());
        activity.findViewById(R.id.layoutInformation).performClick();
        Intent info = nextStarted(activity);
        assertEquals(PassInfoActivity.class.getName(), info.getComponent().getClassName());
        // The screen is built from the started intent, so its extras are exactly what the scanner
        // sent.
        PassInfoActivity screen = org.robolectric.Robolectric.buildActivity(PassInfoActivity.class, info).setup().get();
        ViewGroup fields = screen.findViewById(R.id.layoutBackFields);
        assertEquals(4, fields.getChildCount());
        assertEquals("Member 7", ((TextView) fields.getChildAt(0).findViewById(R.id.value)).getText().toString());
    }
}
