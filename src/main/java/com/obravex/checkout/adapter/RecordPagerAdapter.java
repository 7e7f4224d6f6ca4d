package com.obravex.checkout.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.fragment.DistributeRecordListFragment;
import com.obravex.checkout.fragment.RecordListFragment;
import com.obravex.checkout.fragment.RedeemRecordListFragment;
import com.obravex.checkout.utils.LogUtil;

import java.util.List;

/**
 * Two fixed pages sharing one search filter: redeem records at position 0, distribution records
 * after it.
 */
public class RecordPagerAdapter extends FragmentPagerAdapter {

    private RecordListFragment redeemFragment;
    private RecordListFragment distributeFragment;
    private List<PassListItem> passes;

    public RecordPagerAdapter(Context ctx, FragmentManager fm) {
        super(fm);
        // Both fragments are created once, and getItem always returns these same instances;
        // instantiateItem swaps in restored ones, so setFilter acts on the pages shown.
        redeemFragment = new RedeemRecordListFragment();
        distributeFragment = new DistributeRecordListFragment();
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields the distribution page.
        if (position == 0) {
            return redeemFragment;
        }

        return distributeFragment;
    }

    /**
     * After the activity is recreated the fragment manager hands back the pages it restored, not
     * the ones made here, so the filter follows the pages actually shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RecordListFragment fragment = (RecordListFragment) super.instantiateItem(container, position);
        if (position == 0) {
            redeemFragment = fragment;
        } else {
            distributeFragment = fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        LogUtil.d("main pager notifyDataSetChanged");
    }

    /**
     * The same filter always goes to both pages.
     */
    public void setFilter(String passUid, String campaignId) {
        redeemFragment.setSearchFilter(passUid, campaignId);
        distributeFragment.setSearchFilter(passUid, campaignId);
    }
}
