/*
 * Receives each barcode the tracker reports while detection is unpaused.
 */
package com.google.vision.barcodereader;

import com.google.android.gms.vision.barcode.Barcode;

public interface DetectorCallback {
    void onUpdate(Barcode item);
}
