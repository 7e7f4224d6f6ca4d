/*
 * Grid of passes with pull-to-refresh, whose setup subclasses hook into. onCreateView inflates the
 * layout, finds views, lets setListener attach handlers and runs init, which sizes the grid and
 * attaches a PassGridAdapter built for the current isRedeem mode. A pull asks the host
 * MainActivity to reload. setPasses takes a new list, filters it, refreshes the adapter, swaps in
 * the empty view when nothing is left and stops the spinner.
 */
package com.obravex.checkout.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obravex.checkout.R;
import com.obravex.checkout.activity.MainActivity;
import com.obravex.checkout.adapter.PassGridAdapter;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.utils.LayoutUtil;
import com.obravex.checkout.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PassListFragment extends BaseFragment {

    /**
     * Hides BaseFragment.TAG inside this class only; lifecycle logs from BaseFragment still use
     * the runtime class name.
     */
    final private String TAG = "PassListFragment";

    protected GridView gridView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private PassGridAdapter passGridAdapter;
    protected List<PassListItem> passes;

    /**
     * Set by subclasses before onCreateView; true keeps every pass, false keeps only issuing
     * passes that can be distributed.
     */
    protected boolean isRedeem;

    private View emptyView;
    private TextView tvEmpty;

    public void setPasses(List<PassListItem> passes) throws NullPointerException {
        LogUtil.d("");
        // filter distribute pass

        this.passes = new ArrayList<>();

        // A null list leaves passes empty. Example in distribute mode: of an issuing pass with
        // canDistribute, an issuing pass without it, and a pass in another status, only the first
        // is kept; redeem mode keeps all three.
        if (passes != null) {
            int len = passes.size();
            for (int i = 0; i < len; i++) {
                PassListItem item = passes.get(i);
                if (isRedeem) {
                    this.passes.add(item);
                } else if (item.status.equals("issuing")) {
                    LogUtil.d("item.canDistribute > " + item.canDistribute);
                    if (item.canDistribute) {
                        this.passes.add(item);
                    }
                }
            }
        }

        // The adapter is null until init runs, so a list set earlier is only stored here, and init
        // hands it over.
        if (passGridAdapter != null) {
            LogUtil.d("passGridAdapter != null");
            passGridAdapter.setPasses(this.passes);
            passGridAdapter.notifyDataSetChanged();
            if (passGridAdapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            }
        }
        // Ends the spinner turned on by the pull listener.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.d(TAG, "onCreateView");
        root = inflater.inflate(R.layout.fragment_pass_list, null);

        // findViews must run first, because setListener and init, including subclass overrides,
        // use gridView and the other views.
        findViews();
        setListener();
        init();

        return root;
    }

    protected void setListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogUtil.d("swip refresh Layout onRefresh");
                // The spinner stays on until the next setPasses call; the cast requires a
                // MainActivity host.
                swipeRefreshLayout.setRefreshing(true);
                ((MainActivity) getActivity()).loadData(false);
            }
        });
    }

    private void init() {
        passGridAdapter = new PassGridAdapter(getActivity(), isRedeem);

        // Tablets get 12dp spacing and padding with four columns, phones 8dp with two; the px
        // values are truncated to int.
        if (SysManager.isPad(getContext())) {
            int dp = (int) LayoutUtil.dp2px(getContext(), 12);
            gridView.setHorizontalSpacing(dp);
            gridView.setVerticalSpacing(dp);
            dp = (int) LayoutUtil.dp2px(getContext(), 12);
            gridView.setPadding(dp, dp, dp, dp);
        } else {
            int dp = (int) LayoutUtil.dp2px(getContext(), 8);
            gridView.setHorizontalSpacing(dp);
            gridView.setVerticalSpacing(dp);
            dp = (int) LayoutUtil.dp2px(getContext(), 8);
            gridView.setPadding(dp, dp, dp, dp);
        }

        gridView.setAdapter(passGridAdapter);
        passGridAdapter.setPasses(passes);
        passGridAdapter.notifyDataSetChanged();

        swipeRefreshLayout.setColorSchemeResources(R.color.green_1, R.color.black_2, R.color.red_1, R.color.orange_1);

        if (SysManager.isPad(getActivity())) {
            gridView.setNumColumns(4);
        } else {
            gridView.setNumColumns(2);
        }

        tvEmpty.setText(R.string.no_pass);
    }

    private void findViews() {
        gridView = root.findViewById(R.id.gridView);
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        emptyView = root.findViewById(R.id.layoutEmpty);
        tvEmpty = root.findViewById(R.id.tvEmpty);
    }

}
