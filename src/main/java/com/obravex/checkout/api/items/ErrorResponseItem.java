/*
 * Error response that adds limit, scanner, description, thumbnail and field details to the base
 * code and message. A nested Error carries its own message and type.
 */
package com.obravex.checkout.api.items;

import com.obravex.checkout.utils.StringUtil;

import java.util.List;

public class ErrorResponseItem extends BaseResponseItem {

    public class Error {
        public String message;
        public String type;
    }

    public int numOfCheckInLimit;
    public String scannerName;
    public String scannerStore;
    public String checkInLimitType;
    public String limitType;
    public int numOfLimit;
    public String redemptTime;
    public Error error;
    public String description;
    public String thumbnailUrl;
    public List<FieldItem> fields;


    /**
     * Prefers the nested error's message when error is present and StringUtil.isEmpty says its
     * message is not empty. Otherwise it falls back to the inherited top-level message, which may
     * be null.
     */
    public String getMessage() {

        if (error != null && !StringUtil.isEmpty(error.message)) {
            return error.message;
        }

        return message;
    }

    public String getDescription() {
        return description;
    }

    public int getNumOfCheckInLimit() {
        return numOfCheckInLimit;
    }

    public String getCheckInLimitType() {
        return checkInLimitType;
    }
}
