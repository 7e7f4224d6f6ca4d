/*
 * Builds a barcode string from hardware key events. Letter and digit keys are added on key-down,
 * with the shift state choosing the letter case, and Enter hands the collected text to the
 * ReaderCallback and starts an empty buffer. setCallback must be called before the first Enter
 * arrives.
 */
package com.obravex.checkout.scanner;

import android.view.KeyEvent;

public class BarcodeReaderResolver {

    /**
     * True while a shift key is held. checkLetterStatus sets it on shift down and clears it on
     * shift up.
     */
    private boolean isCaps = false;
    private StringBuilder barcode = new StringBuilder();

    private ReaderCallback callback;

    public void resolveKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();
        checkLetterStatus(event);

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            char aChar = 0;
            if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
                // Letter key codes are consecutive, so the offset from KEYCODE_A picks the letter.
                // For example, KEYCODE_C is 2 past KEYCODE_A, giving 'c', or 'C' while shift is
                // held.
                aChar = (char) (((isCaps ? 'A' : 'a') + keyCode - KeyEvent.KEYCODE_A));
            } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                aChar = (char) (('0' + keyCode - KeyEvent.KEYCODE_0));
            } else if (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
                isCaps = true;
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                callback.readComplete(barcode.toString());
                barcode = new StringBuilder();
            }
            // Any key that is not a letter or digit leaves aChar at 0, so shift, Enter and
            // punctuation add nothing to the buffer.
            if (aChar != 0) {
                barcode.append(aChar);
            }
        }
    }

    private void checkLetterStatus(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT ||
                keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
            isCaps = event.getAction() == KeyEvent.ACTION_DOWN;
        }
    }


    public void setCallback(ReaderCallback callback) {
        this.callback = callback;
    }

    public interface ReaderCallback {
        public void readComplete(String barcode);
    }
}
