/*
 * Turns a VAS get-data reply into its encrypted payload. The constructor maps the status string
 * either to success or to one of three error codes. On success it parses the payload as TLV,
 * parses the value under tag 70 as a second TLV level, and stores the value of tag 9f27 found
 * inside it.
 */
package com.obravex.checkout.scanner.reader.vas;

import com.obravex.checkout.scanner.reader.SmartReaderException;
import com.obravex.checkout.scanner.reader.SmartReaderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Data object for response of "vas get data" command.
 */

public class VasGetDataResponse {
    private static final String KEY_EMV_PROPRIETARY_TEMPLATE = "70";
    private static final String KEY_ENCRYPTED_PAYLOAD = "9f27";
    /**
     * Set only when the status is 9000 and both tags are present; in every other case the
     * constructor throws before assigning it.
     */
    public byte[] encryptedPayload;

    /**
     * @param rawResponse raw command response
     * @throws SmartReaderException fail to parse the response
     */
    public VasGetDataResponse(byte[] rawResponse) throws SmartReaderException {
        String status = SmartReaderUtils.getStatus(rawResponse);
        // Only the exact status "9000" counts as success here, which is stricter than the SmartTap
        // check that accepts any status starting with 9.
        if (status.equals("9000")) {
            byte[] data = SmartReaderUtils.extractPayload(rawResponse);
            HashMap<String, ArrayList<byte[]>> valuesMap = SmartReaderUtils.parseVasTLV(data);
            checkBaseTemplateAndExtractEncryptedPayload(valuesMap);
        } else if (status.equals("6a83")) {
            throw new SmartReaderException("VAS get data incorrect passTypeIdentifier.", SmartReaderException.VAS_GET_DATA_INCORRECT_PASS_TYPE_IDENTIFIER);
        } else if (status.equals("6287")) {
            throw new SmartReaderException("VAS get data pass not activated.", SmartReaderException.VAS_GET_DATA_PASS_NOT_ACTIVATED);
        } else {
            throw new SmartReaderException("VAS get data invalid status: " + status, SmartReaderException.VAS_GET_DATA_INVALID_RESPONSE_STATUS);
        }
    }

    private void checkBaseTemplateAndExtractEncryptedPayload(HashMap<String, ArrayList<byte[]>> valuesMap) throws SmartReaderException {
        if (valuesMap.containsKey(KEY_EMV_PROPRIETARY_TEMPLATE)) {
            // Only the first occurrence of tag 70 is parsed. Reassigning valuesMap replaces the
            // outer map with the inner one, so 9f27 must sit inside the template, not beside it.
            valuesMap = SmartReaderUtils.parseVasTLV(Objects.requireNonNull(valuesMap.get(KEY_EMV_PROPRIETARY_TEMPLATE)).get(0));
            if (valuesMap.containsKey(KEY_ENCRYPTED_PAYLOAD)) {
                // If 9f27 appears more than once in the template, the first value is kept.
                encryptedPayload = Objects.requireNonNull(valuesMap.get(KEY_ENCRYPTED_PAYLOAD)).get(0);
            } else {
                throw new SmartReaderException("Problem parsing `VAS get data` response: No encrypted payload!", SmartReaderException.VAS_GET_DATA_NO_ENCRYPTED_PAYLOAD);
            }
        } else {
            throw new SmartReaderException("Problem parsing `VAS get data` response: No EMV proprietary template!", SmartReaderException.VAS_GET_DATA_NO_EMV_PROPRIETARY_TEMPLATE);
        }
    }
}
