/*
 * Drives the Play services barcode path of the scanner without a running detector. The test builds
 * BarcodeCaptureActivity with the same extras the ZXing scanner gets, takes its tracker factory
 * out by reflection, and hands one decoded code to a tracker. It then expects the usual redeem
 * status and one stored record.
 */
package com.obravex.checkout.scanner;

import static com.obravex.checkout.scanner.CaptureActivityTest.waitForStatus;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.vision.barcodereader.BarcodeTrackerFactory;
import com.google.zxing.client.android.CaptureActivity;
import com.obravex.checkout.AppTest;
import com.obravex.checkout.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class BarcodeCaptureActivityTest extends AppTest {

    /** Play services' detector cannot run here, so the code it would report goes to its tracker. */
    @Test
    public void trackedBarcodeRunsTheCampaignFlow() throws Exception {
        Intent intent = CaptureActivityTest.scannerIntent("M-COFFEE", "C-GIFT", "store01", "secret01", "123456")
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), BarcodeCaptureActivity.class);
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        // The factory is private, so it is read by reflection; renaming the field makes this test
        // fail with NoSuchFieldException.
        Field factory = BarcodeCaptureActivity.class.getDeclaredField("barcodeFactory");
        factory.setAccessible(true);
        Barcode barcode = new Barcode();
        // Only rawValue is filled in, and the tracker below gets null in place of the detections,
        // so the redeem flow works from this value alone.
        barcode.rawValue = "COF-0009";
        ((BarcodeTrackerFactory) factory.get(activity)).create(barcode).onUpdate(null, barcode);
        assertEquals(activity.getString(R.string.redeemedSuccessfully), waitForStatus(activity));
        waitFor("records", () -> CaptureActivityTest.recordCount() == 1);
    }
}
