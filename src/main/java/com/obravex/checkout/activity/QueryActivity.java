/*
 * Shows the data records of one pass model and lets the user search them by barcode or by one of
 * the model's custom fields, loading results a page at a time. init reads the model from the
 * launching intent, binds the list adapter and fetches the model's field list on a worker thread.
 * On success, addCustomField fills the spinner with a barcode entry followed by each custom field,
 * keeping a parallel keys array. The search button resets paging and requests page 1. Scrolling to
 * the bottom requests further pages until a short page arrives. passes, pageNo, noData and the
 * search terms are shared by the UI listeners and the worker threads.
 */
package com.obravex.checkout.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obravex.checkout.R;
import com.obravex.checkout.adapter.PassDataAdapter;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.Response;
import com.obravex.checkout.api.bodyitem.QueryPassDataBodyItem;
import com.obravex.checkout.api.items.FieldItem;
import com.obravex.checkout.api.items.PassDataItem;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.api.items.PassModelItem;
import com.obravex.checkout.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class QueryActivity extends BaseActivity {

    private MenuItem menuItem;
    /**
     * Runs parallel to the spinner entries: index 0 is the "$barcode" sentinel and index i+1 is
     * the key of custom field i. addCustomField fills it.
     */
    private String[] keys;

    private Spinner dynamicFields;
    private EditText dynamicFieldValue;
    private Button searchPassBtn;
    private TextView count;
    private ListView passDataList;

    // Until the field list loads, or when it fails to load, a search goes by barcode, the
    // spinner's first entry.
    private String fieldToSearch = "$barcode";
    /**
     * Captured at button press, so later pages keep using the same value even if the text box is
     * edited afterwards.
     */
    private String valueToSearch;

    private PassListItem model;
    private PassDataAdapter passDataAdapter;
    /**
     * One-based page index. It is reset to 1 by each new search and incremented by the scroll
     * listener.
     */
    private int pageNo = 1;

    /**
     * Becomes true when a page returns fewer than 10 items, and then blocks scroll paging until
     * the next search resets it.
     */
    private boolean noData = false;

    /**
     * Accumulates every loaded page. Worker threads append to it, and the UI thread hands it to
     * the adapter.
     */
    private List<PassDataItem> passes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);

        // findViews must run before setListener and init, because both use the view fields it
        // assigns.
        initToolbar();
        findViews();
        setListener();
        init();
    }

    @Override
    protected void onHandleMessage(Message message) {
        // The base class sees every message first; only HANDLER_FAIL gets extra handling here.
        super.onHandleMessage(message);
        switch (message.what) {
            // HANDLER_FAIL carries its error text in obj and shows it in a dismiss-only dialog.
            case HANDLER_FAIL:
                createBaseDlg(message.obj.toString(), R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                break;
        }
    }

    private void findViews() {
        dynamicFields = findViewById(R.id.dynamicFields);
        dynamicFieldValue = findViewById(R.id.dynamicFieldValue);
        searchPassBtn = findViewById(R.id.searchPassBtn);

        count = findViewById(R.id.count);
        passDataList = findViewById(R.id.passDataList);

        count.setVisibility(View.GONE);
    }

    private void setListener() {
        dynamicFields.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position i indexes keys because both arrays were built in the same order.
                // Clearing the box keeps a value typed for one field from being sent for another.
                fieldToSearch = keys[i];
                dynamicFieldValue.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        searchPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new search starts from a clean state: the list and adapter are emptied, paging
                // returns to page 1, noData is cleared and the count is hidden before the first
                // request.
                valueToSearch = dynamicFieldValue.getText().toString();
                passes.clear();
                passDataAdapter.setPasses(passes);

                pageNo = 1;
                noData = false;
                count.setVisibility(View.GONE);
                searchPassData(model.puid, fieldToSearch, valueToSearch, pageNo);
                hideSoftKeyBoard();
            }
        });
        passDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(QueryActivity.CLIPBOARD_SERVICE);
                // Position i indexes the adapter's current list, and only that row's barcode is
                // copied.
                ClipData clip = ClipData.newPlainText("barcode", passDataAdapter.getPasses().get(i).barcode);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(QueryActivity.this, R.string.barcodeIsCopied, Toast.LENGTH_LONG).show();
            }
        });
        passDataList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Written by onScroll and read by onScrollStateChanged, so the next page loads only
            // once scrolling stops at the end of the list.
            boolean isBottom = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                LogUtil.d("status > " + scrollState);

                // For example, after a full first page of 10 rows, stopping at the bottom sets
                // pageNo to 2 and repeats the same field and value search.
                if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState
                        && !noData
                        && isBottom) {
                    pageNo++;
                    searchPassData(model.puid, fieldToSearch, valueToSearch, pageNo);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list returns here without touching isBottom. Otherwise, 0 == 0 + 0
                // would count as reaching the bottom.
                if (absListView.getAdapter() == null || totalItemCount == 0) {
                    return;
                }
                // The last row is visible when the two sides match, for example first 12, visible
                // 8, total 20.
                if (totalItemCount == firstVisibleItem + visibleItemCount) {
                    isBottom = true;
                } else {
                    isBottom = false;
                }
            }
        });
    }

    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(QueryActivity.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) { // verify if the soft keyboard is open
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void init() {
        LogUtil.d("init");

        // The intent must carry a PassListItem under "pass". Its puid is used by both requests and
        // its name becomes the title.
        model = (PassListItem) this.getIntent().getSerializableExtra("pass");

        passDataAdapter = new PassDataAdapter(this, model);
        passDataList.setAdapter(passDataAdapter);

        setTitle(model.name);

        // The field list arrives asynchronously. Until the spinner is filled, searches use the
        // default barcode field.
        getPassModel(model);
    }

    /**
     * Builds the request body from the chosen field. A "$barcode" key fills barcode and drops
     * customParam; any other key goes into customParam. In both cases an empty value leaves that
     * filter out.
     */
    private void searchPassData(final String modelPuid, final String key, final String value, final int pageNo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on a worker thread. The loading messages show and hide progress
                // through the handler, and UI changes go through runOnUiThread.
                handler.sendEmptyMessage(HANDLER_SHOW_LOADING);

                QueryPassDataBodyItem bodyItem = new QueryPassDataBodyItem();
                bodyItem.modelPuid = modelPuid;
                bodyItem.pageNo = pageNo;
                // "$barcode" is the same sentinel stored in keys[0] and used as the default
                // fieldToSearch.
                if (key.equals("$barcode")) {
                    bodyItem.customParam = null;
                    if (value == null || value.length() == 0) {
                        bodyItem.barcode = null;
                    } else {
                        bodyItem.barcode = value;
                    }
                } else {
                    bodyItem.customParam.key = key;
                    if (value == null || value.length() == 0) {
                        bodyItem.customParam = null;
                    } else {
                        bodyItem.customParam.value = value;
                    }
                }

                // Gson leaves null fields out of its JSON by default, so a dropped filter is
                // simply absent from the body.
                Response response = ApiManager.searchPassData(QueryActivity.this, new Gson().toJson(bodyItem));

                // The loader is dismissed before branching, so it hides on both success and
                // failure.
                handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);

                if (response.getResponseItem() != null) {
                    List<PassDataItem> passItems = (List<PassDataItem>) response.getResponseItem();
                    // A page shorter than 10 marks the last one. For example, 7 rows set noData,
                    // stop further paging and trigger the no-more-data toast.
                    if (passItems.size() < 10) {
                        noData = true;
                    }
                    // Appends rather than replaces, so scrolled pages build on earlier ones; only
                    // the search button clears the list.
                    passes.addAll(passItems);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The count view is shown only when at least one record has been
                            // loaded in total.
                            if (passes.size() > 0) {
                                count.setVisibility(View.VISIBLE);
                            } else {
                                count.setVisibility(View.GONE);
                            }
                            passDataAdapter.setPasses(passes);

                            if (noData) {
                                Toast.makeText(QueryActivity.this, R.string.noMoreData, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    // On failure the error text is passed to onHandleMessage, which shows it in a
                    // dialog.
                    Message msg = new Message();
                    msg.what = HANDLER_FAIL;
                    msg.obj = getString(R.string.failedToLoadPasses);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    private void getPassModel(final PassListItem passListItem) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(HANDLER_SHOW_LOADING);

                Response response = ApiManager.getPassModel(QueryActivity.this, passListItem.puid, true);

                handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);

                if (response.getResponseItem() != null) {
                    final PassModelItem item = (PassModelItem) response.getResponseItem();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // addCustomField touches the spinner, so it is posted to the UI
                            // thread.
                            addCustomField(item.getNonFixedField());
                        }
                    });
                } else {
                    Message msg = new Message();
                    msg.what = HANDLER_FAIL;
                    msg.obj = getString(R.string.failedToLoadPasses);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Stores the fields on the shared model object, which the adapter was also given. It then
     * builds the labels and keys arrays, each one longer than the field list; for example, 2
     * fields give length 3, with barcode at 0.
     */
    private void addCustomField(List<FieldItem> items) {
        model.modelFields = items;
        int count = items.size();
        String[] subValues = new String[count + 1];
        keys = new String[count + 1];

        String barcode = getResources().getString(R.string.enter_barcode);
        subValues[0] = barcode;
        keys[0] = "$barcode";
        for (int i = 0; i < count; i++) {
            FieldItem item = items.get(i);
            keys[i + 1] = item.key;
            // Fields without a label are shown in the spinner by their key.
            if (item.label == null || item.label.length() == 0) {
                subValues[i + 1] = item.key;
            } else {
                subValues[i + 1] = item.label;
            }
        }

        ArrayAdapter<String> fieldAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, subValues);
        fieldAdapter.setDropDownViewResource(R.layout.spinner_item);
        dynamicFields.setAdapter(fieldAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LogUtil.d("onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.query, menu);

        // The first item of the query menu is retitled to read close.
        menuItem = menu.getItem(0);
        menuItem.setTitle(R.string.close);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_right_btn:
                // Selecting this item closes the activity.
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
