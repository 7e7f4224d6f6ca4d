/*
 * Builds one graphic and one tracker up front and hands that same tracker to the multi-processor
 * for every barcode, so all barcodes share one pause flag and one overlay graphic; the setters
 * forward to it.
 */
package com.google.vision.barcodereader;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.vision.barcodereader.ui.camera.GraphicOverlay;

/**
 * Factory for the barcode tracker. The multi-processor uses this factory to obtain a tracker;
 * the same tracker and graphic are returned for every barcode.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private BarcodeGraphicTracker barcodeGraphicTracker;
    private DetectorCallback detectorCallback;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, DetectorCallback detectorCallback) {
        mGraphicOverlay = barcodeGraphicOverlay;
        this.detectorCallback = detectorCallback;
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
        barcodeGraphicTracker = new BarcodeGraphicTracker(mGraphicOverlay, graphic, this.detectorCallback);
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // The shared instance means a second barcode seen while paused is ignored too, since the
        // flag is not per barcode.
        return barcodeGraphicTracker;
    }

    /**
     * Passing false lets the next update show a barcode and call back again.
     */
    public void setPauseDetect(boolean pauseDetect) {
        barcodeGraphicTracker.setPauseDetect(pauseDetect);
    }

    public void removeGraphic() {
        barcodeGraphicTracker.removeGraphic();
    }
}
