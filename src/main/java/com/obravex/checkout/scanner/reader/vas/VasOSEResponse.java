/*
 * Reads the wallet application label from a select-OSE reply. The whole raw response is parsed as
 * TLV without any status check. The FCI template under tag 6f is then parsed again, and inside it
 * the label (tag 50) is stored, while the VAS version (tag 9f21) only needs to be present.
 */
package com.obravex.checkout.scanner.reader.vas;

import com.obravex.checkout.scanner.reader.SmartReaderException;
import com.obravex.checkout.scanner.reader.SmartReaderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Response for "select ose" command.
 */

public class VasOSEResponse {
    private static final String KEY_VAS_VERSION = "9f21";
    private static final String KEY_APPLICATION_LABEL = "50";
    private static final String KEY_FCI_TEMPLATE = "6f";

    public String walletApplicationLabel;

    public VasOSEResponse(byte[] rawResponse) throws SmartReaderException {
        // transfer whole response to hash map
        HashMap<String, ArrayList<byte[]>> valuesMap = SmartReaderUtils.parseVasTLV(rawResponse);

        // parse and store values
        checkBaseTemplateAndExtractProperties(valuesMap);
    }

    private void checkBaseTemplateAndExtractProperties(HashMap<String, ArrayList<byte[]>> valuesMap) throws SmartReaderException {
        if (valuesMap.containsKey(KEY_FCI_TEMPLATE)) {
            // From here the map holds only the tags inside the first 6f template, so tags outside
            // it are no longer visible.
            valuesMap = SmartReaderUtils.parseVasTLV(Objects.requireNonNull(valuesMap.get(KEY_FCI_TEMPLATE)).get(0));
            if (valuesMap.containsKey(KEY_APPLICATION_LABEL)) {
                // The label bytes are decoded with the platform default charset.
                walletApplicationLabel = new String(Objects.requireNonNull(valuesMap.get(KEY_APPLICATION_LABEL)).get(0));
            } else {
                throw new SmartReaderException("Problem parsing `select ose` response: No application label!", SmartReaderException.SELECT_OSE_VAS_NO_APPLICATION_LABEL);
            }
            // The version value is checked for presence but never read. Because the label is
            // checked first, a template missing both reports the missing label.
            if (!valuesMap.containsKey(KEY_VAS_VERSION)) {
                throw new SmartReaderException("Problem parsing `select ose` response: No vas version!", SmartReaderException.SELECT_OSE_VAS_NO_VERSION);
            }
        } else {
            throw new SmartReaderException("Problem parsing `select ose` response: No FCI template!", SmartReaderException.SELECT_OSE_VAS_NO_FCI_TEMPLATE);
        }
    }
}
