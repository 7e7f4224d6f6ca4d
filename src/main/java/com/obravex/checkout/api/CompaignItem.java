/*
 * Serializable campaign entry tied to a pass model, with flags for the operations it permits.
 */
package com.obravex.checkout.api;

import java.io.Serializable;

public class CompaignItem implements Serializable{
    private static final long serialVersionUID = 1L;

    public String passModelId;

    public String name;

    public String action;

    public boolean archived;

    public String compaignId;

    public boolean canRedeem;

    public boolean canUnredeem;

    public boolean canDistribute;

    /**
     * Both default to true, so they allow changes unless set otherwise.
     */
    public boolean canDecrease = true;

    public boolean canIncrease = true;
}
