/*
 * Shows every pass unfiltered and, on a tap, offers a two-item list dialog: query the pass, or
 * query its redemption records.
 */
package com.obravex.checkout.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.obravex.checkout.R;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.dialog.DialogManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.utils.LogUtil;

public class QueryListFragment extends PassListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView so that the adapter and later setPasses keep every pass.
        isRedeem = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setListener() {
        super.setListener();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                LogUtil.d("click grid item , i > " + i);
                // The grid position indexes passes directly, since that is the list the adapter
                // shows.
                final PassListItem pass = passes.get(i);
                createQueryListDialog(pass);
            }
        });
    }

    private void createQueryListDialog(final PassListItem pass) {
        // The option order fixes the click index: 0 opens the pass query, and any other index
        // opens the redemption records.
        String[] options = new String[] {
                getContext().getResources().getString(R.string.queryPass),
                getContext().getResources().getString(R.string.queryRedemptionRecords)
        };

        DialogManager.createListDialog(getActivity(), getContext().getResources().getString(R.string.selectQuery), options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (i == 0) {
                    SysManager.gotoQueryActivity(getActivity(), pass);
                } else {
                    SysManager.gotoRedemptionRecordsActivity(getActivity(), pass);
                }
            }
        }).show();
    }

}
