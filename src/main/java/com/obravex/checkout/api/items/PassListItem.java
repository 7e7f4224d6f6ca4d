/*
 * Serializable summary of one pass model: identifiers, status, style, barcode format, snapshot,
 * distribution and NFC flags, and its campaigns and model fields.
 */
package com.obravex.checkout.api.items;

import java.io.Serializable;
import java.util.List;

public class PassListItem implements Serializable {
    public String puid;
    public String name;
    public String status;
    public String style;
    public String barcodeFormat;
    public String rootModelPuid;
    public String passTypeIdentifier;
    public String snapshot;
    public boolean canDistribute;
    public boolean useQrAsNfcAlternative;
    public List<CampaignItem> campaignItems;
    public List<FieldItem> modelFields;
}
