/*
 * Lists records stored in DBManager through a cursor-backed RecordAdapter: either redemptions or
 * successful distributions, depending on isRedeem. init sets the column count, runs an unfiltered
 * search and picks the empty-state text. search reads the time range from the host RecordActivity
 * and the scanner account from preferences, swaps the adapter's cursor, and shows the empty layout
 * when there are no rows. Tapping a distribution row reopens the distribute screen from fields
 * stored in that row.
 */
package com.obravex.checkout.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obravex.checkout.Consts;
import com.obravex.checkout.R;
import com.obravex.checkout.RecordActivity;
import com.obravex.checkout.adapter.RecordAdapter;
import com.obravex.checkout.db.DBManager;
import com.obravex.checkout.manager.PrefManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.utils.LogUtil;

public class RecordListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    protected GridView gridView;
    private SwipeRefreshLayout swipeRefreshLayout;

    protected RecordAdapter recordAdapter;

    /**
     * Latest query result; search switches the adapter to it.
     */
    protected Cursor cursor;

    /**
     * Subclasses set this before super.init; true queries Redeem actions, false queries
     * CreateDistributeSuccess ones.
     */
    protected boolean isRedeem = true;

    private View emptyView;
    private TextView tvEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.d(TAG, "onCreateView");
        root = inflater.inflate(R.layout.fragment_pass_list, null);

        findViews();
        setListener();
        init();

        return root;
    }

    protected void init() {
        // Starts with no cursor; search supplies the first one.
        recordAdapter = new RecordAdapter(getActivity(), null, false);
        gridView.setAdapter(recordAdapter);

        if (SysManager.isPad(getActivity())) {
            gridView.setNumColumns(2);
        } else {
            gridView.setNumColumns(1);
        }

        // First load has no pass or campaign filter.
        search(null, null);
        if (isRedeem) {
            tvEmpty.setText(R.string.record_redeem_no_record);
        } else {
            tvEmpty.setText(R.string.record_distribute_no_record);
        }
    }

    private void findViews() {
        gridView = root.findViewById(R.id.gridView);
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        // The layout is shared with the pass grid, but pull-to-refresh is off here; the list
        // changes only through search.
        swipeRefreshLayout.setEnabled(false);

        emptyView = root.findViewById(R.id.layoutEmpty);
        tvEmpty = root.findViewById(R.id.tvEmpty);
    }

    protected void setListener() {
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Cursor cursor = ((RecordAdapter) adapterView.getAdapter()).getCursor();
        // Moves the adapter's own cursor to the tapped row before its columns are read.
        cursor.moveToPosition(i);
        String action = cursor.getString(cursor.getColumnIndex("action"));
        // Rows with any other action, or a null action, ignore the tap.
        if (action != null && action.equals(Consts.RecordAction.CreateDistributeSuccess.toString())) {
            String puid = cursor.getString(cursor.getColumnIndex("puid"));
            String duid = cursor.getString(cursor.getColumnIndex("duid"));
            String passName = cursor.getString(cursor.getColumnIndex("passName"));
            String passSnapShot = cursor.getString(cursor.getColumnIndex("passSnapShot"));
            SysManager.gotoDistributeActivity(getActivity(), passName, puid, duid, passSnapShot);
        }
    }

    /**
     * Lets the host re-run the query with a pass and campaign filter.
     */
    public void setSearchFilter(String passUid, String campaignId) {
        search(passUid, campaignId);
    }

    protected void search(String passUid, String campaignId) {
        // The casts require a RecordActivity host; its start and end bound the query, along with
        // account and action.
        long start = ((RecordActivity) getActivity()).getStart();
        long end = ((RecordActivity) getActivity()).getEnd();

        // An unset account is read as an empty string.
        String account = PrefManager.getInstance(getActivity()).getString("scannerAccount", "");

        String action = Consts.RecordAction.Redeem.toString();
        if (!isRedeem) {
            action = Consts.RecordAction.CreateDistributeSuccess.toString();
        }
        cursor = DBManager.getInstance(getActivity()).getRecords(account, action, passUid, campaignId, start, end);
        recordAdapter.changeCursor(cursor);
        recordAdapter.notifyDataSetChanged();

        // A null cursor is treated like zero rows: the empty layout replaces the list.
        if (cursor == null || cursor.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

}
