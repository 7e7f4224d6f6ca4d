/*
 * Serializable pass model record: identity, issuing window, counters, a nested Barcode, and lists
 * of campaigns and fields.
 */
package com.obravex.checkout.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Pass implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A static nested class, so it serializes without an enclosing Pass.
     */
    public static class Barcode implements Serializable{
        private static final long serialVersionUID = 1L;

        public String format;

        public String message;

        public String messageEncoding;

        public String altText;
    }

    public String puid;

    public String serialNumber;

    public String passTypeIdentifier;

    public String barcodeMessageGenerationStrategy;

    public String organizationName;

    public String style;

    public String status;

    public String description;

    public String name;

    public String createTime;

    public String startIssueTime;

    public String endIssueTime;

    public String redeemOption;

    public String redeemMethod;

    public String storeCardType;

    public int numIssued;

    public int numRedempt;

    public String validEnd;

    public String validStart;

    public String eventId;

    public String backFields;

    /**
     * Both flags start false, so distribution and checkout stay off unless these fields are set.
     */
    public boolean canDistribute = false;

    public boolean checkoutEnable = false;

    public Barcode barcode;

    public String snapshot;

    /**
     * Stays null until assigned, whereas fields starts as an empty list and can be appended to at
     * once.
     */
    public List<CompaignItem> compaignItems;

    public List<Field> fields = new ArrayList<>();
}
