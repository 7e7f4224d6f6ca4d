package com.obravex.checkout.api;

/**
 * What every ApiManager call hands back: the parsed reply item, or the error message, plus the
 * extra texts (scanner name, store, time, limits) that some error replies carry.
 */
public class Response {
    private Object responseItem;
    private String errorMsg;
    private int statusCode;
    private int responseCode;
    private String attr1;
    private String attr2;
    private String attr3;

    public void setObject(Object responseItem) {
        this.responseItem = responseItem;
    }

    public Object getResponseItem() {
        return responseItem;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    public String getAttr2() {
        return attr2;
    }

    public void setAttr3(String attr3) {
        this.attr3 = attr3;
    }

    public String getAttr3() {
        return attr3;
    }
}
