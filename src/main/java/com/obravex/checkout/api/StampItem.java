/*
 * Serializable stamp card data: punched, unpunched, background and reward strings, plus barcode,
 * serial number, point and stamp amount.
 */
package com.obravex.checkout.api;

import java.io.Serializable;

public class StampItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String stampUnpunched;
    public String stampPunched;

    public String barcode;

    public String serialNumber;

    public String stampBackground;

    public String stampReward;
    public int point;

    public int stampAmount;
}
