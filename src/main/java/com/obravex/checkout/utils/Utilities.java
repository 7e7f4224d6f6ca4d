/*
 * Static helpers for a checkout app that format timestamps as text, render ZXing barcodes into
 * bitmaps, tint a downloaded image with a solid color, check email or phone input, build a JSON
 * message body and show a typed field value in a TextView. The String overloads of the date
 * formatters parse the text and pass its epoch milliseconds to the long overloads.
 * getImageShapeWithColor feeds the downloaded image and a filled color bitmap into
 * combineImages2Bmp. No method keeps state between calls; the two color constants are the only
 * shared fields.
 */
package com.obravex.checkout.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.obravex.checkout.R;
import com.obravex.checkout.api.items.FieldItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

    /**
     * Fully opaque ARGB values written for set and unset barcode modules.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * The trailing Z in the pattern takes a numeric offset such as +0530 or -0800. If parsing
     * fails the stack trace is printed and an empty string is returned.
     */
    public static String toDateString(String strDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String date = "";
        try {
            date = toDateString(sdf.parse(strDate).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Fields are read in the device's default time zone. MONTH is zero-based, hence the +1, so
     * index 2 becomes "03" and day 5 becomes "05". The year is not padded.
     */
    public static String toDateString(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        StringBuffer result = new StringBuffer();

        result.append(cal.get(Calendar.YEAR));
        result.append("-");
        if ((cal.get(Calendar.MONTH) + 1) < 10)
            result.append("0");
        result.append(cal.get(Calendar.MONTH) + 1);
        result.append("-");
        if (cal.get(Calendar.DATE) < 10)
            result.append("0");
        result.append(cal.get(Calendar.DATE));

        return result.toString();
    }
    /**
     * Parses the same offset pattern as toDateString and also returns an empty string when parsing
     * fails.
     */
    public static String toDateTimeString(String strDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String date = "";
        try {
            date = toDateTimeString(sdf.parse(strDate).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
    /**
     * Same padding scheme with slashes and a 24-hour clock, so 9:05:07 in the evening becomes
     * "21:05:07".
     */
    public static String toDateTimeString(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        StringBuffer result = new StringBuffer();

        result.append(cal.get(Calendar.YEAR));
        result.append("/");
        if ((cal.get(Calendar.MONTH) + 1) < 10)
            result.append("0");
        result.append(cal.get(Calendar.MONTH) + 1);
        result.append("/");
        if (cal.get(Calendar.DATE) < 10)
            result.append("0");
        result.append(cal.get(Calendar.DATE));
        result.append(" ");

        if (cal.get(Calendar.HOUR_OF_DAY) < 10)
            result.append("0");
        result.append(cal.get(Calendar.HOUR_OF_DAY));
        result.append(":");
        if (cal.get(Calendar.MINUTE) < 10)
            result.append("0");
        result.append(cal.get(Calendar.MINUTE));
        result.append(":");
        if (cal.get(Calendar.SECOND) < 10)
            result.append("0");
        result.append(cal.get(Calendar.SECOND));

        return result.toString();
    }

    /**
     * The date part uses java.text's default-locale date style. The time part comes from
     * DateUtils, which follows the device's 12 or 24 hour setting.
     */
    public static String toFormatTime(Context context, long epochTime) {
        return DateFormat.getDateInstance().format(new Date(epochTime)) + " " +
                DateUtils.formatDateTime(context, epochTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
    }

    /**
     * Returns null for null contents or when the writer rejects the arguments with
     * IllegalArgumentException; a WriterException is passed on to the caller. The bitmap takes the
     * size of the returned matrix, which may differ from the requested width and height.
     */
    public static Bitmap encodeAsBitmap(String contents, String charset, BarcodeFormat format,
                                        int img_width, int img_height) throws WriterException {
        if (contents == null) {
            return null;
        }
        String encoding = guessAppropriateEncoding(contents);

        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        if (encoding != null) {
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        // A zero margin stops the writer from adding its own blank border around the code.
        hints.put(EncodeHintType.MARGIN, 0);

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major buffer: pixel (x, y) is at y*width + x, which matches the stride of width
        // passed to setPixels.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns UTF-8 only if some char is above 0xFF. For example "café" stays within 0xFF, so it
     * returns null and no CHARACTER_SET hint is set, leaving the writer's default.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Accepts an email made of word characters, dots or hyphens, then @, one or more
     * dot-terminated labels and a 2 to 4 letter ending in any case. Anything else falls through to
     * the ten-digit phone check.
     */
    public static boolean isEmailValidOrPhoneNumberValid(String email) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            return true;
        } else {
            return isPhoneNumberValid(email);
        }
    }

    public static boolean isPhoneNumberValid(String phoneNumber) {
        // After trimming, the input must be exactly ten characters, all digits.
        return (phoneNumber.trim().length() == 10 && phoneNumber.trim().matches("^[0-9]*$"));
    }

    /**
     * Decodes the downloaded image, then builds a bitmap of the same size filled with the given
     * color as the source for combineImages2Bmp.
     */
    public static Bitmap getImageShapeWithColor(String url, int color) throws IOException {
        URL urlObj = new URL(url);
        URLConnection connection = urlObj.openConnection();
        InputStream inputStream = connection.getInputStream();
        Bitmap bmp = BitmapFactory.decodeStream(inputStream);

        Bitmap colorBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        colorBmp.eraseColor(color);
        return combineImages2Bmp(bmp, colorBmp);
    }

    /**
     * SRC_ATOP draws s only where c is already opaque, so the result keeps c's outline filled with
     * s's colors. A transparent pixel of c stays transparent and an opaque one takes s's color.
     * The output is c's size, so anything beyond it in s is cut off.
     */
    public static Bitmap combineImages2Bmp(Bitmap c, Bitmap s) {
        Bitmap cs = null;

        int width = c.getWidth();
        int height = c.getHeight();
        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        Canvas comboImage = new Canvas(cs);

        comboImage.drawBitmap(c, 0f, 0f, null);
        comboImage.drawBitmap(s, 0f, 0f, paint);
        return cs;
    }

    /**
     * Produces {"puid", "content", "payloads":[{"distributionPuid","name","destAddr"}]}, with
     * recipient used for both name and destAddr. The content is the string resource formatted with
     * message and etaUrl. On JSONException the partly filled object is still returned.
     */
    public static JSONObject createMessageBody(Context context, String puid, String distributionPuid, String message, String etaUrl, String recipient) {
        JSONObject messageObject = new JSONObject();
        try {
            messageObject.put("puid", puid);
            messageObject.put("content", context.getString(R.string.message_content, message, etaUrl));

            JSONObject payload = new JSONObject();
            payload.put("distributionPuid", distributionPuid);
            payload.put("name", recipient);
            payload.put("destAddr", recipient);
            JSONArray payloadsArray = new JSONArray();
            payloadsArray.put(payload);
            messageObject.put("payloads", payloadsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return messageObject;
    }

    /**
     * Checks run in order: numberStyle, then currencyCode, then dateStyle with timeStyle. Any of
     * the first two being non-empty shows the raw value unchanged. Only when both date and time
     * styles are non-empty is the value reformatted, and the dateStyle text itself is only tested
     * for emptiness.
     */
    public static void setFieldValue(TextView textView, FieldItem fieldItem) {
        if (!StringUtil.isEmpty(fieldItem.numberStyle)) {
            textView.setText(fieldItem.value);
        } else if (!StringUtil.isEmpty(fieldItem.currencyCode)) {
            textView.setText(fieldItem.value);
        } else if (!StringUtil.isEmpty(fieldItem.dateStyle) && !StringUtil.isEmpty(fieldItem.timeStyle)) {
            try {
                // Time is shown unless timeStyle is exactly "PKDateStyleNone" or equals "none" in
                // any case.
                boolean isShowTime = !(fieldItem.timeStyle.equals("PKDateStyleNone") || fieldItem.timeStyle.toLowerCase().equals("none"));
                // The pattern has no zone field, so "…T14:30:00" is read in the default zone and
                // shown as a medium date plus a short time such as "2:30 PM".
                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                Date date = utcFormat.parse(fieldItem.value);
                String dateString = formatter.format(date);
                if (isShowTime) {
                    formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                    dateString += " " + formatter.format(date);
                }
                textView.setText(dateString);
            } catch (Exception e) {
                textView.setText(fieldItem.value);
            }
        } else {
            textView.setText(fieldItem.value);
        }
    }
}
