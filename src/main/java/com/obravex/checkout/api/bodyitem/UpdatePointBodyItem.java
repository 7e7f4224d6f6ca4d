/*
 * Point update body: a barcode, an action string and a double updateValue.
 */
package com.obravex.checkout.api.bodyitem;

public class UpdatePointBodyItem {
    public String barcode;

    public double updateValue;

    public String action;

    /**
     * Note the parameter order barcode, action, value; the value is stored as given, including
     * zero or negative values.
     */
    public UpdatePointBodyItem(String barcode, String action, double updateValue) {
        this.barcode = barcode;
        this.action = action;
        this.updateValue = updateValue;
    }
}
