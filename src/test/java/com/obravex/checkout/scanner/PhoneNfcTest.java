/*
 * Exercises reading a phone's wallet pass over NFC in the scanner. Before each test the adapter is
 * made present and enabled and the direct sensing preference is turned on, while the class-wide
 * Config adds the Reader shadow. tap chooses the phone through the static StandInPhone.current and
 * has the shadow adapter dispatch an ISO-DEP tag, so the phone must be set before the dispatch.
 * Two quick-mode tests redeem a pass, one with the stub's VAS public key and one without. A pass
 * of another type is rejected with no record, and a disabled adapter brings up a dialog asking to
 * turn NFC on.
 */
package com.obravex.checkout.scanner;

import static com.obravex.checkout.scanner.CaptureActivityTest.openScanner;
import static com.obravex.checkout.scanner.CaptureActivityTest.recordCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.obravex.checkout.AppTest;
import com.obravex.checkout.R;
import com.obravex.checkout.manager.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Method;

@Config(shadows = StandInPhone.Reader.class)
public class PhoneNfcTest extends AppTest {

    @Before
    public void nfcOn() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The preference is stored before any scanner opens, so each test's activity starts with
        // direct sensing on.
        PrefManager.getInstance(RuntimeEnvironment.getApplication()).put("directSensingModeSetting", true, true);
        // nfcOffAsksToTurnItOn overrides this enabled state before it opens the scanner.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /** A tag that speaks ISO-DEP, as a phone held to the reader does. */
    private static Tag phoneTag() throws Exception {
        // createMockTag is not public, so it is found by name among the declared methods and made
        // accessible.
        for (Method method : Tag.class.getDeclaredMethods()) {
            if (method.getName().equals("createMockTag")) {
                method.setAccessible(true);
                // The arguments are the tag id, one ISO-DEP technology with an empty extras bundle
                // for it, and a trailing 0L. copyOf trims the list to the method's parameter
                // count, so a three-parameter form gets the first three, and it pads with null if
                // the method takes more.
                Object[] args = {new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L};
                return (Tag) method.invoke(null, java.util.Arrays.copyOf(args, method.getParameterCount()));
            }
        }
        // This is reached only if Tag declares no method of that name.
        throw new AssertionError("createMockTag");
    }

    private void tap(CaptureActivity activity, StandInPhone phone) throws Exception {
        // The phone is set through a static field before the tag is dispatched, so the shadow that
        // reads the tag sees this phone; the field stays set after the call.
        StandInPhone.current = phone;
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(phoneTag());
    }

    /** In quick mode a read goes to the server at once, and the result shows in the quick item. */
    private void tapInQuickMode(StandInPhone phone, String barcode) throws Exception {
        // Stored before the scanner is built, so quick mode is on from the start.
        PrefManager.getInstance(RuntimeEnvironment.getApplication()).put("quickScanModeSetting", true, true);
        CaptureActivity activity = openScanner("M-WALLET", "C-WALLET-GIFT");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutNfcPhone).getVisibility());
        tap(activity, phone);
        TextView quickBarcode = activity.findViewById(R.id.itemQuickMode).findViewById(R.id.tvBarCode);
        // The message is read only after the quick item shows this barcode, so it belongs to this
        // read.
        waitFor("redeemed " + barcode, () -> barcode.equals(quickBarcode.getText().toString()));
        TextView message = activity.findViewById(R.id.itemQuickMode).findViewById(R.id.tvMsg);
        assertEquals(activity.getString(R.string.redeemedSuccessfully), message.getText().toString());
        waitFor("records", () -> recordCount() == 1);
        // The first record the stub received carries the barcode read from the phone.
        assertEquals(barcode, stub.records.get(0).get("barcode").getAsString());
    }

    @Test
    public void vasTapRedeemsThePass() throws Exception {
        tapInQuickMode(new StandInPhone(true, "pass.example.wallet", "2001000001", stub.vasPublicKey()), "2001000001");
    }

    @Test
    public void smartTapTapRedeemsThePass() throws Exception {
        tapInQuickMode(new StandInPhone(false, "pass.example.wallet", "2001000002", null), "2001000002");
    }

    @Test
    public void passOfAnotherTypeIsIncorrect() throws Exception {
        CaptureActivity activity = openScanner("M-WALLET", "C-WALLET-GIFT");
        // The phone offers a pass of a different type from the wallet model the scanner was opened
        // for.
        tap(activity, new StandInPhone(true, "pass.example.coffee", "COF-0001", stub.vasPublicKey()));
        TextView result = activity.findViewById(R.id.tvSensingResult);
        waitFor("sensing result", () -> result.getText().length() > 0);
        assertEquals(activity.getString(R.string.nfc_phone_sensing_incorrect_pass), result.getText().toString());
        // No record reaches the stub for a rejected pass.
        assertTrue(stub.records.isEmpty());
    }

    @Test
    public void nfcOffAsksToTurnItOn() throws Exception {
        // The adapter is turned off before the scanner is built, so the dialog is already up once
        // setup finishes.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        CaptureActivity activity = openScanner("M-WALLET", "C-WALLET-GIFT");
        assertTrue(dialogShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.nfc_enable_description), message.getText().toString());
    }
}
