/*
 * Login response adding an auth token, expiry and logon times, and an account store name.
 */
package com.obravex.checkout.api.items;

public class LoginItem extends BaseResponseItem {

    public String authToken;
    public String expireTime;
    public String logonTime;
    public String accountStoreName;
}
