/*
 * Calls a remote JSON API for scanner login, pass and campaign lookups, redemptions, stamps,
 * points, message sending and image upload, and turns each reply into a Response holding either a
 * parsed item or an error message, status code and extra attributes. Request methods other than
 * login, checkUpdate and uploadImage first test the stored expiry with isTokenTimeOut, refresh the
 * token through refreshToken (which writes expireTime, authToken and refreshTime into PrefManager)
 * and then call themselves again. Requests go through httpGet or httpMethod, and both end in
 * getInputStreamFromConnection, which turns any status other than 200 or 201 into an
 * ErrorCodeException carrying a normalized error JSON. Reply bodies are read with is2String, while
 * uploadFile sends a multipart body with OkHttp instead. The calls block on the network, so on
 * Android they must run off the main thread.
 */
package com.obravex.checkout.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obravex.checkout.R;
import com.obravex.checkout.api.bodyitem.OneRedeemBodyItem;
import com.obravex.checkout.api.bodyitem.RedeemBodyItem;
import com.obravex.checkout.api.bodyitem.RedeemableCampaignsItem;
import com.obravex.checkout.api.bodyitem.UpdatePointBodyItem;
import com.obravex.checkout.api.items.CampaignItem;
import com.obravex.checkout.api.items.CampaignRecordItem;
import com.obravex.checkout.api.items.CheckInResponseItem;
import com.obravex.checkout.api.items.CheckUpdateItem;
import com.obravex.checkout.api.items.ErrorResponseItem;
import com.obravex.checkout.api.items.LoginItem;
import com.obravex.checkout.api.items.PassDataItem;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.api.items.PassModelItem;
import com.obravex.checkout.api.items.QueryStampResponseItem;
import com.obravex.checkout.api.items.RedeemRecordResponseItem;
import com.obravex.checkout.api.items.RedeemResponseItem;
import com.obravex.checkout.api.items.RefreshTokenItem;
import com.obravex.checkout.api.items.SendMessageBodyItem;
import com.obravex.checkout.api.items.SmartTapNegotiateItem;
import com.obravex.checkout.api.items.UploadImageItem;
import com.obravex.checkout.manager.PrefManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.utils.LogUtil;
import com.obravex.checkout.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper; the public request methods never throw for server or network errors but
 * report them through the returned Response, except checkUpdate and uploadFile, which let
 * exceptions reach the caller.
 */
public class ApiManager {

    /**
     * Log tag for the URL, masked token and masked body lines written by httpGet and httpMethod.
     */
    private static final String TAG = "API";

    /**
     * Only 200 and 201 count as success; any other code, other 2xx codes included, becomes an
     * ErrorCodeException. getResponseCode() is what sends the request and waits for the reply. The
     * error body is parsed into ErrorResponseItem and serialized again, so the exception keeps
     * only the fields that class knows, and callers parse it back with the same class. With no
     * error stream or an empty body the message is "{}", an item with no fields set, so callers
     * always parse an item.
     */
    private static InputStream getInputStreamFromConnection(HttpURLConnection connection) throws IOException, ErrorCodeException {
        int responseCode = connection.getResponseCode();
        if (responseCode == 200 || responseCode == 201) {
            return connection.getInputStream();
        } else {
            InputStream inputStream = connection.getErrorStream();
            if (inputStream != null) {
                Gson gson = new Gson();
                ErrorResponseItem errorResponse = gson.fromJson(is2String(inputStream), ErrorResponseItem.class);
                LogUtil.d("error response > " + gson.toJson(errorResponse));
                throw new ErrorCodeException(responseCode, errorResponse != null ? gson.toJson(errorResponse) : "{}");
            } else {
                throw new ErrorCodeException(responseCode, "{}");
            }

        }
    }

    /**
     * Sends a GET, since no request method is set and HttpURLConnection defaults to GET, and
     * returns the reply stream or throws ErrorCodeException through getInputStreamFromConnection.
     */
    private static InputStream httpGet(String target, String token) throws IOException, ErrorCodeException {
        LogUtil.web(TAG, target);
        // Only whether a token exists is logged; a present token is shown as "***", never its
        // value.
        LogUtil.web(TAG, "token > " + (StringUtil.isEmpty(token) ? "" : "***"));
        URL url = new URL(StringUtil.encodeUrl(target));
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 5000 ms applies to opening the connection only; how long reading the reply may take is
        // left at the connection default.
        connection.setConnectTimeout(5000);
        // A null or empty token sends no Auth-Token header at all, as checkUpdate relies on.
        if (!StringUtil.isEmpty(token)) {
            connection.setRequestProperty("Auth-Token", token);
        }

        connection.setRequestProperty("content-type", "application/json; charset=utf8");
        connection.setRequestProperty("Accept", "application/json");

        // The connection is not opened until getResponseCode() runs inside this call.
        return getInputStreamFromConnection(connection);
    }

    /**
     * POST with no extra headers; a null body sends a POST with no body written.
     */
    private static InputStream httpPost(Context context, String target, String token, String body) throws IOException, ErrorCodeException {
        return httpMethod(context, target, token, null, body, "POST");
    }

    /**
     * POST that adds the given headers, used by sendPassByEmail to pass Accept-Language.
     */
    private static InputStream httpPost(Context context, String target, String token, String body, Map<String, Object> headerMap) throws IOException, ErrorCodeException {
        return httpMethod(context, target, token, headerMap, body, "POST");
    }

    /**
     * PUT variant with no extra headers.
     */
    private static InputStream httpPut(Context context, String target, String token, String body) throws IOException, ErrorCodeException {
        return httpMethod(context, target, token, null, body, "PUT");
    }

    /**
     * Sends a request with the given HTTP method, extra headers and optional JSON body.
     *
     * @param target Such as "http://www.google.com"
     * @param token  Auth-Token
     * @param body   JSON Body.
     * @return Response Inputstream.
     */
    private static InputStream httpMethod(Context context, String target, String token, Map<String, Object> headerMap, String body, String methodType) throws IOException, ErrorCodeException {
        // The body is logged through maskBody, so the password and PIN values never reach the log.
        LogUtil.web(TAG, target);
        LogUtil.web(TAG, "token > " + (StringUtil.isEmpty(token) ? "" : "***"));
        LogUtil.web(TAG, "body > " + maskBody(body));
        URL url = new URL(StringUtil.encodeUrl(target));
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        // Must be set before the output stream is requested below, because the connection is fixed
        // once writing starts.
        connection.setRequestMethod(methodType);
        connection.setRequestProperty("content-type", "application/json; charset=utf8");
        connection.setRequestProperty("Accept", "application/json");
        try {
            // Every request sent through here carries the app's versionCode as the appVersion
            // header; if the package lookup fails the header is just left out.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            connection.setRequestProperty("appVersion", String.valueOf(versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Map entries are applied after the content-type and Accept headers, and
        // setRequestProperty replaces an earlier value, so a map entry with one of those keys
        // overrides it.
        if (headerMap != null) {
            for (Map.Entry<String, Object> stringObjectEntry : headerMap.entrySet()) {
                String key = stringObjectEntry.getKey();
                Object value = stringObjectEntry.getValue();
                LogUtil.d("header key > " + key);
                LogUtil.d("header value > " + value.toString());
                connection.setRequestProperty(key, value.toString());
            }
        }
        // Set after the map, so the token wins over any Auth-Token entry in headerMap.
        if (!StringUtil.isEmpty(token)) {
            connection.setRequestProperty("Auth-Token", token);
        }

        // Only a non-null body turns on output; sendPassByEmail passes null and so sends a POST
        // with no body.
        if (body != null) {
            OutputStream outputStream = null;
            try {
                connection.setDoOutput(true);
                outputStream = connection.getOutputStream();
                // getBytes() uses the platform default charset, which on Android is UTF-8,
                // matching the charset named in the content-type header.
                outputStream.write(body.getBytes());
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {

            }
            // An IOException thrown while writing is caught above and not rethrown, so control
            // still reaches the response read below, where a broken connection surfaces again as
            // an IOException.
            if (outputStream != null) {
                outputStream.close();
            }
        }

        // Shared exit with httpGet: a 200 or 201 gives the body stream, anything else an
        // ErrorCodeException.
        return getInputStreamFromConnection(connection);
    }

    /**
     * Returns a copy of a JSON body for logging with the "password" and "PIN" values replaced; for
     * example {"PIN":"1234","scannerAccount":"s1"} becomes {"PIN":"***","scannerAccount":"s1"}.
     * Key matching is case-sensitive, so a "pin" key would be logged as is.
     */
    private static String maskBody(String body) {
        if (body == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("password")) {
                json.put("password", "***");
            }
            if (json.has("PIN")) {
                json.put("PIN", "***");
            }
            return json.toString();
        } catch (JSONException e) {
            // A body that is not a JSON object is logged unchanged.
            return body;
        }
    }

    /**
     * True when the stored expiry is not in the future; a missing key reads as 0, so before the
     * first refresh the token always counts as timed out, and an expiry equal to the current
     * millisecond also counts as timed out.
     */
    public static boolean isTokenTimeOut(Context context) {
        PrefManager pref = PrefManager.getInstance(context);
        // Epoch milliseconds written by refreshToken from the server's expireTime.
        long expireTime = pref.getLong("expireTime", 0L);
        return expireTime <= System.currentTimeMillis();
    }

    /**
     * Reads the whole stream into a String and closes it; used for every reply body and error body
     * in this class.
     */
    public static String is2String(InputStream is) throws IOException {

        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isReader);
        StringBuilder sb = new StringBuilder();
        String str;
        // readLine drops each line ending and one '\n' is appended per line, so "a\r\nb" comes
        // back as "a\nb\n", and an empty stream gives "".
        while ((str = reader.readLine()) != null) {
            sb.append(str).append('\n');
        }
        // The stream and both readers are closed separately so that a failure closing one does not
        // stop the others from being closed; each failure is only logged.
        try {
            is.close();
        } catch (IOException e) {
            LogUtil.e(e);
        }
        try {
            isReader.close();
        } catch (IOException e) {
            LogUtil.e(e);
        }
        try {
            reader.close();
        } catch (IOException e) {
            LogUtil.e(e);
        }
        // The full reply text is logged, including tokens returned by login or refreshToken.
        LogUtil.e("response value >> \n" + sb.toString());
        return sb.toString();
    }

    /**
     * 刷新Auth-Token
     */
    public static boolean refreshToken(Context context) {
        // The account saved under "scannerAccount" selects which account's token is refreshed; a
        // missing key passes null to ApiConfig.
        PrefManager pref = PrefManager.getInstance(context);
        String scannerAccount = pref.getString("scannerAccount", null);
        // Sets a JVM-wide system property, so HttpURLConnection stops reusing kept-alive
        // connections for every later request in the process, not only this one.
        System.setProperty("http.keepAlive", "false");
        try {
            // Authenticates with the current token from SysManager and sends a GET through
            // httpGet.
            InputStream reader = httpGet(ApiConfig.getRefreshTokenUrl(scannerAccount), SysManager.getToken(context));
            Gson gson = new Gson();
            RefreshTokenItem refreshTokenItem = gson.fromJson(is2String(reader), RefreshTokenItem.class);
            LogUtil.d("reader > " + gson.toJson(refreshTokenItem));
            // A responseCode other than 0 returns false without touching the stored token or
            // expiry.
            if (refreshTokenItem.responseCode == 0) {
                // The 'Z' pattern letter parses numeric offsets in the form "+0800"; a string the
                // format cannot parse throws ParseException, caught by the last catch, so the
                // method returns false and stores nothing.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date expDate = format.parse(refreshTokenItem.expireTime);
                // The three values are written only after the date has parsed, so a bad expireTime
                // leaves the old token and expiry in place.
                pref.put("refreshTime", refreshTokenItem.refreshTime, true);
                pref.putLong("expireTime", expDate.getTime(), true);
                pref.put("authToken", refreshTokenItem.authToken, true);
                return true;
            } else {
                return false;
            }
        } catch (ErrorCodeException e) {
            LogUtil.e(e);
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            LogUtil.e(e);
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            // Covers parse failures and runtime errors such as a null item; every failure path
            // returns false, which callers report as api_refresh_token_fail.
            LogUtil.e(e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true when the installed versionCode is below the server's androidMinVer, for example
     * installed 41 against minimum 42 gives true, 42 against 42 gives false; network, server and
     * package errors are thrown to the caller.
     */
    public static boolean checkUpdate(Context context) throws IOException, ErrorCodeException, PackageManager.NameNotFoundException {
        // The "checkout.versionCheckUrl" system property overrides the endpoint; without it the
        // built-in default URL is used.
        String apiUrl = System.getProperty("checkout.versionCheckUrl", "https://downloads.example/checkoutapp/version-check");
        // Sent without a token, so the check works before login.
        InputStream reader = httpGet(apiUrl, null);
        Gson gson = new Gson();
        CheckUpdateItem checkUpdateItem = gson.fromJson(is2String(reader), CheckUpdateItem.class);
        LogUtil.d("reader > " + gson.toJson(checkUpdateItem));
        int requestVersion = checkUpdateItem.androidMinVer;

        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        if (versionCode < requestVersion) {
            LogUtil.d("force update > " + true);
            return true;
        } else {
            LogUtil.d("force update > " + false);
            return false;
        }
    }

    /**
     * Login.
     */
    public static Response login(Context context, String scannerAccount, String password, final String pin) {
        // Sends no token and skips the expiry check, since this call is what obtains the first
        // token.
        String apiUrl = "";
        Gson gson;
        Response response = new Response();
        try {
            apiUrl = ApiConfig.getLoginUrl();
            JSONObject body = new JSONObject();
            // Keys "PIN" and "password" are the ones maskBody hides when the request is logged.
            body.put("PIN", pin);
            body.put("scannerAccount", scannerAccount);
            body.put("password", password);

            InputStream reader = httpPost(context, apiUrl, null, body.toString());
            gson = new Gson();
            LoginItem loginItem = gson.fromJson(is2String(reader), LoginItem.class);
            LogUtil.d("reader > " + gson.toJson(loginItem));

            // A 200 or 201 reply can still report failure through responseCode; only 0 stores the
            // LoginItem as the result.
            if (loginItem.responseCode == 0) {
                response.setObject(loginItem);
            } else {
                // The server message is mapped to a user-facing text by
                // StringUtil.mappingErrorMsg.
                response.setStatusCode(loginItem.responseCode);
                response.setErrorMsg(StringUtil.mappingErrorMsg(context, loginItem.message, null, null));
            }

        } catch (JSONException e) {
            // JSON and network failures set only the exception message; the status code is left
            // unset.
            LogUtil.e(e);
            response.setErrorMsg(e.getMessage());
        } catch (IOException e) {
            LogUtil.e(e);
            response.setErrorMsg(e.getMessage());
        } catch (ErrorCodeException e) {
            LogUtil.e(e);
            gson = new Gson();
            ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
            // An empty error body gives an item without a message, which maps to unknownError.
            // The HTTP status code is set either way.
            if (errorResponseItem != null) {
                response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
            }
            response.setStatusCode(e.getErrorCode());
        }

        return response;
    }

    /**
     * Fetches the model list as a JSON array of PassListItem; an array of a different shape or a
     * non-array body makes Gson throw, which no catch here handles.
     */
    public static Response getModelList(Context context) {
        Response response = new Response();
        // The same refresh-then-retry block opens every token-protected request method below.
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                // The recursive call re-reads the expiry that refreshToken has just stored, then
                // sends the request with the new token.
                response = getModelList(context);
            } else {
                // When the refresh fails, the request is not sent and only the error message is
                // set.
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getModelListUrl();
                InputStream reader = httpGet(apiUrl, SysManager.getToken(context));
                gson = new Gson();
                // A TypeToken is needed because List<PassListItem>.class cannot be written; it
                // keeps the element type for Gson.
                Type type = new TypeToken<List<PassListItem>>() {
                }.getType();
                List<PassListItem> modelList = gson.fromJson(is2String(reader), type);
                LogUtil.d("reader > " + gson.toJson(modelList));
                response.setObject(modelList);
            } catch (IOException e) {
                LogUtil.e(e);
                e.printStackTrace();
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                e.printStackTrace();
                // The HTTP status from ErrorCodeException becomes the status code, and the
                // normalized error body is parsed back into ErrorResponseItem for its message and
                // redemptTime.
                response.setStatusCode(e.getErrorCode());
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
            }
        }
        return response;
    }

    /**
     * The body is a JSON string the caller has already built and is posted unchanged; the reply is
     * a JSON array of PassDataItem.
     */
    public static Response searchPassData(Context context, String body) {
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = searchPassData(context, body);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getPassDataUrl();
                // Like every token-protected POST here, it goes through httpMethod and so also
                // carries the appVersion header.
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), body);
                gson = new Gson();
                Type type = new TypeToken<List<PassDataItem>>() {
                }.getType();
                List<PassDataItem> passDataList = gson.fromJson(is2String(reader), type);
                LogUtil.d("reader > " + gson.toJson(passDataList));
                response.setObject(passDataList);
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
                response.setStatusCode(e.getErrorCode());
            }
        }

        return response;
    }

    /**
     * Posts the caller's query body to the record URL built from id and parses a
     * RedeemRecordResponseItem; the stamp, point and one-redeem variants below follow the same
     * steps with a different ApiConfig URL.
     */
    public static Response searchCheckInRecordData(Context context, String id, String body) {
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = searchCheckInRecordData(context, id, body);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                // id is placed into the URL by ApiConfig.
                apiUrl = ApiConfig.getCheckInRedeemRecordUrl(id);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), body);
                gson = new Gson();
                RedeemRecordResponseItem redeemRecordResponseItem = gson.fromJson(is2String(reader), RedeemRecordResponseItem.class);
                LogUtil.d("reader > " + gson.toJson(redeemRecordResponseItem));
                response.setObject(redeemRecordResponseItem);
            } catch (IOException e) {
                LogUtil.e(e);
                e.printStackTrace();
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                e.printStackTrace();
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
                response.setStatusCode(e.getErrorCode());
            } catch (Exception e) {
                // Other exceptions, such as a Gson parse error, are only printed; the returned
                // Response then has no object, no message and no status code set.
                e.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Same flow as searchCheckInRecordData with the stamp record URL, including returning an empty
     * Response on unexpected exceptions.
     */
    public static Response searchStampRecordData(Context context, String id, String body) {
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = searchStampRecordData(context, id, body);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getStampRedeemRecordUrl(id);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), body);
                gson = new Gson();
                RedeemRecordResponseItem redeemRecordResponseItem = gson.fromJson(is2String(reader), RedeemRecordResponseItem.class);
                LogUtil.d("reader > " + gson.toJson(redeemRecordResponseItem));
                response.setObject(redeemRecordResponseItem);
            } catch (IOException e) {
                LogUtil.e(e);
                e.printStackTrace();
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                e.printStackTrace();
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
                response.setStatusCode(e.getErrorCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Same flow as searchCheckInRecordData with the point record URL.
     */
    public static Response searchPointRecordData(Context context, String id, String body) {
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = searchPointRecordData(context, id, body);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getPointRedeemRecordUrl(id);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), body);
                gson = new Gson();
                RedeemRecordResponseItem redeemRecordResponseItem = gson.fromJson(is2String(reader), RedeemRecordResponseItem.class);
                LogUtil.d("reader > " + gson.toJson(redeemRecordResponseItem));
                response.setObject(redeemRecordResponseItem);
            } catch (IOException e) {
                LogUtil.e(e);
                e.printStackTrace();
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                e.printStackTrace();
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
                response.setStatusCode(e.getErrorCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Same flow as searchCheckInRecordData with the one-redeem record URL.
     */
    public static Response searchOneRedeemRecordData(Context context, String id, String body) {
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = searchOneRedeemRecordData(context, id, body);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getOneRedeemRecordUrl(id);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), body);
                gson = new Gson();
                RedeemRecordResponseItem redeemRecordResponseItem = gson.fromJson(is2String(reader), RedeemRecordResponseItem.class);
                LogUtil.d("reader > " + gson.toJson(redeemRecordResponseItem));
                response.setObject(redeemRecordResponseItem);
            } catch (IOException e) {
                LogUtil.e(e);
                e.printStackTrace();
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                e.printStackTrace();
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
                response.setStatusCode(e.getErrorCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return response;
    }


    /**
     * isPassCatalogId is passed to ApiConfig, which uses it to build the URL for passId.
     */
    public static Response getPassModel(Context context, String passId, boolean isPassCatalogId) {
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = getPassModel(context, passId, isPassCatalogId);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getPassModelUrl(passId, isPassCatalogId);
                InputStream reader = httpGet(apiUrl, SysManager.getToken(context));
                gson = new Gson();
                PassModelItem passModelItem = gson.fromJson(is2String(reader), PassModelItem.class);
                LogUtil.d("reader > " + gson.toJson(passModelItem));
                // Success still needs responseCode 0; otherwise the server message is stored as
                // is, without mappingErrorMsg, unlike login.
                if (passModelItem.responseCode == 0) {
                    response.setObject(passModelItem);
                } else {
                    response.setStatusCode(passModelItem.responseCode);
                    response.setErrorMsg(passModelItem.message);
                }

            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
                response.setStatusCode(e.getErrorCode());
            }
        }

        return response;
    }

    /**
     * Posts the caller's body to the distribution URL for passCatalogId and expects a
     * PassModelItem with responseCode 0.
     */
    public static Response createDistribute(Context context, String passCatalogId, String body) {
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = createDistribute(context, passCatalogId, body);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getCreateDistributeUrl(passCatalogId);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), body);
                gson = new Gson();
                PassModelItem passModelItem = gson.fromJson(is2String(reader), PassModelItem.class);
                LogUtil.d("reader > " + gson.toJson(passModelItem));
                if (passModelItem.responseCode == 0) {
                    response.setObject(passModelItem);
                } else {
                    response.setStatusCode(passModelItem.responseCode);
                    response.setErrorMsg(passModelItem.message);
                }
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                // A nested error object takes priority: its type string becomes the error message,
                // and mappingErrorMsg is used only when that object is absent.
                if (errorResponseItem.error != null) {
                    response.setErrorMsg(errorResponseItem.error.type);
                } else {
                    response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
                }
                response.setStatusCode(e.getErrorCode());
            }
        }

        return response;
    }


    /**
     * 寄送pass連結至顧客E-mail
     */
    public static Response sendPassByEmail(Context context, String passId, String email) {
        // Sends a request with no body; the reply body is not used, so success is reported as the
        // Integer 200.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = sendPassByEmail(context, passId, email);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                // passId and email are both carried in the URL built by ApiConfig.
                apiUrl = ApiConfig.getSendPassByEmailUrl(passId, email);
                InputStream reader;

                // A device language of "zh" adds Accept-Language zh-TW, presumably so the server
                // writes the message in that language; any other language sends no Accept-Language
                // header.
                if (context.getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                    Map<String, Object> headerMap = new HashMap<>();
                    headerMap.put("Accept-Language", "zh-TW");
                    reader = httpPost(context, apiUrl, SysManager.getToken(context), null, headerMap);
                } else {
                    reader = httpPost(context, apiUrl, SysManager.getToken(context), null);
                }
                // The stream is read only to drain and close it; its content is discarded.
                is2String(reader);
                LogUtil.d("reader > " + "empty response (only 200)");
                // The value stays 200 even when the server answered 201, since both count as
                // success.
                response.setObject(200);
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                if (errorResponseItem.error != null) {
                    response.setErrorMsg(errorResponseItem.error.type);
                } else {
                    response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
                }
                response.setStatusCode(e.getErrorCode());
            }
        }

        return response;
    }

    /**
     * 寄送pass連結至顧客電話
     */
    public static Response sendPassBySms(Context context, SendMessageBodyItem item) {
        // Posts the SendMessageBodyItem as JSON and, like sendPassByEmail, reports success as the
        // Integer 200 without reading the reply.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = sendPassBySms(context, item);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            Gson gson;
            try {
                String apiUrl = ApiConfig.getSendPassByPhoneUrl();
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), new Gson().toJson(item));
                is2String(reader);
                LogUtil.d("reader > " + "empty response (only 200)");
                response.setObject(200);
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                // Guards against Gson returning null for the error JSON before reading its fields.
                if (errorResponseItem != null) {
                    if (errorResponseItem.error != null) {
                        response.setErrorMsg(errorResponseItem.error.type);
                    } else {
                        response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
                    }
                }

                response.setStatusCode(e.getErrorCode());
            }
        }

        return response;
    }

    /**
     * GETs the campaigns of one pass as a JSON array of CampaignItem.
     */
    public static Response getCampaigns(Context context, String passId) {
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = getCampaigns(context, passId);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getCampaignListUrl(passId);
                InputStream reader = httpGet(apiUrl, SysManager.getToken(context));
                gson = new Gson();
                Type type = new TypeToken<List<CampaignItem>>() {
                }.getType();
                List<CampaignItem> campaignItemList = gson.fromJson(is2String(reader), type);
                LogUtil.d("reader > " + gson.toJson(campaignItemList));
                response.setObject(campaignItemList);

            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
                response.setStatusCode(e.getErrorCode());
            }
        }

        return response;
    }


    /**
     * 依條件過濾可兌換票券
     */
    public static Response getRedeemableCampaigns(Context context, String passId, final RedeemableCampaignsItem item) {
        // Posts the filter item as JSON and parses the reply as the same CampaignItem list shape
        // that getCampaigns uses.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = getRedeemableCampaigns(context, passId, item);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getRedeemableCampaignListUrl(passId);
                // A fresh Gson serializes the request item; its null fields are left out of the
                // body, as Gson does by default.
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), new Gson().toJson(item));
                gson = new Gson();
                Type type = new TypeToken<List<CampaignItem>>() {
                }.getType();
                List<CampaignItem> campaignItemList = gson.fromJson(is2String(reader), type);
                LogUtil.d("reader > " + gson.toJson(campaignItemList));
                response.setObject(campaignItemList);

            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(StringUtil.mappingErrorMsg(context, errorResponseItem.message, errorResponseItem.redemptTime, null));
                response.setStatusCode(e.getErrorCode());
            }
        }

        return response;
    }

    /**
     * 兌換票券
     */
    public static Response checkIn(Context context, String campaignId, final OneRedeemBodyItem item) {
        // Posts the item to the check-in URL for campaignId and stores the CheckInResponseItem on
        // success.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = checkIn(context, campaignId, item);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getCheckInRedeemUrl(campaignId);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), new Gson().toJson(item));
                gson = new Gson();
                CheckInResponseItem checkInResponseItem = gson.fromJson(is2String(reader), CheckInResponseItem.class);
                LogUtil.d("reader > " + gson.toJson(checkInResponseItem));
                response.setObject(checkInResponseItem);
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                // Here the raw server message key is the error message, not mapped through
                // mappingErrorMsg, so callers can compare it with the keys tested below.
                response.setErrorMsg(errorResponseItem.getMessage());
                // For an expired item, attr1 becomes "start~end", built from the description split
                // on single spaces.
                if ("checkout.scanner.redeem.expired".equals(errorResponseItem.getMessage())) {
                    String description = errorResponseItem.getDescription();
                    if (description != null) {
                        // For example a description "A B" gives attr1 = toDateTimeString(A) + "~"
                        // + toDateTimeString(B); an empty description splits to one empty part and
                        // gives "~".
                        String[] splitDescription = description.split(" ");
                        if (splitDescription != null && splitDescription.length > 0) {
                            String startTime = splitDescription[0].length() > 0 ? StringUtil.toDateTimeString("yyyy-MM-dd'T'HH:mm:ssZ", splitDescription[0]) : "";
                            // The end time is used only when there are exactly two parts; "A B C"
                            // gives toDateTimeString(A) + "~".
                            String expiryTime = (splitDescription.length == 2 && splitDescription[1].length() > 0) ? StringUtil.toDateTimeString("yyyy-MM-dd'T'HH:mm:ssZ", splitDescription[1]) : "";
                            response.setAttr1(startTime + "~" + expiryTime);
                        } else {
                            response.setAttr1("");
                        }
                    } else {
                        response.setAttr1("");
                    }
                } else if ("checkout.checkin.limit.exceeded.exception".equals(errorResponseItem.getMessage())) {
                    // For the check-in limit error, attr1 carries the limit count as text and
                    // attr2 the limit type.
                    response.setAttr1(errorResponseItem.getNumOfCheckInLimit() + "");
                    response.setAttr2(errorResponseItem.getCheckInLimitType());
                }
                response.setStatusCode(e.getErrorCode());
            }

        }
        return response;
    }

    /**
     * 兌換票券
     */
    public static Response redeem(Context context, String campaignId, final OneRedeemBodyItem item) {
        // Posts the item to the one-redeem URL for campaignId; error handling matches checkIn,
        // plus a case for an item already redeemed.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = redeem(context, campaignId, item);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getOneRedeemUrl(campaignId);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), new Gson().toJson(item));
                gson = new Gson();
                RedeemResponseItem redeemResponseItem = gson.fromJson(is2String(reader), RedeemResponseItem.class);
                LogUtil.d("reader > " + gson.toJson(redeemResponseItem));
                response.setObject(redeemResponseItem);
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                // The raw message key is kept so that the callers' checks on these keys can still
                // match.
                response.setErrorMsg(errorResponseItem.getMessage());
                if ("checkout.scanner.redeem.expired".equals(errorResponseItem.getMessage())) {
                    String description = errorResponseItem.getDescription();
                    if (description != null) {
                        String[] splitDescription = description.split(" ");
                        if (splitDescription != null && splitDescription.length > 0) {
                            String startTime = splitDescription[0].length() > 0 ? StringUtil.toDateTimeString("yyyy-MM-dd'T'HH:mm:ssZ", splitDescription[0]) : "";
                            String expiryTime = (splitDescription.length == 2 && splitDescription[1].length() > 0) ? StringUtil.toDateTimeString("yyyy-MM-dd'T'HH:mm:ssZ", splitDescription[1]) : "";
                            response.setAttr1(startTime + "~" + expiryTime);
                        } else {
                            response.setAttr1("");
                        }
                    } else {
                        response.setAttr1("");
                    }
                } else if ("checkout.scanner.redeem.redempt".equals(errorResponseItem.getMessage())) {
                    // For the already-redeemed error, attr1 to attr3 carry the scanner name, the
                    // store and the redemption time converted to local time.
                    response.setAttr1(errorResponseItem.scannerName);
                    response.setAttr2(errorResponseItem.scannerStore);
                    String redemptTime = StringUtil.toLocalDateTimeString(errorResponseItem.redemptTime);
                    response.setAttr3(redemptTime);
                }
                response.setStatusCode(e.getErrorCode());
            }

        }
        return response;
    }

    /**
     * 取消兌換票券
     */
    public static Response unredeem(Context context, String campaignId, final OneRedeemBodyItem item) {
        // Reverses a redemption; unlike redeem it also needs responseCode 0 in a 200 or 201 reply
        // before storing the item.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = unredeem(context, campaignId, item);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getUnredeemUrl(campaignId);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), new Gson().toJson(item));
                gson = new Gson();
                RedeemResponseItem redeemResponseItem = gson.fromJson(is2String(reader), RedeemResponseItem.class);
                LogUtil.d("reader > " + gson.toJson(redeemResponseItem));
                // A non-zero responseCode puts the server's raw message and code into the
                // Response.
                if (redeemResponseItem.responseCode == 0) {
                    response.setObject(redeemResponseItem);
                } else {
                    response.setStatusCode(redeemResponseItem.responseCode);
                    response.setErrorMsg(redeemResponseItem.message);
                }

            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                // Only the expired case sets an attribute here.
                response.setErrorMsg(errorResponseItem.getMessage());
                if ("checkout.scanner.redeem.expired".equals(errorResponseItem.getMessage())) {
                    String description = errorResponseItem.getDescription();
                    if (description != null) {
                        String[] splitDescription = description.split(" ");
                        // Unlike checkIn and redeem, the end time here is taken whenever there is
                        // a second part, so "A B C" gives toDateTimeString(A) + "~" +
                        // toDateTimeString(B).
                        String startTime = splitDescription.length > 0 && splitDescription[0].length() > 0 ? StringUtil.toDateTimeString("yyyy-MM-dd'T'HH:mm:ssZ", splitDescription[0]) : "";
                        String expiryTime = (splitDescription.length > 1 && splitDescription[1].length() > 0) ? StringUtil.toDateTimeString("yyyy-MM-dd'T'HH:mm:ssZ", splitDescription[1]) : "";
                        response.setAttr1(startTime + "~" + expiryTime);
                    } else {
                        response.setAttr1("");
                    }
                }
                response.setStatusCode(e.getErrorCode());
            }

        }
        return response;
    }

    /**
     * 兌換集點統計
     */
    public static Response queryStamp(Context context, String campaignId, String barcode) {
        // Looks up stamp status for a scanned barcode under campaignId.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = queryStamp(context, campaignId, barcode);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getQueryStampUrl(campaignId);
                gson = new Gson();
                // The body holds only the barcode, built with JSONObject, so JSONException can
                // arise here and is caught by the last catch.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("barcode", barcode);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), jsonObject.toString());
                QueryStampResponseItem queryStampItem = gson.fromJson(is2String(reader), QueryStampResponseItem.class);
                LogUtil.d("reader > " + gson.toJson(queryStampItem));
                response.setObject(queryStampItem);
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(errorResponseItem.getMessage());
                // attr1 carries the server's redemptTime unformatted, unlike redeem, which
                // converts it to local time.
                response.setAttr1(errorResponseItem.redemptTime);
                response.setStatusCode(e.getErrorCode());
            } catch (Exception e) {
                // Catches JSONException and runtime errors such as a failed Gson parse, reporting
                // only their message.
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            }
        }
        return response;
    }

    /**
     * 兌換集點次數
     */
    public static Response updateStamp(Context context, String campaignId, RedeemBodyItem item) {
        // Posts the RedeemBodyItem to add stamps for campaignId.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = updateStamp(context, campaignId, item);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getUpdateStampUrl(campaignId);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), new Gson().toJson(item));
                gson = new Gson();
                RedeemResponseItem redeemResponseItem = gson.fromJson(is2String(reader), RedeemResponseItem.class);
                LogUtil.d("reader > " + gson.toJson(redeemResponseItem));
                response.setObject(redeemResponseItem);
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(errorResponseItem.getMessage());
                // On error, attr1 carries the limit type and attr2 the limit count as text, for
                // the caller to show which limit was hit.
                response.setAttr1(errorResponseItem.limitType);
                response.setAttr2(String.valueOf(errorResponseItem.numOfLimit));
                response.setStatusCode(e.getErrorCode());
            }
        }
        return response;
    }

    /**
     * 兌換集點換獎
     */
    public static Response rewardStamp(Context context, String campaignId, RedeemBodyItem item) {
        // Posts the RedeemBodyItem to the stamp reward URL; on error attr1 carries the raw
        // redemptTime.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = rewardStamp(context, campaignId, item);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getRewardStampUrl(campaignId);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), new Gson().toJson(item));
                gson = new Gson();
                RedeemResponseItem redeemResponseItem = gson.fromJson(is2String(reader), RedeemResponseItem.class);
                LogUtil.d("reader > " + gson.toJson(redeemResponseItem));
                response.setObject(redeemResponseItem);
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(errorResponseItem.getMessage());
                response.setAttr1(errorResponseItem.redemptTime);
                response.setStatusCode(e.getErrorCode());
            }
        }
        return response;
    }


    /**
     * 兌換點數狀態(點數數值查詢)
     */
    public static Response queryPoint(Context context, String campaignId, OneRedeemBodyItem item) {
        // Posts the item to the point query URL and returns the RedeemResponseItem holding the
        // point status.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = queryPoint(context, campaignId, item);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getQueryPointUrl(campaignId);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), new Gson().toJson(item));
                gson = new Gson();
                RedeemResponseItem redeemResponseItem = gson.fromJson(is2String(reader), RedeemResponseItem.class);
                LogUtil.d("reader > " + gson.toJson(redeemResponseItem));
                response.setObject(redeemResponseItem);
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(errorResponseItem.getMessage());
                response.setAttr1(errorResponseItem.redemptTime);
                response.setStatusCode(e.getErrorCode());
            }
        }
        return response;
    }

    /**
     * 兌換點數
     */
    public static Response updatePoint(Context context, String campaignId, final UpdatePointBodyItem item) {
        // Posts the UpdatePointBodyItem to change points for campaignId; the expired case builds
        // attr1 the same way unredeem does.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = updatePoint(context, campaignId, item);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                apiUrl = ApiConfig.getUpdatePointUrl(campaignId);
                InputStream reader = httpPost(context, apiUrl, SysManager.getToken(context), new Gson().toJson(item));
                gson = new Gson();
                RedeemResponseItem redeemResponseItem = gson.fromJson(is2String(reader), RedeemResponseItem.class);
                LogUtil.d("reader > " + gson.toJson(redeemResponseItem));

                response.setObject(redeemResponseItem);
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(errorResponseItem.getMessage());
                if ("checkout.scanner.redeem.expired".equals(errorResponseItem.getMessage())) {
                    String description = errorResponseItem.getDescription();
                    if (description != null) {
                        String[] splitDescription = description.split(" ");
                        // An empty first part gives an empty start, so a description " B" yields
                        // "~" + toDateTimeString(B).
                        String startTime = splitDescription.length > 0 && splitDescription[0].length() > 0 ? StringUtil.toDateTimeString("yyyy-MM-dd'T'HH:mm:ssZ", splitDescription[0]) : "";
                        String expiryTime = (splitDescription.length > 1 && splitDescription[1].length() > 0) ? StringUtil.toDateTimeString("yyyy-MM-dd'T'HH:mm:ssZ", splitDescription[1]) : "";
                        response.setAttr1(startTime + "~" + expiryTime);
                    } else {
                        response.setAttr1("");
                    }
                }
                response.setStatusCode(e.getErrorCode());
            }
        }
        return response;
    }

    /**
     * 查詢票券集點、優惠券狀態
     */
    public static Response getCampaignRecord(Context context, String campaignId) {
        // Reads the record of a campaign into a CampaignRecordItem.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = getCampaignRecord(context, campaignId);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                // Sends a GET to the same URL that updatePoint POSTs to; the method alone tells
                // the two requests apart.
                apiUrl = ApiConfig.getUpdatePointUrl(campaignId);
                InputStream reader = httpGet(apiUrl, SysManager.getToken(context));
                gson = new Gson();
                CampaignRecordItem campaignRecordItem = gson.fromJson(is2String(reader), CampaignRecordItem.class);
                LogUtil.d("reader > " + gson.toJson(campaignRecordItem));
                response.setObject(campaignRecordItem);
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                LogUtil.e(e);
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(errorResponseItem.getMessage());
                response.setAttr1(errorResponseItem.redemptTime);
                response.setStatusCode(e.getErrorCode());
            }
        }
        return response;
    }

    /**
     * 協商協定
     */
    public static Response smartTapNegotiate(Context context, String deviceNonce) {
        // GETs a negotiation reply for the given device nonce and returns it as a
        // SmartTapNegotiateItem.
        Response response = new Response();
        if (isTokenTimeOut(context)) {
            if (refreshToken(context)) {
                response = smartTapNegotiate(context, deviceNonce);
            } else {
                response.setErrorMsg(context.getString(R.string.api_refresh_token_fail));
            }
        } else {
            String apiUrl = "";
            Gson gson;
            try {
                // deviceNonce is carried in the URL built by ApiConfig, not in a body.
                apiUrl = ApiConfig.getSmartTapNegotiateUrl(deviceNonce);
                InputStream reader = httpGet(apiUrl, SysManager.getToken(context));
                gson = new Gson();
                SmartTapNegotiateItem smartTapNegotiateItem = gson.fromJson(is2String(reader), SmartTapNegotiateItem.class);
                LogUtil.d("reader > " + gson.toJson(smartTapNegotiateItem));
                response.setObject(smartTapNegotiateItem);
            } catch (IOException e) {
                LogUtil.e(e);
                response.setErrorMsg(e.getMessage());
            } catch (ErrorCodeException e) {
                // This handler logs nothing before parsing the error, unlike the other request
                // methods.
                gson = new Gson();
                ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
                response.setErrorMsg(errorResponseItem.getMessage());
                response.setStatusCode(e.getErrorCode());
            }
        }
        return response;
    }

    /**
     * 上傳圖片
     */
    public static Response uploadImage(Context context, String imagePath) {
        // Uploads the image file at imagePath with no expiry check or refresh, so it uses whatever
        // token SysManager returns.
        Response response = new Response();
        String apiUrl = ApiConfig.getUploadImageUrl();
        LogUtil.d("url >> " + apiUrl);
        try {
            // uploadFile returns null for exceptions other than network and server errors;
            // is2String then fails on the null stream and the last catch records that failure's
            // message.
            InputStream reader = uploadFile(context, apiUrl, new File(imagePath));
            Gson gson = new Gson();
            UploadImageItem uploadImageItem = gson.fromJson(is2String(reader), UploadImageItem.class);
            LogUtil.d("reader > " + gson.toJson(uploadImageItem));
            // Success needs responseCode 0 in the parsed UploadImageItem; otherwise its code and
            // raw message are stored.
            if (uploadImageItem.responseCode == 0) {
                response.setObject(uploadImageItem);
            } else {
                // The upload paths record codes with setResponseCode, while the other request
                // methods use setStatusCode.
                response.setResponseCode(uploadImageItem.responseCode);
                response.setErrorMsg(uploadImageItem.message);
            }

        } catch (ErrorCodeException e) {
            response.setResponseCode(e.getErrorCode());
            Gson gson = new Gson();
            ErrorResponseItem errorResponseItem = gson.fromJson(e.getErrorMessage(), ErrorResponseItem.class);
            response.setErrorMsg(errorResponseItem.getMessage());
        } catch (Exception e) {
            // Covers network errors, parse errors and the null stream case, keeping only the
            // exception message.
            response.setErrorMsg(e.getMessage());
        }
        return response;
    }

    /**
     * Posts the file as multipart form data through OkHttp and returns the open reply stream,
     * which the caller must read and close, as uploadImage does through is2String.
     */
    public static InputStream uploadFile(Context context, String url, File file) throws ErrorCodeException, IOException {
        try {
            // The file goes in the form field "image" under its own name with media type
            // image/jpg; OkHttp reads the file only when the call executes.
            MultipartBody requestBody = new MultipartBody.Builder()
                    .addFormDataPart("image", file.getName(),
                            RequestBody.create(MediaType.parse("image/jpg"), file))
                    .setType(MultipartBody.FORM)
                    .build();


            // Stays 0 when the package lookup fails, so the appVersion header is then "0".
            int versionCode = 0;
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The token is used as stored, without checking expiry.
            String token = SysManager.getToken(context);
            LogUtil.d("token >> " + (StringUtil.isEmpty(token) ? "" : "***"));
            Request request = new Request.Builder()
                    .addHeader("Auth-Token", token)
                    .addHeader("Content-Type", "multipart/formdata")
                    .addHeader("appVersion", versionCode + "")
                    .url(url)
                    .post(requestBody)
                    .build();
            // A new OkHttpClient is built for each upload and execute() blocks until the reply
            // arrives.
            okhttp3.Response response = new OkHttpClient().newCall(request).execute();
            LogUtil.d(response.toString());
            // isSuccessful() accepts any code from 200 to 299, a wider range than the 200/201 rule
            // used for HttpURLConnection calls. The error body is normalized through
            // ErrorResponseItem as for those calls, and an empty one gives "{}".
            if (response.isSuccessful()) {
                // The body stream is returned open; closing it releases the connection.
                return response.body().byteStream();
            } else {
                ErrorResponseItem errorResponse = new Gson().fromJson(response.body().string(), ErrorResponseItem.class);
                throw new ErrorCodeException(response.code(), errorResponse != null ? new Gson().toJson(errorResponse) : "{}");
            }
        } catch (ErrorCodeException | IOException e) {
            // The caller reports the status code and server message, or the network error.
            throw e;
        } catch (Exception e) {
            // Any other failure is only printed and reported as a null stream.
            e.printStackTrace();
            return null;
        }
    }

}
