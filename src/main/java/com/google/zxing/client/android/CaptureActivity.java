package com.google.zxing.client.android;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.vision.barcodereader.BarcodeGraphic;
import com.google.vision.barcodereader.BarcodeTrackerFactory;
import com.google.vision.barcodereader.ui.camera.CameraSource;
import com.google.vision.barcodereader.ui.camera.CameraSourcePreview;
import com.google.vision.barcodereader.ui.camera.GraphicOverlay;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.obravex.checkout.R;
import com.obravex.checkout.manager.PrefManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.scanner.BaseScanActivity;
import com.obravex.checkout.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The scanner used where Google Play services are missing: camera frames are decoded with ZXing
 * and run the same flows as BarcodeCaptureActivity.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends BaseScanActivity {
    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private BarcodeTrackerFactory barcodeFactory;
    private ScaleGestureDetector scaleGestureDetector;

    @Override
    public void onCreate(Bundle icicle) {
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        super.onCreate(icicle);
        setContentView(R.layout.activity_barcode_capture);
        initScreen();

        preview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);
        createCameraSource(PrefManager.getInstance(this).getBoolean("lightModeSetting", false),
                Camera.CameraInfo.CAMERA_FACING_BACK);
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                cameraSource.doZoom(detector.getScaleFactor());
            }
        });

        findViews();
        setListener();
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return scaleGestureDetector.onTouchEvent(e) || super.onTouchEvent(e);
    }

    private void createCameraSource(boolean useFlash, int facing) {
        barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, barcode -> {
            LogUtil.d("barcode >> " + barcode.rawValue);
            setBarcode(barcode.rawValue);
            uiHandler.post(() -> {
                if (!isQuickMode()) {
                    pauseScan();
                }
                if (SysManager.checkInternet(CaptureActivity.this)) {
                    checkSequence();
                } else {
                    restartScan(0);
                }
            });
        });
        ZXingDetector detector = new ZXingDetector();
        detector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());
        cameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setFacing(facing)
                .setRequestedPreviewSize(1080, 1920)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    private void startCameraSource() {
        try {
            preview.start(cameraSource, graphicOverlay);
        } catch (IOException e) {
            LogUtil.e(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mode == 1) {
            startCameraSource();
        }
        setMode(mode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
            preview = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    protected void switchCamera() {
        boolean useFlash = PrefManager.getInstance(this).getBoolean("lightModeSetting", false);
        int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        if (cameraSource.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK) {
            useFlash = false;
            PrefManager.getInstance(this).put("lightModeSetting", false, true);
            facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        preview.stop();
        preview.release();
        createCameraSource(useFlash, facing);
        startCameraSource();
    }

    @Override
    protected void removeDetectorBoarder() {
        barcodeFactory.removeGraphic();
    }

    @Override
    protected void turnOnFlashLight(boolean isOn) {
        cameraSource.setFlashMode(isOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }

    @Override
    protected void pauseScan() {
        preview.stop();
        barcodeFactory.setPauseDetect(true);
    }

    @Override
    protected void restartScan(long delay) {
        startCameraSource();
        barcodeFactory.setPauseDetect(false);
    }

    /** Decodes the luminance plane of an NV21 frame with ZXing; one code per frame at most. */
    static class ZXingDetector extends Detector<Barcode> {
        private final MultiFormatReader reader = new MultiFormatReader();

        @Override
        public SparseArray<Barcode> detect(Frame frame) {
            SparseArray<Barcode> barcodes = new SparseArray<>();
            int width = frame.getMetadata().getWidth();
            int height = frame.getMetadata().getHeight();
            ByteBuffer buffer = frame.getGrayscaleImageData();
            byte[] data = new byte[buffer.remaining()];
            buffer.duplicate().get(data);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            try {
                Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                Barcode barcode = new Barcode();
                barcode.rawValue = result.getText();
                barcode.displayValue = result.getText();
                ResultPoint[] points = result.getResultPoints();
                barcode.cornerPoints = new android.graphics.Point[points == null ? 0 : points.length];
                for (int i = 0; i < barcode.cornerPoints.length; i++) {
                    barcode.cornerPoints[i] = new android.graphics.Point((int) points[i].getX(), (int) points[i].getY());
                }
                barcodes.append(0, barcode);
            } catch (NotFoundException e) {
                // no code in this frame
            } finally {
                reader.reset();
            }
            return barcodes;
        }
    }
}
