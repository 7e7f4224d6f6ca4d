/*
 * Backs a ListView of point or credit adjustments, where each item is a base amount applied a
 * number of times with a plus or minus sign. Each row lets the user remove its item or step its
 * count between 1 and 9. Every such change goes through the overridden notifyDataSetChanged, which
 * reports the signed total to the callback. getTotal also sets isNegative when the balance from
 * setBalance plus that total would drop below zero, so isNegative reflects the most recent total.
 * isCredit selects fixed two-decimal formatting.
 */
package com.obravex.checkout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obravex.checkout.R;
import com.shamanland.fonticon.FontIconView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class BalanceItemAdapter extends BaseAdapter {
    private Context context;
    private NotifyCallBack callback;
    private boolean isCredit = false;
    /**
     * Starting balance used only for the negative check in getTotal; it stays 0 until setBalance
     * is called.
     */
    double balance = 0;
    /**
     * Result cached by the last getTotal call, not recomputed by isNegative().
     */
    private boolean isNegative = false;

    private List<BalanceItem> items;

    /**
     * clearItems, addItem and removeItem do not notify, so the caller must call
     * notifyDataSetChanged to refresh rows and report the new total.
     */
    public void clearItems(){
        items.clear();
    }

    public void addItem(BalanceItem item){
        // Inserting at index 0 keeps the newest item at the top of the list.
        items.add(0,item);
    }

    public void removeItem(int position){
        items.remove(position);
    }

    /**
     * cb must not be null, because notifyDataSetChanged calls it unconditionally.
     */
    public BalanceItemAdapter(Context context, NotifyCallBack cb, boolean isCredit){
        this.context=context;
        this.callback = cb;
        this.items = new ArrayList<>();
        this.isCredit = isCredit;
    }

    public interface NotifyCallBack{
        void notifyFinal(double total);
    }


    /**
     * baseItem is kept as text and parsed with Double.parseDouble on every bind and total, so it
     * must hold a number or those calls throw NumberFormatException.
     */
    public static class BalanceItem{
        public boolean isPlus;//是否增加或減少
        public String baseItem;//單筆的點數
        public int itemSize; // 增加或減少的點數次數
    }

    public class ViewHolder {
        public FontIconView btnRemove;
        public Button btnReduce,btnPlus;
        public TextView tvBaseItem,tvItemSize,tvFinalItem;
    }



    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A holder is built only for a freshly inflated row and kept in its tag; recycled rows
        // reuse it.
        if(view==null){
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_balance, null);
            holder.btnRemove = view.findViewById(R.id.btnRemove);
            holder.btnReduce = view.findViewById(R.id.btnReduce);
            holder.btnPlus = view.findViewById(R.id.btnPlus);
            holder.tvBaseItem = view.findViewById(R.id.tvBaseItem);
            holder.tvItemSize = view.findViewById(R.id.tvItemSize);
            holder.tvFinalItem = view.findViewById(R.id.tvFinalItem);
            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }
        // Listeners are set again on every bind so that they capture the position this recycled
        // view now shows.
        holder.btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeItem(position);
                notifyDataSetChanged();
            }
        });
        holder.btnReduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reduce stops at 1 and plus stops at 9, so counts set through these buttons stay
                // within 1..9; for example, pressing plus at 9 does nothing.
                if (items.get(position).itemSize<=1) return;
                items.get(position).itemSize--;
                notifyDataSetChanged();
            }
        });
        holder.btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(items.get(position).itemSize>=9) return;
                items.get(position).itemSize++;
                notifyDataSetChanged();
            }
        });


        BalanceItem item = items.get(position);

        // A new default-locale formatter is made per row. For credit, 12.5 shows as "12.50";
        // otherwise the default fraction limit applies, and grouping is off, so 1500 shows as
        // "1500".
        NumberFormat numberFormat = NumberFormat.getInstance();
        if(isCredit){
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
        }
        numberFormat.setGroupingUsed(false);
        String formatBaseItem = numberFormat.format(Double.parseDouble(item.baseItem));
        // The row total is base times count; for example base "12.5" with count 3 and isCredit
        // shows "+37.50" or "-37.50".
        String formatFinalItem = numberFormat.format(Double.parseDouble(item.baseItem) * item.itemSize);

        if(item.isPlus){
            holder.tvBaseItem.setText("+"+formatBaseItem);
            holder.tvFinalItem.setText("+"+formatFinalItem);
        }else{
            holder.tvBaseItem.setText("-"+formatBaseItem);
            holder.tvFinalItem.setText("-"+formatFinalItem);
        }
        holder.tvItemSize.setText(item.itemSize+"");
        // Button states mirror the click bounds, so the reduce button is disabled at 1 and the
        // plus button at 9.
        if(item.itemSize<=1){
            holder.btnReduce.setEnabled(false);
            holder.btnPlus.setEnabled(true);
        }else if(item.itemSize>=9){
            holder.btnPlus.setEnabled(false);
            holder.btnReduce.setEnabled(true);
        } else {
            holder.btnReduce.setEnabled(true);
            holder.btnPlus.setEnabled(true);
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged(){
        // Rows are refreshed first, then the total is recomputed, which also updates isNegative,
        // and handed to the callback.
        super.notifyDataSetChanged();
        callback.notifyFinal(getTotal());
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public boolean isNegative() {
        return isNegative;
    }

    public double getTotal(){
        int len = items.size();
        double result = 0;
        for (int i=0;i<len;i++){
            BalanceItem item = items.get(i);
            if(item.isPlus){
                result += Double.parseDouble(item.baseItem)*item.itemSize;
            }else{
                result -= Double.parseDouble(item.baseItem)*item.itemSize;
            }
        }
        // For example, with balance 100 and items +50×2 and -80×3, the result is 100 - 240 = -140.
        // Since 100 - 140 = -40 is below zero, isNegative is set true and -140 is returned.
        if(balance + result < 0){
            isNegative = true;
        }else{
            isNegative = false;
        }
        return result;
    }
}
