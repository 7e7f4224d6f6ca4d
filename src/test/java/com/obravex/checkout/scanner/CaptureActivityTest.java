/*
 * Holds shared helpers and tests for the ZXing-based scanner activity under Robolectric.
 * scannerIntent logs in, looks up the model and campaign through ApiManager and builds the launch
 * intent, and openScanner starts the activity from it. type feeds a code by hand, while
 * startCamera and showCode push a synthetic QR frame through the shadow camera; waitForStatus and
 * recordCount read back the outcome. Other test classes in this package import these helpers
 * statically. The tests cover redeem and unredeem, a daily check-in limit, torch, zoom and camera
 * switching, and a camera that cannot be opened on resume.
 */
package com.obravex.checkout.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.vision.barcodereader.ui.camera.CameraSourcePreview;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.client.android.CaptureActivity;
import com.obravex.checkout.AppTest;
import com.obravex.checkout.R;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.items.CampaignItem;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.db.DBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;

public class CaptureActivityTest extends AppTest {

    /** Opens the scanner as the Redeem tab does (SysManager.gotoCaptureActivity's extras). */
    static CaptureActivity openScanner(String modelPuid, String campaignId) throws Exception {
        // Uses the default store account; callers that need another account or PIN use the
        // five-argument form.
        return openScanner(modelPuid, campaignId, "store01", "secret01", "123456");
    }

    static CaptureActivity openScanner(String modelPuid, String campaignId, String account, String password, String pin) throws Exception {
        return Robolectric.buildActivity(CaptureActivity.class, scannerIntent(modelPuid, campaignId, account, password, pin)).setup().get();
    }

    static Intent scannerIntent(String modelPuid, String campaignId, String account, String password, String pin) throws Exception {
        // Logs in before the two ApiManager lookups below, which are made for that account.
        loginAs(account, password, pin);
        PassListItem pass = null;
        // Every model is checked and the last one whose puid matches is kept; modelPuid must match
        // one of them, or pass stays null.
        for (PassListItem item : (List<PassListItem>) ApiManager.getModelList(RuntimeEnvironment.getApplication()).getResponseItem()) {
            if (item.puid.equals(modelPuid)) {
                pass = item;
            }
        }
        CampaignItem campaign = null;
        // The campaigns are fetched for the chosen model and stored on the pass object itself, so
        // the pass extra below carries them as well.
        pass.campaignItems = (List<CampaignItem>) ApiManager.getCampaigns(RuntimeEnvironment.getApplication(), pass.puid).getResponseItem();
        for (CampaignItem item : pass.campaignItems) {
            // A null campaignId matches nothing, so the campaign extra is null, which
            // passFirstListsRedeemableCampaigns relies on.
            if (item.campaignId.equals(campaignId) && campaignId != null) {
                campaign = item;
            }
        }
        // The puid extra is the model's rootModelPuid, not its own puid.
        return new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra("puid", pass.rootModelPuid).putExtra("name", pass.name).putExtra("snapshot", pass.snapshot)
                .putExtra("barcodeFormat", pass.barcodeFormat).putExtra("useQrAsNfcAlternative", pass.useQrAsNfcAlternative)
                .putExtra("pass", pass).putExtra("campaign", campaign);
    }

    static void type(CaptureActivity activity, String barcode) {
        // Clicks btnMode only while the entry layout is hidden, so calling this twice on the same
        // activity does not click it a second time.
        if (activity.findViewById(R.id.layoutInputBarcode).getVisibility() != View.VISIBLE) {
            activity.findViewById(R.id.btnMode).performClick();
        }
        ((TextView) activity.findViewById(R.id.edBarcode)).setText(barcode);
        activity.findViewById(R.id.btnConfirm).performClick();
    }

    static String waitForStatus(BaseScanActivity activity) {
        TextView status = activity.findViewById(R.id.tvStatus);
        // Both conditions are checked because a visible result layout may still hold no status
        // text.
        waitFor("scan result", () -> activity.findViewById(R.id.layoutScanResult).getVisibility() == View.VISIBLE
                && status.getText().length() > 0);
        String text = status.getText().toString();
        // Clearing the text makes the next call wait for a fresh result instead of returning this
        // one again.
        status.setText("");
        return text;
    }

    static int recordCount() {
        // Counts the rows from getAllRecordes and closes the cursor, so repeated polls leave no
        // cursor open.
        Cursor cursor = DBManager.getInstance(RuntimeEnvironment.getApplication()).getAllRecordes();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void typedCodeRedeemsOnceThenUnredeems() throws Exception {
        CaptureActivity activity = openScanner("M-COFFEE", "C-GIFT");
        type(activity, "COF-0001");
        assertEquals(activity.getString(R.string.redeemedSuccessfully), waitForStatus(activity));
        waitFor("records", () -> recordCount() == 1);
        // The vibration pattern length tells the outcomes apart: two entries after the successful
        // redeem, four after the repeat scan is refused.
        Vibrator vibrator = (Vibrator) activity.getSystemService(android.content.Context.VIBRATOR_SERVICE);
        assertEquals(2, shadowOf(vibrator).getPattern().length);

        // Clicking the result layout returns to scanning before the same code is typed again.
        activity.findViewById(R.id.layoutScanResult).performClick();
        type(activity, "COF-0001");
        waitForStatus(activity);
        TextView detail = activity.findViewById(R.id.tvStatusDetail);
        assertTrue(detail.getText().toString(), detail.getText().toString().startsWith("Already redeemed by Checkout scanner at Main Street"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unredeemBtn).getVisibility());
        assertEquals(4, shadowOf(vibrator).getPattern().length);

        activity.findViewById(R.id.unredeemBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.unredeemedSuccessfully), waitForStatus(activity));
        // There is one record from the redeem and two more by the time the unredeem succeeds, so
        // the count goes from 1 to 3.
        waitFor("records", () -> recordCount() == 3);
    }

    @Test
    public void cameraFrameChecksInUpToTheLimit() throws Exception {
        CaptureActivity activity = openScanner("M-COFFEE", "C-CHECKIN");
        startCamera(activity);
        // The same code is shown three times: frames 1 and 2 check in and report count i, and
        // frame 3 fails with a limit message ending in (2).
        for (int i = 1; i <= 3; i++) {
            showCode(activity, "COF-0002");
            String status = waitForStatus(activity);
            String detail = ((TextView) activity.findViewById(R.id.tvStatusDetail)).getText().toString();
            if (i <= 2) {
                assertEquals(activity.getString(R.string.checkInSuccessfully), status);
                assertEquals(activity.getString(R.string.checkInCount, i, activity.getString(R.string.checkInLimitPerDay)), detail);
            } else {
                assertEquals(activity.getString(R.string.failedToCheckIn), status);
                assertTrue(detail, detail.startsWith("Check-in limit") && detail.endsWith("(2)"));
            }
            // Clicks the result away before the next frame is shown.
            activity.findViewById(R.id.layoutScanResult).performClick();
        }
        // The refused third check-in is recorded too, so three frames give three records.
        waitFor("records", () -> recordCount() == 3);
    }

    /** The preview's surface appears, as on a device, so the camera starts. */
    static void startCamera(CaptureActivity activity) {
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        // The preview's first child must be a SurfaceView; its fake holder lists the callbacks the
        // activity registered, and each of them gets surfaceCreated.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Holds a QR code of the text in front of the camera: one preview frame. */
    static void showCode(CaptureActivity activity, String text) throws Exception {
        Camera camera = openedCamera(activity);
        // The frame is built at the camera's preview size, because the NV21 buffer length and the
        // code's placement both depend on it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
    }

    static Camera openedCamera(CaptureActivity activity) throws Exception {
        Object cameraSource = cameraSource(activity);
        // camera is a private field of the camera source; reading it gives the Camera the activity
        // opened, whose shadow accepts frames and parameters.
        java.lang.reflect.Field camera = cameraSource.getClass().getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(cameraSource);
    }

    @Test
    public void torchCameraSwitchAndZoomDriveTheCamera() throws Exception {
        CaptureActivity activity = openScanner("M-COFFEE", "C-GIFT");
        startCamera(activity);
        // the device stand-in offers a torch and zoom
        Camera camera = openedCamera(activity);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        // Zoom support is given as raw parameter strings, which Camera.Parameters reads back
        // through isZoomSupported and getMaxZoom.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        camera.setParameters(parameters);

        // Two clicks on the light button turn the torch on and then off again.
        activity.findViewById(R.id.btnLight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.findViewById(R.id.btnLight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // doZoom is called on the camera source directly; any zoom above 0 shows the request
        // reached the camera.
        cameraSource(activity).doZoom(2f);
        assertTrue(camera.getParameters().getZoom() > 0);
        activity.findViewById(R.id.btnSwitchCamera).performClick();
        // The surface callbacks are fired again after the switch, so the camera source in place by
        // then is started before its facing is read.
        startCamera(activity);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraSource(activity).getCameraFacing());
    }

    /** Another app holds the camera while it is busy: opening it gives no camera. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * This flag is shared by every use of the shadow; the test that sets it resets it in
         * finally so later tests can open cameras.
         */
        static boolean busy;

        @Implementation
        protected static Camera open(int cameraId) {
            // While busy is set, open returns null in place of a camera; otherwise the normal
            // shadow opens one.
            return busy ? null : ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraBusyOnResumeLeavesTorchSwitchAndZoomAlone() throws Exception {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class,
                scannerIntent("M-COFFEE", "C-GIFT", "store01", "secret01", "123456")).setup();
        CaptureActivity activity = controller.get();
        startCamera(activity);
        // Pausing first makes the resume below the one that meets the busy camera.
        controller.pause();
        BusyCamera.busy = true;
        try {
            controller.resume();
            // With no camera the activity holds no camera source, and the two clicks that follow
            // pass as long as they throw nothing.
            assertNull(cameraSource(activity));
            activity.findViewById(R.id.btnLight).performClick();
            activity.findViewById(R.id.btnSwitchCamera).performClick();
        } finally {
            BusyCamera.busy = false;
        }
    }

    static com.google.vision.barcodereader.ui.camera.CameraSource cameraSource(CaptureActivity activity) throws Exception {
        // mCameraSource is declared on BarcodeCaptureActivity; reading it from a CaptureActivity
        // works only because the scanner inherits that field, since Field.get throws
        // IllegalArgumentException for an object of any other class.
        java.lang.reflect.Field source = BarcodeCaptureActivity.class.getDeclaredField("mCameraSource");
        source.setAccessible(true);
        return (com.google.vision.barcodereader.ui.camera.CameraSource) source.get(activity);
    }

    /** An NV21 camera frame showing a QR code (grey chroma). */
    static byte[] frame(String text, int width, int height) throws Exception {
        // Worked example for a 640 by 480 preview: side is 480 * 3 / 4 = 360, the buffer holds 640
        // * 480 * 3 / 2 = 460800 bytes, and the code is centred starting at x = 140, y = 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size luma plane followed by interleaved chroma at half that size, hence
        // width * height * 3 / 2.
        byte[] nv21 = new byte[width * height * 3 / 2];
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inside = x >= left && x < left + side && y >= top && y < top + side;
                // Dark modules get luma 0 and everything else gets 255, which leaves a white quiet
                // zone around the code.
                nv21[y * width + x] = (byte) (inside && matrix.get(x - left, y - top) ? 0 : 255);
            }
        }
        // Chroma bytes of 128 carry no colour, leaving a grey image that decodes from luma alone.
        for (int i = width * height; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        return nv21;
    }
}
