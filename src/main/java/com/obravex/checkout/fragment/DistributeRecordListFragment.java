/*
 * Lists distribution records: clears isRedeem before RecordListFragment's init queries them.
 */
package com.obravex.checkout.fragment;

public class DistributeRecordListFragment extends RecordListFragment {

    @Override
    protected void init() {
        isRedeem = false;
        super.init();
    }
}
