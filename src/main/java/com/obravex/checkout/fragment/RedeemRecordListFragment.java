/*
 * Lists redemption records, setting isRedeem before RecordListFragment's init queries them.
 */
package com.obravex.checkout.fragment;

public class RedeemRecordListFragment extends RecordListFragment {

    @Override
    protected void init() {
        isRedeem = true;
        super.init();
    }
}
