package com.google.vision.barcodereader;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.vision.barcodereader.ui.camera.GraphicOverlay;
import com.obravex.checkout.utils.LogUtil;

/**
 * Tracker used for reading a barcode. It receives detected items, adds a graphical
 * representation to an overlay and reports the first detected item to the callback
 * until detection is re-enabled.
 */
class BarcodeGraphicTracker extends Tracker<Barcode> {
    private GraphicOverlay<BarcodeGraphic> mOverlay;
    private BarcodeGraphic mGraphic;
    private boolean pauseDetect = false;
    private DetectorCallback detectorCallback;

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, DetectorCallback detectorCallback) {
        mOverlay = overlay;
        mGraphic = graphic;
        this.detectorCallback = detectorCallback;
    }

    /**
     * Start tracking the detected item instance within the item overlay.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        // The factory shares one graphic for all barcodes, so each new barcode overwrites the id
        // of the previous one.
        mGraphic.setId(id);
    }

    /**
     * Shows the item in the overlay and notifies the callback, then pauses detection
     * until {@link #setPauseDetect(boolean)} re-enables it.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        LogUtil.d("Thread > " + Thread.currentThread().getName());
        LogUtil.d("this.tostring" + this.toString());
        LogUtil.d("pauseDetect > " + pauseDetect);
        // The flag is set before the overlay and callback run, so only the first update is shown
        // and reported; later updates are ignored until setPauseDetect(false).
        if (!pauseDetect) {
            pauseDetect = true;
            LogUtil.d("pauseDetect > " + pauseDetect);
            mOverlay.add(mGraphic);
            mGraphic.updateItem(item);
            detectorCallback.onUpdate(item);
        }

    }

    /**
     * Called when the item is missing in the current frame; the graphic is left in place.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
    }

    /**
     * Called when the item is assumed to be gone for good; the graphic is left in place.
     */
    @Override
    public void onDone() {
    }

    public void setPauseDetect(boolean pauseDetect) {
        this.pauseDetect = pauseDetect;
    }

    /**
     * onMissing and onDone leave the graphic in place, so this is the only way to clear it from
     * the overlay.
     */
    public void removeGraphic() {
        mOverlay.remove(mGraphic);
    }
}
