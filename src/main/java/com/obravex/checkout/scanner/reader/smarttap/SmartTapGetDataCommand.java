/*
 * Builds the nested NDEF service request once, in the constructor, and frames it as an APDU on
 * each call to commandToByteArray. Records are wrapped innermost first: the collector id goes
 * inside "mer" and the all-services "str" inside "slr". Then "ses", "mer" and "slr" go together,
 * after the version, inside "srq".
 */
package com.obravex.checkout.scanner.reader.smarttap;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.obravex.checkout.scanner.reader.SmartReaderException;
import com.obravex.checkout.scanner.reader.SmartReaderUtils;

import java.io.IOException;

/**
 * The "get smart tap data" command: APDU 90 50 00 00, Lc, an NDEF "srq" service request (version
 * 0001, then session "ses", merchant "mer" with the collector id "cld", and the service list "slr"
 * asking for all services), and Le 00.
 */
public class SmartTapGetDataCommand {
    private static final byte[] COMMAND_PREFIX = new byte[]{(byte) 0x90, 0x50, 0x00, 0x00};
    private static final byte[] VERSION = new byte[]{0x00, 0x01};
    private static final byte SERVICE_TYPE_ALL = 0x00;

    private final NdefRecord serviceRequestRecord;

    public SmartTapGetDataCommand(byte[] sessionId, NdefRecord collectorIdRecord, int sequenceNumber) throws SmartReaderException {
        NdefRecord session;
        try {
            // The session payload is the session id, then the sequence number cut to one byte (so
            // 257 becomes 1), then a byte 1.
            session = external("ses", SmartReaderUtils.concatenateByteArrays(sessionId, new byte[]{(byte) sequenceNumber, 1}));
        } catch (IOException e) {
            throw new SmartReaderException("Concatenate get data session error.",
                    SmartReaderException.SMART_TAP_GET_DATA_CONCATENATE_SESSION_COMMAND_ERROR);
        }
        try {
            NdefRecord merchant = external("mer", new NdefMessage(collectorIdRecord).toByteArray());
            NdefRecord serviceList = external("slr", new NdefMessage(
                    external("str", new byte[]{SERVICE_TYPE_ALL})).toByteArray());
            // Records keep the order given here inside the message: session, merchant, then
            // service list.
            serviceRequestRecord = external("srq", SmartReaderUtils.concatenateByteArrays(VERSION,
                    new NdefMessage(session, merchant, serviceList).toByteArray()));
        } catch (IOException e) {
            throw new SmartReaderException("Concatenate get data service request error.",
                    SmartReaderException.SMART_TAP_GET_DATA_CONCATENATE_SERVICE_REQUEST_ERROR);
        }
    }

    /**
     * Every record built here is an external-type record with no id and the given type string's
     * bytes as its type.
     */
    private static NdefRecord external(String type, byte[] payload) {
        return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, type.getBytes(), null, payload);
    }

    public byte[] commandToByteArray() throws SmartReaderException {
        try {
            NdefMessage message = new NdefMessage(serviceRequestRecord);
            // Lc is one byte holding the wrapped message's length, for example 0x78 for a 120-byte
            // message; the trailing 0 is Le.
            return SmartReaderUtils.concatenateByteArrays(COMMAND_PREFIX,
                    new byte[]{(byte) message.getByteArrayLength()}, message.toByteArray(), new byte[]{0});
        } catch (IOException e) {
            throw new SmartReaderException("Concatenate get data command error.",
                    SmartReaderException.SMART_TAP_GET_DATA_CONCATENATE_COMMAND_ERROR);
        }
    }
}
