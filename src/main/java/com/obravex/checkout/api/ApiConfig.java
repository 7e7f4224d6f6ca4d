/*
 * Builds the absolute URLs the checkout client calls. A static initializer picks the base address
 * once at class load, and each getter appends a path template whose %s slots are filled by
 * String.format. The base comes from the fixed environment constant, and the checkout.apiUrl
 * system property can replace it, so that property must be set before the class is first used.
 * Getters read API_URL each time they are called, while QRCODE_BASE_URL copies it once during
 * initialization.
 */
package com.obravex.checkout.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApiConfig {
    /**
     * Server environments that the static initializer maps to base addresses.
     */
    enum Domain{
        Production,
        Test,
        RC
    }

    // Server environment the app talks to
    private static final Domain currentDomain = Domain.Production;

    /**
     * The static block below overwrites this initial value. The field is public and non-final, so
     * a later assignment changes every getter's result but not QRCODE_BASE_URL.
     */
    public static String API_URL = "https://www.walletapp.example";

    static {
        // Maps the environment to its host. With the constant set to Production, the result is the
        // www address.
        switch (currentDomain) {
            case Test:
                API_URL = "https://test.walletapp.example";
                break;
            case RC:
                API_URL = "https://rc.walletapp.example";
                break;
            case Production:
                API_URL = "https://www.walletapp.example";
                break;
            default:
                API_URL = "https://www.walletapp.example";
                break;
        }
        // A -Dcheckout.apiUrl=... setting overrides the switch result; when the property is
        // absent, the switch result is kept.
        API_URL = System.getProperty("checkout.apiUrl", API_URL);
    }

    /**
     * Relative path templates; the matching getter fills each %s by position.
     */
    private static final String LOGIN = "/checkout/scanner_api/v1/login";
    /**
     * An absolute address on a separate host, so it is used without the API_URL prefix.
     */
    public static final String URL_FORCE_UPDATE = "https://storage.walletapp.example/checkoutapp/version-check";
    private static final String MODEL_LIST = "/api/v1/redeem/models";
    private static final String GET_PASS_MODEL = "/api/v1/scanner/models/%s?getFields=true";
    private static final String PASS_DATA = "/api/v1/redeem/data";
    private static final String ONE_REDEEM = "/api/v1/redeem/%s/records?type=OneRedeem";
    private static final String POINT_REDEEM = "/api/v1/redeem/%s/records?type=Point";
    private static final String CHECK_IN_REDEEM = "/api/v1/redeem/%s/records?type=CheckIn";
    private static final String STAMP_REDEEM = "/api/v1/redeem/%s/records?type=Stamp";
    private static final String CREATE_DISTRIBUTE = "/api/v1/scanner/distributions/%s/distribute";
    private static final String SEND_PASS_BY_EMAIL = "/api/v1/scanner/distributions/%s/mailto?email=%s";
    private static final String SEND_PASS_BY_PHONE = "/api/v1/deliveries/sms/checkout";
    private static final String GET_CAMPAIGN_LIST = "/api/v1/redeem/%s/campaigns?supportedType=Reward,OneRedeem,Prepay,Stamp,CheckIn";
    private static final String GET_REDEEMABLE_CAMPAIGN_LIST = "/api/v1/redeem/%s/campaigns?type=redeemable";
    private static final String REFRESH_TOKEN = "/checkout/scanner_api/v1/refresh_token?scanner_account=%s";

    /**
     * These templates are public and still need API_URL in front of them, as the getters below
     * add.
     */
    public static final String URL_CHECK_IN = "/api/v1/redeem/%s/?type=CheckIn";
    public static final String URL_GET_FINAL_POINT = "/api/v1/redeem/%s/distribution/record?type=Point";
    public static final String URL_GET_STAMP_POINT = "/api/v1/redeem/%s/distribution/record?type=Stamp";
    public static final String URL_ONE_REDEEM = "/api/v1/redeem/%s/?type=OneRedeem";
    public static final String URL_ONE_REDEEM_DELETE = "/api/v1/redeem/%s/delete?type=OneRedeem";
    public static final String URL_REDEEM_POINT = "/api/v1/redeem/%s/?type=Point";
    public static final String URL_REDEEM_RECORD = "/api/v1/redeem/%s/records?type=OneRedeem&startIndex=0&pageSize=1";
    public static final String URL_REDEEM_STAMP_POINT = "/api/v1/redeem/%s?type=Stamp";
    public static final String URL_REWARD_STAMP = "/api/v1/redeem/%s/exchange?type=Stamp";
    public static final String URL_SMART_TAP_NEGOTIATE = "/api/v1/redeem/smartTapNegotiationInfo?deviceNonce=%s";

    /**
     * Static initializers run in textual order, so this already sees any system-property override.
     * Later assignments to API_URL do not reach it.
     */
    public static final String QRCODE_BASE_URL = API_URL + "/d/";
    public static final String URL_UPLOAD_IMAGE = "/api/v1/checkout/images/upload?type=thumbnail";

    public static String getRefreshTokenUrl(String scannerAccount){
        return API_URL + String.format(REFRESH_TOKEN,scannerAccount);
    }

    public static String getLoginUrl() {
        return API_URL + LOGIN;
    }

    public static String getModelListUrl(){
        return API_URL + MODEL_LIST;
    }

    public static final String getPassModelUrl(String modelPuid,boolean getFields){
        return API_URL + String.format(GET_PASS_MODEL,modelPuid,getFields);
    }

    public static final String getPassDataUrl(){
        return API_URL + PASS_DATA;
    }

    /**
     * Example: "m1" gives API_URL + /api/v1/redeem/m1/records?type=OneRedeem. The point, check-in
     * and stamp getters below differ only in the type value.
     */
    public static final String getOneRedeemRecordUrl(String modelPuid) {
        return API_URL + String.format(ONE_REDEEM, modelPuid);
    }

    public static final String getPointRedeemRecordUrl(String modelPuid) {
        return API_URL + String.format(POINT_REDEEM, modelPuid);
    }

    public static final String getCheckInRedeemRecordUrl(String modelPuid) {
        return API_URL + String.format(CHECK_IN_REDEEM, modelPuid);
    }

    public static final String getStampRedeemRecordUrl(String modelPuid) {
        return API_URL + String.format(STAMP_REDEEM, modelPuid);
    }

    public static String getCreateDistributeUrl(String modelId){
        return API_URL + String.format(CREATE_DISTRIBUTE,modelId);
    }

    /**
     * The email is URL-encoded, so a "+" or "&" in it reaches the server as written.
     */
    public static String getSendPassByEmailUrl(String modelId,String email) throws UnsupportedEncodingException {
        return API_URL + String.format(SEND_PASS_BY_EMAIL,modelId,URLEncoder.encode(email, "UTF-8"));
    }

    public static String getSendPassByPhoneUrl(){
        return API_URL + SEND_PASS_BY_PHONE;
    }

    public static String getCampaignListUrl(String modelId) throws UnsupportedEncodingException {
        return API_URL + String.format(GET_CAMPAIGN_LIST,modelId);
    }

    public static String getRedeemableCampaignListUrl(String modelId){
        return API_URL + String.format(GET_REDEEMABLE_CAMPAIGN_LIST, modelId);
    }

    /**
     * The redeem-id getters share one shape: the base plus a template with the id in its single
     * %s. They differ in the type value and in a sub-path such as /delete or /exchange.
     */
    public static String getCheckInRedeemUrl(String redeemId){
        return API_URL + String.format(URL_CHECK_IN, redeemId);
    }

    public static String getOneRedeemUrl(String redeemId){
        return API_URL + String.format(URL_ONE_REDEEM, redeemId);
    }

    /**
     * Uses the OneRedeem /delete path, the counterpart of getOneRedeemUrl.
     */
    public static String getUnredeemUrl(String redeemId){
        return API_URL + String.format(URL_ONE_REDEEM_DELETE, redeemId);
    }

    public static String getQueryStampUrl(String redeemId){
        return API_URL + String.format(URL_GET_STAMP_POINT, redeemId);
    }

    public static String getUpdateStampUrl(String redeemId){
        return API_URL + String.format(URL_REDEEM_STAMP_POINT, redeemId);
    }

    public static String getRewardStampUrl(String redeemId){
        return API_URL + String.format(URL_REWARD_STAMP, redeemId);
    }

    public static String getQueryPointUrl(String redeemId){
        return API_URL + String.format(URL_GET_FINAL_POINT, redeemId);
    }

    public static String getUpdatePointUrl(String redeemId){
        return API_URL + String.format(URL_REDEEM_POINT, redeemId);
    }

    public static String getSmartTapNegotiateUrl(String deviceNonce){
        return API_URL + String.format(URL_SMART_TAP_NEGOTIATE, deviceNonce);
    }

    public static String getUploadImageUrl(){
        return API_URL + URL_UPLOAD_IMAGE;
    }
}
