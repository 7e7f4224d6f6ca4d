/*
 * Supplies a ViewPager with three fixed pages (query, redeem and distribute pass lists), each
 * fragment created once in the constructor and reused. setPasses only stores the list; it reaches
 * the three fragments when notifyDataSetChanged is called, so callers set the list and then
 * notify. Permission results are forwarded to the redeem fragment only.
 */
package com.obravex.checkout.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obravex.checkout.activity.MainActivity;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.fragment.DistributeListFragment;
import com.obravex.checkout.fragment.PassListFragment;
import com.obravex.checkout.fragment.QueryListFragment;
import com.obravex.checkout.fragment.RedeemListFragment;
import com.obravex.checkout.utils.LogUtil;

import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private MainActivity activity;
    private PassListFragment redeemFragment;
    private PassListFragment queryFragment;
    private PassListFragment distributeFragment;

    private List<PassListItem> passes;

    public MainPagerAdapter(MainActivity activity, FragmentManager fm) {
        super(fm);

        this.activity = activity;

        queryFragment = new QueryListFragment();
        redeemFragment = new RedeemListFragment();
        distributeFragment = new DistributeListFragment();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Positions 0, 1 and 2 map to query, redeem and distribute; any other position falls back
        // to redeem, though getCount of 3 keeps requests within range.
        switch (position) {
            case 0:
                return queryFragment;
            case 1:
                return redeemFragment;
            case 2:
                return distributeFragment;
        }

        return redeemFragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public void notifyDataSetChanged() {
        // The same list reference goes to all three fragments, and it is null if setPasses was
        // never called.
        super.notifyDataSetChanged();
        LogUtil.d("main pager notifyDataSetChanged");
        queryFragment.setPasses(passes);
        redeemFragment.setPasses(passes);
        distributeFragment.setPasses(passes);
    }

    /**
     * Only stores the list, so the fragments see it after the next notifyDataSetChanged.
     */
    public void setPasses(List<PassListItem> passes) {
        LogUtil.d("main pager setPasses");
        this.passes = passes;
    }

    public List<PassListItem> getPasses() {
        return passes;
    }

    /**
     * This is not an adapter callback; the owner must call it explicitly, and only the redeem page
     * receives the result.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        redeemFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
