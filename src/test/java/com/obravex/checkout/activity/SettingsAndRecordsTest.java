/*
 * Robolectric tests cover the settings screen, the sequence setting, account management and the
 * local scan records screen. login logs store01 in and copies its three passes from ApiManager,
 * which the settings and records screens receive as an intent extra. The settings test checks the
 * shown account details, the sound preference and the intent each button starts. The sequence test
 * shows that pass-first order opens the scanner with no campaign. The account test adds an account
 * through LoginActivity, then removes all of them. The records tests insert rows with
 * SysManager.insertRecord and filter them by start time, pass and campaign, before and after
 * recreation.
 */
package com.obravex.checkout.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obravex.checkout.AppTest;
import com.obravex.checkout.Consts;
import com.obravex.checkout.R;
import com.obravex.checkout.RecordActivity;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.items.CampaignItem;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.db.table.RecordTable;
import com.obravex.checkout.fragment.DistributeRecordListFragment;
import com.obravex.checkout.fragment.RedeemRecordListFragment;
import com.obravex.checkout.manager.PrefManager;
import com.obravex.checkout.manager.SysManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SettingsAndRecordsTest extends AppTest {
    private ArrayList<PassListItem> passes;

    @Before
    public void login() throws Exception {
        loginAs("store01", "secret01", "123456");
        // Copied into an ArrayList because intent extras need a Serializable, which the List type
        // does not promise.
        passes = new ArrayList<>((List<PassListItem>) ApiManager.getModelList(RuntimeEnvironment.getApplication()).getResponseItem());
    }

    /**
     * Runs tasks queued on the main looper, such as the next dialog shown after a picker's button.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowsAccountAndOpensEachScreen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("passes", (Serializable) passes)).setup().get();
        assertEquals("store01", ((TextView) settings.findViewById(R.id.accountText)).getText().toString());
        assertEquals("Main Street", ((TextView) settings.findViewById(R.id.storeNumberText)).getText().toString());
        // Campaigns first is the order shown when none has been chosen.
        assertEquals(settings.getString(R.string.display_campaigns_first), ((TextView) settings.findViewById(R.id.sequenceText)).getText().toString());
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.versionText)).getText().toString());
        SwitchCompat sound = settings.findViewById(R.id.soundSwitchBtn);
        assertTrue(sound.isChecked());
        sound.setChecked(false);
        // The read defaults to true, so false can only come from the switch having written it.
        assertFalse(PrefManager.getInstance(settings).getBoolean("soundSetting", true));

        settings.findViewById(R.id.accountBtn).performClick();
        assertEquals(AccountActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        settings.findViewById(R.id.sequenceBtn).performClick();
        assertEquals(SequenceActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        settings.findViewById(R.id.recordBtn).performClick();
        Intent records = nextStarted(settings);
        assertEquals(RecordActivity.class.getName(), records.getComponent().getClassName());
        // The records screen receives all three passes.
        assertEquals(3, ((List<?>) records.getSerializableExtra(Consts.INTENT_KEY_PASSES)).size());
        settings.findViewById(R.id.versionBtn).performClick();
        // The version button opens the store page for the app's package id.
        assertEquals("market://details?id=com.obravex.checkout", nextStarted(settings).getDataString());
        settings.findViewById(R.id.contactUsBtn).performClick();
        Intent mail = nextStarted(settings);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void passFirstSequenceOpensScannerWithoutCampaign() {
        SequenceActivity sequence = Robolectric.buildActivity(SequenceActivity.class).setup().get();
        sequence.findViewById(R.id.passFirstBtn).performClick();
        // Pass first stores 2; the read defaults to 1, so 2 proves the write.
        assertEquals(2, PrefManager.getInstance(sequence).getInt("sequenceSetting", 1));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment at index 1 is taken to be the redeem tab.
        GridView redeem = main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.gridView);
        waitFor("passes", () -> redeem.getCount() == 3);
        redeem.performItemClick(redeem.getAdapter().getView(0, null, redeem), 0, 0);
        Intent scanner = nextStarted(main);
        // In pass-first order no campaign is chosen before the scanner opens.
        assertNull(scanner.getSerializableExtra("campaign"));

        sequence.findViewById(R.id.campaignFirstBtn).performClick();
        // Campaign first stores 1; the read defaults to 2, so 1 proves the write.
        assertEquals(1, PrefManager.getInstance(sequence).getInt("sequenceSetting", 2));
    }

    @Test
    public void accountsAddAndRemoveDownToLogin() throws Exception {
        loginAs("store02", "secret02", "654321");
        AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
        RecyclerView list = accounts.findViewById(R.id.accountRecycler);
        waitFor("rows", () -> list.getChildCount() == 2);
        // The newest login, store02, is the first row.
        assertEquals("store02", ((TextView) list.getChildAt(0).findViewById(R.id.accountName)).getText().toString());

        accounts.findViewById(R.id.addAccount).performClick();
        Intent adding = nextStarted(accounts);
        // Adding an account opens login with isAddingAccount set, and that intent builds the login
        // screen.
        assertTrue(adding.getBooleanExtra("isAddingAccount", false));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, adding).setup().get();
        // Typing waits until the version check dialog has closed.
        waitFor("version check", () -> !dialogShowing());
        ((TextView) login.findViewById(R.id.editAccount)).setText("guest");
        ((TextView) login.findViewById(R.id.editPW)).setText("guest");
        ((TextView) login.findViewById(R.id.editPin)).setText("000000");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("added", login::isFinishing);
        // When adding, login just finishes, returning to the account list without starting another
        // screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // A new account screen reads the list again, now three accounts.
        accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
        RecyclerView rows = accounts.findViewById(R.id.accountRecycler);
        waitFor("three rows", () -> rows.getChildCount() == 3);
        // Row 0 is removed and confirmed three times; expected is copied because the lambda needs
        // an effectively final local, and the count drops 2, 1, 0.
        for (int left = 2; left >= 0; left--) {
            rows.getChildAt(0).findViewById(R.id.removeAccount).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            int expected = left;
            waitFor(left + " rows", () -> rows.getAdapter().getItemCount() == expected);
        }
        // Removing the last account opens a normal login, not in adding mode, and finishes the
        // account screen.
        Intent back = nextStarted(accounts);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("isAddingAccount", true));
        assertTrue(accounts.isFinishing());
    }

    /**
     * Builds a campaign with only its id and name and inserts a scan record; the barcode "B" plus
     * the time keeps each record distinct.
     */
    private void scan(String rootModelPuid, String passName, String campaignId, String campaignName, long when) {
        CampaignItem campaign = new CampaignItem();
        campaign.campaignId = campaignId;
        campaign.name = campaignName;
        SysManager.insertRecord(RuntimeEnvironment.getApplication(), rootModelPuid, passName, "B" + when, when, campaign, 1, 1);
    }

    /**
     * Finds the page by fragment class and counts its grid rows, failing with the class name if
     * the page is absent.
     */
    private static int rows(RecordActivity activity, Class<?> page) {
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return ((GridView) fragment.getView().findViewById(R.id.gridView)).getCount();
            }
        }
        throw new AssertionError(page.getSimpleName());
    }

    @Test
    public void recordsFilterByTimePassAndCampaignThenReset() {
        long now = System.currentTimeMillis();
        // Two coffee scans one and two hours ago, one stamp card scan 30 days ago, and a
        // distribution record now.
        scan("R-COFFEE", "Coffee Club", "C-GIFT", "Welcome gift", now - 3600_000L);
        scan("R-COFFEE", "Coffee Club", "C-CHECKIN", "Daily visit", now - 7200_000L);
        scan("R-CARD", "Stamp Card", "C-STAMP", "Ten coffees", now - 30L * 24 * 3600_000L);
        RecordTable.RecordItem distribution = new RecordTable.RecordItem();
        distribution.setPuid("R-COFFEE");
        distribution.setDuid("D-9");
        distribution.setPassName("Coffee Club");
        distribution.setScanDate(now);
        // A distribution success record belongs in the distribute tab, giving redeem 3 rows and
        // distribute 1.
        distribution.setAction(Consts.RecordAction.CreateDistributeSuccess.name());
        SysManager.insertRecord(RuntimeEnvironment.getApplication(), distribution);

        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class,
                new Intent().putExtra(Consts.INTENT_KEY_PASSES, passes)).setup().get();
        assertEquals(3, rows(activity, RedeemRecordListFragment.class));
        assertEquals(1, rows(activity, DistributeRecordListFragment.class));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        // A start two days back at 14:30 keeps scans from the last two hours and drops the
        // 30-day-old one at any time of day.
        pickStartTwoDaysBack(activity);
        assertTrue(((TextView) activity.findViewById(R.id.edStart)).getText().toString().endsWith(" 14:30"));

        ListView passList = activity.findViewById(R.id.listViewPass);
        // Pass row 1 asks for a campaign, and campaign row 2 narrows the search to one of the two
        // recent coffee scans.
        passList.performItemClick(passList.getAdapter().getView(1, null, passList), 1, 1);
        waitFor("campaign choice", () -> dialogShowing() && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView campaigns = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        campaigns.performItemClick(campaigns.getAdapter().getView(2, null, campaigns), 2, 2);
        idle();
        int chosen = ((TextView) passList.getAdapter().getView(1, null, passList).findViewById(R.id.tvName)).getCurrentTextColor();
        assertNotEquals(Color.WHITE, chosen);
        // The chosen pass's name is coloured neither white nor like row 0's.
        assertNotEquals(((TextView) passList.getAdapter().getView(0, null, passList).findViewById(R.id.tvName)).getCurrentTextColor(), chosen);
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals(1, rows(activity, RedeemRecordListFragment.class));

        // all passes again: the campaign choice goes with the pass
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        // Row 0 covers all passes and drops the campaign choice, so only the start filter is left:
        // both recent scans match, the 30-day one does not.
        passList.performItemClick(passList.getAdapter().getView(0, null, passList), 0, 0);
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals(2, rows(activity, RedeemRecordListFragment.class));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        for (int i = 0; i < passList.getAdapter().getCount(); i++) {
            // Each pass row view is built again while the filter is open.
            passList.getAdapter().getView(i, null, passList);
        }

        activity.findViewById(R.id.btnReset).performClick();
        activity.findViewById(R.id.btnSearch).performClick();
        // Reset clears the start, pass and campaign, so all three scans show.
        assertEquals(3, rows(activity, RedeemRecordListFragment.class));

        // a start picked and then closed with X is dropped, and the next search has no start
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        pickStartTwoDaysBack(activity);
        androidx.appcompat.widget.Toolbar filterBar = activity.findViewById(R.id.toolbarFilter);
        // The toolbar's image button closes the filter, which discards the start picked before it.
        for (int i = 0; i < filterBar.getChildCount(); i++) {
            if (filterBar.getChildAt(i) instanceof android.widget.ImageButton) {
                filterBar.getChildAt(i).performClick();
            }
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        assertEquals("", ((TextView) activity.findViewById(R.id.edStart)).getText().toString());
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals(3, rows(activity, RedeemRecordListFragment.class));
    }

    @Test
    public void recordsFilterAppliesAfterRotation() {
        long now = System.currentTimeMillis();
        scan("R-COFFEE", "Coffee Club", "C-GIFT", "Welcome gift", now - 3600_000L);
        scan("R-CARD", "Stamp Card", "C-STAMP", "Ten coffees", now - 30L * 24 * 3600_000L);
        org.robolectric.android.controller.ActivityController<RecordActivity> controller = Robolectric.buildActivity(
                RecordActivity.class, new Intent().putExtra(Consts.INTENT_KEY_PASSES, passes)).setup();
        // recreate rebuilds the activity as a configuration change would; 2 rows before filtering.
        controller.recreate();
        RecordActivity activity = controller.get();
        assertEquals(2, rows(activity, RedeemRecordListFragment.class));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        pickStartTwoDaysBack(activity);
        activity.findViewById(R.id.btnSearch).performClick();
        // After recreation the start filter still applies, leaving only the scan from an hour ago.
        assertEquals(1, rows(activity, RedeemRecordListFragment.class));
    }

    private static void pickStartTwoDaysBack(RecordActivity activity) {
        activity.findViewById(R.id.btnStart).performClick();
        // Subtracting days rolls over month and year ends, and Calendar's zero-based month fits
        // updateDate directly.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, -2);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the date opens a time picker, shown once the looper has run.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
