/*
 * Wraps a single Membership, which holds a brand and a barcode.
 */
package com.obravex.checkout.api.items;

public class UserInfo {
    public Membership membership;
}
