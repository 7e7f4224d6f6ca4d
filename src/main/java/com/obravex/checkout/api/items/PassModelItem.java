/*
 * Full description of a pass model: identity, colors, barcode, images, locations, issue counters
 * and five optional style sections, each holding five lists of FieldItem. getNonFixedField and
 * getCustomizedField both pick the first non-null section in the order storeCard, eventTicket,
 * coupon, boardingPass, generic. Each then walks that section's header, primary, secondary,
 * auxiliary and back lists in that order. isCustomized combines getCustomizedField with
 * isCustomBarcode, and isCustomThumbnail checks pass2uType and boardingPass. These methods only
 * read fields and change no state.
 */
package com.obravex.checkout.api.items;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PassModelItem extends BaseResponseItem implements Serializable {

    public String puid;
    public String rootModelPuid;
    public String modelPuid;
    public String name;
    public String organizationName;
    public String description;
    public String passTypeIdentifier;
    public String teamIdentifier;
    public String serialNumber;
    public String logoText;
    public String backgroundColor;
    public String foregroundColor;
    public String labelColor;
    public String relevantDate;
    public int formatVersion;
    public String provider;

    public String QRCodeBadge;
    public String authenticationToken;
    public String webServiceURL;
    public String startIssueTime;
    public String lastUpdateTime;
    public String status;
    public String demandLink;

    public PassImage images;
    public Barcode barcode;
    public List<PassLocation> locations;
    public List<String> associatedStoreIdentifiers;
    public String snapshot;
    /**
     * Matched against barcode.barcodeMessageGenerationStrategy in isCustomBarcode with a
     * case-sensitive equals.
     */
    private final String BARCODE_CUSTOMIZED = "customized";
    /**
     * Matched against pass2uType in isCustomThumbnail with a case-sensitive equals.
     */
    private final String PASS2U_TYPE_STAMP = "Stamp";
    public String pass2uType;

    public int numIssued;
    public int serialNo;
    public int id;
    public int version;
    public int modelVersion;
    public String createTime;
    public boolean checkoutEnable;

    /**
     * Style sections. The field-gathering methods use only the first non-null one, checking coupon
     * before boardingPass even though boardingPass is declared first.
     */
    public PassStyleData storeCard;
    public PassStyleData eventTicket;
    public PassStyleData boardingPass;
    public PassStyleData coupon;
    public PassStyleData generic;


    /**
     * isCustomBarcode calls equals on barcodeMessageGenerationStrategy directly, so it must be
     * non-null whenever barcode itself is set.
     */
    public class Barcode implements Serializable {
        public String barcodeMessageGenerationStrategy;
        public String message;
        public String messageEncoding;
        public String format;
        public String altText;
    }

    public class PassImage implements Serializable {
        public String icon;
        public String logo;
        public String strip;
        public String thumbnail;

        public String background;
    }

    public class PassLocation implements Serializable {
        public double latitude;
        public double longitude;
        public String relevantText;
        public String keyword;
    }


    /**
     * Five field lists for one style. Any list may be null, and the gathering methods skip a null
     * list instead of failing.
     */
    public class PassStyleData implements Serializable {
        public List<FieldItem> headerFields;
        public List<FieldItem> primaryFields;
        public List<FieldItem> backFields;
        public List<FieldItem> secondaryFields;
        public List<FieldItem> auxiliaryFields;
    }

    /**
     * True when the barcode is customized. Otherwise it is true only if the chosen style section
     * has at least one field that is both customized and group-required. Example: a barcode
     * strategy other than "customized" plus one storeCard header field with both flags true still
     * returns true.
     */
    public boolean isCustomized() {
        if (isCustomBarcode()) {
            return true;
        } else {
            List<FieldItem> customLs = getCustomizedField();
            // getCustomizedField always builds a new list, so an empty result is what makes this
            // false.
            return customLs != null && customLs.size() != 0;
        }
    }

    /**
     * True unless pass2uType equals "Stamp" or a boardingPass section exists. pass2uType must be
     * non-null, because equals is called on it.
     */
    public boolean isCustomThumbnail() {
        return !pass2uType.equals(PASS2U_TYPE_STAMP) && boardingPass == null;
    }

    /**
     * A null barcode gives false. Otherwise the generation strategy must equal "customized"
     * exactly.
     */
    public boolean isCustomBarcode() {
        return barcode != null && barcode.barcodeMessageGenerationStrategy.equals(BARCODE_CUSTOMIZED);
    }

    /*
       get all of the fields of the first pass style that is present
     */
    public List<FieldItem> getNonFixedField() {
        // Results come in the order header, primary, secondary, auxiliary, back. The same
        // FieldItem objects are added, and duplicates across lists are kept. With no style section
        // set, the result is an empty list, never null.
        List<FieldItem> fields = new ArrayList<>();
        PassStyleData data = null;

        // Example: with both coupon and boardingPass set and storeCard and eventTicket null,
        // coupon's fields are returned and boardingPass is ignored.
        if (storeCard != null) {
            data = storeCard;
        } else if (eventTicket != null) {
            data = eventTicket;
        } else if (coupon != null) {
            data = coupon;
        } else if (boardingPass != null) {
            data = boardingPass;
        } else if (generic != null) {
            data = generic;
        }

        if (data != null) {
            // Null lists are skipped one by one, so a partly filled section still contributes its
            // other lists.
            if (data.headerFields != null) {
                for (int i = 0, len = data.headerFields.size(); i < len; i++) {
                    FieldItem item = data.headerFields.get(i);
                    fields.add(item);
                }
            }

            if (data.primaryFields != null) {
                for (int i = 0, len = data.primaryFields.size(); i < len; i++) {
                    FieldItem item = data.primaryFields.get(i);
                    fields.add(item);
                }
            }

            if (data.secondaryFields != null) {
                for (int i = 0, len = data.secondaryFields.size(); i < len; i++) {
                    FieldItem item = data.secondaryFields.get(i);
                    fields.add(item);
                }
            }

            if (data.auxiliaryFields != null) {
                for (int i = 0, len = data.auxiliaryFields.size(); i < len; i++) {
                    FieldItem item = data.auxiliaryFields.get(i);
                    fields.add(item);
                }
            }

            // backFields come last here, though PassStyleData declares them third.
            if (data.backFields != null) {
                for (int i = 0, len = data.backFields.size(); i < len; i++) {
                    FieldItem item = data.backFields.get(i);
                    fields.add(item);
                }
            }
        }

        return fields;
    }

    /*
       get the customized fields that are required by their conditional group
     */
    public List<FieldItem> getCustomizedField() {
        // Uses the same section choice and list order as getNonFixedField, but keeps a field only
        // when isCustomized and condGroupRequired are both true. For example, a customized field
        // with condGroupRequired false is dropped.
        List<FieldItem> fields = new ArrayList<>();
        PassStyleData data = null;
        if (storeCard != null) {
            data = storeCard;
        } else if (eventTicket != null) {
            data = eventTicket;
        } else if (coupon != null) {
            data = coupon;
        } else if (boardingPass != null) {
            data = boardingPass;
        } else if (generic != null) {
            data = generic;
        }

        if (data != null) {
            if (data.headerFields != null) {
                for (int i = 0, len = data.headerFields.size(); i < len; i++) {
                    FieldItem item = data.headerFields.get(i);
                    // Each entry's flags are read directly, so list entries must be non-null here.
                    if (item.isCustomized && item.condGroupRequired) {
                        fields.add(item);
                    }
                }
            }

            if (data.primaryFields != null) {
                for (int i = 0, len = data.primaryFields.size(); i < len; i++) {
                    FieldItem item = data.primaryFields.get(i);
                    if (item.isCustomized && item.condGroupRequired) {
                        fields.add(item);
                    }
                }
            }

            if (data.secondaryFields != null) {
                for (int i = 0, len = data.secondaryFields.size(); i < len; i++) {
                    FieldItem item = data.secondaryFields.get(i);
                    if (item.isCustomized && item.condGroupRequired) {
                        fields.add(item);
                    }
                }
            }

            if (data.auxiliaryFields != null) {
                for (int i = 0, len = data.auxiliaryFields.size(); i < len; i++) {
                    FieldItem item = data.auxiliaryFields.get(i);
                    if (item.isCustomized && item.condGroupRequired) {
                        fields.add(item);
                    }
                }
            }

            if (data.backFields != null) {
                for (int i = 0, len = data.backFields.size(); i < len; i++) {
                    FieldItem item = data.backFields.get(i);
                    if (item.isCustomized && item.condGroupRequired) {
                        fields.add(item);
                    }
                }
            }
        }

        return fields;
    }
}
