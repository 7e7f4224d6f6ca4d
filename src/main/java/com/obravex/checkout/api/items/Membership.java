/*
 * Pairs a brand string with a barcode string; UserInfo holds one.
 */
package com.obravex.checkout.api.items;

public class Membership {
    public String brand;
    public String barcode;
}
