/*
 * Robolectric tests drive MainActivity's query, redeem and distribute tab pages through their grid
 * views and check which screen each tap starts and with which extras. Every test begins in
 * openMain, which logs in, grants the camera permission, builds the activity through its full
 * lifecycle and waits until the query tab has passes. The helpers grid, tap and pickInLatestList
 * find a tab's grid by fragment class and click rows as a user would, including rows of the newest
 * list dialog. Other tests cover the refresh gesture, load errors shown in a dialog, the options
 * menu, and closing the screen while tab requests are still answering.
 */
package com.obravex.checkout.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.client.android.CaptureActivity;
import com.obravex.checkout.AppTest;
import com.obravex.checkout.R;
import com.obravex.checkout.api.items.CampaignItem;
import com.obravex.checkout.api.items.PassModelItem;
import com.obravex.checkout.fragment.DistributeListFragment;
import com.obravex.checkout.fragment.QueryListFragment;
import com.obravex.checkout.fragment.RedeemListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {
    /**
     * Kept so that leavingWhileTabsLoadOpensNothing can drive this activity through pause, stop
     * and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openMain() throws Exception {
        // The account is stored before the activity is built, because setup runs onCreate and the
        // first load with whatever login is present.
        loginAs("store01", "secret01", "123456");
        // Granted before the activity starts, since the redeem tab leads to the camera scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Every test may assume the tabs are already filled once this wait passes.
        waitFor("passes", () -> grid(QueryListFragment.class).getCount() > 0);
    }

    /**
     * Looks the page up by fragment class, not position, and throws an AssertionError naming the
     * class when no such fragment is attached, so a missing tab fails the test instead of
     * returning null.
     */
    private GridView grid(Class<? extends Fragment> page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.gridView);
            }
        }
        throw new AssertionError(page.getSimpleName());
    }

    private void tap(Class<? extends Fragment> page, int position) {
        GridView grid = grid(page);
        // performItemClick needs a row view, so a fresh one is built from the adapter for that
        // position; the position also serves as the row id, and the grid's item listener fires as
        // a touch would.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private void pickInLatestList(int position) {
        // Assumes the previous tap has shown a list-style AlertDialog; any other latest dialog
        // fails the cast.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void tabsShowPassesAndRefreshReloads() throws Exception {
        assertEquals(3, grid(QueryListFragment.class).getCount());
        // Query and redeem show all three passes, while distribute shows two.
        assertEquals(3, grid(RedeemListFragment.class).getCount());
        // only issuing passes that can be distributed
        assertEquals(2, grid(DistributeListFragment.class).getCount());
        // pull to refresh
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) grid(RedeemListFragment.class).getParent();
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and onRefresh is called as a pull gesture would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The spinner is on right after onRefresh, so the reload sets it itself; the wait then
        // lasts until the reload clears it, and the count is still three.
        assertTrue(swipe.isRefreshing());
        waitFor("reload", () -> !swipe.isRefreshing());
        assertEquals(3, grid(RedeemListFragment.class).getCount());
    }

    @Test
    public void rejectedTokenShowsTheErrorAndEmptiesTheTabs() {
        // A revoked token makes the next load fail on authentication.
        com.obravex.checkout.manager.PrefManager.getInstance(activity).put("authToken", "revoked", true);
        activity.loadData(false);
        waitFor("error", () -> dialogShowing() && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message) != null);
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message is the load-failure text and the reason joined by a colon with no space.
        assertEquals(activity.getString(R.string.failedToLoadPasses) + ":" + activity.getString(R.string.scanner_auth_invalidToken),
                message.getText().toString());
        // A failed load leaves the tab empty rather than keeping the earlier passes.
        assertEquals(0, grid(QueryListFragment.class).getCount());
        closeLatestDialogWith(AlertDialog.BUTTON_POSITIVE);

        // a gateway's error status with no body is reported too
        stub.outage = 503;
        activity.loadData(false);
        waitFor("outage error", () -> dialogShowing() && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        // With no reason to read, the same prefix is followed by the generic unknownError text.
        assertEquals(activity.getString(R.string.failedToLoadPasses) + ":" + activity.getString(R.string.unknownError),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void queryTabOpensPassQueryAndRecords() {
        tap(QueryListFragment.class, 0);
        // Row 0 of the pass's choice list opens the pass query screen, and row 1 opens the
        // redemption records.
        pickInLatestList(0);
        assertEquals(NewQueryActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        tap(QueryListFragment.class, 0);
        pickInLatestList(1);
        assertEquals(NewRedemptionRecordsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void redeemTabLoadsCampaignsAndOpensScanner() {
        tap(RedeemListFragment.class, 0);
        // The redeem tap first loads the pass's campaigns, so the choice list appears only later
        // and must be waited for.
        waitFor("campaign choice", () -> dialogShowing() && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        pickInLatestList(1);
        Intent scanner = nextStarted(activity);
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("C-GIFT", ((CampaignItem) scanner.getSerializableExtra("campaign")).campaignId);
        // The scanner intent carries both the chosen campaign object and the tapped pass's puid.
        assertEquals("R-COFFEE", scanner.getStringExtra("puid"));
    }

    @Test
    public void distributeTabOpensDistribution() {
        tap(DistributeListFragment.class, 0);
        // The distribute screen starts only after an asynchronous step, so the test waits until a
        // started intent is queued.
        waitFor("distribute screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent distribute = nextStarted(activity);
        assertEquals(DistributeActivity.class.getName(), distribute.getComponent().getClassName());
        assertEquals("M-COFFEE", ((PassModelItem) distribute.getSerializableExtra("pass")).puid);
    }

    @Test
    public void leavingWhileTabsLoadOpensNothing() throws Exception {
        // Snapshot of live threads, so workers started by the two taps can be told apart
        // afterwards.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        tap(DistributeListFragment.class, 0);
        tap(RedeemListFragment.class, 0);
        // the requests answer, their results wait on the main thread, and the screen closes first
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default "Thread-" name are joined, each for at most ten
            // seconds.
            if (!before.contains(worker) && worker.getName().startsWith("Thread-")) {
                worker.join(10000);
            }
        }
        controller.pause().stop().destroy();
        // Idling after destroy runs the queued results on a screen that is gone, and none of them
        // may start an activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsOpensForResultAndSwitchingAccountReloads() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        // Settings is started for a result.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Adding a second account makes the switch-account menu show a choice.
        loginAs("guest", "guest", "000000");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch_account));
        // The first switch dialog is dismissed with its negative button, then reopened for the
        // real choice.
        closeLatestDialogWith(AlertDialog.BUTTON_NEGATIVE);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch_account));
        waitFor("account list", () -> ShadowDialog.getLatestDialog().findViewById(R.id.userAccountName) != null);
        androidx.recyclerview.widget.RecyclerView accounts = (androidx.recyclerview.widget.RecyclerView)
                ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.userAccountName).getParent().getParent().getParent();
        assertNotNull(accounts);
        accounts.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Row 0 is store01; the wait ends only when that account is stored and no dialog shows,
        // and the reload fills the query tab again.
        waitFor("switched", () -> "store01".equals(com.obravex.checkout.manager.PrefManager.getInstance(activity).getString("scannerAccount", null)) && !dialogShowing());
        assertEquals(3, grid(QueryListFragment.class).getCount());
    }
}
