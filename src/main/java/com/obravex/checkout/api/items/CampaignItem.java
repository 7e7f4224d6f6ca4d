/*
 * Serializable record of one campaign: its ids, name, redeem type, permission text and redeem
 * flags. Increase and decrease start out allowed.
 */
package com.obravex.checkout.api.items;

import java.io.Serializable;

public class CampaignItem implements Serializable {
    public String id;
    public String campaignId;
    public String name;
    public String redeemType;
    public String listRecordPermission;
    public boolean canRedeem;
    public boolean canUnredeem;
    public boolean canIncrease = true;
    public boolean canDecrease = true;
    public String passModelId;
}
