/*
 * Request body holding a single barcode.
 */
package com.obravex.checkout.api.bodyitem;

public class RedeemableCampaignsItem {

    public String barcode;

    public RedeemableCampaignsItem(String barcode) {
        this.barcode = barcode;
    }
}
