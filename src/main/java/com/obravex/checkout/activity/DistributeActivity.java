package com.obravex.checkout.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.obravex.checkout.Consts;
import com.obravex.checkout.R;
import com.obravex.checkout.api.ApiConfig;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.Field;
import com.obravex.checkout.api.Response;
import com.obravex.checkout.api.bodyitem.CreateDistributeBodyItem;
import com.obravex.checkout.api.items.FieldItem;
import com.obravex.checkout.api.items.PassModelItem;
import com.obravex.checkout.api.items.SendMessageBodyItem;
import com.obravex.checkout.api.items.UploadImageItem;
import com.obravex.checkout.db.table.RecordTable;
import com.obravex.checkout.manager.PhotoManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.utils.LogUtil;
import com.obravex.checkout.utils.StringUtil;
import com.obravex.checkout.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates a distribution of a pass (its custom fields, thumbnail and barcode message), shows its
 * QR code and sends it by e-mail or SMS. Opened with a PassModelItem under "pass", or for an
 * existing distribution with "pass_name", "puid", "duid" and "snapshot".
 */
public class DistributeActivity extends BaseActivity implements PhotoManager.OnResultCallback {

    private PassModelItem pass;
    private String passName;
    private String puid;
    private String duid;
    private String snapshot;
    private String thumbnailPath;

    private LinearLayout layoutCreate;
    private LinearLayout layoutFields;
    private LinearLayout layoutSend;
    private ImageView ivThumbnail;
    private EditText edtBarcodeMessage;
    private ImageView ivQRCode;
    private EditText edtRecipient;
    private final List<EditText> fieldInputs = new ArrayList<>();
    private List<FieldItem> customizedFields = new ArrayList<>();
    private PhotoManager photoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distribute);
        initToolbarWithBack();

        layoutCreate = findViewById(R.id.layoutCreate);
        layoutFields = findViewById(R.id.layoutFields);
        layoutSend = findViewById(R.id.layoutSend);
        ivThumbnail = findViewById(R.id.ivThumbnail);
        edtBarcodeMessage = findViewById(R.id.edtBarcodeMessage);
        ivQRCode = findViewById(R.id.ivQRCode);
        edtRecipient = findViewById(R.id.edtRecipient);
        Button btnCreate = findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(v -> createDistribution());
        findViewById(R.id.btnSend).setOnClickListener(v -> send());
        photoManager = new PhotoManager(this);
        photoManager.setCallback(this);
        ivThumbnail.setOnClickListener(v -> photoManager.getPhotoFromCamera());

        pass = (PassModelItem) getIntent().getSerializableExtra("pass");
        if (pass != null) {
            passName = pass.name;
            puid = pass.rootModelPuid;
            snapshot = pass.snapshot;
            customizedFields = pass.getCustomizedField();
            for (FieldItem field : customizedFields) {
                EditText input = new EditText(this);
                input.setHint(field.label != null ? field.label : field.key);
                input.setText(field.value);
                layoutFields.addView(input);
                fieldInputs.add(input);
            }
            ivThumbnail.setVisibility(pass.isCustomThumbnail() ? View.VISIBLE : View.GONE);
            edtBarcodeMessage.setVisibility(pass.isCustomBarcode() ? View.VISIBLE : View.GONE);
        } else {
            passName = getIntent().getStringExtra("pass_name");
            puid = getIntent().getStringExtra("puid");
            duid = getIntent().getStringExtra("duid");
            snapshot = getIntent().getStringExtra("snapshot");
            showDistribution();
        }
        setTitle(passName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        photoManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResult(String path, Bitmap bitmap) {
        thumbnailPath = path;
        ivThumbnail.setImageBitmap(bitmap);
    }

    private void createDistribution() {
        final CreateDistributeBodyItem body = new CreateDistributeBodyItem();
        body.fields = new ArrayList<>();
        for (int i = 0; i < customizedFields.size(); i++) {
            Field field = new Field();
            field.key = customizedFields.get(i).key;
            field.label = customizedFields.get(i).label;
            field.value = fieldInputs.get(i).getText().toString();
            body.fields.add(field);
        }
        if (pass.isCustomBarcode()) {
            body.barcode2DMessage = edtBarcodeMessage.getText().toString();
        }
        handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
        new Thread(() -> {
            Message msg = handler.obtainMessage(HANDLER_FAIL);
            if (thumbnailPath != null) {
                Response upload = ApiManager.uploadImage(this, thumbnailPath);
                if (upload.getResponseItem() == null) {
                    msg.obj = upload.getErrorMsg();
                    handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
                    handler.sendMessage(msg);
                    return;
                }
                CreateDistributeBodyItem.ImageItem image = body.new ImageItem();
                image.hex = ((UploadImageItem) upload.getResponseItem()).hex;
                image.type = CreateDistributeBodyItem.ImageItem.THUMBNAIL;
                body.images = Collections.singletonList(image);
            }
            Response response = ApiManager.createDistribute(this, pass.puid, new Gson().toJson(body));
            PassModelItem distribution = (PassModelItem) response.getResponseItem();
            RecordTable.RecordItem record = newRecord();
            if (distribution != null) {
                duid = distribution.puid;
                if (distribution.snapshot != null) {
                    snapshot = distribution.snapshot;
                }
                record.setDuid(duid);
                record.setSnapShot(snapshot);
                record.setAction(Consts.RecordAction.CreateDistributeSuccess.name());
                record.setScanStatus(Consts.DIST_STATUS_SUCCESSFULLY);
                msg.what = HANDLER_SUCCESS;
            } else {
                record.setAction(Consts.RecordAction.CreateDistributeFail.name());
                record.setScanStatus(Consts.DIST_STATUS_FAILED);
                msg.obj = response.getErrorMsg();
            }
            SysManager.insertRecord(this, record);
            handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
            handler.sendMessage(msg);
        }).start();
    }

    private RecordTable.RecordItem newRecord() {
        RecordTable.RecordItem record = new RecordTable.RecordItem();
        record.setPuid(puid);
        record.setPassName(passName);
        record.setSnapShot(snapshot);
        record.setScanDate(System.currentTimeMillis());
        return record;
    }

    private String distributionUrl() {
        return ApiConfig.QRCODE_BASE_URL + duid;
    }

    private void showDistribution() {
        layoutCreate.setVisibility(View.GONE);
        layoutSend.setVisibility(View.VISIBLE);
        int size = (int) (200 * getResources().getDisplayMetrics().density);
        try {
            ivQRCode.setImageBitmap(Utilities.encodeAsBitmap(distributionUrl(), null, BarcodeFormat.QR_CODE, size, size));
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /** An e-mail address goes out by mail, a 10-digit phone number by SMS. */
    private void send() {
        final String recipient = edtRecipient.getText().toString().trim();
        if (!Utilities.isEmailValidOrPhoneNumberValid(recipient)) {
            edtRecipient.setError(getString(R.string.invalid_recipient));
            return;
        }
        handler.sendEmptyMessage(HANDLER_SEND_PASS_START);
        new Thread(() -> {
            Response response;
            if (StringUtil.isEmailValid(recipient)) {
                response = ApiManager.sendPassByEmail(this, duid, recipient);
            } else {
                String body = Utilities.createMessageBody(this, puid, duid, passName, distributionUrl(), recipient).toString();
                response = ApiManager.sendPassBySms(this, new Gson().fromJson(body, SendMessageBodyItem.class));
            }
            Message msg = handler.obtainMessage(HANDLER_SEND_PASS_FAIL, response.getErrorMsg());
            if (response.getResponseItem() != null) {
                RecordTable.RecordItem record = newRecord();
                record.setDuid(duid);
                record.setMailto(recipient);
                record.setAction(Consts.RecordAction.CreateDistributeSuccess.name());
                record.setScanStatus(Consts.DIST_STATUS_SUCCESSFULLY);
                SysManager.insertRecord(this, record, recipient);
                msg.what = HANDLER_SEND_PASS_SUCCESS;
            }
            handler.sendEmptyMessage(HANDLER_SEND_PASS_END);
            handler.sendMessage(msg);
        }).start();
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case HANDLER_SUCCESS:
                showDistribution();
                break;
            case HANDLER_SEND_PASS_START:
                showLoadingDlg();
                break;
            case HANDLER_SEND_PASS_END:
                dismissLoadingDlg();
                break;
            case HANDLER_SEND_PASS_SUCCESS:
                SysManager.showToast(this, R.string.send_success);
                edtRecipient.setText("");
                break;
            case HANDLER_FAIL:
            case HANDLER_SEND_PASS_FAIL:
                createBaseDlg(msg.obj != null ? msg.obj.toString() : getString(R.string.unknownError), R.string.ok, (dialog, which) -> dialog.dismiss());
                break;
        }
    }
}
