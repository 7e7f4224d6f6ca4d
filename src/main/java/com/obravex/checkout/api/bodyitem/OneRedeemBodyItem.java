/*
 * One-time redeem request body holding the barcode plus SmartTapData and VasData objects.
 */
package com.obravex.checkout.api.bodyitem;

import com.obravex.checkout.scanner.reader.smarttap.SmartTapData;
import com.obravex.checkout.scanner.reader.vas.VasData;

public class OneRedeemBodyItem {
    public String barcode;

    public VasData vas;

    public SmartTapData smartTap;

    /**
     * Parameters come in the order barcode, smart-tap, VAS; any of them may be passed as null.
     */
    public OneRedeemBodyItem(String barcode, SmartTapData smartTapData, VasData vasData) {
        this.barcode = barcode;
        this.smartTap = smartTapData;
        this.vas = vasData;
    }
}
