/*
 * Exercises LoginActivity from the launcher intent against the stub server. It covers the startup
 * version check, form login and what it stores in PrefManager, and a rejected password. It also
 * covers remember-me, guest login, the help dialog, skipping the form when a token is stored, and
 * the forced-update dialog. Most tests go through start, which waits for the version check's
 * loading dialog to close before touching the form.
 */
package com.obravex.checkout.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obravex.checkout.AppTest;
import com.obravex.checkout.R;
import com.obravex.checkout.manager.PrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

public class LoginActivityTest extends AppTest {

    /**
     * Also confirms that the package's launch intent resolves to LoginActivity, so the tests start
     * the screen the launcher would.
     */
    private LoginActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obravex.checkout");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // the version check runs first, with its loading dialog
        waitFor("version check", () -> !dialogShowing());
        return activity;
    }

    private void type(LoginActivity activity, String account, String password, String pin) {
        ((TextView) activity.findViewById(R.id.editAccount)).setText(account);
        ((TextView) activity.findViewById(R.id.editPW)).setText(password);
        ((TextView) activity.findViewById(R.id.editPin)).setText(pin);
    }

    /** The README's start command runs this test: it saves the launcher's screen as a PNG. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void launcherShowsLoginForm() throws Exception {
        LoginActivity activity = start();
        for (int id : new int[]{R.id.editAccount, R.id.editPW, R.id.editPin, R.id.swRemember, R.id.btnLogin, R.id.tvTryIt, R.id.tvNeedHelp}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // With all fields empty, the login button starts disabled.
        assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());
        // Draws the decor view into a bitmap of its own size. The NATIVE graphics mode makes the
        // drawing produce real pixels, and the target folder must already exist for the file to
        // open.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "login-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void formLoginStoresAccountAndOpensMain() {
        LoginActivity activity = start();
        type(activity, "store01", "secret01", "123456");
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        activity.findViewById(R.id.btnLogin).performClick();
        // Finishing the activity is the sign that login completed, since the request runs on a
        // worker thread.
        waitFor("main screen", activity::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        PrefManager prefs = PrefManager.getInstance(activity);
        assertEquals("store01", prefs.getString("scannerAccount", null));
        assertEquals("Main Street", prefs.getString("accountStoreName", null));
        assertTrue(prefs.getLong("expireTime", 0) > System.currentTimeMillis());

        // an expiry written in another form still logs in, with the token due for a refresh
        prefs.put("authToken", (String) null, true);
        // The stub now writes the offset with a colon, such as +08:00 instead of +0800. The test
        // expects the login to go through with expireTime stored as 0.
        stub.expireTimeFormat = "yyyy-MM-dd'T'HH:mm:ssXXX";
        LoginActivity again = start();
        type(again, "store01", "secret01", "123456");
        again.findViewById(R.id.btnLogin).performClick();
        waitFor("main screen again", again::isFinishing);
        assertEquals(0, prefs.getLong("expireTime", -1));
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity activity = start();
        type(activity, "store01", "wrong", "123456");
        activity.findViewById(R.id.btnLogin).performClick();
        waitFor("error dialog", AppTest::dialogShowing);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog must show the app's own invalid name or password string, and the screen must
        // stay open.
        assertEquals(activity.getString(R.string.scanner_auth_invalidNamePassword), message.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rememberMeRefillsPin() {
        LoginActivity activity = start();
        ((SwitchCompat) activity.findViewById(R.id.swRemember)).setChecked(true);
        type(activity, "store01", "secret01", "123456");
        activity.findViewById(R.id.btnLogin).performClick();
        waitFor("login", activity::isFinishing);
        // Clears the token again so the second start shows the form, where remember-me must have
        // restored the PIN and the switch.
        PrefManager.getInstance(activity).put("authToken", (String) null, true);

        LoginActivity again = start();
        assertEquals("123456", ((TextView) again.findViewById(R.id.editPin)).getText().toString());
        assertTrue(((SwitchCompat) again.findViewById(R.id.swRemember)).isChecked());
    }

    @Test
    public void tryItLogsInGuest() {
        LoginActivity activity = start();
        activity.findViewById(R.id.tvTryIt).performClick();
        // The dialog is cast to the appcompat class for getButton; the positive constant from
        // android.app.AlertDialog has the same value as DialogInterface's.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("guest login", activity::isFinishing);
        // Confirming logs in as the guest account and moves on to MainActivity.
        assertEquals("guest", PrefManager.getInstance(activity).getString("scannerAccount", null));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void needHelpShowsHelpDialog() {
        LoginActivity activity = start();
        activity.findViewById(R.id.tvNeedHelp).performClick();
        assertTrue(dialogShowing());
        // The second help description must contain the contact address.
        TextView help = ShadowDialog.getLatestDialog().findViewById(R.id.help_desc2);
        assertTrue(help.getText().toString().contains("contact@company.example"));
    }

    @Test
    public void storedTokenSkipsForm() throws Exception {
        loginAs("store02", "secret02", "654321");
        // With a token already stored by loginAs, the screen finishes during setup and starts
        // MainActivity, with no waiting in the test.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
    }

    @Test
    public void newerMinimumVersionShowsUpdateDialog() {
        // With the stub's minimum Android version raised to 2, the version check must end in the
        // forced-update message.
        stub.androidMinVer = 2;
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Requiring an appcompat AlertDialog means only that kind of dialog can end the wait, not
        // whatever dialog is showing first.
        waitFor("update dialog", () -> dialogShowing() && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.force_update_msg), message.getText().toString());
    }
}
