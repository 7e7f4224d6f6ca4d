/*
 * Redeem response: scanner, redeem and unredeem times, pass and campaign identity, limit with its
 * type, user info, pass field key and stamp count. Also holds the value change and resulting final
 * value as doubles, plus fields and thumbnail.
 */
package com.obravex.checkout.api.items;

import java.util.List;

public class RedeemResponseItem extends BaseResponseItem {
    public String id;
    public String scannerId;
    public String scannerName;
    public String redeemAt;
    public String unredeemAt;
    public String barcode;
    public String campaignId;
    public String modelPuid;
    public String modelId;
    public String modelVersion;
    public String serialNumber;
    public int numOfLimit;
    public String limitType;
    public String userInfo;
    public String passFieldKey;
    public int durationStampCounts;
    public double updateValue;
    public double finalValue;
    public List<FieldItem> fields;
    public String thumbnailUrl;
}
