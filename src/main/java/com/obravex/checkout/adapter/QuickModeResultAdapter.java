/*
 * Keeps a newest-first list of quick-mode scan results for a ListView. Each row shows message,
 * time, barcode and an optional HTML status detail, with the message colour and status icon picked
 * by the result type. addItem puts each result at the top, and neither addItem nor clearItems
 * notifies, so the caller must call notifyDataSetChanged after either.
 */
package com.obravex.checkout.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obravex.checkout.R;

import java.util.ArrayList;
import java.util.List;

public class QuickModeResultAdapter extends BaseAdapter {

    private Context context;
    /**
     * Created once and changed in place by clearItems and addItem.
     */
    List<QuickModeResult> results;

    public QuickModeResultAdapter(Context context) {
        this.context = context;
        this.results = new ArrayList<>();
    }

    public void clearItems(){
        results.clear();
    }

    public void addItem(QuickModeResult result){
         // Inserting at index 0 puts the latest result at the top of the list, shifting every
         // existing entry down by one.
         results.add(0, result);
     }

    /**
     * Plain result record; type 0, 1 or 2 picks the row styling in getView.
     */
    public static class QuickModeResult{
        public int type;
        public String barCode;
        public String time;
        public String statusDetail;
        public String redeemMsg;
    }

    public class ViewHolder {
        public ImageView ivQuickStatus;
        public TextView tvQuickBarcode;
        public TextView tvQuickTime;
        public TextView tvQuickMessage;
        public TextView tvQuickStatusDetail;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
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
            convertView  = LayoutInflater.from(context).inflate(R.layout.item_quick_mode, null);
            viewHolder.ivQuickStatus = convertView.findViewById(R.id.ivState);
            viewHolder.tvQuickBarcode = convertView.findViewById(R.id.tvBarCode);
            viewHolder.tvQuickTime = convertView.findViewById(R.id.tvTime);
            viewHolder.tvQuickStatusDetail = convertView.findViewById(R.id.tvStatusDetail);
            // tvQuickMessage is filled in after the tag is set; this works because the tag refers
            // to the same holder object.
            convertView.setTag(viewHolder);
            viewHolder.tvQuickMessage = convertView.findViewById(R.id.tvMsg);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        QuickModeResult result = results.get(position);
        viewHolder.tvQuickMessage.setText(result.redeemMsg);
        viewHolder.tvQuickTime.setText(result.time);
        viewHolder.tvQuickBarcode.setText(result.barCode);
        // Parsed as HTML markup; the field is hidden when null and shown again on the next bind
        // that has a detail.
        if(result.statusDetail!= null){
            viewHolder.tvQuickStatusDetail.setText(Html.fromHtml(result.statusDetail));
            viewHolder.tvQuickStatusDetail.setVisibility(View.VISIBLE);
        }else{
            viewHolder.tvQuickStatusDetail.setVisibility(View.GONE);
        }

        // Only types 0, 1 and 2 set a colour and icon; any other value leaves whatever a recycled
        // row showed before.
        switch (result.type){
            case 0:
                // Context.getColor exists from API 23, so older versions read the colour through
                // Resources instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    viewHolder.tvQuickMessage.setTextColor(context.getColor(R.color.scanner_result_success));
                } else {
                    viewHolder.tvQuickMessage.setTextColor(context.getResources().getColor(R.color.scanner_result_success));
                }
                viewHolder.ivQuickStatus.setImageResource(R.drawable.ic_succeeded_s);
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    viewHolder.tvQuickMessage.setTextColor(context.getColor(R.color.scanner_result_fail));
                } else {
                    viewHolder.tvQuickMessage.setTextColor(context.getResources().getColor(R.color.scanner_result_fail));
                }
                viewHolder.ivQuickStatus.setImageResource(R.drawable.ic_failed_s);
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    viewHolder.tvQuickMessage.setTextColor(context.getColor(R.color.scanner_result_redeemed));
                } else {
                    viewHolder.tvQuickMessage.setTextColor(context.getResources().getColor(R.color.scanner_result_redeemed));
                }
                viewHolder.ivQuickStatus.setImageResource(R.drawable.ic_beenused_s);
                break;
        }

        return convertView;
    }
}
