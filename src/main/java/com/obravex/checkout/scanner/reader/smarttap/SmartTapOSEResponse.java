/*
 * Walks the nested TLV of a select-OSE reply, parsing each template's value again with
 * parseSmartTapTLV: the payload, then 6F, then A5, then BF0C, then each 61 entry. Every entry's 4F
 * value is collected into aids in list order. Any missing tag aborts the whole parse with its own
 * error code, so one 61 entry without 4F discards the others too.
 */
package com.obravex.checkout.scanner.reader.smarttap;

import com.obravex.checkout.scanner.reader.SmartReaderException;
import com.obravex.checkout.scanner.reader.SmartReaderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The "select OSE" response read as Smart Tap: FCI template 6F with application label 50,
 * version C0, transaction details C1 and the proprietary template A5, whose BF0C directory
 * holds one 61 entry per application, each naming its AID in 4F.
 */
public class SmartTapOSEResponse {
    public List<byte[]> aids = new ArrayList<>();

    public SmartTapOSEResponse(byte[] payload) throws SmartReaderException {
        HashMap<String, ArrayList<byte[]>> fci = SmartReaderUtils.parseSmartTapTLV(
                get(SmartReaderUtils.parseSmartTapTLV(payload), "6f", SmartReaderException.SELECT_OSE_SMART_TAP_NO_FCI_TEMPLATE));
        get(fci, "50", SmartReaderException.SELECT_OSE_SMART_TAP_NO_APPLICATION_LABEL);
        get(fci, "c0", SmartReaderException.SELECT_OSE_SMART_TAP_NO_APPLICATION_VERSION);
        byte[] transaction = get(fci, "c1", SmartReaderException.SELECT_OSE_SMART_TAP_NO_TRANSACTION_DETAILS);
        if (transaction.length == 0) {
            throw new SmartReaderException("Select OSE: bad transaction mode.", SmartReaderException.SELECT_OSE_SMART_TAP_BAD_TRANSACTION_MODE);
        }
        HashMap<String, ArrayList<byte[]>> proprietary = SmartReaderUtils.parseSmartTapTLV(
                get(fci, "a5", SmartReaderException.SELECT_OSE_SMART_TAP_NO_FCI_PROPRIETARY_TEMPLATE));
        HashMap<String, ArrayList<byte[]>> directory = SmartReaderUtils.parseSmartTapTLV(
                get(proprietary, "bf0c", SmartReaderException.SELECT_OSE_SMART_TAP_NO_FCI_PPSE_DATA));
        if (!directory.containsKey("61")) {
            throw new SmartReaderException("Select OSE: no directory entries.", SmartReaderException.SELECT_OSE_SMART_TAP_NO_DIRECTORY_ENTRIES);
        }
        // Unlike the single-value get, this uses every 61 entry, each parsed as its own TLV.
        for (byte[] entry : directory.get("61")) {
            aids.add(get(SmartReaderUtils.parseSmartTapTLV(entry), "4f", SmartReaderException.SELECT_OSE_SMART_TAP_NO_ADF_NAME));
        }
    }

    /**
     * Returns the first value stored under the tag, so a repeated tag yields only its first
     * occurrence; an absent tag throws with the caller's error code.
     */
    private static byte[] get(HashMap<String, ArrayList<byte[]>> values, String tag, int error) throws SmartReaderException {
        if (!values.containsKey(tag)) {
            throw new SmartReaderException("Select OSE: no " + tag + ".", error);
        }
        return values.get(tag).get(0);
    }
}
