/*
 * Parses the reply to the secure-session negotiation. The status is checked first. Then the outer
 * NDEF message is searched for the "nrs" bundle, whose payload is parsed as a second NDEF message
 * holding the "ses" and "dpk" records. The constructor fills the two public fields, so they only
 * mean something after it returns. Every failure becomes a SmartReaderException whose code tells
 * which stage failed.
 */
package com.obravex.checkout.scanner.reader.smarttap;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.obravex.checkout.scanner.reader.SmartReaderException;
import com.obravex.checkout.scanner.reader.SmartReaderUtils;

import java.util.Arrays;

/**
 * Response of "negotiate secure smart tap sessions": an NDEF "nrs" record whose payload is an NDEF
 * message with the session record "ses" (8-byte id, sequence number, status) and the mobile
 * device's ephemeral public key "dpk" (33 bytes, compressed).
 */
public class NegotiateCryptoResponse {
    private static final byte[] TYPE_NEGOTIATE_RESPONSE = "nrs".getBytes();
    private static final byte[] TYPE_SESSION = "ses".getBytes();
    private static final byte[] TYPE_DEVICE_PUBLIC_KEY = "dpk".getBytes();
    private static final String STATUS_UNABLE_TO_AUTHENTICATE = "6982";

    public byte[] mobileDeviceEphemeralPublicKey;
    public int sequenceNumber;

    public NegotiateCryptoResponse(byte[] rawResponse) throws SmartReaderException {
        String status = SmartReaderUtils.getStatus(rawResponse);
        // The authentication status is tested before the general check because it does not begin
        // with "9"; otherwise it would be reported only as an invalid status.
        if (status.equals(STATUS_UNABLE_TO_AUTHENTICATE)) {
            throw new SmartReaderException("Negotiate: unable to authenticate.",
                    SmartReaderException.NEGOTIATE_UNABLE_TO_AUTHENTICATE);
        }
        if (!status.startsWith("9")) {
            throw new SmartReaderException("Negotiate invalid status: " + status,
                    SmartReaderException.NEGOTIATE_INVALID_RESPONSE_STATUS);
        }
        NdefRecord bundle = find(parse(SmartReaderUtils.extractPayload(rawResponse),
                SmartReaderException.NEGOTIATE_NDEF_MESSAGE_FORMAT_ERROR), TYPE_NEGOTIATE_RESPONSE);
        if (bundle == null) {
            throw new SmartReaderException("Negotiate: no record bundle.", SmartReaderException.NEGOTIATE_NDEF_NO_RECORD_BUNDLE);
        }
        NdefMessage inner = parse(bundle.getPayload(), SmartReaderException.NEGOTIATE_INNER_NDEF_MESSAGE_FORMAT_ERROR);
        NdefRecord session = find(inner, TYPE_SESSION);
        NdefRecord key = find(inner, TYPE_DEVICE_PUBLIC_KEY);
        // Nine bytes is the smallest payload that has index 8, the byte after the 8-byte session
        // id.
        if (session == null || session.getPayload().length < 9 || key == null) {
            throw new SmartReaderException("Negotiate: incomplete record bundle.",
                    SmartReaderException.NEGOTIATE_INNER_NDEF_MESSAGE_FORMAT_ERROR);
        }
        // Masking keeps the byte unsigned: a payload byte 0xFF gives 255, not -1.
        sequenceNumber = session.getPayload()[8] & 0xff;
        mobileDeviceEphemeralPublicKey = key.getPayload();
    }

    /**
     * Both exceptions the NdefMessage constructor can throw on bad bytes map to the caller's error
     * code, so outer and inner parse failures can be told apart.
     */
    static NdefMessage parse(byte[] data, int error) throws SmartReaderException {
        try {
            return new NdefMessage(data);
        } catch (FormatException | IllegalArgumentException e) {
            throw new SmartReaderException("Ndef message format error.", error);
        }
    }

    /**
     * Returns the first record whose type matches byte for byte, or null when none does; later
     * records of the same type are ignored.
     */
    static NdefRecord find(NdefMessage message, byte[] type) {
        for (NdefRecord record : message.getRecords()) {
            if (Arrays.equals(record.getType(), type)) {
                return record;
            }
        }
        return null;
    }
}
