/*
 * Runs the redeem flow for a tapped pass: camera permission first, then a campaign choice, then
 * the capture screen. A tap records the position and checks the camera permission; if it is
 * missing, it is requested with code 101, and onRequestPermissionsResult resumes with the same
 * pass. startRedeem follows the stored sequence setting. getCampaigns either uses campaigns cached
 * on the pass or loads them on a worker thread and then calls itself again through handler. One
 * campaign goes straight to capture and several open a picker; a failed or empty load arrives as
 * HANDLER_FAIL and is shown in a dialog.
 */
package com.obravex.checkout.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.app.ActivityCompat;

import com.obravex.checkout.Consts;
import com.obravex.checkout.R;
import com.obravex.checkout.activity.BaseActivity;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.Response;
import com.obravex.checkout.api.items.CampaignItem;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.dialog.DialogManager;
import com.obravex.checkout.manager.PermissionManager;
import com.obravex.checkout.manager.PrefManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.utils.LogUtil;

import java.util.List;

public class RedeemListFragment extends PassListFragment {

    /**
     * Position of the last tapped pass, kept so the permission result can find the same item in
     * passes again.
     */
    private int lastPassIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView so that the adapter and setPasses keep every pass.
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
                lastPassIndex = i;
                final PassListItem pass = passes.get(i);

                checkCameraPermission(pass);
            }
        });
    }

    private void checkCameraPermission(final PassListItem pass) {
        // PermissionManager returns what is still missing; null or an empty array means nothing is
        // missing, so redeeming starts at once.
        String[] permissions = PermissionManager.checkPermission(getActivity(), Manifest.permission.CAMERA);
        if (permissions == null || permissions.length == 0) {
            startRedeem(pass);
        } else {
            // Request code 101 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(getActivity(), permissions, 101);
        }
    }

    private void startRedeem(final PassListItem pass) {
        // Campaigns first (the default) picks a campaign first, pass first opens capture with no
        // campaign, and any other value does nothing.
        int sequence = PrefManager.getInstance(getActivity()).getInt("sequenceSetting", Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST);
        switch (sequence) {
            case Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST:
                getCampaigns(pass);
                break;
            case Consts.SEQUENCE_TYPE_PASS_FIRST:
                // Pass first hands over no campaign; the fragment's handler goes along in this and
                // the other capture calls.
                SysManager.gotoCaptureActivity(getActivity(), pass, null, handler);
                break;
        }
    }

    private void getCampaigns(final PassListItem pass) {
        // A null or empty list means the campaigns are not loaded yet; the result is cached on the
        // pass, so a later tap on the same pass skips the load.
        if (pass.campaignItems == null || pass.campaignItems.size() == 0) {
            LogUtil.d("getCampaigns is null");
            // Taken while the fragment is attached; the worker may finish after it has left.
            final Context context = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
                    final Response response = ApiManager.getCampaigns(context, pass.puid);
                    handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
                    if (response.getResponseItem() != null) {
                        pass.campaignItems = (List<CampaignItem>) response.getResponseItem();
                        // Posting getCampaigns back to the UI thread re-enters it with the list
                        // now set, so it takes the cached branch; for example, three campaigns
                        // open the picker and one goes straight to capture.
                        if (pass.campaignItems != null && pass.campaignItems.size() != 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getCampaigns(pass);
                                }
                            });
                        } else {
                            // Reached when the load worked but returned no campaigns; it shows the
                            // same message as a failed load.
                            Message msg = new Message();
                            msg.what = HANDLER_FAIL;
                            msg.obj = context.getString(R.string.error_load_campaign);
                            handler.sendMessage(msg);
                        }

                    } else {
                        Message msg = new Message();
                        msg.what = HANDLER_FAIL;
                        msg.obj = context.getString(R.string.error_load_campaign);
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        } else {
            LogUtil.d("getCampaigns not null");
            if (pass.campaignItems.size() == 1) {
                SysManager.gotoCaptureActivity(getActivity(), pass, pass.campaignItems.get(0), handler);
            } else {
                createCampaignListDialog(pass);
            }
        }

    }

    private void createCampaignListDialog(final PassListItem pass) {
        final List<CampaignItem> campaignItems = pass.campaignItems;
        // names runs parallel to campaignItems, so the dialog's click index i picks
        // campaignItems.get(i).
        String[] names = new String[campaignItems.size()];
        int len = campaignItems.size();
        for (int i = 0; i < len; i++) {
            CampaignItem item = campaignItems.get(i);
            names[i] = item.name;
        }
        DialogManager.createListDialog(getActivity(), pass.name, names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                SysManager.gotoCaptureActivity(getActivity(), pass, campaignItems.get(i), handler);
            }
        }).show();
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        // super handles the loading codes; a failure shows msg.obj in a dialog whose OK button
        // only dismisses it.
        if (msg.what == HANDLER_FAIL) {
            ((BaseActivity)getActivity()).createBaseDlg(msg.obj.toString(), R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is handled; other codes go to super alone.
        if (requestCode == 101) {
            int len = grantResults.length;
            // An empty result array counts as a denial.
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    // Only the CAMERA entry acts. On a grant the check re-runs for the remembered
                    // pass, and it reaches startRedeem if nothing is missing.
                    if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            checkCameraPermission(passes.get(lastPassIndex));
                        } else {
                            SysManager.showToast(getActivity(), R.string.permission_denied_camera);
                        }
                    }
                }
            } else {
                SysManager.showToast(getActivity(), R.string.permission_denied_camera);
            }
        }
    }
}
