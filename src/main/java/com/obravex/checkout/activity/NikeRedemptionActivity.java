/*
 * Collects a purchase amount entered twice and a photo of the bill, then posts them with member
 * and pass identifiers as a multipart form and shows a result dialog. onCreate binds the views,
 * attaches listeners and then runs init, which reads the intent extras and creates the
 * PhotoManager. The photo comes back through onActivityResult into onResult, which sets hasImage
 * and photoPath. The submit button starts uploadMemberOder only when both amounts parse to the
 * same float and hasImage is true. The upload runs on a background thread and returns to the UI
 * thread for the dialog, whose close button finishes the activity.
 */
package com.obravex.checkout.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obravex.checkout.R;
import com.obravex.checkout.manager.PhotoManager;
import com.obravex.checkout.manager.PrefManager;
import com.obravex.checkout.utils.LogUtil;
import com.obravex.checkout.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NikeRedemptionActivity extends BaseActivity implements PhotoManager.OnResultCallback {

    /**
     * Read from the system property checkout.brandApiUrl, with a built-in default when that
     * property is unset; it goes through StringUtil.encodeUrl before the connection is opened.
     */
    private final String NIKE_API_URL = System.getProperty("checkout.brandApiUrl", "https://api.brand.example/brandapi/memberOrderStatistics");
    /**
     * Fixed per activity instance from its creation time. The same value must appear in the
     * Content-Type header and in every part delimiter written by addParameter and
     * uploadMemberOder, or the server cannot split the body into parts.
     */
    private final String BOUNDARY = "brand_upload_" + System.currentTimeMillis();
    private PhotoManager photoManager;

    private EditText edtAmount;
    private EditText edtAmountConfirm;
    private TextView tvAmountMsg;
    private ImageView imgVerticalBill;
    private ImageView imgHorizontalBill;
    private RelativeLayout layoutUpload;
    private ConstraintLayout layoutVerticalBill;
    private ConstraintLayout layoutHorizontalBill;
    private ImageButton btnVerticalBillCancel;
    private ImageButton btnHorizontalBillCancel;
    private Button btnCancelNikeRedemption;
    private Button btnNikeRedemption;

    private String passId;
    private String barcode;
    private String campaignName;
    /**
     * Path of the last photo delivered to onResult; the file is read from disk only when the
     * upload runs.
     */
    private String photoPath;

    /**
     * True from onResult until either cancel button is tapped; submission is blocked while it is
     * false.
     */
    private boolean hasImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nike_redemption);
        initToolbarWithBack();
        findView();
        setListener();
        init();
    }

    private void findView() {
        edtAmount = findViewById(R.id.edtAmount);
        edtAmountConfirm = findViewById(R.id.edtAmountConfirm);
        tvAmountMsg = findViewById(R.id.tvAmountMsg);
        layoutUpload = findViewById(R.id.layoutUpload);
        imgVerticalBill = findViewById(R.id.imgVerticalBill);
        imgHorizontalBill = findViewById(R.id.imgHorizontalBill);
        layoutVerticalBill = findViewById(R.id.layoutVerticalBill);
        layoutHorizontalBill = findViewById(R.id.layoutHorizontalBill);
        btnVerticalBillCancel = findViewById(R.id.btnVerticalBillCancel);
        btnHorizontalBillCancel = findViewById(R.id.btnHorizontalBillCancel);
        btnCancelNikeRedemption = findViewById(R.id.btnCancelNikeRedemption);
        btnNikeRedemption = findViewById(R.id.btnNikeRedemption);
    }

    private void setListener() {
        // Shared by both amount fields and rerun on each layout pass, so the mismatch message
        // follows typing. The message is cleared when the confirm field is empty or the two
        // strings are identical. Otherwise the values are compared as floats, so "5" and "5.0"
        // count as equal. A non-empty confirm field with an empty first field shows the mismatch
        // message.
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = () -> {
            String inputAmount1 = edtAmount.getText().toString();
            String inputAmount2 = edtAmountConfirm.getText().toString();
            if (inputAmount2.isEmpty() || inputAmount1.equals(inputAmount2)) {
                tvAmountMsg.setText("");
            } else if (!inputAmount1.isEmpty()) {
                float float1 = Float.parseFloat(inputAmount1);
                float float2 = Float.parseFloat(inputAmount2);
                if (float1 == float2) {
                    // input is valid
                    tvAmountMsg.setText("");
                } else {
                    tvAmountMsg.setText(getString(R.string.nike_redemption_inconsistent_amount));
                }
            } else {
                tvAmountMsg.setText(getString(R.string.nike_redemption_inconsistent_amount));
            }
        };
        edtAmount.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        edtAmountConfirm.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        // The watchers restrict what can be typed; the layout listener above only reports a
        // mismatch.
        setTextWatcher(edtAmount);
        setTextWatcher(edtAmountConfirm);

        // The photo comes back through onActivityResult, which hands it to PhotoManager, and then
        // through onResult.
        layoutUpload.setOnClickListener(v -> photoManager.getPhotoFromCamera());
        // Each cancel hides its own preview and shows the upload area again. Clearing hasImage
        // blocks submission until a new photo arrives; photoPath keeps its old value.
        btnVerticalBillCancel.setOnClickListener(v -> {
            layoutUpload.setVisibility(View.VISIBLE);
            layoutVerticalBill.setVisibility(View.GONE);
            hasImage = false;
        });
        btnHorizontalBillCancel.setOnClickListener(v -> {
            layoutUpload.setVisibility(View.VISIBLE);
            layoutHorizontalBill.setVisibility(View.GONE);
            hasImage = false;
        });
        btnCancelNikeRedemption.setOnClickListener(v -> finish());
        btnNikeRedemption.setOnClickListener(v ->
        {
            // Focus is cleared and the keyboard hidden on every tap, whether or not the checks
            // below let the upload start.
            View view = NikeRedemptionActivity.this.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
            hideSoftKeyboard(v);

            String inputAmount1 = edtAmount.getText().toString();
            String inputAmount2 = edtAmountConfirm.getText().toString();
            // An empty field, differing amounts or a missing photo make the tap do nothing
            // further; no message is shown here.
            if (!inputAmount1.isEmpty() && !inputAmount2.isEmpty()) {
                float float1 = Float.parseFloat(inputAmount1);
                float float2 = Float.parseFloat(inputAmount2);
                if (float1 == float2 && hasImage) {
                    uploadMemberOder();
                }
            }
        });
    }

    /**
     * lastAccepted holds the last accepted text, and a rejected edit is reverted to it. A leading
     * zero must be followed by a dot ("05" reverts, "0.5" stays). A leading dot reverts. Editing the
     * Editable here fires afterTextChanged again with the corrected text, which then passes.
     */
    private void setTextWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            private String lastAccepted = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String content = editable.toString();
                int posDot = content.indexOf(".");
                int length = content.length();
                // A lone "0" has length 1 and passes, so the user can type "0" and then ".".
                if (length > 1 && content.startsWith("0") && !content.startsWith("0.")) {
                    editable.replace(0, length, lastAccepted);
                } else if (content.startsWith(".")) {
                    editable.replace(0, length, lastAccepted);
                } else if (content.contains(".")) {
                    // Digits after the dot: for "12.345", posDot is 2 and length is 6, so
                    // decimalCount is 3 and delete(5, 6) leaves "12.34".
                    int decimalCount = length - posDot - 1;
                    if (decimalCount > 2) {
                        editable.delete(posDot + 3, length);
                    }
                }
                // Runs after any correction. The nested call triggered by replace or delete has
                // already stored the corrected text, and this line stores the same text again.
                lastAccepted = editable.toString();
            }

        });
    }

    private void init() {
        hasImage = false;

        // The extra key is read exactly as the sender must write it; its value becomes the toolbar
        // title.
        campaignName = getIntent().getStringExtra("compaignName");
        setTitle(campaignName);

        // The barcode is later sent as the memberId form field.
        barcode = getIntent().getStringExtra("barcode");
        passId = getIntent().getStringExtra("passId");

        photoManager = new PhotoManager(this);
        photoManager.setCallback(this);
        // Numeric keyboard with a decimal point. The signed flag is not set, so a minus sign
        // cannot be typed.
        edtAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edtAmountConfirm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /**
     * result picks the success or failure icon, text and colour. A non-zero statusCode is appended
     * in brackets, so 404 reads "... (404)". The IOException path passes 0 and shows the plain
     * message. The dialog cannot be cancelled, so tvCancel is the only way out, and it also
     * finishes the activity.
     */
    private void createResultDialog(boolean result, int statusCode) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_nike_redemption_result);
        ImageView imgUploadResult = dialog.findViewById(R.id.imgUploadResult);
        TextView tvUploadResult = dialog.findViewById(R.id.tvUploadResult);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        if (result) {
            imgUploadResult.setImageDrawable(getResources().getDrawable(R.drawable.upload_success));
            tvUploadResult.setText(getResources().getString(R.string.nike_redemption_upload_success));
            tvUploadResult.setTextColor(getResources().getColor(R.color.green_1));
        } else {
            imgUploadResult.setImageDrawable(getResources().getDrawable(R.drawable.upload_failed));
            String message = getString(R.string.nike_redemption_upload_failed);
            if (statusCode != 0) {
                message += " (" + statusCode + ")";
            }
            tvUploadResult.setText(message);
            tvUploadResult.setTextColor(getResources().getColor(R.color.red_1));
        }
        tvCancel.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        dialog.getWindow().setDimAmount(1);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        photoManager.onActivityResult(requestCode, resultCode, data);
    }

    private void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResult(String fullPath, Bitmap bitmap) {
        hasImage = true;
        photoPath = fullPath;
        // Preview chosen by bitmap shape: a 4000x3000 image goes to the horizontal preview, and a
        // square or taller one goes to the vertical preview.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            imgHorizontalBill.setImageBitmap(bitmap);
            layoutVerticalBill.setVisibility(View.GONE);
            layoutHorizontalBill.setVisibility(View.VISIBLE);
        } else {
            imgVerticalBill.setImageBitmap(bitmap);
            layoutVerticalBill.setVisibility(View.VISIBLE);
            layoutHorizontalBill.setVisibility(View.GONE);
        }
        layoutUpload.setVisibility(View.GONE);
    }

    private void uploadMemberOder() {
        // Network work runs off the main thread, and the dialog is posted back with runOnUiThread.
        // HANDLER_SHOW_LOADING is sent before the request, and HANDLER_DISMISS_LOADING on both
        // the success and failure paths.
        new Thread(() -> {
            try {
                handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
                // Connect timeout is 5000 ms. setDoOutput is required before getOutputStream can
                // be used to write the POST body.
                URL url = new URL(StringUtil.encodeUrl(NIKE_API_URL));
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
                DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                // One Calendar instant is formatted twice, so payTime and uploadTime always carry
                // the same text, in the default time zone.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                addParameter(dataOutputStream, "clientId", "YOUR_CLIENT_ID");
                addParameter(dataOutputStream, "clientSecret", "YOUR_CLIENT_SECRET");
                addParameter(dataOutputStream, "memberId", barcode);
                addParameter(dataOutputStream, "passId", passId);
                addParameter(dataOutputStream, "price", edtAmount.getText().toString());
                addParameter(dataOutputStream, "payTime", format.format(cal.getTime()));
                addParameter(dataOutputStream, "uploadTime", format.format(cal.getTime()));
                // When the preference is absent the value is null, and the string concatenation in
                // addParameter writes the text "null" into the part.
                addParameter(dataOutputStream, "checkoutID", PrefManager.getInstance(this).getString("scannerAccount", null));

                // The file part follows the same layout as the text parts: delimiter line,
                // Content-Disposition line, blank line, then the raw bytes. It has no per-part
                // Content-Type line.
                dataOutputStream.writeBytes("--" + BOUNDARY + "\r\n");
                // 設置 Content-Disposition，其中 "filename" 是文件中傳遞到服務器的文件名
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"" + "\r\n\r\n");
                File file = new File(photoPath);
                // The whole file is read into one array sized by file.length cast to int.
                int size = (int) file.length();
                byte[] bytes = new byte[size];
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                bis.read(bytes, 0, size);
                bis.close();
                dataOutputStream.write(bytes);
                dataOutputStream.writeBytes("\r\n");
                // The closing delimiter with a trailing "--" ends the multipart body, so it must
                // come after every part.
                dataOutputStream.writeBytes("--" + BOUNDARY + "--" + "\r\n");
                dataOutputStream.flush();
                dataOutputStream.close();

                // getResponseCode sends the request and waits for the status. Only exactly 200
                // counts as success; a 201, for example, shows the failure text with "(201)".
                int responseCode = httpURLConnection.getResponseCode();
                handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
                runOnUiThread(() -> createResultDialog(responseCode == 200, responseCode));
            } catch (IOException e) {
                LogUtil.e("exception occur when upload to brand.");
                handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
                runOnUiThread(() -> createResultDialog(false, 0));
            }
        }).start();
    }

    /**
     * Writes one text part: delimiter line, Content-Disposition with the field name, blank line,
     * then the value followed by CRLF. A write error is rethrown as an unchecked RuntimeException.
     */
    private void addParameter(DataOutputStream dest, String name, String value) {
        try {
            dest.writeBytes("--" + BOUNDARY + "\r\n");
            // 設置 Content-Disposition，其中 name 是傳遞給服務器的參數名稱
            dest.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
            // 添加參數值
            dest.writeBytes(value + "\r\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
