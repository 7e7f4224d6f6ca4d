/*
 * Shows a pass's back fields as label and value rows built from a serialized list passed in the
 * intent. Date fields are reformatted, values holding anchor HTML become clickable links, and
 * other text gets auto-link masks. Without the "fields" extra the activity finishes at once. For
 * dynamic passes it retitles the screen and loads a snapshot thumbnail with Picasso, while a
 * background thread reads the image bounds so the view width can follow the image's aspect ratio.
 */
package com.obravex.checkout.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obravex.checkout.R;
import com.obravex.checkout.api.items.FieldItem;
import com.obravex.checkout.utils.LinkMovementMethodCheck;
import com.obravex.checkout.utils.StringUtil;
import com.shamanland.fonticon.FontIconDrawable;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PassInfoActivity extends BaseActivity {
    private List<FieldItem> backFields = new ArrayList<>();
    private LinearLayout layoutBackFields;
    private View root;
    /**
     * Matches a whole token made of an optional http or https scheme, a host of 2 to 256
     * characters ending in a dot and 2 to 4 lowercase letters, and an optional path. The leading
     * ".*" allows any prefix, and isURLValid uses matches(). A word such as "hello", which has no
     * dot and letter ending, fails.
     */
    String URL_PATTER = ".*(?:(?:http|https):\\/\\/)?([-a-zA-Z0-9.]{2,256}\\.[a-z]{2,4})\\b(?:\\/[-a-zA-Z0-9@:!%_\\+.,~#?&$/=\\\"'()]*)?";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_info);
        findViews();
        init();
    }

    private void init() {
        initToolbarWithBack();
        getSupportActionBar().setHomeAsUpIndicator(FontIconDrawable.inflate(this, R.xml.ic_toolbar_x));
        setTitle(getIntent().getStringExtra("pass_name"));
        // Unchecked cast of the serialized extra. A null list ends the activity before any row is
        // built.
        backFields = (List<FieldItem>) getIntent().getSerializableExtra("fields");
        if (backFields == null) {
            finish();
            return;
        }
        int fieldNumber = backFields.size();
        for (int i = 0; i < fieldNumber; i++) {
            FieldItem field = backFields.get(i);
            LinearLayout item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.back_field_item, null, false);
            TextView tvLabel = item.findViewById(R.id.label);
            tvLabel.setText(field.label);
            TextView tvValue = item.findViewById(R.id.value);
            String value = field.value;
            // A null or empty value is set as it is, with no formatting.
            if (StringUtil.isEmpty(value)) {
                tvValue.setText(value);
            } else {
                // Formatted only when both styles are present. The value is parsed as
                // yyyy-MM-dd'T'HH:mm:ss and shown as a medium date, followed by a short time
                // unless timeStyle is PKDateStyleNone or "none" in any case. Any parse failure
                // falls back to the raw value.
                if (!StringUtil.isEmpty(field.dateStyle) && !StringUtil.isEmpty(field.timeStyle)) {
                    try {
                        boolean isTimeShown = !field.timeStyle.equals("PKDateStyleNone") && !field.timeStyle.toLowerCase().equals("none");
                        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        DateFormat output = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                        Date date = input.parse(field.value);
                        String dateValue = output.format(date);
                        if (isTimeShown) {
                            output = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                            String timeValue = output.format(date);
                            dateValue = dateValue + " " + timeValue;
                        }
                        tvValue.setText(dateValue);
                    } catch (Exception e) {
                        tvValue.setText(field.value);
                    }
                } else {
                    // A value containing an <a ...>...</a> element is rendered as HTML. Literal
                    // backslash-n sequences and real newlines become <br />, because HTML
                    // rendering would otherwise collapse the line breaks.
                    Pattern urlPattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
                    if (urlPattern.matcher(value).find()) {
                        tvValue.setText(Html.fromHtml(value.replaceAll("\\\\n", "<br />").replaceAll("\\n", "<br />").replaceAll("\n", "<br />")));
                        tvValue.setMovementMethod(LinkMovementMethodCheck.getInstance());
                    } else {
                        // Otherwise literal backslash-n sequences become real line breaks. The
                        // auto-link mask is set before setText because the links are applied when
                        // the text is set.
                        String text = value.replaceAll("\\\\n", "\n").replaceAll("\\n", "\n");
                        linkifyTexts(tvValue, text);
                        tvValue.setText(text);
                    }
                }
            }
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            item.setLayoutParams(param);
            layoutBackFields.addView(item, param);
        }

        boolean isDynamic = getIntent().getBooleanExtra("isDynamic", false);
        if (isDynamic) {
            setTitle(R.string.pass_info);
            ImageView ivThumbnail = findViewById(R.id.ivThumbnail);
            String thumbnailUrl = getIntent().getStringExtra("snapshot");
            if (StringUtil.isEmpty(thumbnailUrl)) {
                ivThumbnail.setVisibility(View.GONE);
            } else {
                // The bounds-only decode reads the dimensions without allocating pixels. If the
                // stream fails, the height is not positive and the width is left as laid out.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int imageWidth, imageHeight;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        try {
                            InputStream inputStream = new URL(thumbnailUrl).openStream();
                            BitmapFactory.decodeStream(inputStream, null, options);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        imageHeight = options.outHeight;
                        imageWidth = options.outWidth;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivThumbnail.getLayoutParams();
                                // keep the thumbnail's aspect ratio when its size is known
                                if (imageHeight > 0) {
                                    // Integer scaling: with a height of 120 and a 400x200 image,
                                    // the width becomes 120 * 400 / 200 = 240.
                                    params.width = ((params.height) * imageWidth) / imageHeight;
                                }
                                ivThumbnail.setLayoutParams(params);
                                ivThumbnail.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }).start();
                // Picasso starts loading right away, alongside the bounds thread. The view is
                // visible before the width adjustment is posted back through the handler.
                ivThumbnail.setVisibility(View.VISIBLE);
                Picasso.with(this).load(thumbnailUrl).into(ivThumbnail);
            }
        }
    }

    private void findViews() {
        layoutBackFields = findViewById(R.id.layoutBackFields);
        root = findViewById(R.id.root);
    }

    /**
     * Splits on whitespace and stops at the first token that matches URL_PATTER. A match enables
     * every link type. Otherwise only emails, phone numbers and map addresses are linked, so web
     * addresses stay plain text.
     */
    private void linkifyTexts(TextView view, CharSequence text) {
        String[] parts = text.toString().split("\\s+");
        boolean isURLOnly = false;
        for (String item : parts) {
            isURLOnly = isURLValid(item);
            if (isURLOnly) {
                break;
            }
        }
        if (isURLOnly) {
            view.setAutoLinkMask(Linkify.ALL);
        } else {
            view.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        }
    }

    public boolean isURLValid(String input) {
        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(URL_PATTER);
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }
}
