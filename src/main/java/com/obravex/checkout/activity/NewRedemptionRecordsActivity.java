/*
 * Lets the user query redemption records for one campaign of a pass, filtered by a campaign
 * spinner, an optional keyword and an optional date range. init reads the pass from the intent,
 * fills the spinner (fetching campaigns first if the pass has none), and builds an empty list. The
 * query button resets paging and calls searchRecordData, which picks a search method by the
 * selected campaign's redeem type. Each search runs on a worker thread, reports loading and
 * failure through the shared handler, and passes results to addQueryResult, which appends them on
 * the UI thread. Scrolling to the last row while idle fetches the next page.
 */
package com.obravex.checkout.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obravex.checkout.R;
import com.obravex.checkout.adapter.NewRedemptionRecordsAdapter;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.Response;
import com.obravex.checkout.api.bodyitem.QueryRecordDataBodyItem;
import com.obravex.checkout.api.items.CampaignItem;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.api.items.RedeemRecordItem;
import com.obravex.checkout.api.items.RedeemRecordResponseItem;
import com.obravex.checkout.dialog.DialogManager;
import com.obravex.checkout.manager.SysManager;
import com.shamanland.fonticon.FontIconView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Paging state is kept in fields shared by the UI thread and the search threads: startIndex is the
 * offset sent to the server, records holds every page loaded for the current query, and
 * hasMoreData stops further page requests once a page comes back empty.
 */
public class NewRedemptionRecordsActivity extends BaseActivity {

    /**
     * The zoned pattern is used only on API level N and above. On older levels the plain pattern
     * is used, so the request carries no offset.
     */
    private static final String SERVER_TIME_FORMAT_WITH_ZONE = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Used only for what is shown in the date dialog and the result text, never for the request
     * body.
     */
    private static final String SHOW_TIME_FORMAT = "yyyy/MM/dd";

    /**
     * The pass passed in through the "pass" intent extra. Its campaignItems list is filled here
     * when it arrives empty, and selectedPosition indexes into it.
     */
    private PassListItem model;
    private Spinner spnField;
    private EditText etInput;
    private TextView tvDateSelect;
    private TextView tvDateResult;
    private FontIconView icClearDate;
    private FontIconView icClearText;
    private Button btnQuery;
    private LinearLayout layoutQueryResult;
    private RecyclerView recyclerRedemptionData;

    private NewRedemptionRecordsAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Null means that end of the range is open. Both are set only by the date dialog's confirm
     * button and cleared by clearDateResult.
     */
    private Calendar calendarStart;
    private Calendar calendarEnd;
    private int startIndex;
    private List<RedeemRecordItem> records;
    private boolean hasMoreData;
    /**
     * Index into model.campaignItems, set by the spinner. It defaults to 0 before any selection.
     */
    private int selectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newrecords);


        // init adds a custom view to the toolbar, so the toolbar must be set up before init runs.
        // findView must come before setListener, which dereferences the views.
        initToolbarWithBack();

        findView();
        setListener();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.change, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Opens the query screen for the same pass and closes this one, so back does not return
        // here.
        if (id == R.id.menu_change) {
            SysManager.gotoQueryActivity(this, model);
            finish();
        }

        // Control still falls through to the base handler after the switch above, which lets it
        // handle other ids such as the back arrow.
        return super.onOptionsItemSelected(item);
    }

    private void findView() {
        spnField = findViewById(R.id.spnField);
        etInput = findViewById(R.id.etInput);
        tvDateSelect = findViewById(R.id.tvDateSelect);
        tvDateResult = findViewById(R.id.tvDateResult);
        icClearDate = findViewById(R.id.icClearDate);
        icClearText = findViewById(R.id.icClearText);
        btnQuery = findViewById(R.id.btnQuery);
        layoutQueryResult = findViewById(R.id.layoutQueryResult);
        recyclerRedemptionData = findViewById(R.id.recyclerRedemptionData);
    }

    private void setListener() {
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the clear icon in step with the field, including when the text is cleared
                // in code by clearInputLayout.
                if(s.toString().length() > 0) {
                    icClearText.setVisibility(View.VISIBLE);
                } else {
                    icClearText.setVisibility(View.GONE);
                }
            }
        });

        tvDateSelect.setOnClickListener(v -> showDateSelectDialog());
        tvDateResult.setOnClickListener(v -> showDateSelectDialog());

        icClearDate.setOnClickListener(v -> {
            clearDateResult();
        });

        icClearText.setOnClickListener(v -> {
            etInput.setText("");
            icClearText.setVisibility(View.GONE);
        });

        // Hiding the keyboard and clearing focus keeps the soft keyboard from reopening over the
        // results list.
        btnQuery.setOnClickListener( view -> {
            hideSoftKeyboard(view);
            View currView = NewRedemptionRecordsActivity.this.getCurrentFocus();
            if(currView != null){
                currView.clearFocus(); //Clear Focus
            }
            // A new query discards earlier results. The offset returns to 0, paging is re-enabled,
            // and a fresh list and adapter replace the old ones, so pages from a previous campaign
            // or filter never mix with this one.
            startIndex = 0;
            hasMoreData = true;
            records = new ArrayList<>();
            setRecordDataRecycler();
            searchRecordData();
        });

        // Pages load only when scrolling stops with the last row visible. Example: the first query
        // sends offset 0, the next stop at the bottom sends 10, then 20, until an empty page sets
        // hasMoreData to false.
        recyclerRedemptionData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // linearLayoutManager and adapter are created in init before any scrolling can
                // happen, and they are replaced together on each query.
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem == adapter.getItemCount() - 1) {
                    if(hasMoreData){
                        //Get more records
                        startIndex += 10;
                        searchRecordData();
                    }
                }
            }
        });
    }

    private void searchRecordData() {
        // Does nothing until campaigns are loaded, so a query pressed during the campaign fetch
        // sends no request.
        if (model.campaignItems != null && model.campaignItems.size() > 0) {
            CampaignItem currentCampaign = model.campaignItems.get(selectedPosition);
            String redeemType = currentCampaign.redeemType;
            // Prepay results are shown as decimals, and Stamp and Reward as integers. CheckIn and
            // OneRedeem leave the adapter's number type unchanged, and a redeem type not listed
            // here sends no request.
            switch (redeemType) {
                case "Prepay":
                    adapter.setNumberType(NewRedemptionRecordsAdapter.NUMBER_FLOAT);
                    searchCreditRecordData();
                    break;
                case "CheckIn":
                    searchCheckInRecordData();
                    break;
                case "OneRedeem":
                    searchOneRedeemRecordData();
                    break;
                case "Stamp":
                    adapter.setNumberType(NewRedemptionRecordsAdapter.NUMBER_INTEGER);
                    searchStampRecordData();
                    break;
                case "Reward":
                    adapter.setNumberType(NewRedemptionRecordsAdapter.NUMBER_INTEGER);
                    searchPointRecordData();
                    break;
            }
        }
    }

    /**
     * Each search method runs on its own thread and follows the same steps. HANDLER_SHOW_LOADING
     * is sent before the call and HANDLER_DISMISS_LOADING after it. The body is built from the
     * current keyword, dates and offset. A result is appended on success; otherwise HANDLER_FAIL
     * carries the error text.
     */
    private void searchCheckInRecordData() {
        new Thread( () -> {
            handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
            // Offset, keyword and date range are read when the thread runs, so the request uses
            // the state at that moment rather than at the click.
            QueryRecordDataBodyItem bodyItem = new QueryRecordDataBodyItem();
            bodyItem.startIndex = startIndex;
            // An empty keyword is left off the body instead of being sent as an empty string.
            if (etInput.getText().toString().length() > 0) {
                bodyItem.keyword = etInput.getText().toString();
            }
            SimpleDateFormat sdf;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sdf = new SimpleDateFormat(SERVER_TIME_FORMAT_WITH_ZONE);
            } else {
                sdf = new SimpleDateFormat(SERVER_TIME_FORMAT);
            }
            // Either bound can be omitted on its own, giving an open-ended range on that side.
            if (calendarStart != null) {
                bodyItem.fromRedeemAt = sdf.format(calendarStart.getTime());
            }
            if (calendarEnd != null) {
                bodyItem.toRedeemAt = sdf.format(calendarEnd.getTime());
            }

            Response response = ApiManager.searchCheckInRecordData(this, model.campaignItems.get(selectedPosition).campaignId,
                    new Gson().toJson(bodyItem));
            // The loading indicator is dismissed before the result is checked, so it closes on
            // both success and failure.
            handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
            // A null response item is the failure signal. The error text travels in message.obj
            // for the base handler to show.
            if (response.getResponseItem() != null) {
                RedeemRecordResponseItem responseItem = (RedeemRecordResponseItem) response.getResponseItem();
                addQueryResult(responseItem);
            } else {
                Message message = new Message();
                message.what = HANDLER_FAIL;
                message.obj = getString(R.string.failedToLoadPasses);
                handler.sendMessage(message);
            }
        }).start();
    }

    private void searchStampRecordData() {
        new Thread( () -> {
            // Same steps as searchCheckInRecordData. Only the ApiManager call differs.
            handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
            QueryRecordDataBodyItem bodyItem = new QueryRecordDataBodyItem();
            bodyItem.startIndex = startIndex;
            if (etInput.getText().toString().length() > 0) {
                bodyItem.keyword = etInput.getText().toString();
            }
            SimpleDateFormat sdf;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sdf = new SimpleDateFormat(SERVER_TIME_FORMAT_WITH_ZONE);
            } else {
                sdf = new SimpleDateFormat(SERVER_TIME_FORMAT);
            }
            if (calendarStart != null) {
                bodyItem.fromRedeemAt = sdf.format(calendarStart.getTime());
            }
            if (calendarEnd != null) {
                bodyItem.toRedeemAt = sdf.format(calendarEnd.getTime());
            }

            Response response = ApiManager.searchStampRecordData(this, model.campaignItems.get(selectedPosition).campaignId,
                    new Gson().toJson(bodyItem));
            handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
            if (response.getResponseItem() != null) {
                RedeemRecordResponseItem responseItem = (RedeemRecordResponseItem) response.getResponseItem();
                addQueryResult(responseItem);
            } else {
                Message message = new Message();
                message.what = HANDLER_FAIL;
                message.obj = getString(R.string.failedToLoadPasses);
                handler.sendMessage(message);
            }
        }).start();
    }

    private void searchCreditRecordData() {
        new Thread( () -> {
            // Same steps as searchCheckInRecordData, with the ApiManager call shown below.
            handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
            QueryRecordDataBodyItem bodyItem = new QueryRecordDataBodyItem();
            bodyItem.startIndex = startIndex;
            if (etInput.getText().toString().length() > 0) {
                bodyItem.keyword = etInput.getText().toString();
            }
            SimpleDateFormat sdf;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sdf = new SimpleDateFormat(SERVER_TIME_FORMAT_WITH_ZONE);
            } else {
                sdf = new SimpleDateFormat(SERVER_TIME_FORMAT);
            }
            if (calendarStart != null) {
                bodyItem.fromRedeemAt = sdf.format(calendarStart.getTime());
            }
            if (calendarEnd != null) {
                bodyItem.toRedeemAt = sdf.format(calendarEnd.getTime());
            }

            Response response = ApiManager.searchPointRecordData(this, model.campaignItems.get(selectedPosition).campaignId,
                    new Gson().toJson(bodyItem));
            handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
            if (response.getResponseItem() != null) {
                RedeemRecordResponseItem responseItem = (RedeemRecordResponseItem) response.getResponseItem();
                addQueryResult(responseItem);
            } else {
                Message message = new Message();
                message.what = HANDLER_FAIL;
                message.obj = getString(R.string.failedToLoadPasses);
                handler.sendMessage(message);
            }
        }).start();
    }

    private void searchPointRecordData() {
        new Thread( () -> {
            // Same steps as searchCheckInRecordData, using the point-record endpoint.
            handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
            QueryRecordDataBodyItem bodyItem = new QueryRecordDataBodyItem();
            bodyItem.startIndex = startIndex;
            if (etInput.getText().toString().length() > 0) {
                bodyItem.keyword = etInput.getText().toString();
            }
            SimpleDateFormat sdf;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sdf = new SimpleDateFormat(SERVER_TIME_FORMAT_WITH_ZONE);
            } else {
                sdf = new SimpleDateFormat(SERVER_TIME_FORMAT);
            }
            if (calendarStart != null) {
                bodyItem.fromRedeemAt = sdf.format(calendarStart.getTime());
            }
            if (calendarEnd != null) {
                bodyItem.toRedeemAt = sdf.format(calendarEnd.getTime());
            }

            Response response = ApiManager.searchPointRecordData(this, model.campaignItems.get(selectedPosition).campaignId,
                    new Gson().toJson(bodyItem));
            handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
            if (response.getResponseItem() != null) {
                RedeemRecordResponseItem responseItem = (RedeemRecordResponseItem) response.getResponseItem();
                addQueryResult(responseItem);
            } else {
                Message message = new Message();
                message.what = HANDLER_FAIL;
                message.obj = getString(R.string.failedToLoadPasses);
                handler.sendMessage(message);
            }
        }).start();
    }

    private void searchOneRedeemRecordData() {
        new Thread( () -> {
            // Same steps as searchCheckInRecordData, using the one-redeem endpoint.
            handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
            QueryRecordDataBodyItem bodyItem = new QueryRecordDataBodyItem();
            bodyItem.startIndex = startIndex;
            if (etInput.getText().toString().length() > 0) {
                bodyItem.keyword = etInput.getText().toString();
            }
            SimpleDateFormat sdf;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sdf = new SimpleDateFormat(SERVER_TIME_FORMAT_WITH_ZONE);
            } else {
                sdf = new SimpleDateFormat(SERVER_TIME_FORMAT);
            }
            if (calendarStart != null) {
                bodyItem.fromRedeemAt = sdf.format(calendarStart.getTime());
            }
            if (calendarEnd != null) {
                bodyItem.toRedeemAt = sdf.format(calendarEnd.getTime());
            }

            Response response = ApiManager.searchOneRedeemRecordData(this, model.campaignItems.get(selectedPosition).campaignId,
                    new Gson().toJson(bodyItem));
            handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
            if (response.getResponseItem() != null) {
                RedeemRecordResponseItem responseItem = (RedeemRecordResponseItem) response.getResponseItem();
                addQueryResult(responseItem);
            } else {
                Message message = new Message();
                message.what = HANDLER_FAIL;
                message.obj = getString(R.string.failedToLoadPasses);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Called from a worker thread, so all list and view changes are moved to the UI thread.
     */
    private void addQueryResult(RedeemRecordResponseItem responseItem) {
        runOnUiThread(() -> {
            // Any non-empty page keeps paging on, even one shorter than the 10 step used by the
            // scroll listener. Paging stops only after a later empty page.
            if(responseItem.records.size() > 0) {
                hasMoreData = true;
                layoutQueryResult.setVisibility(View.VISIBLE);
                records.addAll(responseItem.records);
                adapter.setRecords(records);
            } else {
                hasMoreData = false;
                // An empty page after earlier pages only stops paging, and the loaded rows stay.
                // An empty first page hides the result area and shows the no-data toast.
                if(records.size() == 0) {
                    layoutQueryResult.setVisibility(View.GONE);
                    adapter.setRecords(records);
                    Toast.makeText(this, R.string.query_no_more_data, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void init() {
        // getCampaigns and the toolbar code below dereference model at once, so this screen needs
        // the "pass" extra.
        model = (PassListItem) getIntent().getSerializableExtra("pass");
        getCampaigns();
        // The built-in title is hidden because the inflated toolbar view shows the pass name and a
        // fixed subtitle instead.
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View toolbarView = inflator.inflate(R.layout.layout_scanner_toolbar_view, null);
        TextView tvToolbarTitle = toolbarView.findViewById(R.id.tvTitle);
        TextView tvToolbarSubTitle = toolbarView.findViewById(R.id.tvSubTitle);
        if (model.name != null) {
            tvToolbarTitle.setText(model.name);
        }
        tvToolbarSubTitle.setText(R.string.queryRedemptionRecords);

        toolbar.addView(toolbarView);

        // Starts with an empty list so the scroll listener and searchRecordData always have an
        // adapter to work with.
        records = new ArrayList<>();
        setRecordDataRecycler();
    }

    /**
     * Creates a new adapter and layout manager each time, bound to the current records list. The
     * query button relies on this to drop old rows.
     */
    private void setRecordDataRecycler() {
        adapter = new NewRedemptionRecordsAdapter(this);
        adapter.setRecords(records);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerRedemptionData.setLayoutManager(linearLayoutManager);
        recyclerRedemptionData.setAdapter(adapter);
    }

    private void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.
                INPUT_METHOD_SERVICE);
        // getSystemService may return null, so the hide is skipped in that case.
        if (imm != null){
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Edits the range in a dialog working on temporary calendars. The chosen range reaches
     * calendarStart and calendarEnd only when confirm is pressed, so dismissing the dialog any
     * other way leaves the current filter as it was.
     */
    private void showDateSelectDialog() {
        View dateRangeView = LayoutInflater.from(NewRedemptionRecordsActivity.this).inflate(R.layout.dialog_date_query, null, false);
        SimpleDateFormat sdf = new SimpleDateFormat(SHOW_TIME_FORMAT);
        Calendar tmpCalenderStart;
        TextView tvDateStart = dateRangeView.findViewById(R.id.tvDateStart);
        FontIconView btnFontStart = dateRangeView.findViewById(R.id.btnFontStart);
        // An existing bound is cloned so that picks made in the dialog do not change the active
        // filter before confirm. Without a bound, the picker starts at the current time.
        if(calendarStart != null) {
            tvDateStart.setText(sdf.format(calendarStart.getTime()));
            btnFontStart.setText(getString(R.string.icon_font_x));
            tmpCalenderStart = (Calendar) calendarStart.clone();
        } else {
            tmpCalenderStart = Calendar.getInstance();
        }
        Calendar tmpCalenderEnd;
        TextView tvDateEnd = dateRangeView.findViewById(R.id.tvDateEnd);
        FontIconView btnFontEnd = dateRangeView.findViewById(R.id.btnFontEnd);
        if(calendarEnd != null) {
            tvDateEnd.setText(sdf.format(calendarEnd.getTime()));
            btnFontEnd.setText(getString(R.string.icon_font_x));
            tmpCalenderEnd = (Calendar) calendarEnd.clone();
        } else {
            tmpCalenderEnd = Calendar.getInstance();
        }

        // The start is moved to 00:00:00 and the end to 23:59:59 of their days, so a one-day range
        // covers the whole day. A pick from the date picker later replaces the whole instant with
        // the picker's value.
        tmpCalenderStart.set(Calendar.SECOND,0);
        tmpCalenderEnd.set(Calendar.SECOND, 59);
        tmpCalenderStart.set(Calendar.HOUR_OF_DAY, 0);
        tmpCalenderStart.set(Calendar.MINUTE, 0);
        tmpCalenderEnd.set(Calendar.HOUR_OF_DAY, 23);
        tmpCalenderEnd.set(Calendar.MINUTE, 59);

        DialogManager.DialogCallback startCallback = new DialogManager.DialogCallback() {
            public void onPostive(Object obj) {
                Calendar result = (Calendar)obj;
                // The temporary calendar object is updated in place, not replaced, because the
                // picker and confirm listeners captured this same object.
                tmpCalenderStart.setTimeInMillis(result.getTimeInMillis());
                tvDateStart.setText(sdf.format(tmpCalenderStart.getTime()));
                btnFontStart.setText(getString(R.string.icon_font_x));
            }

            public void onCancel(Object obj) {
            }

            public void onNegative(Object obj) {
            }
        };

        View.OnClickListener startListener = view -> {
            int viewId = view.getId();
            // The icon works as a toggle. With a date shown it clears the text and switches to the
            // down icon. With no date it falls through and opens the picker, just like a tap on
            // the row.
            if (viewId == R.id.btnFontStart) {
                // A set date is cleared by the icon; an empty one opens the picker
                if(!tvDateStart.getText().toString().isEmpty()) {
                    tvDateStart.setText("");
                    btnFontStart.setText(getString(R.string.icon_font_down));
                    return;
                }
            } else if (viewId != R.id.layoutDateStart) {
                return;
            }
            // The picker opens at the temporary value, so reopening it shows the last pick rather
            // than the saved filter.
            DialogManager.showDateDialog(NewRedemptionRecordsActivity.this, startCallback, tmpCalenderStart.getTimeInMillis(), false);
        };

        RelativeLayout dateStartLayout = dateRangeView.findViewById(R.id.layoutDateStart);
        dateStartLayout.setOnClickListener(startListener);
        btnFontStart.setOnClickListener(startListener);

        DialogManager.DialogCallback callback = new DialogManager.DialogCallback() {
            public void onPostive(Object obj) {
                Calendar result = (Calendar)obj;
                tmpCalenderEnd.setTimeInMillis(result.getTimeInMillis());
                tvDateEnd.setText(sdf.format(tmpCalenderEnd.getTime()));
                btnFontEnd.setText(getString(R.string.icon_font_x));
            }

            public void onCancel(Object obj) {
            }

            public void onNegative(Object obj) {
            }
        };

        // Same toggle rules as startListener, applied to the end date row and icon.
        View.OnClickListener listener = view -> {
            int viewId = view.getId();
            if (viewId == R.id.btnFontEnd) {
                if(!tvDateEnd.getText().toString().isEmpty()) {
                    tvDateEnd.setText("");
                    btnFontEnd.setText(getString(R.string.icon_font_down));
                    return;
                }
            } else if (viewId != R.id.layoutDateEnd) {
                return;
            }
            DialogManager.showDateDialog(NewRedemptionRecordsActivity.this, callback, tmpCalenderEnd.getTimeInMillis(), false);
        };

        RelativeLayout dateTimeLayout = dateRangeView.findViewById(R.id.layoutDateEnd);
        dateTimeLayout.setOnClickListener(listener);
        btnFontEnd.setOnClickListener(listener);

        Dialog dialog = DialogManager.createCustomizedDialog(NewRedemptionRecordsActivity.this, dateRangeView, true);

        Button btnDateConfirm = dateRangeView.findViewById(R.id.btnDateConfirm);
        btnDateConfirm.setOnClickListener(view -> {
            // The shown text decides which bound is kept. A bound cleared with the icon becomes
            // null even though its temporary calendar still holds a value.
            if(tvDateStart.getText().toString().isEmpty()) {
                calendarStart = null;
            } else {
                calendarStart = tmpCalenderStart;
            }
            if(tvDateEnd.getText().toString().isEmpty()) {
                calendarEnd = null;
            } else {
                calendarEnd = tmpCalenderEnd;
            }
            // With one bound missing, the result text keeps the separator and leaves that side
            // blank, for example "~ " followed only by the end date.
            if(calendarStart == null && calendarEnd == null) {
                tvDateResult.setText("");
                icClearDate.setVisibility(View.GONE);
            } else {
                String startDate = "";
                if(calendarStart != null) {
                    startDate = sdf.format(calendarStart.getTime());
                }

                String endDate = "";
                if(calendarEnd != null) {
                    endDate = sdf.format(calendarEnd.getTime());
                }

                icClearDate.setVisibility(View.VISIBLE);
                tvDateResult.setText(startDate + " ~ " + endDate);
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Clears the range and its display. Calendars already captured by an open dialog are not
     * affected.
     */
    private void clearDateResult() {
        calendarStart = null;
        calendarEnd = null;
        icClearDate.setVisibility(View.GONE);
        tvDateResult.setText("");
    }

    private void getCampaigns() {
        // Campaigns that came with the pass are used directly. Otherwise they are fetched by puid
        // on a worker thread and stored back on model, so searchRecordData can index them later.
        if(model.campaignItems == null || model.campaignItems.size() == 0) {
            new Thread(() -> {
                handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
                Response response = ApiManager.getCampaigns(this, model.puid);
                handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
                if (response.getResponseItem() != null) {
                    model.campaignItems = (List<CampaignItem>) response.getResponseItem();
                    // A successful call that returns no campaigns is reported with the same
                    // message as a failed call, and the spinner is then never filled.
                    if (model.campaignItems == null || model.campaignItems.size() <= 0) {
                        Message message = new Message();
                        message.what = HANDLER_FAIL;
                        message.obj = getString(R.string.error_load_campaign);
                        handler.sendMessage(message);
                    } else {
                        // The spinner is built through the handler so that it runs off the worker
                        // thread.
                        handler.post(() -> {
                            setCampaignsSpinner();
                        });

                    }
                } else {
                    Message message = new Message();
                    message.what = HANDLER_FAIL;
                    message.obj = getString(R.string.error_load_campaign);
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            setCampaignsSpinner();
        }
    }

    private void setCampaignsSpinner() {
        List<String> fieldList = new ArrayList<>();
        if(model != null && model.campaignItems != null) {
            for (CampaignItem campaignItem : model.campaignItems) {
                fieldList.add(campaignItem.name);
            }
        }

        // Resource id 0 is given because getView inflates its own layout and sets the name on it.
        // Only the drop-down rows use the resource set below.
        ArrayAdapter<String> fieldAdapter = new ArrayAdapter<String>(this, 0, fieldList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.query_spinner_layout, parent, false);
                }
                String campaignName = getItem(position);
                ((TextView)convertView.findViewById(R.id.tvFiledContent)).setText(campaignName);
                return convertView;
            }
        };
        fieldAdapter.setDropDownViewResource(R.layout.query_spinner_item);
        spnField.setAdapter(fieldAdapter);
        spnField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing campaign hides old results and clears the keyword and date range. The
                // record list itself is reset only by the next query.
                layoutQueryResult.setVisibility(View.GONE);
                selectedPosition = position;
                clearInputLayout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void clearInputLayout() {
        clearDateResult();
        etInput.setText("");
    }
}
