/*
 * One pass field: key, label and value, formatting styles, and the isCustomized and
 * condGroupRequired flags that PassModelItem reads to pick required customized fields.
 */
package com.obravex.checkout.api.items;

import java.io.Serializable;

public class FieldItem implements Serializable {
    public String key;
    public String label;
    public String value;
    public String dateStyle;
    public String timeStyle;
    public boolean ignoresTimeZone;
    public String numberStyle;
    public String currencyCode;
    public boolean condGroupRequired;
    public boolean isCustomized;
}
