/*
 * One redeem record: barcode, action, time, updated value and status, all kept as strings.
 */
package com.obravex.checkout.api.items;

public class RedeemRecordItem {
    public String barcode;
    public String action;
    public String redeemAt;
    public String updateValue;
    public String status;
}
