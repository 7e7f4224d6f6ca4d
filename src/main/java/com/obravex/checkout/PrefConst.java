/*
 * Holds the key strings for stored login and account entries; the string value is the key, so
 * LOGIN_TIME names logonTime, and changing a value misses entries saved under the old one.
 */
package com.obravex.checkout;

public class PrefConst {
    public static final String ACCOUNT = "scannerAccount";
    public static final String AUTHTOKEN = "authToken";
    public static final String LOGIN_TIME = "logonTime";
    public static final String EXPIRE_TIME = "expireTime";
    public static final String REFRESH_TIME = "refreshTime";
    public static final String ACCOUNT_STORE_NAME = "accountStoreName";
    public static final String ACCOUNT_INFO = "accountInfo";
    public static final String REMEMBER_ME = "remember_me";
    public static final String PIN = "pincode";
}
