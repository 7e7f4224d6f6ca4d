/*
 * Lets the user search the passes of one pass model, taken from the launching intent, either by
 * barcode text or by one of the model's custom fields, and shows the results as a paged list. On
 * start, a background thread loads the model's fields, which then fill the field spinner. Picking
 * a spinner entry shows a text, number-range or date-range input and records dataType and
 * selectedPosition. The query button resets paging and calls searchPassData, which builds a
 * request body from those inputs and appends each returned page to passes on the UI thread.
 * Scrolling to the last row while hasMoreData holds asks for the next page the same way.
 */
package com.obravex.checkout.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obravex.checkout.R;
import com.obravex.checkout.adapter.NewPassDataAdapter;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.Response;
import com.obravex.checkout.api.bodyitem.QueryPassDataBodyItem;
import com.obravex.checkout.api.items.FieldItem;
import com.obravex.checkout.api.items.PassDataItem;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.api.items.PassModelItem;
import com.obravex.checkout.dialog.DialogManager;
import com.obravex.checkout.manager.SysManager;
import com.shamanland.fonticon.FontIconView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Network calls run on plain threads. Results come back through runOnUiThread, and loading and
 * failure states go through the inherited handler.
 */
public class NewQueryActivity extends BaseActivity {

    /**
     * Chosen date bounds. Null means that side of the range is not set, and searchPassData then
     * leaves it out of the request.
     */
    private Calendar calendarStart, calendarEnd;
    private NewPassDataAdapter adapter;
    /**
     * Pass model read from the intent extra "pass". Its puid keys both the model request and the
     * search request.
     */
    private PassListItem model;
    /**
     * Fields of the model once getPassModel returns, and null until then. Spinner position p above
     * 0 maps to fieldItems.get(p - 1).
     */
    private List<FieldItem> fieldItems;
    /**
     * All rows fetched for the current query. Each page is appended, and the same list is handed
     * back to the adapter.
     */
    List<PassDataItem> passes;
    /**
     * Becomes false once a page comes back empty, which stops the scroll listener from asking for
     * more.
     */
    private boolean hasMoreData;
    /**
     * pageNo starts at 1 for each query. selectedPosition 0 is the fixed first spinner entry.
     * floatPrecision is the number of digits kept after the point. dataType holds the DATA_TYPE
     * constant last passed to setInputLayout.
     */
    private int pageNo, selectedPosition, floatPrecision, dataType;
    private LinearLayoutManager linearLayoutManager;

    private Spinner spnField;
    private LinearLayout layoutDateInput, layoutPointInput, layoutTextInput;
    private LinearLayout layoutQueryResult;
    private RelativeLayout layoutDateResult;
    private TextView tvDateSelect, tvDateResult;
    private FontIconView icClearDate, icClearText;
    private Button btnQuery;
    private EditText editText, edtBegin, edtEnd;
    private RecyclerView recyclerPassData;

    /**
     * Input kinds chosen per field in the spinner listener. DATE and DATETIME share one input
     * layout and differ only in the picker and the display format.
     */
    private final int DATA_TYPE_TEXT = 0;
    private final int DATA_TYPE_DECIMAL = 1;
    private final int DATA_TYPE_DATE = 2;
    private final int DATA_TYPE_DATETIME = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newquery);

        initToolbarWithBack();

        // findView must run first, because setListener and init both dereference the views it
        // assigns.
        findView();
        setListener();
        init();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.change, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The change item opens the redemption records for the same model and closes this screen.
        // Any other item goes to the default handling.
        if (item.getItemId() == R.id.menu_change) {
            SysManager.gotoRedemptionRecordsActivity(this, model);
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void findView() {

        spnField = findViewById(R.id.spnField);
        layoutDateInput = findViewById(R.id.layoutDateInput);
        layoutPointInput = findViewById(R.id.layoutPointInput);
        layoutTextInput = findViewById(R.id.layoutTextInput);
        layoutQueryResult = findViewById(R.id.layoutQueryResult);
        layoutDateResult = findViewById(R.id.layoutDateResult);
        tvDateSelect = findViewById(R.id.tvDateSelect);
        tvDateResult = findViewById(R.id.tvDateResult);
        icClearDate = findViewById(R.id.icClearDate);
        icClearText = findViewById(R.id.icClearText);
        btnQuery = findViewById(R.id.btnQuery);
        editText = findViewById(R.id.editText);
        edtBegin = findViewById(R.id.edtBegin);
        edtEnd = findViewById(R.id.edtEnd);
        recyclerPassData = findViewById(R.id.recyclerPassData);
    }

    private void setListener() {
        // Both the empty prompt and the shown result open the range dialog. dataType decides
        // whether the dialog also asks for the time.
        tvDateSelect.setOnClickListener(v -> {
            showDateSelectDialog(dataType == DATA_TYPE_DATETIME);
        });
        tvDateResult.setOnClickListener(v -> {
            showDateSelectDialog(dataType == DATA_TYPE_DATETIME);
        });

        icClearDate.setOnClickListener(v -> {
            clearDateResult();
        });

        // Clearing the text also fires the text watcher, which would hide the icon as well.
        icClearText.setOnClickListener(v -> {
            editText.setText("");
            icClearText.setVisibility(View.GONE);
        });

        btnQuery.setOnClickListener(v -> {

            // Hides the keyboard, then clears focus from whichever view held it.
            hideSoftKeyboard(v);

            View view = this.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }

            // Only number ranges are checked, and only when both bounds are filled; a range with
            // one open side is sent as it is. For begin "10" and end "5", 5 < 10, so the alert
            // shows and no request goes out.
            if (dataType == DATA_TYPE_DECIMAL) {
                String begin = edtBegin.getText().toString();
                String end = edtEnd.getText().toString();
                if (!begin.isEmpty() && !end.isEmpty()) {
                    boolean badRange;
                    try {
                        badRange = Float.parseFloat(end) < Float.parseFloat(begin);
                    } catch (NumberFormatException e) {
                        // A bound that is no number, such as a lone "-", is refused the same way.
                        badRange = true;
                    }

                    if (badRange) {
                        Dialog dialog = DialogManager.createDialog(this,
                                getString(R.string.query_point_value_error),
                                getString(R.string.query_point_alert_meg),
                                getString(R.string.query_point_msg_ok),
                                (dialog1, which) -> {
                                },
                                null,
                                null,
                                false,
                                dialog2 -> {
                                });

                        dialog.show();
                        return;
                    }
                }
            }

            // A new query starts at page 1 with an empty list and a new adapter, so rows from an
            // earlier query are dropped.
            pageNo = 1;
            hasMoreData = true;
            passes = new ArrayList<>();
            setPassDataRecycler();

            searchPassData();
        });

        // Shows the clear icon only while the text field holds text.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    icClearText.setVisibility(View.VISIBLE);
                } else {
                    icClearText.setVisibility(View.GONE);
                }
            }
        });

        // Each range field gets its own watcher, so each keeps its own lastAccepted.
        setPointTextWatcher(edtBegin);
        setPointTextWatcher(edtEnd);

        // When scrolling stops with the last row visible, the next page is requested. pageNo is
        // raised before the call. The adapter and layout manager are read from the fields, so this
        // listener follows whichever ones setPassDataRecycler built last.
        recyclerPassData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (linearLayoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                        if (!hasMoreData) return;
                        pageNo++;
                        searchPassData();
                    }
                }
            }
        });
    }

    /**
     * Cleans up a number typed into a range field as it changes. It uses the floatPrecision value
     * current at each edit, which the spinner listener sets when a field is chosen.
     */
    private void setPointTextWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            private String lastAccepted = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String content = editable.toString();
                int len = content.length();
                // The rules below reject a bad edit by putting back lastAccepted, the last accepted
                // text of this field. Examples: typing "05" restores "0", "-07" restores "-0", and
                // "-." or a leading "." is refused. The replace fires this watcher again, but the restored
                // text passes and ends the loop.
                if (len > 1 && content.startsWith("0") && !content.startsWith("0.")) {
                    // 第一位為保留的0，但第二個之後不能是0
                    editable.replace(0, len, lastAccepted);
                } else if (len > 2 && content.startsWith("-0") && !content.startsWith("-0.")) {
                    // 第一位為保留的-0，但-0後面不能有數字
                    editable.replace(0, len, lastAccepted);
                } else if (content.startsWith("-.")) {
                    // 不能是-.
                    editable.replace(0, len, lastAccepted);
                } else if (content.startsWith(".")) {
                    // 不能以.開頭
                    editable.replace(0, len, lastAccepted);
                } else {
                    // 找出小數點的位置
                    int pos = content.indexOf(".");
                    // Trims extra decimals. With floatPrecision 2 and "12.345": pos is 2 and len
                    // is 6; since 2 + 2 < 5, delPos is 5 and the text becomes "12.34". With
                    // precision 3, "1.2345" becomes "1.234".
                    if (content.contains(".")) {
                        if (pos + floatPrecision < len - 1) {
                            // 保留precision位小數
                            int delPos = pos + (floatPrecision + 1);
                            // delete fires this watcher once more. The shortened text passes every
                            // rule and is stored below.
                            editable.delete(delPos, len);
                        }
                    }
                }
                // 保留上一次的內容
                lastAccepted = editable.toString();
            }
        });
    }

    /**
     * The window token comes from the clicked view, which belongs to this activity's window.
     */
    private void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the start and end pickers. isTime adds hour and minute to both the pickers and the
     * shown format.
     */
    private void showDateSelectDialog(boolean isTime) {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_date_query, null, false);

        // This is the display format only; searchPassData formats the request with its own
        // pattern.
        SimpleDateFormat sdf;
        if (isTime) {
            sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        } else {
            sdf = new SimpleDateFormat("yyyy/MM/dd");
        }
        TextView tvDateStart = layout.findViewById(R.id.tvDateStart);
        FontIconView btnFontStart = layout.findViewById(R.id.btnFontStart);
        Calendar tmpCalenderStart;
        // Edits act on copies; only Confirm moves them into calendarStart and calendarEnd.
        if (calendarStart != null) {
            tvDateStart.setText(sdf.format(calendarStart.getTime()));
            btnFontStart.setText(getString(R.string.icon_font_x));
            tmpCalenderStart = (Calendar) calendarStart.clone();
        } else {
            // With no bound set yet, the picker starts at the current time. That side stays empty
            // until a date is actually picked, so confirming without picking still gives null.
            tmpCalenderStart = Calendar.getInstance();
        }

        TextView tvDateEnd = layout.findViewById(R.id.tvDateEnd);
        FontIconView btnFontEnd = layout.findViewById(R.id.btnFontEnd);
        Calendar tmpCalenderEnd;
        if (calendarEnd != null) {
            tvDateEnd.setText(sdf.format(calendarEnd.getTime()));
            btnFontEnd.setText(getString(R.string.icon_font_x));
            tmpCalenderEnd = (Calendar) calendarEnd.clone();
        } else {
            tmpCalenderEnd = Calendar.getInstance();
        }

        // Start is set to the first second of its minute and end to the last. For dates without
        // time, start also becomes 00:00 and end 23:59, so a date range covers both whole days.
        tmpCalenderStart.set(Calendar.SECOND, 0);
        tmpCalenderEnd.set(Calendar.SECOND, 59);
        if (!isTime) {
            tmpCalenderStart.set(Calendar.HOUR_OF_DAY, 0);
            tmpCalenderStart.set(Calendar.MINUTE, 0);
            tmpCalenderEnd.set(Calendar.HOUR_OF_DAY, 23);
            tmpCalenderEnd.set(Calendar.MINUTE, 59);
        }

        // A picked date replaces the start copy and is shown. Negative and cancel leave the copy
        // as it was.
        DialogManager.DialogCallback startCallback = new DialogManager.DialogCallback() {
            @Override
            public void onPostive(Object result) {
                tmpCalenderStart.setTimeInMillis(((Calendar) result).getTimeInMillis());
                tvDateStart.setText(sdf.format(tmpCalenderStart.getTime()));
                btnFontStart.setText(getString(R.string.icon_font_x));
            }

            @Override
            public void onNegative(Object result) {
            }

            @Override
            public void onCancel(Object result) {
            }
        };


        // The icon works two ways. With a date shown, it clears that date and turns back into the
        // down icon. With none shown, the switch falls through to the row's case, so the icon
        // opens the picker just as the row does.
        View.OnClickListener startDateClickListener = v -> {
            switch (v.getId()) {
                case R.id.btnFontStart:
                    if (!tvDateStart.getText().toString().isEmpty()) {
                        tvDateStart.setText("");
                        btnFontStart.setText(getString(R.string.icon_font_down));
                        break;
                    }
                case R.id.layoutDateStart:
                    // The picker opens at the copy's time, which is either the last picked value
                    // or the default set above.
                    DialogManager.showDateDialog(NewQueryActivity.this, startCallback, tmpCalenderStart.getTimeInMillis(), isTime);
                    break;
            }
        };
        RelativeLayout layoutDateStart = layout.findViewById(R.id.layoutDateStart);
        layoutDateStart.setOnClickListener(startDateClickListener);
        btnFontStart.setOnClickListener(startDateClickListener);


        // Works the same as the start callback, but for the end copy.
        DialogManager.DialogCallback endCallback = new DialogManager.DialogCallback() {
            @Override
            public void onPostive(Object result) {
                tmpCalenderEnd.setTimeInMillis(((Calendar) result).getTimeInMillis());
                tvDateEnd.setText(sdf.format(tmpCalenderEnd.getTime()));
                btnFontEnd.setText(getString(R.string.icon_font_x));
            }

            @Override
            public void onNegative(Object result) {
            }

            @Override
            public void onCancel(Object result) {
            }
        };

        // Mirrors the start listener, including the fall-through when no end date is shown.
        View.OnClickListener endDateClickListener = v -> {
            switch (v.getId()) {
                case R.id.btnFontEnd:
                    if (!tvDateEnd.getText().toString().isEmpty()) {
                        tvDateEnd.setText("");
                        btnFontEnd.setText(getString(R.string.icon_font_down));
                        break;
                    }
                case R.id.layoutDateEnd:
                    DialogManager.showDateDialog(NewQueryActivity.this, endCallback, tmpCalenderEnd.getTimeInMillis(), isTime);
                    break;
            }
        };
        RelativeLayout layoutDateEnd = layout.findViewById(R.id.layoutDateEnd);
        layoutDateEnd.setOnClickListener(endDateClickListener);
        btnFontEnd.setOnClickListener(endDateClickListener);

        Dialog dialog = DialogManager.createCustomizedDialog(this, layout, true);

        Button btnDateConfirm = layout.findViewById(R.id.btnDateConfirm);
        // Confirm commits only the sides that still show text, so a side cleared after picking
        // becomes null. With only a start set, the summary reads the start, then " ~ ", and
        // nothing after it.
        btnDateConfirm.setOnClickListener(v -> {
            if (tvDateStart.getText().toString().isEmpty()) {
                calendarStart = null;
            } else {
                // The copy itself is stored, not a clone. The next opening clones it again, so
                // edits made then still stay off the committed value until Confirm.
                calendarStart = tmpCalenderStart;
            }
            if (tvDateEnd.getText().toString().isEmpty()) {
                calendarEnd = null;
            } else {
                calendarEnd = tmpCalenderEnd;
            }
            if (calendarStart == null && calendarEnd == null) {
                tvDateResult.setText("");
                icClearDate.setVisibility(View.GONE);
            } else {
                String begin = "", end = "";
                if (calendarStart != null) {
                    begin = sdf.format(calendarStart.getTime());
                }
                if (calendarEnd != null) {
                    end = sdf.format(calendarEnd.getTime());
                }

                icClearDate.setVisibility(View.VISIBLE);
                tvDateResult.setText(begin + " ~ " + end);
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Reads the model from the intent, starts the field load, puts the model name in the toolbar
     * and builds an empty list.
     */
    private void init() {
        selectedPosition = 0;
        model = (PassListItem) getIntent().getSerializableExtra("pass");
        // The load finishes through runOnUiThread, which cannot run before this UI-thread method
        // returns, so adapter is assigned by then.
        getPassModel(model);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View headlineView = LayoutInflater.from(this).inflate(R.layout.layout_scanner_toolbar_view, null);
        TextView tvTitle = headlineView.findViewById(R.id.tvTitle);
        TextView tvSubTitle = headlineView.findViewById(R.id.tvSubTitle);

        // A null name leaves the title view's text as inflated.
        if (model.name != null) {
            tvTitle.setText(model.name);
        }
        tvSubTitle.setText(R.string.queryPass);
        toolbar.addView(headlineView);

        passes = new ArrayList<>();
        setPassDataRecycler();
    }

    /**
     * Builds a fresh adapter and layout manager over the current fieldItems and passes. Callers
     * replace passes first when they want an empty list.
     */
    private void setPassDataRecycler() {
        adapter = new NewPassDataAdapter(this);
        adapter.setFieldItems(fieldItems);
        adapter.setPass(passes);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerPassData.setLayoutManager(linearLayoutManager);
        recyclerPassData.setAdapter(adapter);
    }

    /**
     * Empties and hides all three input kinds. setInputLayout then shows only the one the new
     * field needs.
     */
    private void clearInputLayout() {
        clearDateResult();
        layoutDateInput.setVisibility(View.GONE);

        edtBegin.setText("");
        edtEnd.setText("");
        layoutPointInput.setVisibility(View.GONE);

        editText.setText("");
        layoutTextInput.setVisibility(View.GONE);
    }

    /**
     * Drops the committed range and its summary, so the next dialog starts again from the
     * defaults.
     */
    private void clearDateResult() {
        calendarStart = null;
        calendarEnd = null;
        icClearDate.setVisibility(View.GONE);
        tvDateResult.setText("");
    }

    /**
     * Records type for the query and the date dialog. A value outside the four constants shows no
     * input.
     */
    private void setInputLayout(int type) {
        dataType = type;
        switch (type) {
            case DATA_TYPE_TEXT:
                layoutTextInput.setVisibility(View.VISIBLE);
                break;
            case DATA_TYPE_DECIMAL:
                layoutPointInput.setVisibility(View.VISIBLE);
                break;
            case DATA_TYPE_DATE:
            case DATA_TYPE_DATETIME:
                layoutDateInput.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds the spinner entries: a fixed first entry for the barcode search, then one per field.
     * Each field uses its label, or its key when the label is null or empty.
     */
    private void setFieldSpinner() {
        // 將欄位的Label或Key加入Spinner
        List<String> fieldList = new ArrayList<>();
        fieldList.add(getResources().getString(R.string.query_barcod_nfc_field));
        for (FieldItem item : fieldItems) {
            if (item.label != null && !item.label.isEmpty()) {
                fieldList.add(item.label);
            } else {
                fieldList.add(item.key);
            }
        }

        // Resource 0 is passed because getView inflates its own row for the closed spinner. The
        // drop-down rows use query_spinner_item.
        ArrayAdapter<String> fieldAdapter = new ArrayAdapter<String>(this, 0, fieldList) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.query_spinner_layout, parent, false);
                }

                String item = getItem(position);
                TextView tvFiledContent = convertView.findViewById(R.id.tvFiledContent);
                tvFiledContent.setText(item);

                return convertView;
            }
        };
        fieldAdapter.setDropDownViewResource(R.layout.query_spinner_item);
        spnField.setAdapter(fieldAdapter);
        // Each selection hides the old results and wipes every input before showing the one for
        // the new field, so values typed for another field are not sent with it.
        spnField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                layoutQueryResult.setVisibility(View.GONE);
                selectedPosition = position;
                clearInputLayout();

                if (position == 0) {
                    setInputLayout(DATA_TYPE_TEXT);
                } else {
                    // The type checks run in order: numberStyle wins over currencyCode, which wins
                    // over dateStyle. A field with none of them is treated as text.
                    FieldItem item = fieldItems.get(position - 1);

                    if (item.numberStyle != null) {
                        // These two keys accept whole numbers only, with no sign or point. Other
                        // number fields accept both.
                        if (item.key.equals("$POINT") || item.key.equals("$SECONDARY_POINT")) {
                            edtBegin.setInputType(InputType.TYPE_CLASS_NUMBER);
                            edtEnd.setInputType(InputType.TYPE_CLASS_NUMBER);
                        } else {
                            // TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL | TYPE_NUMBER_FLAG_SIGNED
                            edtBegin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            edtEnd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        }


                        // Set here, before any typing, because the range watchers read it on each
                        // edit.
                        floatPrecision = 3;
                        setInputLayout(DATA_TYPE_DECIMAL);
                    } else if (item.currencyCode != null) {
                        // $CREDIT accepts decimals but no minus sign. Other currency fields accept
                        // both, and all keep two decimals.
                        if (item.key.equals("$CREDIT")) {
                            edtBegin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            edtEnd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        } else {
                            edtBegin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            edtEnd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        }
                        floatPrecision = 2;
                        setInputLayout(DATA_TYPE_DECIMAL);
                    } else if (item.dateStyle != null) {
                        // A missing timeStyle or "PKDateStyleNone" means a date without time.
                        if (item.timeStyle == null || item.timeStyle.equals("PKDateStyleNone")) {
                            setInputLayout(DATA_TYPE_DATE);
                        } else {
                            setInputLayout(DATA_TYPE_DATETIME);
                        }
                    } else {
                        // STRING TYPE
                        setInputLayout(DATA_TYPE_TEXT);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Fetches the model's fields on a worker thread, then fills the adapter and spinner on the UI
     * thread. A failed load leaves fieldItems unset and sends the failure text instead.
     */
    private void getPassModel(PassListItem item) {
        new Thread(() -> {

            // The loading messages wrap the request on the handler. HANDLER_FAIL carries the
            // error text in obj.
            handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
            Response response = ApiManager.getPassModel(this, item.puid, true);
            handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);

            if (response.getResponseItem() != null) {
                PassModelItem passModelItem = (PassModelItem) response.getResponseItem();
                // Assigned on the worker thread and read by the UI-thread task posted right after.
                fieldItems = passModelItem.getNonFixedField();
                runOnUiThread(() -> {
                    adapter.setFieldItems(fieldItems);
                    setFieldSpinner();
                });
            } else {
                Message message = new Message();
                message.what = HANDLER_FAIL;
                message.obj = getString(R.string.failedToLoadPasses);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Builds the request body from the inputs as they are at the time of the call, so a later page
     * uses whatever they hold then. The request itself runs on a worker thread. Inputs left empty
     * are not set on the body.
     */
    private void searchPassData() {
        QueryPassDataBodyItem bodyItem = new QueryPassDataBodyItem();
        bodyItem.modelPuid = model.puid;
        bodyItem.pageNo = pageNo;

        if (selectedPosition == 0) {
            String barcode = editText.getText().toString();
            if (barcode.length() > 0) {
                bodyItem.barcode = barcode;
            }
            // The barcode search sends no custom parameter; Gson's default settings leave a null
            // field out of the JSON.
            bodyItem.customParam = null;
        } else {
            FieldItem item = fieldItems.get(selectedPosition - 1);
            // customParam is filled in place, on the object the body item already holds.
            bodyItem.customParam.key = item.key;
            switch (dataType) {
                case DATA_TYPE_TEXT:
                    bodyItem.customParam.type = "string";
                    String value = editText.getText().toString();
                    if (value.length() > 0) {
                        bodyItem.customParam.value = value;
                    }
                    break;
                case DATA_TYPE_DECIMAL:
                    bodyItem.customParam.type = "decimal";
                    String begin = edtBegin.getText().toString();
                    if (begin.length() > 0) {
                        bodyItem.customParam.beginValue = begin;
                    }

                    String end = edtEnd.getText().toString();
                    if (end.length() > 0) {
                        bodyItem.customParam.endValue = end;
                    }

                    break;
                case DATA_TYPE_DATE:
                case DATA_TYPE_DATETIME:
                    SimpleDateFormat sdf;
                    // The XXX zone-offset letter is used only from Android N on. Earlier builds
                    // send the local time with no offset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                    } else {
                        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    }
                    bodyItem.customParam.type = "date";
                    if (calendarStart != null) {
                        bodyItem.customParam.beginDt = sdf.format(calendarStart.getTime());
                    }

                    if (calendarEnd != null) {
                        bodyItem.customParam.endDt = sdf.format(calendarEnd.getTime());
                    }
                    break;
            }
        }

        new Thread(() -> {

            handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
            Response response = ApiManager.searchPassData(this, new Gson().toJson(bodyItem));
            handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);

            // A page with rows is appended and keeps paging on, while an empty page stops it. Only
            // when the query found nothing at all are the results hidden and the toast shown. An
            // empty later page leaves the list as it is.
            if (response.getResponseItem() != null) {
                final List<PassDataItem> items = (List<PassDataItem>) response.getResponseItem();

                runOnUiThread(() -> {
                    if (items.size() > 0) {
                        hasMoreData = true;
                        layoutQueryResult.setVisibility(View.VISIBLE);
                        passes.addAll(items);
                        adapter.setPass(passes);
                    } else {
                        hasMoreData = false;
                        if (passes.size() == 0) {
                            layoutQueryResult.setVisibility(View.GONE);
                            adapter.setPass(passes);
                            Toast.makeText(this, R.string.query_no_more_data, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // A failed request sends the failure text through the handler and leaves pageNo
                // and hasMoreData as they were.
                Message message = new Message();
                message.what = HANDLER_FAIL;
                message.obj = getString(R.string.failedToLoadPasses);
                handler.sendMessage(message);
            }
        }).start();
    }
}
