/*
 * Shows passes in a ListView as numbered rows with a barcode and a multi-line summary of field
 * values. Labels come from the model's field list and values from each pass's fieldValues, matched
 * by index. setPasses swaps the list and redraws. The model from the constructor is read on every
 * getView, so it must not be null.
 */
package com.obravex.checkout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obravex.checkout.R;
import com.obravex.checkout.api.items.PassDataItem;
import com.obravex.checkout.api.items.PassListItem;

import java.util.ArrayList;
import java.util.List;

public class PassDataAdapter extends BaseAdapter {

    private Context context;
    private List<PassDataItem> passes = new ArrayList<>();
    /**
     * Supplies the field definitions whose order must match each pass's fieldValues.
     */
    PassListItem model;

    public PassDataAdapter(Context context,PassListItem model ) {
        this.context = context;
        this.model = model;
    }

    public class ViewHolder {
        public TextView order;
        public TextView barcode;
        public TextView values;
    }

    @Override
    public int getCount() {
        return passes.size();
    }

    @Override
    public Object getItem(int position) {
        return passes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView  = LayoutInflater.from(context).inflate(R.layout.pass_data, null);
            viewHolder.order = convertView.findViewById(R.id.order);
            viewHolder.barcode = convertView.findViewById(R.id.barcode);
            viewHolder.values = convertView.findViewById(R.id.values);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if(passes.size() > 0){
            PassDataItem pass = passes.get(position);
            viewHolder.order.setText(""+(position+1));
            viewHolder.barcode.setText(pass.barcode);
            if(model.modelFields != null && model.modelFields.size()>0) {
                int size = model.modelFields.size();
                StringBuffer strBuf = new StringBuffer();
                // Loops over the model's field count, so every pass's fieldValues must have at
                // least that many entries; null values are skipped with no line.
                for(int i = 0; i < size; i++){
                    Object obj = pass.fieldValues.get(i);
                    if(obj != null){
                        // Prefers a non-empty label and falls back to the key, e.g. fields {label
                        // "Tier"} and {key "pts"} with values "Gold" and 3 give "Tier: Gold\npts:
                        // 3".
                        if(model.modelFields.get(i).label != null && model.modelFields.get(i).label.length() != 0){
                            strBuf.append(model.modelFields.get(i).label);
                        }else{
                            strBuf.append(model.modelFields.get(i).key);
                        }
                        strBuf.append(": ");
                        strBuf.append(obj);
                        strBuf.append("\n");
                    }
                }
                // Removes the trailing newline; if every value was null the text is empty but the
                // view stays visible.
                if(strBuf.length() > 0) strBuf.deleteCharAt(strBuf.length() - 1);
                viewHolder.values.setText(strBuf.toString());
                viewHolder.values.setVisibility(View.VISIBLE);
            }else{
                // Hidden only when the model defines no fields.
                viewHolder.values.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setPasses(List<PassDataItem> list){
        passes = list;
        this.notifyDataSetChanged();
    }

    public List<PassDataItem> getPasses(){
        return this.passes;
    }
}
