/*
 * Fills a grid with pass cards showing a name and a snapshot image loaded through Picasso. The
 * card size is computed once in the constructor from screen metrics and applied to each card in
 * getView. setPasses does not notify, so the caller must call notifyDataSetChanged afterwards.
 */
package com.obravex.checkout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obravex.checkout.R;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.utils.LayoutUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PassGridAdapter extends BaseAdapter {

    private Context context;
    private List<PassListItem> passes;
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * Stays 2 on phones; pads switch to 4.
     */
    private int itemPerLine = 2;
    private int margin = 0;
    private int boardMargin = 0;
    private int topMargin = 0;
    private boolean isRedeem;

    public PassGridAdapter(Context context, boolean isRedeem) {
        this.context = context;
        this.isRedeem = isRedeem;
        if(SysManager.isPad(context)){
            int w = LayoutUtil.getScreenDisplayMetrics(context).widthPixels;
            int h = LayoutUtil.getScreenDisplayMetrics(context).heightPixels;
            // Pads size cards from the longer screen side, e.g. 1280x800 at density 1 gives
            // (1280-72)/4 = 302 px wide.
            int m = w<h?h:w;
            this.itemPerLine = 4;
            this.itemWidth = (int)(m - LayoutUtil.dp2px(context,72)) / itemPerLine;

            this.margin = (int)LayoutUtil.dp2px(context,6);
            this.boardMargin = (int)LayoutUtil.dp2px(context,16);
            this.topMargin = (int)LayoutUtil.dp2px(context,26);
        }else{
            int w = LayoutUtil.getScreenDisplayMetrics(context).widthPixels;
            int h = LayoutUtil.getScreenDisplayMetrics(context).heightPixels;
            // Phones use the shorter side, e.g. 1080x1920 at density 3 gives (1080-90)/2 = 495 px
            // wide.
            int m = w<h?w:h;
            this.itemWidth = (int)(m - LayoutUtil.dp2px(context,30)) / itemPerLine;
            this.margin = (int)LayoutUtil.dp2px(context,7);
            this.boardMargin = (int)LayoutUtil.dp2px(context,15);
            this.topMargin = (int)LayoutUtil.dp2px(context,9);
        }
        // Keeps a 320:470 card shape, multiplying before the integer divide, e.g. 495 wide gives
        // 232650/320 = 727 high.
        this.itemHeight = itemWidth*470/320;
    }

    public void setPasses(List<PassListItem> list){
        passes = list;
    }

    @Override
    public int getCount() {
        // Returns 0 until setPasses supplies a list.
        if(passes != null) {
            return passes.size();
        }else{
            return 0;
        }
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

        // Positions past the end return null instead of a view.
        if (position < passes.size()){
            PassListItem pass = passes.get(position);
            // Inflating against the parent without attaching gives the grid's own LayoutParams
            // type.
            if(convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_pass_item, parent, false);
            TextView textView = convertView.findViewById(R.id.passName);
            textView.setText(pass.name);
            ImageView imageView = convertView.findViewById(R.id.passThumbnail);
            // Picasso loads the snapshot into the ImageView without blocking; a recycled ImageView
            // gets the new request.
            Picasso.with(context).load(pass.snapshot).into(imageView);

            // set dynamic size
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();

            RelativeLayout cardLayout = convertView.findViewById(R.id.cardView);
            // The cast requires the card to sit inside a LinearLayout; the size is written into
            // its existing params.
            LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) cardLayout.getLayoutParams();
            cardParams.width = itemWidth;
            cardParams.height = itemHeight;

            return convertView;
        }else{
            return null;
        }
    }
}
