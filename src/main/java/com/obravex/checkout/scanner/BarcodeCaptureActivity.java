package com.obravex.checkout.scanner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.vision.barcodereader.BarcodeGraphic;
import com.google.vision.barcodereader.BarcodeTrackerFactory;
import com.google.vision.barcodereader.DetectorCallback;
import com.google.vision.barcodereader.ui.camera.CameraSource;
import com.google.vision.barcodereader.ui.camera.CameraSourcePreview;
import com.google.vision.barcodereader.ui.camera.GraphicOverlay;
import com.obravex.checkout.R;
import com.obravex.checkout.manager.PrefManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.utils.LogUtil;

import java.io.IOException;

/**
 * Activity that detects barcodes with the camera and passes the raw value on
 * to the scan flow. During detection overlay graphics are drawn for each barcode.
 */
public class BarcodeCaptureActivity extends BaseScanActivity {

    private static final String TAG = "Barcode-reader";

    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    private ScaleGestureDetector scaleGestureDetector;

    private BarcodeTrackerFactory barcodeFactory;

    private static final int RC_HANDLE_GMS = 9001;
    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        // This enter animation pairs with the one in finish(), so the screen slides in and out in
        // opposite directions.
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);

        super.onCreate(icicle);
        setContentView(R.layout.activity_barcode_capture);
        initScreen();

        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.graphicOverlay);
        // the flash setting is read from the stored preferences.
        boolean useFlash = PrefManager.getInstance(this).getBoolean("lightModeSetting",false);

        // This must follow the view lookups because the tracker factory captures mGraphicOverlay.
        // Scanning starts on the back camera.
        createCameraSource(true, useFlash, Camera.CameraInfo.CAMERA_FACING_BACK);

        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        findViews();
        setListener();
        init();
    }



    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches the scale detector consumes stop here. All other touches fall through to the
        // default handling.
        return scaleGestureDetector.onTouchEvent(e) || super.onTouchEvent(e);
    }


    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Creates the camera source with a preview size matching the screen.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash, int facing) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        Detector<Barcode> barcodeDetector = createDetector(context);
        // Each detected barcode's raw value is stored here right away. The follow-up decisions are
        // posted to uiHandler so they run on that handler's thread.
        barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, new DetectorCallback() {

            @Override
            public void onUpdate(final Barcode barcode) {
                LogUtil.d("barcode >> " + barcode.rawValue);
                setBarcode(barcode.rawValue);

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // In quick mode the camera keeps running between reads. Otherwise the
                        // preview and detection both stay paused until restartScan.
                        if (!isQuickMode()) {
                            pauseScan();
                        }
                        if(SysManager.checkInternet(BarcodeCaptureActivity.this)) {
                            checkSequence();
                        } else {
                            // With no connection the read goes no further and scanning resumes.
                            restartScan(0);
                        }
                    }
                });
            }
        });
        MultiProcessor<Barcode> processor = new MultiProcessor.Builder<>(barcodeFactory).build();
        barcodeDetector.setProcessor(processor);

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Query the sticky low-storage broadcast; the result is not used.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            registerReceiver(null, lowstorageFilter);
        }

        WindowManager windowManager = (WindowManager)context.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);


        Point point = new Point();
        display.getSize(point);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        getNavigationBarHeight();
        int width = 0;
        int height = 0;
        // The preview size is always requested in portrait order, with the shorter side as width,
        // whatever the current rotation. For example, a 1920x1080 landscape display gives width
        // 1080 and height 1920.
        if (point.y > point.x) {
            width = point.x;
            height = point.y;
        } else {
            width = point.y;
            height = point.x;
        }
        LogUtil.d("width > " + width);
        LogUtil.d("height > " + height);


        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(facing)
                .setRequestedPreviewSize(width, height)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null);

        mCameraSource = builder
                .build();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied on every focus gain, because overlays such as dialogs can
        // bring the navigation bar back.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * A device counts as having an on-screen navigation bar unless it reports both a hardware Back
     * key and a hardware Home key.
     */
    private boolean hasNavigationBar(Resources resources) {
        boolean hasNavi = false;
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        if (hasBackKey && hasHomeKey) {
            hasNavi = false;
        } else {
            hasNavi = true;
        }
        Log.d("TAG", "hasNavi = " + hasNavi);
        resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return hasNavi;
    }


    /**
     * Returns the height that system decorations take from the app window: real display height
     * minus usable height. For example, 1920 - 1794 = 126. Returns 0 when nothing is hidden.
     */
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight)
            return realHeight - usableHeight;
        else
            return 0;
    }



    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The camera is started here only in camera mode. setMode then applies the current mode
        // either way.
        if (mode == MODE_SCAN) {
            startCameraSource();
        }
        setMode(mode);
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // mPreview is null after onDestroy, so both lifecycle methods guard it.
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
            mPreview = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * The detector that camera frames go to: Play services' barcode detector.
     */
    protected Detector<Barcode> createDetector(Context context) {
        return new BarcodeDetector.Builder(context).build();
    }

    protected void checkPlayServices() {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() throws SecurityException {
        checkPlayServices();

        // mCameraSource is null after an earlier start failure. Until createCameraSource runs
        // again, this block does nothing.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // A source that failed to start is released and dropped, so later calls skip it
                // instead of retrying it.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    protected void switchCamera() {
        // A source dropped after a failed start is skipped here too, as startCameraSource does.
        if (mCameraSource == null) {
            return;
        }
        // Any facing other than back switches to back. Switching to the front camera forces flash
        // off and saves that to the stored preferences.
        int cameraFacing = mCameraSource.getCameraFacing();
        int facing;
        boolean useFlash = PrefManager.getInstance(this).getBoolean("lightModeSetting", false);

        if (cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK) {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else {
            useFlash = false;
            PrefManager.getInstance(this).put("lightModeSetting", false, true);
            facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        // The old preview is stopped and released before a new source is built for the new facing.
        mPreview.stop();
        mPreview.release();
        createCameraSource(true, useFlash, facing);
        startCameraSource();
    }

    @Override
    protected void removeDetectorBoarder() {
        barcodeFactory.removeGraphic();
    }

    @Override
    protected void turnOnFlashLight(boolean isOn) {
        LogUtil.d("turn on flash >> " + isOn);
        if (mCameraSource != null)
            mCameraSource.setFlashMode(isOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }

    @Override
    protected void pauseScan() {
        // Stops the preview and tells the trackers to ignore detections. restartScan undoes both.
        mPreview.stop();
        barcodeFactory.setPauseDetect(true);

    }

    @Override
    protected void restartScan(long delay) {
        startCameraSource();
        barcodeFactory.setPauseDetect(false);
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false keeps the detector accumulating, so the scale factor read in
            // onScaleEnd covers the whole pinch. Zoom is applied once, when the gesture ends.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mCameraSource != null)
                mCameraSource.doZoom(detector.getScaleFactor());

        }
    }
}
