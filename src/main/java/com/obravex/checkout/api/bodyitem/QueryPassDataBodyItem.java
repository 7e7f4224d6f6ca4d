/*
 * Paged pass-data query by model id, barcode and one custom field condition.
 */
package com.obravex.checkout.api.bodyitem;

public class QueryPassDataBodyItem {
    public String modelPuid;
    /**
     * Created eagerly from this instance, since FieldItem is an inner class.
     */
    public FieldItem customParam = new FieldItem();
    public String barcode;
    public int pageNo;
    /**
     * Ten rows per page by default; pageNo starts at 0.
     */
    public int pageSize = 10;

    public class FieldItem {
        public String key;
        public String type;
        public String value;
        public String beginValue;
        public String endValue;
        public String beginDt;
        public String endDt;
    }
}
