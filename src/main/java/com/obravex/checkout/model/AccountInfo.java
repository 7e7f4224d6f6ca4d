package com.obravex.checkout.model;

import java.util.Objects;

public class AccountInfo {
    public String account;
    public String pin;
    public String logonTime;
    public String authToken;
    public String accountStoreName;
    public long expireTime;
    public long currentUsingTime;

    /**
     * Only account, logonTime, authToken and pin must be non-null. accountStoreName and the two
     * time fields are not checked.
     */
    public boolean checkCompleteness() {
        if (account == null ||
                logonTime == null ||
                authToken == null ||
                pin == null)
            return false;

        return true;
    }

    @Override public boolean equals (Object obj) {
        // An account always equals itself; null or an object of another type is never equal.
        if (this == obj)
            return true;
        if (!(obj instanceof AccountInfo))
            return false;
        AccountInfo other = (AccountInfo)obj;
        if (other == null)
            return false;
        if (account == null  || pin == null || authToken == null) {
            return false;
        }
        // Both sides must have a non-null authToken, but equality compares only account and pin.
        // Two logins of the same account with different tokens are equal.
        return  other.account != null && other.pin!= null && other.authToken != null &&
                account.equals(other.account) && pin.equals(other.pin);
    }

    /**
     * Built from account and pin alone, the fields that equals compares.
     */
    @Override public int hashCode() {
        return Objects.hash(account, pin);
    }
}
