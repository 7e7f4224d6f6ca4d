/*
 * Redeem request body: a barcode and an integer change amount.
 */
package com.obravex.checkout.api.bodyitem;

public class RedeemBodyItem {
    public String barcode;
    public int updateValue;

    /**
     * With this constructor, updateValue stays at its default of 0.
     */
    public RedeemBodyItem(String barcode){
        this.barcode = barcode;
    }

    public RedeemBodyItem(String barcode, int updateValue){
        this.barcode = barcode;
        this.updateValue = updateValue;
    }
}
