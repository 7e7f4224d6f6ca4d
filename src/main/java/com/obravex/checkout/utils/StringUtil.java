/*
 * Static helpers for the checkout screens: mappingErrorMsg turns a server error code into a
 * localized message from string resources, encodeUrl escapes a URL while keeping its separators, a
 * few regex checks accept loose email or digit-only input, and a group of converters turns
 * ISO-8601 timestamps or epoch milliseconds into display text. The converters chain into each
 * other: the locale-aware ones fall back to toDateTimeString(String), which parses to milliseconds
 * and hands them to toDateTimeString(long) for a fixed yyyy/MM/dd HH:mm:ss layout. Nothing is kept
 * between calls; every formatter and pattern is created inside the call that uses it.
 */
package com.obravex.checkout.utils;

import android.content.Context;
import android.icu.text.DateFormat;
import android.net.Uri;
import android.os.Build;

import com.obravex.checkout.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {


    /**
     * Delegates with a null configUsedLimitType, so through this overload the redempt code always
     * yields the short message rather than the detailed one.
     */
    public static String mappingErrorMsg(Context context, String errorCode, String expiredTime, String stampTimesLimit)
    {
        return mappingErrorMsg(context, errorCode, expiredTime, stampTimesLimit, null);
    }


    /**
     * Codes are compared exactly and case-sensitively; most branches ignore the extra arguments,
     * and expiredTime simply fills the first placeholder of whatever resource a branch picks,
     * except for invalidStampCount where it selects the limit wording.
     */
    public static String mappingErrorMsg(Context context, String errorCode, String expiredTime, String stampTimesLimit, String configUsedLimitType)
    {   String message = context.getString(R.string.unknownError);
        if(!isEmpty(errorCode)) {

            if(errorCode.equals("checkout.scanner.fail"))
            {
                message = context.getString(R.string.scanner_fail);
            }
            else if(errorCode.equals("checkout.scanner.auth.invalidToken"))
            {
                message = context.getString(R.string.scanner_auth_invalidToken);
            }
            else if(errorCode.equals("checkout.scanner.auth.invalidNamePassword"))
            {
                message = context.getString(R.string.scanner_auth_invalidNamePassword);
            }
            else if(errorCode.equals("checkout.scanner.auth.invalidAccount"))
            {
                message = context.getString(R.string.scanner_auth_invalidAccount);
            }
            else if(errorCode.equals("checkout.scanner.redeem.redempt"))
            {
                // All three placeholders must be present; a single null falls back to the plain
                // redempt text.
                if(expiredTime != null && stampTimesLimit != null && configUsedLimitType != null) {
                    message = context.getString(R.string.scanner_redeem_redempt_detail ,
                            expiredTime,
                            stampTimesLimit,
                            configUsedLimitType);
                }
                else
                    message = context.getString(R.string.scanner_redeem_redempt);
            }
            else if(errorCode.equals("checkout.scanner.redeem.invalidTime"))
            {
                message = context.getString(R.string.scanner_redeem_invalidTime);
            }
            else if(errorCode.equals("checkout.scanner.redeem.invalidBarcode"))
            {
                message = context.getString(R.string.scanner_redeem_invalidBarcode);
            }
            else if(errorCode.equals("checkout.scanner.redeem.suspended"))
            {
                message = context.getString(R.string.scanner_redeem_suspended);
            }
            else if(errorCode.equals("checkout.scanner.redeem.closed"))
            {
                message = context.getString(R.string.scanner_redeem_closed);
            }
            else if(errorCode.equals("checkout.scanner.redeem.noPass"))
            {
                message = context.getString(R.string.scanner_redeem_noPass);
            }
            else if(errorCode.equals("checkout.scanner.redeem.noActivity"))
            {
                message = context.getString(R.string.scanner_redeem_noActivity);
            }
            else if(errorCode.equals("checkout.scanner.redeem.noRedemption"))
            {
                message = context.getString(R.string.scanner_redeem_noRedemption);
            }
            else if(errorCode.equals("checkout.scanner.redeem.invalidItem"))
            {
                message = context.getString(R.string.scanner_redeem_invalidItem);
            }
            else if(errorCode.equals("checkout.scanner.redeem.invalidUrl"))
            {
                message = context.getString(R.string.scanner_redeem_invalidUrl);
            }
            else if(errorCode.equals("checkout.scanner.redeem.invalidPoints"))
            {
                message = context.getString(R.string.scanner_redeem_invalidPoints);
            }
            else if(errorCode.equals("checkout.scanner.model.not_issue"))
            {
                // Four unrelated codes, not_issue, product refunded, product redeemed and model
                // disable, all map to this same distribution-refused text.
                message = context.getString(R.string.scanner_distr_canDistributeFalse);
            }
            else if(errorCode.equals("checkout.scanner.redeem.expired"))
            {
                message = String.format(context.getString(R.string.scanner_redeem_expired), expiredTime);
            }
            else if(errorCode.equals("checkout.product.redeem.expired"))
            {
                // The same format string; with no time given, the placeholder is left empty.
                message = String.format(context.getString(R.string.scanner_redeem_expired), expiredTime != null ? expiredTime : "");
            }
            else if(errorCode.equals("checkout.scanner.redeem.pass.voided"))
            {
                message = context.getString(R.string.scanner_redeem_voided);
            }
            else if(errorCode.equals("checkout.scanner.redeem.campaignClosed"))
            {
                message = context.getString(R.string.scanner_redeem_campaign_close);
            }
            else if(errorCode.equals("checkout.scanner.redeem.campaignNotOpen"))
            {
                message = context.getString(R.string.scanner_redeem_campaignNotOpen);
            }
            else if(errorCode.equals("checkout.product.redeem.refunded"))
            {
                message = context.getString(R.string.scanner_distr_canDistributeFalse);
            }
            else if(errorCode.equals("checkout.product.redeem.redeemed"))
            {
                message = context.getString(R.string.scanner_distr_canDistributeFalse);
            }
            else if(errorCode.equals("checkout.model.disable"))
            {
                message = context.getString(R.string.scanner_distr_canDistributeFalse);
            }
            else if(errorCode.equals("checkout.scanner.model.not_premium"))
            {
                message = context.getString(R.string.scanner_model_not_premium);
            }
            else if(errorCode.equals("checkout.checkin.limit.exceeded.exception"))
            {
                // Both values fill the resource's placeholders in this order.
                message = context.getString(R.string.scanner_checkin_limit_exceeded, expiredTime, stampTimesLimit);
            }
            else if(errorCode.equals("checkout.scanner.redeem.invalidStampCount"))
            {
                // here the third argument carries the limit type
                String limitType = "";
                // expiredTime must be non-null here, since switching on a null String throws
                // NullPointerException; any text other than the two listed selects the daily
                // wording.
                switch (expiredTime) {
                    case "PER_MONTH":
                        limitType = context.getString(R.string.stamp_monthly);
                        break;
                    case "PER_WEEK":
                        limitType = context.getString(R.string.stamp_weekly);
                        break;
                    default:
                        limitType = context.getString(R.string.stamp_daily);
                }
                // The limit is parsed to an int so the resource can format it as a number: "3"
                // becomes 3, while non-numeric text throws NumberFormatException out of this
                // method.
                message = context.getString(R.string.stamp_exceed_limit, limitType, Integer.parseInt(stampTimesLimit));
            }
            else if(errorCode.equals("ServiceUnavailableException"))
            {
                message = context.getString(R.string.scanner_unavailable);
            }


        }
        return message;
    }


    /**
     * Characters listed here are left unescaped by Uri.encode, so separators such as / ? & = and
     * existing % escapes pass through unchanged, while spaces and non-ASCII letters are
     * percent-encoded.
     */
    private final static String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    public static String encodeUrl(String url)
    {
        String urlEncoded = Uri.encode(url,ALLOWED_URI_CHARS);
        // The result is logged only when LogUtil.openLog is set.
        LogUtil.d("urlEncoded > "+urlEncoded);
        return urlEncoded;
    }

    /**
     * Only null and the zero-length string count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String word){
        if (word == null || word.equals("")){
            return true;
        }
        return false;
    }

    /**
     * Accepts anything the loose email pattern matches and otherwise falls back to the digit
     * check, so "12345" passes as a phone number.
     */
    public static boolean isEmailValidOrPhoneNumberValid(String email) {
        boolean isValid = false;
        // The pattern only needs at least one character on each side of an @, with optional
        // surrounding whitespace: " a@b " matches, while "a@" and "@b" do not.
        String expression = "^\\s*?(.+)@(.+?)\\s*$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }else {
            isValid = StringUtil.isPhoneNumberValid(email);
        }
        return isValid;
    }

    /**
     * Same pattern as isEmailValidOrPhoneNumberValid, without the phone fallback.
     */
    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^\\s*?(.+)@(.+?)\\s*$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public static boolean isPhoneNumberValid(String number) {
        boolean isValid = false;
        // Only ASCII digits may remain after trimming, so "+1" or "12 34" fail; the pattern also
        // allows zero digits, so an empty or all-blank string returns true, and number must be
        // non-null because trim is called on it.
        if(number.trim().matches("^[0-9]*$"))
        {
            isValid= true;
        }
        return isValid;
    }

    public static String toLocalDateTimeString(String dateTime) {
        try {
            // The android.icu DateFormat used here exists only from API 24 (N); older devices go
            // straight to the fixed-layout fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Chinese-language devices get Taiwan formatting and every other language gets US
                // formatting, not the device's own locale.
                DateFormat df = DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.MEDIUM,
                        Locale.getDefault().getLanguage().equals("zh") ? Locale.TAIWAN : Locale.US);
                // XXX expects an offset written with a colon, such as +08:00, or the letter Z;
                // text that fails to parse throws and is handled by the catch below.
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(dateTime);

                return df.format(date);
            } else {
                return toDateTimeString(dateTime);
            }
        } catch (Exception e) {
            // The fallback parses with the Z pattern and returns an empty string if that parse
            // fails too.
            return toDateTimeString(dateTime);
        }
    }

    /**
     * Same formatting as the String overload but from epoch milliseconds, so no parsing or
     * exception handling is involved.
     */
    public static String toLocalDateTimeString(long dateTime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DateFormat df = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.MEDIUM,
                    Locale.getDefault().getLanguage().equals("zh") ? Locale.TAIWAN : Locale.US);
            return df.format(new Date(dateTime));
        }
        else
        {
            return toDateTimeString(dateTime);
        }
    }

    public static String toDateTimeString(String time)
    {
        String resultString = "";

        // Z expects an RFC 822 offset such as +0800; a ParseException is printed and leaves the
        // result as an empty string.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            Date date  = formatter.parse(time);
            long mTime = date.getTime();
            resultString = StringUtil.toDateTimeString(mTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return resultString;
    }

    /**
     * millis is epoch milliseconds. The output is yyyy/MM/dd HH:mm:ss in the default time zone,
     * with each field below 10 padded, so a month of 3 gives "03".
     */
    public static String toDateTimeString(long millis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(calendar.get(Calendar.YEAR));
        stringBuffer.append("/");
        // Calendar.MONTH counts from 0, hence the +1.
        int month = (calendar.get(Calendar.MONTH)+1);
        if(month < 10) //两位数
        {
            stringBuffer.append("0");
        }
        stringBuffer.append(month);
        stringBuffer.append("/");
        int date = calendar.get(Calendar.DATE);
        if(date < 10) //两位数
        {
            stringBuffer.append("0");
        }
        stringBuffer.append(date);
        stringBuffer.append(" ");
        // HOUR_OF_DAY runs from 0 to 23, so the output is 24-hour time.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if(hour <10)
        {
            stringBuffer.append("0");
        }
        stringBuffer.append(hour);
        stringBuffer.append(":");
        int minute = calendar.get(Calendar.MINUTE);
        if(minute <10)
        {
            stringBuffer.append("0");
        }
        stringBuffer.append(minute);
        stringBuffer.append(":");
        int second = calendar.get(Calendar.SECOND);
        if(second <10)
        {
            stringBuffer.append("0");
        }
        stringBuffer.append(second);
        return stringBuffer.toString();
    }

    public static String toDateTimeString(String format, long millis)
    {
        // The pattern is applied as given, in the default locale and time zone; an invalid pattern
        // throws IllegalArgumentException to the caller.
        java.text.DateFormat df = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        String timeString = df.format(calendar.getTime());
        return timeString;
    }

    public static String toDateTimeString(String format, String time)
    {
        // Zero is read as failure, so a failed parse and a time that parses to exactly the epoch
        // both give an empty string.
        long millis = 0l;
        java.text.DateFormat df = new SimpleDateFormat(format);
        try {
            Date date = df.parse(time);
            millis = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String result = "";
        if(millis != 0)
        {
            // The format argument controls only parsing; the output always uses the fixed
            // yyyy/MM/dd HH:mm:ss layout.
            result = StringUtil.toDateTimeString(millis);
        }

        return result;
    }
}
