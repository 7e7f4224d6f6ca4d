/*
 * Check-in response: who scanned and where, when, which pass and campaign, the check-in limit with
 * its type and current count, and the pass fields.
 */
package com.obravex.checkout.api.items;

import java.util.List;

public class CheckInResponseItem extends BaseResponseItem {

    public String scannerId;
    public String scannerName;
    public String scannerStore;
    public String redeemAt;
    public String barcode;
    public String id;
    public String campaignId;
    public String modelPuid;
    public String modelId;
    public String modelVersion;
    public String serialNumber;
    public int numOfCheckInLimit;
    public String checkInLimitType;
    public int checkInCount;
    public List<FieldItem> fields;
}
