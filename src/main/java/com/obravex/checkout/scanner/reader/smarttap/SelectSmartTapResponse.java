/*
 * Checks the select reply's status, skips the four version bytes and parses the rest as an NDEF
 * message. The "mdn" payload, minus its header byte, is kept as the nonce, and a missing nonce or
 * malformed data raises a SmartReaderException.
 */
package com.obravex.checkout.scanner.reader.smarttap;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.obravex.checkout.scanner.reader.SmartReaderException;
import com.obravex.checkout.scanner.reader.SmartReaderUtils;

import java.util.Arrays;

/**
 * Response of "select smart tap": minimum and maximum version (2 bytes each), then an NDEF message
 * whose "mdn" record carries the mobile device nonce after a one-byte header.
 */
public class SelectSmartTapResponse {
    private static final byte[] TYPE_MOBILE_DEVICE_NONCE = "mdn".getBytes();

    public byte[] mobileDeviceNonce;

    public SelectSmartTapResponse(byte[] rawResponse) throws SmartReaderException {
        String status = SmartReaderUtils.getStatus(rawResponse);
        if (!status.startsWith("9")) {
            throw new SmartReaderException("Select smart tap invalid status: " + status,
                    SmartReaderException.SELECT_SMART_TAP_INVALID_RESPONSE_STATUS);
        }
        byte[] data = SmartReaderUtils.extractPayload(rawResponse);
        try {
            // A payload shorter than four bytes makes copyOfRange throw IllegalArgumentException,
            // which the catch below turns into the format error.
            NdefMessage message = new NdefMessage(Arrays.copyOfRange(data, 4, data.length));
            // The loop does not stop at a match, so if several "mdn" records appear, the last
            // one's nonce is kept.
            for (NdefRecord record : message.getRecords()) {
                if (Arrays.equals(record.getType(), TYPE_MOBILE_DEVICE_NONCE)) {
                    byte[] payload = record.getPayload();
                    // An empty "mdn" payload makes this range 1..0, which throws
                    // IllegalArgumentException and also ends as the format error.
                    mobileDeviceNonce = Arrays.copyOfRange(payload, 1, payload.length);
                }
            }
        } catch (FormatException | IllegalArgumentException e) {
            throw new SmartReaderException("Select smart tap ndef message format error.",
                    SmartReaderException.SELECT_SMART_TAP_NDEF_MESSAGE_FORMAT_ERROR);
        }
        if (mobileDeviceNonce == null) {
            throw new SmartReaderException("Select smart tap: no mobile device nonce.",
                    SmartReaderException.SELECT_SMART_TAP_NDEF_MESSAGE_FORMAT_ERROR);
        }
    }
}
