/*
 * Fills a RecyclerView with a header label at position 0 followed by one card per redeem record.
 * Adapter position p maps to record p-1, which is why getItemCount adds one and getItemViewType
 * marks only position 0 as the header. When a card is bound, its update value goes through
 * formatNumber, controlled by the type chosen with setNumberType, and its date through formatDate.
 * Tapping a card copies that record's barcode to the clipboard.
 */
package com.obravex.checkout.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.icu.text.DateFormat;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obravex.checkout.R;
import com.obravex.checkout.api.items.RedeemRecordItem;
import com.obravex.checkout.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewRedemptionRecordsAdapter extends RecyclerView.Adapter<NewRedemptionRecordsAdapter.RedemptionDataViewHolder> {
    /**
     * Any numberType other than these two, including the initial 0, makes formatNumber return the
     * value text unchanged.
     */
    public static final int NUMBER_FLOAT = 2;
    public static final int NUMBER_INTEGER = 1;
    private int numberType;
    private final Context context;
    private List<RedeemRecordItem> records;

    public NewRedemptionRecordsAdapter(Context context) {
        this.context = context;
        this.records =  new ArrayList<>();
    }

    /**
     * Triggers a full rebind; the list must not be null because getItemCount calls size on it.
     */
    public void setRecords(List<RedeemRecordItem> records){
        this.records = records;
        this.notifyDataSetChanged();
    }

    /**
     * Does not notify, so it affects only cards bound after the call.
     */
    public void setNumberType(int numberType){
        this.numberType = numberType;
    }

    @NonNull
    @Override
    public RedemptionDataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The header is a bare TextView built in code, so its holder's card field lookups find
        // nothing and only itemView may be used at position 0.
        if(viewType == 0){
            view = new TextView(context);
        }else{
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.query_record_cardview, parent, false);
        }

        return new RedemptionDataViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RedemptionDataViewHolder holder, int position) {

        if(position == 0){
            TextView tv = (TextView) holder.itemView;
            tv.setText(context.getString(R.string.query_result_label));
            tv.setTextColor(context.getResources().getColor(R.color.black_9));
            // getDimension already returns pixels, so the size is applied in PX units to avoid
            // scaling twice.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.query_result_label_text_size));

            int left = 0;
            int top = (int)context.getResources().getDimension(R.dimen.query_result_label_top_padding);
            int right = 0;
            int bottom = (int)context.getResources().getDimension(R.dimen.query_result_label_bottom_padding);
            tv.setPadding(left, top, right, bottom);
        }else{
            // Subtract one to skip the header row.
            RedeemRecordItem record = records.get(position -1);

            // Because the header takes position 0, the adapter position doubles as the 1-based
            // record number.
            holder.tvRecordIndex.setText(Integer.toString(position));
            holder.tvRecordBarcode.setText(record.barcode);

            // a recycled holder may have been hidden before
            holder.tvRecordUpdateValue.setVisibility(View.VISIBLE);
            // A status of "Rewarded" replaces the number with the rewarded label.
            if(record.status != null && record.status.equals("Rewarded")){
                holder.tvRecordUpdateValue.setText(R.string.query_rewarded);
                holder.tvRecordUpdateValue.setTextColor(context.getResources().getColor(R.color.green_5));
            }else{
                if(record.updateValue != null){
                    String formatUpdateValue = formatNumber(record.updateValue);
                    holder.tvRecordUpdateValue.setText(formatUpdateValue);
                    // Colour follows the formatted text, e.g. "-2.5" with NUMBER_INTEGER becomes
                    // "-2" in red, and "3" becomes "+3" in green.
                    if(formatUpdateValue.startsWith("-"))
                        holder.tvRecordUpdateValue.setTextColor(context.getResources().getColor(R.color.red_1));
                    else
                        holder.tvRecordUpdateValue.setTextColor(context.getResources().getColor(R.color.green_5));
                }else{
                    // Cards without a value hide the field; the VISIBLE reset above undoes this
                    // when the holder is reused.
                    holder.tvRecordUpdateValue.setVisibility(View.GONE);
                }
            }

            holder.tvRecordDate.setText(formatDate(record.redeemAt));

            // The lambda captures this bind's record, and each bind replaces the listener, so a
            // recycled card copies its current barcode.
            holder.itemView.setOnClickListener(v -> {
                ClipboardManager clipboard =(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("barcode", record.barcode);
                clipboard.setPrimaryClip(clip);
                // From Android 13 the system shows its own copy confirmation, so the toast is
                // shown only on older versions.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                    Toast.makeText(context, R.string.barcodeIsCopied, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // The extra one is the header, so an empty list still shows the label.
        return records.size() + 1;
    }

    static class RedemptionDataViewHolder extends RecyclerView.ViewHolder{
        TextView tvRecordIndex, tvRecordBarcode, tvRecordUpdateValue, tvRecordDate;
        public RedemptionDataViewHolder(@NonNull View itemView) {
            super(itemView);
            tvRecordIndex = itemView.findViewById(R.id.tvRecordIndex);
            tvRecordBarcode = itemView.findViewById(R.id.tvRecordBarcode);
            tvRecordUpdateValue = itemView.findViewById(R.id.tvRecordUpdateValue);
            tvRecordDate = itemView.findViewById(R.id.tvRecordDate);

        }
    }


    /**
     * Parses the text as a float and re-renders it by numberType. Integer mode truncates toward
     * zero with a sign, so "3.7" gives "+3" and "-3.7" gives "-3". Float mode gives "+5.0" for
     * "5". Text that does not parse is logged and returned unchanged.
     */
    private String formatNumber(String output) {
        float f;
        int i;
        try {
            f = Float.parseFloat(output);
            switch(numberType){
                case NUMBER_INTEGER:
                    // The cast drops the fraction toward zero, so -0.4 becomes 0 and is then shown
                    // as "+0".
                    i = (int) f;
                    if (i >= 0) {
                        output = "+" + i;
                    } else {
                        output = String.valueOf(i);
                    }
                    break;
                case NUMBER_FLOAT:
                    if ( f >= 0) {
                        output = "+" + f;
                    } else {
                        output = String.valueOf(f);
                    }
                    break;
                default:
                    break;

            }
        } catch(Exception e) {
            LogUtil.d("format number exception : " + e);
            LogUtil.d("format number exception message : " + e.getMessage());
        }

        return output;
    }

    /**
     * Turns an ISO-8601 timestamp with an offset such as +08:00 or Z into a medium date and time.
     * Null or empty input, versions below API 24 (where android.icu is missing) and parse failures
     * all return the input unchanged.
     */
    private String formatDate(String input) {
        String output = input;

        if(input != null && !input.isEmpty() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                SimpleDateFormat input_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                Date d = input_format.parse(input);

                // Devices whose language is Chinese get Taiwan formatting; all others get US
                // formatting.
                Locale locale = Locale.getDefault().getLanguage().equals("zh") ? Locale.TAIWAN : Locale.US;

                DateFormat output_format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
                output = output_format.format(d);
            } catch(Exception e) {
                LogUtil.d("format date exception : " + e);
                LogUtil.d("format date exception message : " + e.getMessage());
            }
        }

        return output;
    }
}
