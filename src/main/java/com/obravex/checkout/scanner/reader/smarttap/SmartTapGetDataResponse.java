/*
 * Parses a SmartTap get-data reply into the encrypted bytes it carries. The constructor first
 * checks the status and extracts the payload. It then goes down two NDEF levels: the outer message
 * must hold a record of type "srs", and that record's payload is itself an NDEF message that must
 * hold a record of type "reb". After a check of its first byte, the "reb" payload becomes
 * encryptedPayload, and each failure on the way throws SmartReaderException with its own code.
 */
package com.obravex.checkout.scanner.reader.smarttap;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.obravex.checkout.scanner.reader.SmartReaderException;
import com.obravex.checkout.scanner.reader.SmartReaderUtils;

import java.util.Arrays;

/**
 * Data object for response of "smart tap get data" command.
 */

public class SmartTapGetDataResponse {
    /**
     * Holds the whole payload of the "reb" record, including its first (header) byte. It is set
     * only when the constructor completes.
     */
    public byte[] encryptedPayload;

    /**
     * @param rawResponse raw command response
     * @throws SmartReaderException fail to parse the response
     */
    public SmartTapGetDataResponse(byte[] rawResponse) throws SmartReaderException {
        String status = SmartReaderUtils.getStatus(rawResponse);
        // Any status beginning with "9" is accepted, so both "9000" and, for example, "9100" pass.
        if (!status.startsWith("9")) {
            throw new SmartReaderException("SmartTap get data invalid status: " + status, SmartReaderException.SMART_TAP_GET_DATA_INVALID_RESPONSE_STATUS);
        }
        byte[] data = SmartReaderUtils.extractPayload(rawResponse);
        NdefRecord serviceRequestRecord = getServiceRequestRecord(data);
        NdefRecord recordBundleNdefRecord = getRecordBundleNdefRecord(serviceRequestRecord);
        // An empty "reb" payload has no byte 0, so it throws ArrayIndexOutOfBoundsException here
        // rather than SmartReaderException.
        byte header = recordBundleNdefRecord.getPayload()[0];
        // Only header values 0x02 and 0x03 are refused; every other first byte is let through
        // unchanged.
        if (header == (byte) 0x02 || header == (byte) 0x03) {
            throw new SmartReaderException("Expecting uncompressed payload!", SmartReaderException.SMART_TAP_GET_DATA_NOT_EXPECTING_PAYLOAD);
        }
        encryptedPayload = recordBundleNdefRecord.getPayload();
    }

    private static NdefRecord getServiceRequestRecord(byte[] data) throws SmartReaderException {
        NdefMessage ndefMessage;
        try {
            // A malformed outer message surfaces as FormatException and is rethrown with its own
            // error code, separate from the inner-message error.
            ndefMessage = new NdefMessage(data);
        } catch (FormatException e) {
            throw new SmartReaderException("SmartTap get data response ndef message format error.", SmartReaderException.SMART_TAP_GET_DATA_RESPONSE_NDEF_MESSAGE_FORMAT_ERROR);
        }
        NdefRecord[] records = ndefMessage.getRecords();
        NdefRecord serviceRequestRecord = null;
        // There is no break, so when several "srs" records are present the last one wins.
        for (NdefRecord record : records) {
            if (Arrays.equals(record.getType(), "srs".getBytes())) {
                serviceRequestRecord = record;
            }
        }
        if (serviceRequestRecord == null) {
            throw new SmartReaderException("No service request record found!", SmartReaderException.SMART_TAP_GET_DATA_NO_SERVICE_REQUEST);
        }
        return serviceRequestRecord;
    }

    private static NdefRecord getRecordBundleNdefRecord(NdefRecord serviceRequestRecord) throws SmartReaderException {
        NdefMessage ndefMessage;
        try {
            ndefMessage = new NdefMessage(serviceRequestRecord.getPayload());
        } catch (FormatException e) {
            throw new SmartReaderException("SmartTap get data service request ndef message format error.", SmartReaderException.SMART_TAP_GET_DATA_SERVICE_REQUEST_NDEF_MESSAGE_FORMAT_ERROR);
        }
        NdefRecord[] records = ndefMessage.getRecords();
        // Unlike the outer search, this returns the first "reb" record it finds.
        for (NdefRecord record : records) {
            if (Arrays.equals(record.getType(), "reb".getBytes())) {
                return record;
            }
        }
        throw new SmartReaderException("SmartTap get data no record bundle found!", SmartReaderException.SMART_TAP_GET_DATA_NO_RECORD_BUNDLE);
    }
}
