/*
 * Shows pass query results in a RecyclerView: a title row at position 0, followed by one card per
 * pass. Each card shows a 1-based index, the barcode, and one "label: value" line per FieldItem
 * with the label in bold. Field values are matched to FieldItems by index, and each is formatted
 * as a number, currency or date depending on which style field is set. Tapping a card copies its
 * barcode to the clipboard. The formatting helpers use android.icu and return the value unchanged
 * before API 24 or when parsing or formatting fails. setFieldItems must be called before the first
 * card is bound, because binding loops over fieldItems.
 */
package com.obravex.checkout.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.icu.text.DateFormat;
import android.icu.text.MessageFormat;
import android.icu.text.NumberFormat;
import android.icu.util.Currency;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obravex.checkout.R;
import com.obravex.checkout.api.items.FieldItem;
import com.obravex.checkout.api.items.PassDataItem;
import com.obravex.checkout.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewPassDataAdapter extends RecyclerView.Adapter<NewPassDataAdapter.PassDataViewHolder> {
    private final Context context;
    private List<PassDataItem> passes;
    private List<FieldItem> fieldItems;
    private final int DATA_TYPE_DATE = 0;
    private final int DATA_TYPE_TIME = 1;
    // Need to shift passes item, top row for "查詢結果" text
    class PassDataViewHolder extends RecyclerView.ViewHolder {
        TextView tvPassIndex;
        TextView tvPassBarcode;
        LinearLayout layoutPassField;
        /**
         * Created lazily on the first card bind, with one TextView per field, and reused when the
         * holder is recycled. It stays null for the title holder.
         */
        List<TextView> fieldsViews;

        /**
         * For the title row, itemView is a bare TextView, so these three lookups return null and
         * only itemView is used for position 0.
         */
        public PassDataViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPassIndex = itemView.findViewById(R.id.tvPassIndex);
            tvPassBarcode = itemView.findViewById(R.id.tvPassBarcode);
            layoutPassField = itemView.findViewById(R.id.layoutPassField);
        }
    }

    public NewPassDataAdapter(Context context) {
        this.context = context;
        // With an empty list, the count is 1, so only the title shows until setPass is called.
        this.passes = new ArrayList<>();
    }

    /**
     * Stores the list without notifying, so it should be set before passes are supplied through
     * setPass.
     */
    public void setFieldItems(List<FieldItem> fields) {
        fieldItems = fields;
    }

    public void setPass(List<PassDataItem> passes) {
        this.passes = passes;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PassDataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The view type comes from getItemViewType, so type 0 is only ever the title row.
        if (viewType == 0) {
            // first row will go here
            view = new TextView(context);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.query_pass_cardview, parent, false);
        }
        return new PassDataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PassDataViewHolder holder, int position) {
        // The title is styled on every bind. The text size uses pixel units because getDimension
        // already returns pixels.
        if (position == 0) {
            TextView tvQueryResultTitle = ((TextView)holder.itemView);
            tvQueryResultTitle.setText(context.getString(R.string.query_result_label));
            tvQueryResultTitle.setTextColor(context.getResources().getColor(R.color.black_9));
            tvQueryResultTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.query_result_label_text_size));
            tvQueryResultTitle.setPadding(0, (int)context.getResources().getDimension(R.dimen.query_result_label_top_padding), 0, (int)context.getResources().getDimension(R.dimen.query_result_label_bottom_padding));
        } else {
            // Positions are shifted by one for the title row; for example, position 1 binds
            // passes[0] and shows index "1".
            final PassDataItem passItem = passes.get(position - 1);
            holder.tvPassIndex.setText(Integer.toString(position));
            holder.tvPassBarcode.setText(passItem.barcode);

            // create fieldItem
            if (holder.fieldsViews == null) {
                holder.fieldsViews = new ArrayList<>();
                for (int i = 0; i < fieldItems.size(); i++) {
                    TextView tvField = new TextView(context);
                    holder.fieldsViews.add(tvField);
                    holder.layoutPassField.addView(tvField);
                }
            }

            // set fieldItem
            for (int i = 0; i < fieldItems.size(); i++) {
                FieldItem fieldItem = fieldItems.get(i);
                String key = fieldItem.label + ": ";
                // The pass's i-th field value is paired with the i-th FieldItem, so both lists
                // must share order and length.
                String value = (String) passItem.fieldValues.get(i);

                // Styles are checked in a fixed order: numberStyle, then currencyCode, then
                // dateStyle. With none set, the raw value is shown.
                if (fieldItem.numberStyle != null) {
                    value = formatNumber(fieldItem.numberStyle, value);
                } else if (fieldItem.currencyCode != null) {
                    value = formatCurrency(fieldItem.currencyCode, value);
                } else if (fieldItem.dateStyle != null) {
                    value = formatDate(fieldItem.dateStyle, fieldItem.timeStyle, value);
                }

                SpannableString ss = new SpannableString(key + value);
                // Bold covers the label plus ": ", and the value after it stays regular.
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView tvField = holder.fieldsViews.get(i);
                tvField.setText(ss);
                tvField.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.query_pass_field_text_size));
                tvField.setTextColor(context.getResources().getColor(R.color.black_9));
                tvField.setPadding(0, (int)context.getResources().getDimension(R.dimen.query_pass_field_vertical_padding), 0, (int)context.getResources().getDimension(R.dimen.query_pass_field_vertical_padding));
            }

            holder.itemView.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("barcode", passItem.barcode);
                clipboard.setPrimaryClip(clip);
                // Below Android 13 a toast confirms the copy; from Android 13 the system shows its
                // own clipboard confirmation.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(context, R.string.barcodeIsCopied, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the title.
        return passes.size() + 1;
    }

    private String formatNumber(String numberStyle, String value) {
        // Null, empty, or pre-N values are returned as is, since the icu classes used below need
        // API 24.
        if (value == null || value.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return value;
        }
        try {
            double number = Double.parseDouble(value);
            switch (numberStyle) {
                case "PKNumberStylePercent":
                    // Percent formatting scales by 100, so an input of 0.75 is shown as "75%".
                    MessageFormat formatter = new MessageFormat("{0,number,percent}");
                    // The output will be "75%"
                    value = formatter.format(new Double[]{number});
                    break;
                case "PKNumberStyleScientific":
                    // The output will be like "3.3630E-3"
                    // The format will be depended by the system default scientific notation setting
                    final NumberFormat instance = NumberFormat.getScientificInstance();
                    value = instance.format(number);
                    break;
                case "PKNumberStyleSpellOut":
                    MessageFormat spellOutMessageFormat = new MessageFormat("{0,spellout}", getLocaleBySupportedLanguage());
                    value = spellOutMessageFormat.format(new Double[]{number});
                    break;
                // Unknown styles leave the value as is, although a non-numeric value has already
                // thrown in parseDouble above.
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtil.d("format number exception : " + e);
            LogUtil.d("format number exception message : " + e.getMessage());
        }
        return value;
    }

    private String formatCurrency(String currencyCode, String value) {
        if (value == null || value.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return value;
        }
        try {
            double number = Double.parseDouble(value);
            // The output like "$25.00", "NT$39.999", "¥1000"... etc.
            // It depends by the currency code and the system number format setting
            final NumberFormat instance = NumberFormat.getCurrencyInstance();
            // Currency.getInstance throws for an unknown code, which leaves the raw value. Symbol
            // placement follows the default locale.
            instance.setCurrency(Currency.getInstance(currencyCode));
            value = instance.format(number);
        } catch (Exception e) {
            LogUtil.d("format currency exception : " + e);
            LogUtil.d("format currency exception message : " + e.getMessage());
        }
        return value;
    }

    private String formatDate(String dateStyle, String timeStyle, String value) {
        if (value == null || value.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return value;
        }
        try {
            int dateStyleValue = getDatetimeStyle(dateStyle);
            int timeStyleValue = getDatetimeStyle(timeStyle);

            // The input must be date, 'T', time and an offset such as "+08:00" or "Z"; any other
            // shape fails to parse and stays raw.
            SimpleDateFormat rawDataFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            Date date = rawDataFormatter.parse(value);

            // A "PKDateStyleNone" time style gives a date-only format. A null timeStyle already
            // throws in getDatetimeStyle, which is caught and leaves the value raw.
            DateFormat formatter = timeStyle.equals("PKDateStyleNone") ? DateFormat.getDateInstance(dateStyleValue, getLocaleBySupportedLanguage())
                    : DateFormat.getDateTimeInstance(dateStyleValue, timeStyleValue, getLocaleBySupportedLanguage());
            // It depends by the locale, format setting (date style, time style)
            value = formatter.format(date);
        } catch (Exception e) {
            LogUtil.d("format date exception : " + e);
            LogUtil.d("format date exception message : " + e.getMessage());
        }
        return value;
    }

    /**
     * Any Chinese language maps to the Taiwan locale whatever the country, and every other
     * language maps to US. Only spell-out and date formatting use this; the scientific and
     * currency formatters use the default locale.
     */
    private Locale getLocaleBySupportedLanguage() {
        // use taiwan locale for chinese
        String language = Locale.getDefault().getLanguage();
        if (language.equals("zh")) {
            return Locale.TAIWAN;
        }
        return Locale.US;
    }

    /**
     * Unrecognised strings, including "PKDateStyleNone", map to MEDIUM. For a "PKDateStyleNone"
     * time style that value is computed but not used, because the date-only format is chosen.
     */
    private int getDatetimeStyle(String datetimeStyleString) {
        switch (datetimeStyleString) {
            case "PKDateStyleShort":
                return DateFormat.SHORT;
            case "PKDateStyleMedium":
                return DateFormat.MEDIUM;
            case "PKDateStyleLong":
                return DateFormat.LONG;
            case "PKDateStyleFull":
                return DateFormat.FULL;
            default:
                return DateFormat.MEDIUM;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the title row (type 0), and every other position is a pass card (type 1).
        if (position == 0) {
            return 0;
        }
        return 1;
    }
}
