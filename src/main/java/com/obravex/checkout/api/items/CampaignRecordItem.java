/*
 * Response holding two counters, distributions created and redemptions, plus the base code and
 * message.
 */
package com.obravex.checkout.api.items;

public class CampaignRecordItem extends BaseResponseItem {
    public int numCreateDistribution;
    public int redemptCount;
}
