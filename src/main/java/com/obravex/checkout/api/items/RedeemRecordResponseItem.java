/*
 * Redeem record summary with three counts and a records list that starts empty rather than null.
 */
package com.obravex.checkout.api.items;

import java.util.ArrayList;
import java.util.List;

public class RedeemRecordResponseItem {
    public int numRecords;
    public int numRedeemed;
    public int numCreateDistribution;
    public List<RedeemRecordItem> records = new ArrayList<>();
}
