/*
 * Stamp query response: pass serial and barcode, allowed stamp count and stamp images, reward
 * names with their levels, Field entries, plus point, stamp amount, current reward and limit data.
 */
package com.obravex.checkout.api.items;

import com.obravex.checkout.api.Field;

import java.io.Serializable;
import java.util.List;

public class QueryStampResponseItem extends BaseResponseItem implements Serializable {
    public String serialNumber;
    public String barcode;
    public int stampCountAllowed;
    public String stampBackground;
    public String stampUnpunched;
    public String stampPunched;
    public List<String> stampRewards;
    public List<Integer> stampRewardLevels;
    public List<Field> fields;

    public int point;
    public int stampAmount;
    public String stampReward;
    public int numOfLimit;
    public String limitType;

}
