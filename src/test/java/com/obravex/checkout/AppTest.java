package com.obravex.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.items.LoginItem;
import com.obravex.checkout.db.DBManager;
import com.obravex.checkout.manager.AccountManager;
import com.obravex.checkout.manager.PrefManager;
import com.obravex.checkout.model.AccountInfo;
import com.obravex.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.function.BooleanSupplier;

/** Base of the tests: the stub server in a fresh state, and waiting for the app's worker threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = StubServer.shared();
        // The app's singletons keep the previous test's application; each test starts clean.
        PrefManager.pm = null;
        java.lang.reflect.Field db = DBManager.class.getDeclaredField("dbMgr");
        db.setAccessible(true);
        db.set(null, null);
    }

    /** FileProvider keeps its roots, in this test's data folder, for the next test's provider. */
    @org.junit.After
    public void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Runs the main looper until the condition holds (the app's requests run on worker threads),
     * letting the screen's clock run on so that animations and delayed steps finish.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** Logs in through the app's API and account store, as LoginActivity does. */
    protected static void loginAs(String account, String password, String pin) throws Exception {
        LoginItem item = (LoginItem) ApiManager.login(RuntimeEnvironment.getApplication(), account, password, pin).getResponseItem();
        AccountInfo info = new AccountInfo();
        info.account = account;
        info.pin = pin;
        info.logonTime = item.logonTime;
        info.authToken = item.authToken;
        info.accountStoreName = item.accountStoreName;
        info.expireTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(item.expireTime).getTime();
        AccountManager.setAccount(RuntimeEnvironment.getApplication(), info);
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Presses a button of the latest dialog, which must be there to press, and checks that it closes. */
    protected static void closeLatestDialogWith(int which) {
        android.widget.Button button = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
        assertEquals(android.view.View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialogShowing());
    }
}
