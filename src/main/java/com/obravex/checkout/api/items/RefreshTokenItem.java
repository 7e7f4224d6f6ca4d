/*
 * Token refresh result with its own responseCode field, since it does not extend BaseResponseItem.
 */
package com.obravex.checkout.api.items;

public class RefreshTokenItem {
    public String authToken;
    public int responseCode;
    public String expireTime;
    public String refreshTime;

}
