package com.google.zxing.client.android;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.obravex.checkout.scanner.BarcodeCaptureActivity;

import java.nio.ByteBuffer;

/**
 * The scanner used where Google Play services are missing: the same screen and flows as
 * BarcodeCaptureActivity, with camera frames decoded by ZXing.
 */
public class CaptureActivity extends BarcodeCaptureActivity {

    @Override
    protected Detector<Barcode> createDetector(Context context) {
        return new ZXingDetector();
    }

    @Override
    protected void checkPlayServices() {
        // ZXing decodes here; Play services are not needed.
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
