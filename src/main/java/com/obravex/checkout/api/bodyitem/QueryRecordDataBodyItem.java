/*
 * Paged record query by barcode, keyword and redeem-time range; startIndex starts at 0, pageSize
 * at 10.
 */
package com.obravex.checkout.api.bodyitem;

public class QueryRecordDataBodyItem {

    public String barcode;

    public String keyword;

    public String fromRedeemAt;

    public String toRedeemAt;

    public int startIndex;

    public int pageSize = 10;
}
