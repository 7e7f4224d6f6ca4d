/*
 * Shows passes filtered for distribution and, on a tap, fetches the full pass model on a worker
 * thread before opening the distribute screen. The worker brackets the call with the base loading
 * codes. On success it posts the navigation back through handler; otherwise it sends HANDLER_FAIL
 * with an error text, which onHandleMessage turns into a one-button dialog.
 */
package com.obravex.checkout.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.obravex.checkout.R;
import com.obravex.checkout.activity.BaseActivity;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.Response;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.api.items.PassModelItem;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.utils.LogUtil;

public class DistributeListFragment extends PassListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before super.onCreateView, whose init builds the adapter from isRedeem;
        // setPasses later filters by it.
        isRedeem = false;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setListener() {
        super.setListener();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                LogUtil.d("click grid item , i > " + i);
                // passes is the filtered list also given to the adapter, so the grid position
                // indexes it directly.
                getPassModel(passes.get(i));
            }
        });
    }

    private void getPassModel(final PassListItem passListItem) {
        // Taken while the fragment is attached; the worker may finish after it has left.
        final Context context = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
                final Response response = ApiManager.getPassModel(context, passListItem.puid, false);
                // The loading dialog is dismissed before the result is checked, so it closes on
                // success and failure alike.
                handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
                if (response.getResponseItem() != null) {
                    final PassModelItem item = (PassModelItem) response.getResponseItem();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // getActivity() is read when the post runs on the UI thread, after the
                            // base handler has checked that the fragment is still added.
                            SysManager.gotoDistributeActivity(getActivity(), item);
                        }
                    });
                } else {

                    Message msg = new Message();
                    msg.what = HANDLER_FAIL;
                    // The error text is the failedToLoadPasses string, a colon, then the
                    // response's error message.
                    msg.obj = context.getString(R.string.failedToLoadPasses) + ":" + response.getErrorMsg();
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    @Override
    protected void onHandleMessage(Message msg) {
        // super handles the loading codes first; the failure dialog's OK button only dismisses it.
        super.onHandleMessage(msg);

        switch (msg.what) {
            case HANDLER_FAIL:
                ((BaseActivity)getActivity()).createBaseDlg(msg.obj.toString(), R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                break;
        }
    }
}
