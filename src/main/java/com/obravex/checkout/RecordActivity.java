/*
 * Shows scan records in two swipeable tabs, redeem and distribute, backed by RecordPagerAdapter,
 * with a filter panel that slides in from the right. Each date field keeps its chosen Calendar in
 * its view tag, and tapping a pass fetches its campaigns on a worker thread before one is picked.
 * Search copies the tags and list selection into lastSearchFilter and hands the pass's root model
 * puid and campaign id to the pager adapter. Closing the panel without searching restores the
 * fields from lastSearchFilter.
 */
package com.obravex.checkout;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obravex.checkout.activity.BaseActivity;
import com.obravex.checkout.adapter.RecordPagerAdapter;
import com.obravex.checkout.adapter.SearchPassFilterAdapter;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.Response;
import com.obravex.checkout.api.items.CampaignItem;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.dialog.DialogManager;
import com.obravex.checkout.utils.AnimationUtil;
import com.obravex.checkout.utils.LayoutUtil;
import com.obravex.checkout.utils.LogUtil;
import com.obravex.checkout.utils.StringUtil;
import com.shamanland.fonticon.FontIconDrawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as the click listener for both tab labels, Search, Reset and the two date buttons;
 * onClick tells them apart by view id.
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener{

    /**
     * lnRedeem and lnDistribute are the tab underlines animated by showTabLine; vArrowUp and
     * vArrowDown are scroll hints faded by the pass list's scroll listener.
     */
    private View tvRedeem, lnRedeem, tvDistribute, lnDistribute, btnClearStart,
            btnClearEnd, btnEnd, btnStart,vArrowUp,vArrowDown;
    private ViewPager viewPager;
    private RecordPagerAdapter recordPagerAdapter;
    private TextInputLayout layoutInputStart, layoutInputEnd;
    private TextInputEditText edStart, edEnd;
    private ListView listViewPass;
    private SearchPassFilterAdapter passFilterAdapter;
    private View layoutFilter;
    private Button btnSearch, btnReset;
    /**
     * Filter last applied by Search; the panel is refilled from it whenever it opens or is
     * dismissed with the X, so unconfirmed edits are dropped.
     */
    private SearchFilter lastSearchFilter = new SearchFilter();
    private List<PassListItem> passes = new ArrayList<>();

    /**
     * Snapshot of the panel: a null calendar means no bound, selection 0 means no pass filter, and
     * selectionCampaign indexes the chosen pass's campaignItems, with -1 meaning all campaigns.
     */
    public class SearchFilter {
        Calendar calendarStart;
        Calendar calendarEnd;
        int selection;
        int selectionCampaign;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.record, menu);
        // The first item of the inflated menu gets the filter icon, so reordering the menu
        // resource moves the icon to another item.
        menu.getItem(0).setIcon(FontIconDrawable.inflate(this, R.xml.ic_record_filter));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow arrives as android.R.id.home and closes the screen; the filter
        // item opens the panel instead.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_filter) {
            showFilter(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		// findViews must come first because init wires listeners onto those views, and init
		// creates passFilterAdapter, which the lines below use.
		findViews();
		init();
        initToolbarWithBack();
		setTitle(R.string.setting_record);

		getIntent().getExtras();
        // getSerializableExtra returns null when the extra is absent; the unchecked cast relies on
        // the sender putting a List of PassListItem.
        passes = (List<PassListItem>) getIntent().getSerializableExtra(Consts.INTENT_KEY_PASSES);
        passFilterAdapter.setItems(passes);
        // Starts with no pass and no campaign chosen, matching the defaults init puts in
        // lastSearchFilter.
        passFilterAdapter.setSelection(0, -1);
	}

    /**
     * Copies lastSearchFilter into the widgets: each date field gets the Calendar as its tag plus
     * the formatted text, or empty text and a null tag when unset, and the list gets the saved
     * pass and campaign selection.
     */
    private void initSearchFilter(){
        if (lastSearchFilter.calendarEnd != null){
            String end = StringUtil.toDateTimeString(Consts.RECORD_TIME_FORMAT, lastSearchFilter.calendarEnd.getTimeInMillis());
            edEnd.setTag(lastSearchFilter.calendarEnd);
            edEnd.setText(end);
        } else {
            edEnd.setTag(null);
            edEnd.setText("");
        }
        if (lastSearchFilter.calendarStart!=null){
            String start = StringUtil.toDateTimeString(Consts.RECORD_TIME_FORMAT, lastSearchFilter.calendarStart.getTimeInMillis());
            edStart.setTag(lastSearchFilter.calendarStart);
            edStart.setText(start);
        } else {
            edStart.setTag(null);
            edStart.setText("");
        }
        passFilterAdapter.setSelection(lastSearchFilter.selection, lastSearchFilter.selectionCampaign);
    }

    private void init(){
        tvRedeem.setOnClickListener(this);
        tvDistribute.setOnClickListener(this);
        recordPagerAdapter = new RecordPagerAdapter(this,  getSupportFragmentManager());
        viewPager.setAdapter(recordPagerAdapter);
        btnSearch.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        btnEnd.setOnClickListener(this);

        layoutInputEnd.setError("");
        // When the callback's flag is true the tag is dropped as well, so Search and getEnd no
        // longer see the cleared date.
        LayoutUtil.setEditTextClearBtn(edEnd, btnClearEnd, new LayoutUtil.LayoutCallBack() {
            @Override
            public void onCallBack(Object parameter) {
                Boolean bClearAll = (Boolean)parameter;
                if (bClearAll){
                    edEnd.setTag(null);
                }
            }
        });

        layoutInputStart.setError("");
        // Same handling for the start field and getStart.
        LayoutUtil.setEditTextClearBtn(edStart, btnClearStart, new LayoutUtil.LayoutCallBack() {
            @Override
            public void onCallBack(Object parameter) {
                Boolean bClearAll = (Boolean)parameter;
                if (bClearAll){
                    edStart.setTag(null);
                }
            }
        });
        // Defaults: all passes, all campaigns.
        lastSearchFilter.selection = 0;
        lastSearchFilter.selectionCampaign = -1;

        // Keeps the tab highlight and underline in step when the user swipes instead of tapping;
        // page 0 is redeem and any other page is distribute, mirroring onClick.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    LogUtil.d("select redeem");
                    tvRedeem.setSelected(true);
                    tvDistribute.setSelected(false);
                    // The redeem underline always uses the right-hand animation and the distribute
                    // underline the left-hand one, both here and in onClick.
                    showTabLine(true, lnRedeem, true);
                    showTabLine(false, lnDistribute, false);
                } else {
                    LogUtil.d("click distribute");
                    tvRedeem.setSelected(false);
                    tvDistribute.setSelected(true);
                    showTabLine(false, lnRedeem, true);
                    showTabLine(true, lnDistribute, false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        initFilter();
    }

    private void initFilter(){
        Toolbar toolbarFilter = findViewById(R.id.toolbarFilter);
        toolbarFilter.setTitle(R.string.filter);
        toolbarFilter.setNavigationIcon(FontIconDrawable.inflate(this, R.xml.ic_toolbar_x));
        // Dismissing with the X hides the panel and then puts back the last applied filter,
        // discarding any dates or selection not confirmed with Search.
        toolbarFilter.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilter(false);
                initSearchFilter();
            }
        });
        passFilterAdapter = new SearchPassFilterAdapter(this);
        // passes is still the empty initial list here; onCreate gives the adapter the Intent's
        // list after init returns.
        passFilterAdapter.setItems(passes);
        listViewPass.setAdapter(passFilterAdapter);
        listViewPass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row 0 resets at once to no pass and no campaign; any other row first needs that
                // pass's campaigns, loaded by getCampaigns.
                if (i==0){
                    passFilterAdapter.setSelection(0, -1);
                    passFilterAdapter.notifyDataSetChanged();
                }else{
                    getCampaigns(i);
                }
            }
        });
        listViewPass.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The up arrow hides at the top and the down arrow hides once the last row shows:
                // first 3, visible 5 and total 8 give 3 + 5 = 8, so the down arrow fades out.
                if (firstVisibleItem==0) {
                    AnimationUtil.fade_out(vArrowUp);
                } else {
                    AnimationUtil.fade_in(vArrowUp);
                }
                if (firstVisibleItem+visibleItemCount==totalItemCount) {
                    AnimationUtil.fade_out(vArrowDown);
                } else {
                    AnimationUtil.fade_in(vArrowDown);
                }
            }
        });
        listViewPass.scrollTo(0, 0);
    }

    /**
     * Loads the tapped pass's campaigns off the main thread, because ApiManager.getCampaigns
     * returns its Response synchronously; the loading, error and follow-up UI work go through
     * handler rather than touching views from the worker.
     */
    private void getCampaigns(final int index) {
        final PassListItem pass = (PassListItem) passFilterAdapter.getItem(index);
        LogUtil.d("getCampaigns is null");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
                Response response = ApiManager.getCampaigns(RecordActivity.this, pass.puid);
                handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
                // A null response item counts as failure; the error text joins the load-campaign
                // message and the response's error message with a colon.
                if (response.getResponseItem()!=null) {
                    // The list is stored on the pass item itself, which Search later indexes with
                    // the chosen campaign position.
                    pass.campaignItems = (List<CampaignItem>) response.getResponseItem();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Exactly one campaign is selected directly as index 0 without a
                            // dialog; with none or several the list dialog opens, and with none it
                            // offers only the all entry.
                            if (pass.campaignItems.size() == 1) {
                                passFilterAdapter.setSelection(index, 0);
                                passFilterAdapter.notifyDataSetChanged();
                            } else {
                                createCampaignListDialog(index, pass);
                            }
                        }
                    });

                } else {
                    Message msgError = new Message();
                    msgError.what = HANDLER_FAIL;
                    msgError.obj = getString(R.string.error_load_campaign) + ":" + response.getErrorMsg();
                    handler.sendMessage(msgError);
                }
            }
        });
        thread.start();
    }

    /**
     * Builds the choices with the all entry first, so choice i maps to campaign i - 1: with three
     * campaigns the dialog has four rows, row 2 selects campaign index 1, and row 0 stores -1.
     */
    private void createCampaignListDialog(final int index, final PassListItem pass){
        List<CampaignItem> campaignItems = pass.campaignItems;
        String[] campaigns = new String[campaignItems.size() + 1];
        campaigns[0] = getString(R.string.all);
        int size = campaignItems.size();
        for (int i = 0; i < size; i++) {
            campaigns[i + 1] = campaignItems.get(i).name;
        }
        DialogManager.createListDialog(this, getString(R.string.select_campaign), campaigns, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                if (i == 0) {
                    passFilterAdapter.setSelection(index, -1);
                } else {
                    passFilterAdapter.setSelection(index, i-1);
                }
                passFilterAdapter.notifyDataSetChanged();
            }
        }).show();
    }

    private void findViews() {
        tvRedeem = findViewById(R.id.tvRedeem);
        lnRedeem = findViewById(R.id.lnRedeem);
        tvDistribute = findViewById(R.id.tvDistribute);
        lnDistribute = findViewById(R.id.lnDistribute);
        viewPager = findViewById(R.id.viewPager);
        layoutInputStart = findViewById(R.id.layoutInputStart);
        edStart = findViewById(R.id.edStart);
        layoutInputEnd = findViewById(R.id.layoutInputEnd);
        edEnd = findViewById(R.id.edEnd);
        btnStart = findViewById(R.id.btnStart);
        btnEnd = findViewById(R.id.btnEnd);
        btnClearStart = findViewById(R.id.btnClearStart);
        btnClearEnd = findViewById(R.id.btnClearEnd);
        listViewPass = findViewById(R.id.listViewPass);
        layoutFilter = findViewById(R.id.layoutFilter);
        // Search and Reset are looked up inside the filter panel layout.
        btnSearch = layoutFilter.findViewById(R.id.btnSearch);
        btnReset = layoutFilter.findViewById(R.id.btnReset);
        vArrowUp = findViewById(R.id.ivArrowUp);
        vArrowDown = findViewById(R.id.ivArrowDown);
    }

    /**
     * Opening refills the widgets from lastSearchFilter before sliding in, so the panel always
     * starts from the applied filter.
     */
    private void showFilter(boolean bShow){
        if (bShow){
            initSearchFilter();
            AnimationUtil.right_in(layoutFilter);
        }else{
            AnimationUtil.right_out(layoutFilter);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvRedeem:
                LogUtil.d("click redeem");
                tvRedeem.setSelected(true);
                tvDistribute.setSelected(false);
                showTabLine(true, lnRedeem, true);
                showTabLine(false, lnDistribute, false);
                viewPager.setCurrentItem(0);
                break;
            case R.id.tvDistribute:
                LogUtil.d("click distribute");
                tvRedeem.setSelected(false);
                tvDistribute.setSelected(true);
                showTabLine(false, lnRedeem, true);
                showTabLine(true, lnDistribute, false);
                viewPager.setCurrentItem(1);
                break;
            // Closes the panel and saves the field tags by reference, so lastSearchFilter shares
            // the same Calendar objects the fields hold.
            case R.id.btnSearch:
                showFilter(false);
                if (edEnd.getTag()!=null){
                    Calendar calendarEnd = (Calendar) edEnd.getTag();
                    lastSearchFilter.calendarEnd = calendarEnd;
                }else{
                    lastSearchFilter.calendarEnd = null;
                }
                if (edStart.getTag()!=null){
                    Calendar calendarStart = (Calendar) edStart.getTag();
                    lastSearchFilter.calendarStart = calendarStart;
                }else{
                    lastSearchFilter.calendarStart = null;
                }
                int pass_selection = passFilterAdapter.getSelection();
                lastSearchFilter.selection = pass_selection;
                String campaignId = null;
                // With a pass chosen, the filter uses the pass's rootModelPuid, not its puid, plus
                // the campaign id when one is picked; campaign -1 leaves campaignId null,
                // filtering by pass only, and selection 0 searches with both values null.
                if (pass_selection!=0) {
                    int selectionCampaign = passFilterAdapter.getSelectionCampaign();
                    PassListItem pass = (PassListItem) passFilterAdapter.getItem(pass_selection);
                    lastSearchFilter.selectionCampaign = selectionCampaign;
                    if (selectionCampaign != -1) {
                        CampaignItem item = pass.campaignItems.get(selectionCampaign);
                        campaignId = item.campaignId;
                    }
                    search(pass.rootModelPuid, campaignId);
                } else {
                    lastSearchFilter.selectionCampaign = -1;
                    search(null, null);
                }
                break;
            case R.id.btnReset:
                clearFilter();
                break;
            case R.id.btnStart:
                createTimmerPopup(edStart);
                break;
            case R.id.btnEnd:
                createTimmerPopup(edEnd);
                break;
        }
    }

    /**
     * Reset only clears the widgets; lastSearchFilter and the pager's filter stay as they were
     * until Search is pressed, and closing with the X restores them.
     */
    private void clearFilter(){
        edEnd.setTag(null);
        edEnd.setText("");
        edStart.setTag(null);
        edStart.setText("");
        passFilterAdapter.setSelection(0, -1);
        passFilterAdapter.notifyDataSetChanged();
    }

    /**
     * Only the pass and campaign are passed on; the dates stay in the field tags, readable through
     * getStart and getEnd.
     */
    private void search(String passUid, String campaignId) {
        recordPagerAdapter.setFilter(passUid, campaignId);
    }

    /**
     * Opens the date picker for the given field, seeded with its current Calendar or -1 when it
     * has none; a choice that would put start after end reopens the picker instead of saving, so
     * start never exceeds end, while equal times are accepted.
     */
    private void createTimmerPopup(final View parent) {
        long currentTime = -1;
        if (parent.getTag() != null) {
            currentTime = ((Calendar) parent.getTag()).getTimeInMillis();
        }
        DialogManager.showDateDialog(this, new DialogManager.DialogCallback() {
            @Override
            public void onPostive(Object parameter) {
                Calendar calendar = (Calendar) parameter;
                boolean reopenDialogPlease = false;
                switch (parent.getId()) {
                    case R.id.edStart:
                        if (edEnd.getTag() != null) {
                            Calendar endCalendar = (Calendar) edEnd.getTag();
                            // Example: with end set to 10:00, picking 11:00 as start gives 11:00 >
                            // 10:00, so the picker reopens.
                            if (calendar.getTimeInMillis() > endCalendar.getTimeInMillis()) {
                                reopenDialogPlease = true;
                            }
                        }
                        break;

                    case R.id.edEnd:
                        if (edStart.getTag() != null) {
                            Calendar startCalendar = (Calendar) edStart.getTag();
                            if (calendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {
                                reopenDialogPlease = true;
                            }
                        }
                        break;
                }
                // Reopening builds a fresh dialog seeded with the field's old value, since the
                // rejected calendar was never stored.
                if (reopenDialogPlease) {
                    createTimmerPopup(parent);
                } else {
                    String date = StringUtil.toDateTimeString(Consts.RECORD_TIME_FORMAT, calendar.getTimeInMillis());
                    TextInputEditText editText = (TextInputEditText) parent;
                    editText.setText(date);
                    // The Calendar goes in the tag because Search, getStart and getEnd read the
                    // tag, never the text.
                    parent.setTag(calendar);
                }

            }

            @Override
            public void onNegative(Object parameter) {

            }

            @Override
            public void onCancel(Object parameter) {

            }
        }, currentTime, true);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Back closes an open filter panel first and leaves the screen only when the panel is not
     * visible.
     */
    @Override
    public void onBackPressed() {
        if (layoutFilter.getVisibility()==View.VISIBLE){
            showFilter(false);
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Returns early when the view already has the target visibility, so the animation is not
     * replayed; bRight picks the right-side or left-side animation.
     */
    private void showTabLine(boolean bShow, View v, boolean bRight){
        if (bShow){
            if (v.getVisibility()==View.VISIBLE){
                return;
            }
            if (bRight) {
                AnimationUtil.right_in(v);
            } else {
                AnimationUtil.left_in(v);
            }
        }else{
            if (v.getVisibility()==View.INVISIBLE){
                return;
            }
            if (bRight) {
                AnimationUtil.right_out(v);
            } else {
                AnimationUtil.left_out(v);
            }
        }
    }

    /**
     * Start of the chosen range in milliseconds, or 0 when no start date is set.
     */
    public long getStart(){
        long milliSecond = 0;
        if (edStart.getTag()!=null){
            Calendar startCalendar = (Calendar) edStart.getTag();
            milliSecond = startCalendar.getTimeInMillis();
        }
        return milliSecond;
    }

    /**
     * End of the chosen range in milliseconds, or 0 when no end date is set.
     */
    public long getEnd(){
        long milliSecond = 0;
        if (edEnd.getTag()!=null){
            Calendar endCalendar = (Calendar) edEnd.getTag();
            milliSecond = endCalendar.getTimeInMillis();
        }
        return milliSecond;
    }
}
