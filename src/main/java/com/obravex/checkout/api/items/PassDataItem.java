/*
 * Groups a distribution id, a barcode and an untyped list of field values.
 */
package com.obravex.checkout.api.items;

import java.util.List;

public class PassDataItem {
    public String distributionId;
    public List<Object> fieldValues;
    public String barcode;
}
