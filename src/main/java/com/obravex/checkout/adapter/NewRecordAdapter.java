/*
 * Shows redeem records in a ListView as numbered rows with a barcode, a signed update value and a
 * localized timestamp. A caller fills it through setRecords, which swaps in the list and asks the
 * view to redraw, and getView reads that list on demand for each visible row. setRedeemType must
 * be called before any row with a non-null update value is drawn, because getView calls equals on
 * the stored type. Drawing a row can change the record itself: for some redeem types the update
 * value is trimmed and written back into the list.
 */
package com.obravex.checkout.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obravex.checkout.R;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.api.items.RedeemRecordItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewRecordAdapter extends BaseAdapter {

    private Context context;
    PassListItem model;
    String redeemType;
    /**
     * Starts empty so getCount is 0 before setRecords; setRecords replaces this reference with the
     * caller's list instead of copying it.
     */
    private List<RedeemRecordItem> records = new ArrayList<>();

    public NewRecordAdapter(Context context,PassListItem model ) {
        this.context = context;
    }

    /**
     * Read in getView on every row whose updateValue is non-null, so it must be set first or
     * equals throws.
     */
    public void setRedeemType(String redeemType){
        this.redeemType = redeemType;
    }

    /**
     * Holds a row's looked-up views and is stored as the row's tag, so a recycled row skips the
     * findViewById calls.
     */
    public class ViewHolder {
        public TextView order;
        public TextView barcode;
        public TextView updateValue;
        public TextView redeemAt;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a brand-new row is inflated and has its holder built; a recycled convertView
        // already carries its holder as the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView  = LayoutInflater.from(context).inflate(R.layout.record_data, null);
            viewHolder.order = convertView.findViewById(R.id.order);
            viewHolder.barcode = convertView.findViewById(R.id.barcode);
            viewHolder.updateValue = convertView.findViewById(R.id.updateValue);
            viewHolder.redeemAt= convertView.findViewById(R.id.redeemAt);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if(records.size() > 0){
            RedeemRecordItem record = records.get(position);
            // Shown order is 1-based: position 0 displays "1".
            viewHolder.order.setText(""+(position+1));

            // For Reward and Stamp types the fractional part is dropped and stored back into the
            // record, e.g. "12.0" becomes "12" and "-3.5" becomes "-3"; a second bind of the same
            // record leaves it unchanged.
            if(record.updateValue != null && (redeemType.equals("Reward")|| redeemType.equals("Stamp"))){
                String[] str = record.updateValue.split("\\.");
                record.updateValue = str[0];
            }

            viewHolder.barcode.setText(record.barcode);
            viewHolder.updateValue.setText(record.updateValue);
            // A leading minus keeps the text as-is in red; any other non-null value gets a "+"
            // prefix in green, so "5" shows "+5", while a null value shows empty green text.
            if(record.updateValue != null && record.updateValue.startsWith("-")){
                viewHolder.updateValue.setTextColor(Color.RED);
            }else{
                if(record.updateValue != null){
                    viewHolder.updateValue.setText(("+" + record.updateValue));
                }
                viewHolder.updateValue.setTextColor(context.getResources().getColor(R.color.green_1));
            }

            // A status of "Reward" overrides the value shown above with the rewarded label in
            // green.
            if(record.status != null && record.status.equals("Reward")){
                viewHolder.updateValue.setTextColor(context.getResources().getColor(R.color.green_1));
                viewHolder.updateValue.setText(R.string.rewarded);
            }

            //yyyy-MM-dd'T'HH:mm:ssZ
            try {
                // The Z pattern expects an offset without a colon, such as +0800; any failure,
                // including a null redeemAt, falls to the catch and shows the raw string.
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(record.redeemAt);
                String dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
                String timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
                viewHolder.redeemAt.setText(dateFormat + " " + timeFormat);
            } catch (Exception e){
                e.printStackTrace();
                viewHolder.redeemAt.setText(record.redeemAt);
            }
        }

        return convertView;
    }

    /**
     * Shares the caller's list, so later changes to it show up after the next
     * notifyDataSetChanged.
     */
    public void setRecords(List<RedeemRecordItem> list){
        this.records = list;
        this.notifyDataSetChanged();
    }

    public List<RedeemRecordItem> getRecords(){
        return this.records;
    }
}
