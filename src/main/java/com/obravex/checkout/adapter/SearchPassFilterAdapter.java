/*
 * Backs a pass-filter list whose row 0 stands for all passes and whose later rows are the setItems
 * passes, each shifted down by one. The owner records the chosen row and campaign with
 * setSelection and reads them back through the getters. getView marks that row and names its
 * campaign. Neither setItems nor setSelection calls notifyDataSetChanged, so the caller refreshes
 * the list.
 */
package com.obravex.checkout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obravex.checkout.R;
import com.obravex.checkout.api.items.PassListItem;
import com.shamanland.fonticon.FontIconView;

import java.util.List;

public class SearchPassFilterAdapter extends BaseAdapter {

    private List<PassListItem> passes;
    /**
     * Selected list position, counting the all-passes row as 0; -1 marks no row.
     */
    private int selection = -1;
    /**
     * Index into the selected pass's campaignItems, or -1 for all of its campaigns.
     */
    private int selectionCampaign = -1;
    private Context context;

    public SearchPassFilterAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // One extra row for the all-passes entry: three passes give 4, and no passes still give 1.
        if (passes != null) {
            return passes.size() + 1;
        } else {
            return 1;
        }
    }

    @Override
    public Object getItem(int position) {
        // Row 0 has no pass and returns null; row n returns passes.get(n - 1).
        if (position == 0) {
            return null;
        }
        return passes.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are -1 for the all-passes row, otherwise the index into passes.
        if (position == 0) {
            return -1;
        }
        return position - 1;
    }

    public class ViewHolder {
        public TextView tvName;
        public TextView tvCampaignName;
        public FontIconView vSelect;
        public FontIconView vArrow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder tag;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_pass_filter, null);
            tag = new ViewHolder();
            tag.tvName = convertView.findViewById(R.id.tvName);
            tag.tvCampaignName = convertView.findViewById(R.id.tvCampaignName);
            tag.vSelect = convertView.findViewById(R.id.vSelect);
            tag.vArrow = convertView.findViewById(R.id.vArrow);
            convertView.setTag(tag);

        } else {
            tag = (ViewHolder) convertView.getTag();
        }

        // A recycled view may come from row 0, so pass rows show the campaign line and arrow
        // again.
        if (position == 0) {
            tag.tvName.setText(R.string.all_pass);
            tag.tvCampaignName.setVisibility(View.GONE);
            tag.vArrow.setVisibility(View.GONE);

        } else {
            PassListItem item = passes.get(position - 1);
            String name = item.name;

            tag.tvName.setText(name);
            tag.tvCampaignName.setVisibility(View.VISIBLE);
            tag.vArrow.setVisibility(View.VISIBLE);
        }

        if (selection == position) {
            tag.vSelect.setVisibility(View.VISIBLE);
            tag.tvName.setSelected(true);

            // For example, selection 2 with selectionCampaign 1 shows
            // passes.get(1).campaignItems.get(1).name.
            if (selectionCampaign == -1) {
                tag.tvCampaignName.setText(R.string.all);
            } else {
                PassListItem item = passes.get(position - 1);
                tag.tvCampaignName.setText(item.campaignItems.get(selectionCampaign).name);
            }
        } else {
            // INVISIBLE keeps the check icon's space, so unselected rows line up with the selected
            // one.
            tag.tvName.setSelected(false);
            tag.vSelect.setVisibility(View.INVISIBLE);
            tag.tvCampaignName.setText("");
        }

        return convertView;
    }

    public void setItems(List<PassListItem> passes) {
        this.passes = passes;
    }

    public void setSelection(int position, int selectionCampaign) {
        selection = position;
        this.selectionCampaign = selectionCampaign;
    }

    public int getSelection() {
        return selection;
    }

    public int getSelectionCampaign() {
        return selectionCampaign;
    }
}
