package com.obravex.checkout.api;

/**
 * An HTTP reply other than 200/201: its status code and its error body (ErrorResponseItem JSON).
 */
public class ErrorCodeException extends Exception {
    private final int errorCode;
    private final String errorMessage;

    public ErrorCodeException(int errorCode, String errorMessage) {
        super(errorCode + " " + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
