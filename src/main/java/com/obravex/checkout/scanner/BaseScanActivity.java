/*
 * Base screen for reading a pass code from the camera, typed input or NFC, sending it to the
 * server for the selected campaign's action, and showing the result. A code enters through the
 * key-event resolver, the Confirm button or the NFC reader callbacks, is stored by setBarcode,
 * setSmartTapData or setVasData, and goes through checkSequence to startRedeemProcess, either
 * directly or after a campaign is picked from the server's list. Each request runs on a worker
 * thread that calls ApiManager, writes a history record through SysManager and posts a START and
 * an END message to uiHandler, so every view change happens on the UI thread. The END handlers
 * draw either the full result panel or a quick-mode status line or list, then resume scanning or
 * reading. findViews must run before init and setListener, because both use the views it assigns,
 * and subclasses supply camera control by overriding restartScan and pauseScan and implementing
 * the abstract torch, camera and detector-border methods.
 */
package com.obravex.checkout.scanner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.BeepManager;
import com.obravex.checkout.Consts;
import com.obravex.checkout.R;
import com.obravex.checkout.activity.BaseActivity;
import com.obravex.checkout.activity.NikeRedemptionActivity;
import com.obravex.checkout.adapter.QuickModeResultAdapter;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.Field;
import com.obravex.checkout.api.Response;
import com.obravex.checkout.api.bodyitem.OneRedeemBodyItem;
import com.obravex.checkout.api.bodyitem.RedeemBodyItem;
import com.obravex.checkout.api.bodyitem.RedeemableCampaignsItem;
import com.obravex.checkout.api.bodyitem.UpdatePointBodyItem;
import com.obravex.checkout.api.items.CampaignItem;
import com.obravex.checkout.api.items.CheckInResponseItem;
import com.obravex.checkout.api.items.ErrorResponseItem;
import com.obravex.checkout.api.items.FieldItem;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.api.items.RedeemResponseItem;
import com.obravex.checkout.dialog.DialogManager;
import com.obravex.checkout.fragment.BalanceFragment;
import com.obravex.checkout.fragment.BaseFragment;
import com.obravex.checkout.fragment.StampCardFragment;
import com.obravex.checkout.manager.PrefManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.scanner.reader.SmartReader;
import com.obravex.checkout.scanner.reader.SmartReaderException;
import com.obravex.checkout.scanner.reader.smarttap.SmartTapData;
import com.obravex.checkout.scanner.reader.vas.VasData;
import com.obravex.checkout.utils.AnimationUtil;
import com.obravex.checkout.utils.LayoutUtil;
import com.obravex.checkout.utils.LogUtil;
import com.obravex.checkout.utils.StringUtil;
import com.obravex.checkout.utils.Utilities;
import com.shamanland.fonticon.FontIconView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements SmartReader.ReaderCallback, so onProcessing, onSuccess and onError receive the
 * phone's own NFC reads while direct sensing mode is on.
 */
public abstract class BaseScanActivity extends BaseActivity implements SmartReader.ReaderCallback {

    /**
     * Compared with the stored "pincode" preference. When it matches, quick mode is off and the
     * campaign name starts with "*", a successful check-in opens the redemption activity instead
     * of the result panel, and a successful redeem shows the sales-memo upload button.
     */
    private final String NIKE_PIN_CODE = "PIN_CODE_PLACEHOLDER";

    /**
     * Message codes for uiHandler. Each operation sends its odd START code before the request and
     * the even END code that follows it when the request is done, with msg.arg1 holding an API_
     * result and msg.obj the detail text or response item. The stamp codes reuse the point, update
     * and redeem start handlers.
     */
    protected static final int REDEEM_START = 1;
    protected static final int REDEEM_END = 2;
    protected static final int UNREDEEM_START = 3;
    protected static final int UNREDEEM_END = 4;
    protected static final int POINT_QUERY_START = 5;
    protected static final int POINT_QUERY_END = 6;
    protected static final int UPDATE_START = 7;
    protected static final int UPDATE_END = 8;
    protected static final int STAMP_QUERY_START = 9;
    protected static final int STAMP_QUERY_END = 10;
    protected static final int STAMP_UPDATE_START = 11;
    protected static final int STAMP_UPDATE_END = 12;
    protected static final int STAMP_REWARD_START = 13;
    protected static final int STAMP_REWARD_END = 14;
    protected static final int CHECK_IN_START = 15;
    protected static final int CHECK_IN_END = 16;

    /**
     * Input source kept in mode. MODE_NFC covers both an external reader, whose key events go to
     * readerResolver, and the phone's own reader when direct sensing mode is on.
     */
    protected static final int MODE_SCAN = 1;
    protected static final int MODE_INPUT = 2;
    protected static final int MODE_NFC = 3;

    /**
     * Result codes carried in msg.arg1. API_ALREADY is used for the
     * "checkout.scanner.redeem.redempt" error, and API_EXCEED_LIMIT for the check-in limit error
     * and for an invalid stamp count.
     */
    protected static final int API_SUCCESS = 0;
    protected static final int API_FAIL = 1;
    protected static final int API_ALREADY = 2;
    protected static final int API_EXCEED_LIMIT = 3;

    /**
     * Read from the "sequenceSetting" preference at the end of init. Campaigns first sends each
     * code straight to campaignItem, and pass first asks the server which campaigns accept it.
     */
    protected int sequenceType;
    protected String thumbnailUrl;
    protected String snapshotUrl;
    /**
     * Pass identifier from the launching intent. It is sent when fetching redeemable campaigns and
     * stored with every history record.
     */
    protected String puid;
    protected String name;
    /**
     * Pass barcode format from the intent. "PKBarcodeFormatNfc" makes NFC the starting mode and
     * the mode button's target; equals is called on it directly, so the intent must supply it.
     */
    protected String barcodeFormat;
    /**
     * JSON text from the last successful redeem response; normalRedeemEnd reads its "membership"
     * object to draw a QR code.
     */
    protected String userInfo;
    /**
     * When true, the mode button stays visible in NFC mode so the user can switch to the camera.
     */
    protected boolean useQrAlternative;
    protected CampaignItem campaignItem;
    protected PassListItem pass;
    /**
     * Current code for requests. setBarcode, setSmartTapData and setVasData keep only one of
     * barcode, smartTapData and vasData non-null, and each request body is built from all three.
     */
    protected String barcode;
    /**
     * Built in the constructor; worker threads send their START and END messages here so that the
     * UI work runs on the main thread.
     */
    protected Handler uiHandler;
    /**
     * Pass fields from the last response that carried them. showPassInfo draws them, and
     * clearFields empties the list before each request.
     */
    protected List<FieldItem> passInformationFields;
    protected int mode;
    /**
     * Gates dispatchKeyEvent's forwarding to readerResolver. pauseRead clears it, and restartRead
     * sets it again only when direct sensing is off.
     */
    protected boolean isReaderEnable;
    protected BarcodeReaderResolver readerResolver;
    protected BeepManager beepManager;
    protected List<Field> fields;
    protected SmartTapData smartTapData;
    protected VasData vasData;
    /**
     * Time of the last finished request, in milliseconds, used with lastBarcode by the quick-scan
     * repeat guard.
     */
    protected long lastScanTime;
    /**
     * Code of the last finished request. The quick toggle sets it to "" so that the next scan is
     * not matched against an earlier code.
     */
    protected String lastBarcode;

    protected RelativeLayout layoutInput;
    protected View btnClear;
    protected Button btnConfirm;
    protected RelativeLayout layoutNfcReader;
    protected RelativeLayout layoutNfcPhone;
    protected TextInputEditText edBarcode;
    protected TextInputLayout layout_input_barcode;
    protected ImageView ivStatus;
    protected TextView tvTitle;
    protected TextView tvSubTitle;
    protected TextView tvStatus;
    protected TextView tvStatusDetail;
    protected TextView tvBarcode;
    protected TextView tvTime;
    protected ProgressBar loading;
    protected LinearLayout layoutScanResult;
    protected LinearLayout scanSetting;
    protected TextView btnQuickMode;
    protected TextView btnDirectSensingMode;
    protected FontIconView btnMode;
    protected FontIconView btnLight;
    protected FontIconView btnSwitchCamera;
    protected Button unredeemBtn;
    protected Button uploadSalesMemoBtn;
    protected RelativeLayout layoutQuickMode;
    protected TextView tvQuickTip;
    protected LinearLayout layoutInformation;
    protected LinearLayout layoutPassInformationFields;
    protected TextView tvInformationLabel;
    protected TextView tvInformationValue;
    protected FontIconView btnInformationI;
    protected ImageView ivInformationThumbnail;
    /**
     * Phone-only quick status card and its parts; on tablets these stay null and results go to
     * lvQuickResult instead.
     */
    protected View layoutQuickStatus;//item
    protected ImageView ivQuickStatus;//item
    protected TextView tvQuickMessage;//item
    protected TextView tvQuickBarcode;//item
    protected TextView tvQuickTime;//item
    /**
     * Tablet-only list of quick-mode results; null on phones.
     */
    protected ListView lvQuickResult;
    protected TextView tvQuickStatusDetail;
    protected LinearLayout layoutCount;
    protected TextView tvDistributeCount;
    protected TextView tvRedemptionCount;
    protected TextView tvRedemptionPercent;
    protected RelativeLayout layoutSensingResult;
    protected LinearLayout layoutSensingWindow;
    protected TextView tvSensingLabel;
    protected ImageView ivSensingResult;
    protected TextView tvSensingResult;
    protected Button btnCancelSensing;
    protected Button btnReSensing;

    protected Dialog dialog;

    /**
     * Created on first use, only on tablets, and then kept, so the quick result list keeps every
     * result for the life of the activity.
     */
    protected QuickModeResultAdapter quickModeResultAdapter;
    protected View vInputQuickPadding;
    protected View vNfcPhoneQuickPadding;
    protected SmartReader smartReader;
    /**
     * Membership barcode and serial number captured by a successful redeem on the special route;
     * the upload button passes them to the redemption activity.
     */
    private String nikeBarcode;
    private String nikeSerialNumber;
    /**
     * Built once by showNfcEnableDialog and reused, so repeated prompts never stack several
     * dialogs.
     */
    private Dialog nfcDialog;

    /**
     * Creating the handler here binds it to the thread that constructs the activity, which the
     * framework does on the main thread. Results posted from worker threads are therefore handled
     * on the UI thread.
     */
    public BaseScanActivity() {
        uiHandler = new Handler() {
            public void handleMessage(Message msg) {
                LogUtil.d("msg.what = " + msg.what);
                switch (msg.what) {
                    case REDEEM_START:
                        redeemStart();
                        break;
                    case REDEEM_END:
                        // The END cases for redeem, unredeem, point query, stamp query and
                        // check-in also clear the camera detector border. The update, stamp update
                        // and reward ends leave it in place.
                        redeemEnd(msg.arg1, msg.obj);
                        removeDetectorBoarder();
                        break;
                    case UNREDEEM_START:
                        unredeemStart();
                        break;
                    case UNREDEEM_END:
                        unredeemEnd(msg.arg1, msg.obj);
                        removeDetectorBoarder();
                        break;
                    case POINT_QUERY_START:
                        pointQueryStart();
                        break;
                    case POINT_QUERY_END:
                        pointQueryEnd(msg.arg1, msg.obj);
                        removeDetectorBoarder();
                        break;
                    case UPDATE_START:
                        updateStart();
                        break;
                    case UPDATE_END:
                        updateEnd(msg.arg1, msg.obj);
                        break;
                    // The stamp query starts like a point query: it clears the input and shows
                    // loading.
                    case STAMP_QUERY_START:
                        pointQueryStart();
                        break;
                    case STAMP_QUERY_END:
                        stampQueryEnd(msg.arg1, msg.obj);
                        removeDetectorBoarder();
                        break;
                    // Stamp update and reward starts reuse updateStart and redeemStart, which show
                    // loading and disable the quick toggle.
                    case STAMP_UPDATE_START:
                        updateStart();
                        break;
                    case STAMP_UPDATE_END:
                        updateEnd(msg.arg1, msg.obj);
                        break;
                    case STAMP_REWARD_START:
                        redeemStart();
                        break;
                    case STAMP_REWARD_END:
                        rewardStampEnd(msg.arg1, msg.obj);
                        break;
                    // Check-in clears the detector border at both start and end.
                    case CHECK_IN_START:
                        checkInStart();
                        removeDetectorBoarder();
                        break;
                    case CHECK_IN_END:
                        checkInEnd(msg.arg1, msg.obj);
                        removeDetectorBoarder();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the spinner on every resume. A check-in on the special route opens another
        // activity without ever sending CHECK_IN_END, so the spinner shown by CHECK_IN_START is
        // hidden here when the user returns.
        loading.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        LogUtil.d("backBtn");
        // While the balance or stamp overlay is showing, back goes to its fragment, which must
        // extend BaseFragment; otherwise the activity closes.
        if (findViewById(R.id.layoutBalance).getVisibility() == View.VISIBLE) {
            BaseFragment fg = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.layoutBalance);
            fg.onBackPressed();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Campaign switching is offered only for the campaigns-first sequence, and only when the
        // pass has more than one campaign.
        if (sequenceType == Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST && pass.campaignItems.size() > 1) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.change, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button acts like back. Only the overlay path returns true at once;
        // every other case falls through to super.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                LogUtil.d("backBtn");
                if (findViewById(R.id.layoutBalance).getVisibility() == View.VISIBLE) {
                    BaseFragment fg = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.layoutBalance);
                    fg.onBackPressed();
                    return true;
                } else {
                    finish();
                }
                break;
            // Offered only when onCreateOptionsMenu inflated the change menu, that is, for the
            // campaigns-first sequence with more than one campaign.
            case R.id.menu_change:
                showCampaignsSelectDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the pass's campaign names in index order, so the tapped position maps straight back to
     * pass.campaignItems.
     */
    private void showCampaignsSelectDialog() {
        String titleName = name;
        int total = pass.campaignItems.size();
        String[] array = new String[total];
        for (int i = 0; i < total; i++) {
            array[i] = pass.campaignItems.get(i).name;
        }
        Dialog dialog = DialogManager.createListDialog(this, titleName, array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The chosen campaign replaces campaignItem for every later scan. setMode(mode)
                // then reapplies which quick controls fit the new redeem type and, in scan mode,
                // restarts the camera.
                campaignItem = pass.campaignItems.get(which);
                tvSubTitle.setText(campaignItem.name);
                setMode(mode);
            }
        });
        // Backing out only resumes the camera in scan mode; in the other modes pauseScan has no
        // effect on input, so nothing needs resuming.
        dialog.setOnCancelListener(dialogInterface -> {
            if (mode == MODE_SCAN)
                restartScan(0);
        });
        // The camera is paused while the list is open, so a code read meanwhile cannot start a
        // request against the old campaign.
        pauseScan();
        dialog.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In NFC mode an external reader types the code as key events. Each event is also fed to
        // readerResolver, which calls the setReader callback with the finished barcode, and the
        // event still goes on to super.
        if (mode == MODE_NFC && isReaderEnable) {
            readerResolver.resolveKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Installs one click listener shared by every control, which switches on the view id, and
     * wires the text field's Done action and clear button. It needs the views from findViews.
     */
    protected void setListener() {
        final View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.layoutScanResult:
                        // Tapping the result panel closes it, restores the input controls and
                        // calls setMode(mode), which restarts the camera or reader for the next
                        // code.
                        LogUtil.d("scanInfo");
                        layoutScanResult.setVisibility(View.GONE);
                        unredeemBtn.setVisibility(View.GONE);
                        uploadSalesMemoBtn.setVisibility(View.GONE);
                        LogUtil.d("MODE_SCAN");
                        redeemEndShowController(true);
                        setMode(mode);
                        break;
                    case R.id.btnQuickMode:
                        // Toggling quick mode clears lastBarcode, so the repeat guard cannot skip
                        // the first scan after the switch.
                        lastBarcode = "";
                        lastScanTime = System.currentTimeMillis();
                        btnQuickMode.setSelected(!btnQuickMode.isSelected());
                        // The new setting is the stored preference flipped, not the button state;
                        // the button's selection is flipped separately on the line above.
                        boolean isQuickMode = !PrefManager.getInstance(BaseScanActivity.this).getBoolean("quickScanModeSetting", false);
                        PrefManager.getInstance(BaseScanActivity.this).put("quickScanModeSetting", isQuickMode, true);
                        // Quick results are shown only for campaigns other than Prepay and Reward.
                        // On tablets the result list and its padding views appear, and the adapter
                        // is created the first time it is needed.
                        if (isQuickMode && !campaignItem.redeemType.equals("Prepay") && !campaignItem.redeemType.equals("Reward")) {
                            if (SysManager.isPad(BaseScanActivity.this)) {
                                if (quickModeResultAdapter == null) {
                                    quickModeResultAdapter = new QuickModeResultAdapter(BaseScanActivity.this);
                                    lvQuickResult.setAdapter(quickModeResultAdapter);
                                }
                                lvQuickResult.setVisibility(View.VISIBLE);
                                vInputQuickPadding.setVisibility(View.VISIBLE);
                                vNfcPhoneQuickPadding.setVisibility(View.VISIBLE);
                            }
                            layoutScanResult.setVisibility(View.GONE);
                            unredeemBtn.setVisibility(View.GONE);
                            layoutQuickMode.setVisibility(View.VISIBLE);
                        } else {
                            layoutQuickMode.setVisibility(View.GONE);
                            if (SysManager.isPad(BaseScanActivity.this)) {
                                lvQuickResult.setVisibility(View.GONE);
                                vInputQuickPadding.setVisibility(View.GONE);
                                vNfcPhoneQuickPadding.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case R.id.btnDirectSensingMode:
                        // Turning direct sensing on while the phone's NFC is off opens the
                        // settings prompt and leaves the setting unchanged; turning it off is
                        // always allowed.
                        if (!isDirectSensingMode() && !smartReader.isNfcEnable()) {
                            showNfcEnableDialog();
                            return;
                        }
                        btnDirectSensingMode.setSelected(!btnDirectSensingMode.isSelected());
                        boolean isSensingMode = !PrefManager.getInstance(BaseScanActivity.this).getBoolean("directSensingModeSetting", false);
                        PrefManager.getInstance(BaseScanActivity.this).put("directSensingModeSetting", isSensingMode, true);
                        // setMode(mode) shows or hides the sensing window and restarts reading to
                        // match the new setting.
                        setMode(mode);
                        break;
                    case R.id.btnLight:
                        btnLight.setSelected(!btnLight.isSelected());
                        // The torch setting flips the stored value and passes the new state to the
                        // subclass's turnOnFlashLight.
                        boolean isTorch = PrefManager.getInstance(BaseScanActivity.this).getBoolean("lightModeSetting", false);
                        turnOnFlashLight(!isTorch);
                        PrefManager.getInstance(BaseScanActivity.this).put("lightModeSetting", !isTorch, true);
                        break;
                    case R.id.btnSwitchCamera:
                        switchCamera();
                        break;
                    case R.id.btnMode: {
                        // Hides the soft keyboard, then cycles the source. Scan moves to NFC when
                        // the pass format is NFC and to typed input otherwise, and both input and
                        // NFC return to scan.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        switch (mode) {
                            case MODE_SCAN:
                                if (barcodeFormat.equals("PKBarcodeFormatNfc")) {
                                    setMode(MODE_NFC);
                                } else {
                                    setMode(MODE_INPUT);
                                }
                                break;
                            case MODE_INPUT:
                            case MODE_NFC:
                                setMode(MODE_SCAN);
                                break;
                        }
                        break;
                    }
                    case R.id.btnConfirm:
                        clickDoneInput();
                        break;
                    case R.id.unredeemBtn:
                        createUnredeemDialog();
                        break;
                    case R.id.layoutInformation:
                        showPassInfoDialog();
                        break;
                    case R.id.uploadSalesMemoBtn:
                        // Closes the result panel and opens the redemption activity with the
                        // campaign name plus the membership barcode and serial number captured by
                        // the last redeem on the special route.
                        layoutScanResult.setVisibility(View.GONE);
                        unredeemBtn.setVisibility(View.GONE);
                        uploadSalesMemoBtn.setVisibility(View.GONE);
                        redeemEndShowController(true);
                        Intent intent = new Intent(BaseScanActivity.this, NikeRedemptionActivity.class);
                        intent.putExtra("compaignName", campaignItem.name);
                        intent.putExtra("barcode", nikeBarcode);
                        intent.putExtra("passId", nikeSerialNumber);
                        startActivity(intent);
                        break;
                    case R.id.btnCancelSensing:
                        // Cancel stops the phone reader and slides the window away. Retry
                        // re-enables the reader and shows the ready state.
                        pauseRead();
                        dismissSensingWindow(null);
                        break;
                    case R.id.btnReSensing:
                        restartRead();
                        showSensingWindow();
                        break;
                }
            }
        };
        layoutScanResult.setOnClickListener(l);
        btnQuickMode.setOnClickListener(l);
        btnDirectSensingMode.setOnClickListener(l);
        unredeemBtn.setOnClickListener(l);
        uploadSalesMemoBtn.setOnClickListener(l);
        btnLight.setOnClickListener(l);
        btnSwitchCamera.setOnClickListener(l);
        btnMode.setOnClickListener(l);
        btnConfirm.setOnClickListener(l);
        btnCancelSensing.setOnClickListener(l);
        btnReSensing.setOnClickListener(l);

        layoutScanResult.setFocusable(false);
        btnQuickMode.setFocusable(false);
        btnDirectSensingMode.setFocusable(false);
        unredeemBtn.setFocusable(false);
        uploadSalesMemoBtn.setFocusable(false);
        btnLight.setFocusable(false);
        btnSwitchCamera.setFocusable(false);
        btnMode.setFocusable(false);
        btnConfirm.setFocusable(false);
        btnCancelSensing.setFocusable(false);
        btnReSensing.setFocusable(false);

        edBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The keyboard's Go action or an Enter key submits the typed code, and returning
                // true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    clickDoneInput();
                    return true;
                }
                return false;
            }

        });

        // LayoutUtil reports a Boolean through the callback: true disables Confirm and false
        // enables it.
        LayoutUtil.setEditTextClearBtn(edBarcode, btnClear, new LayoutUtil.LayoutCallBack() {
            @Override
            public void onCallBack(Object obj) {
                if ((Boolean) obj) {
                    btnConfirm.setEnabled(false);
                } else {
                    btnConfirm.setEnabled(true);
                }
            }
        });

        // Only phones open the pass-information dialog on tap; tablets list the fields inline in
        // showPassInfo.
        if (!SysManager.isPad(this)) {
            layoutInformation.setOnClickListener(l);
        }
    }

    /**
     * Assigns the view fields. The tablet layout supplies the quick result list, its padding views
     * and the inline field list, and the phone layout supplies the single quick status card and
     * the information label. Fields of the other layout stay null, so code that touches them first
     * checks SysManager.isPad.
     */
    protected void findViews() {
        btnClear = findViewById(R.id.btnClear);
        btnConfirm = findViewById(R.id.btnConfirm);
        layoutInput = findViewById(R.id.layoutInputBarcode);
        layoutNfcReader = findViewById(R.id.layoutNfcReader);
        layoutNfcPhone = findViewById(R.id.layoutNfcPhone);
        btnReSensing = findViewById(R.id.btnReSensing);
        edBarcode = findViewById(R.id.edBarcode);
        layout_input_barcode = findViewById(R.id.layout_input_barcode);
        ivStatus = findViewById(R.id.ivStatus);
        tvStatus = findViewById(R.id.tvStatus);
        tvStatusDetail = findViewById(R.id.tvStatusDetail);
        tvBarcode = findViewById(R.id.tvBarcode);
        tvTime = findViewById(R.id.tvTime);
        layoutQuickMode = findViewById(R.id.layoutQuickMode);
        tvQuickTip = findViewById(R.id.tvQuickTip);
        loading = findViewById(R.id.loading);
        layoutScanResult = findViewById(R.id.layoutScanResult);
        scanSetting = findViewById(R.id.scanSetting);
        btnQuickMode = findViewById(R.id.btnQuickMode);
        btnDirectSensingMode = findViewById(R.id.btnDirectSensingMode);
        unredeemBtn = findViewById(R.id.unredeemBtn);
        uploadSalesMemoBtn = findViewById(R.id.uploadSalesMemoBtn);
        btnMode = findViewById(R.id.btnMode);
        btnLight = findViewById(R.id.btnLight);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        if (SysManager.isPad(this)) {
            lvQuickResult = findViewById(R.id.lvQuickResult);
            vInputQuickPadding = findViewById(R.id.vInputQuickPadding);
            vNfcPhoneQuickPadding = findViewById(R.id.vNfcPhoneQuickPadding);
            layoutPassInformationFields = findViewById(R.id.layoutPassInformationFields);
        } else {
            layoutQuickStatus = findViewById(R.id.itemQuickMode);
            ivQuickStatus = layoutQuickStatus.findViewById(R.id.ivState);
            tvQuickBarcode = layoutQuickStatus.findViewById(R.id.tvBarCode);
            tvQuickStatusDetail = layoutQuickStatus.findViewById(R.id.tvStatusDetail);
            tvQuickMessage = layoutQuickStatus.findViewById(R.id.tvMsg);
            tvQuickTime = layoutQuickStatus.findViewById(R.id.tvTime);
            btnInformationI = findViewById(R.id.btnInformationI);
            tvInformationLabel = findViewById(R.id.tvInformationLabel);
            tvInformationValue = findViewById(R.id.tvInformationValue);
        }
        ivInformationThumbnail = findViewById(R.id.ivInformationThumbnail);
        layoutCount = findViewById(R.id.layoutCount);
        tvDistributeCount = findViewById(R.id.tvDistributeCount);
        tvRedemptionCount = findViewById(R.id.tvRedemptionCount);
        tvRedemptionPercent = findViewById(R.id.tvRedemptionPercent);
        layoutInformation = findViewById(R.id.layoutInformation);
        layoutSensingResult = findViewById(R.id.layoutSensingResult);
        layoutSensingWindow = findViewById(R.id.layoutSensingWindow);
        tvSensingLabel = findViewById(R.id.tvSensingLabel);
        ivSensingResult = findViewById(R.id.ivSensingResult);
        tvSensingResult = findViewById(R.id.tvSensingResult);
        btnCancelSensing = findViewById(R.id.btnCancelSensing);
    }

    /**
     * Reads the button, not the preference. setMode hides the button for Prepay and Reward, in
     * manual input and with the pass-first sequence, so those cases always give false here even
     * when the stored setting is on.
     */
    protected boolean isQuickMode() {
        if (btnQuickMode.getVisibility() == View.VISIBLE)
            return btnQuickMode.isSelected();
        return false;
    }

    /**
     * True only when the direct sensing button is visible and selected; setMode shows that button
     * only in NFC mode on hardware with NFC.
     */
    protected boolean isDirectSensingMode() {
        if (btnDirectSensingMode.getVisibility() == View.VISIBLE)
            return btnDirectSensingMode.isSelected();
        return false;
    }

    /**
     * Stops both NFC paths: key events are no longer forwarded and the phone reader is disabled.
     */
    protected void pauseRead() {
        isReaderEnable = false;
        smartReader.disableReader();
    }

    /**
     * Pausing first means exactly one path ends up active. In direct sensing mode the phone reader
     * is enabled, filtered by the pass's passTypeIdentifier, and isReaderEnable stays false.
     * Otherwise only key-event forwarding is turned back on.
     */
    protected void restartRead() {
        pauseRead();

        if (isDirectSensingMode()) {
            smartReader.enableReader(this, pass.passTypeIdentifier);
        } else {
            isReaderEnable = true;
        }
    }

    /**
     * Builds the reader objects and reads the launch extras, then picks the starting mode, builds
     * the toolbar and reads the sequence setting. The views from findViews must already be
     * assigned, because setMode uses them.
     */
    protected void init() {
        smartReader = new SmartReader(this);
        setReader();
        beepManager = new BeepManager(this);

        puid = getIntent().getStringExtra("puid");
        name = getIntent().getStringExtra("name");
        snapshotUrl = getIntent().getStringExtra("snapshot");
        barcodeFormat = getIntent().getStringExtra("barcodeFormat");
        useQrAlternative = getIntent().getBooleanExtra("useQrAsNfcAlternative", false);
        // The pass, campaign and field list arrive as serializable extras. campaignItem may be
        // null, and in that case setMode hides quick mode and the subtitle is hidden.
        pass = (PassListItem) getIntent().getSerializableExtra("pass");
        campaignItem = (CampaignItem) getIntent().getSerializableExtra("campaign");
        fields = (List<Field>) getIntent().getSerializableExtra("fields");


        btnQuickMode.setSelected(PrefManager.getInstance(this).getBoolean("quickScanModeSetting", false));
        btnDirectSensingMode.setSelected(PrefManager.getInstance(this).getBoolean("directSensingModeSetting", false));
        btnLight.setSelected(PrefManager.getInstance(this).getBoolean("lightModeSetting", false));
        // An NFC pass starts in NFC mode and any other format starts on the camera.
        if (barcodeFormat.equals("PKBarcodeFormatNfc")) {
            setMode(MODE_NFC);
        } else {
            setMode(MODE_SCAN);
        }

        // Replaces the default title with a custom toolbar view showing the pass name and, when a
        // campaign name is present, the campaign as the subtitle.
        initToolbarWithBack();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.layout_scanner_toolbar_view, null);
        tvTitle = v.findViewById(R.id.tvTitle);
        tvTitle.setText(name);
        tvSubTitle = v.findViewById(R.id.tvSubTitle);
        if (campaignItem == null || (campaignItem.name == null) || campaignItem.name.isEmpty()) {
            tvSubTitle.setVisibility(View.GONE);
        } else {
            tvSubTitle.setText(campaignItem.name);
        }
        toolbar.addView(v);

        // Campaigns first works against the chosen campaign. Pass first asks the server which
        // campaigns accept the code; see checkSequence.
        sequenceType = PrefManager.getInstance(this).getInt("sequenceSetting", Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST);
    }

    /**
     * The resolver callback receives each barcode built from key events. Outside quick mode
     * reading is paused, so a second code cannot start another request while the result is shown;
     * in quick mode it stays live for continuous reads.
     */
    protected void setReader() {
        isReaderEnable = true;
        readerResolver = new BarcodeReaderResolver();
        readerResolver.setCallback(barcode -> {
            if (!isQuickMode()) {
                pauseRead();
            }
            // setBarcode also clears any NFC data, so the request body carries only this typed
            // code.
            setBarcode(barcode);
            checkSequence();
        });
    }

    /**
     * Empties the pass-information list in place before each request. showPassInfo then shows
     * nothing unless the new response supplies fields, and it does nothing while no response has
     * set the list.
     */
    protected void clearFields() {
        if (passInformationFields != null)
            passInformationFields.clear();
    }

    /**
     * True once more than 3000 ms have passed since the last finished request. For example, with
     * the last request at 10,000 ms, the same code at 12,500 gives 2,500 and is skipped, and at
     * 13,001 it is sent; exactly 3,000 is still skipped.
     */
    protected boolean isQuickScanRepeatAllowed() {
        return System.currentTimeMillis() - lastScanTime > 3000;
    }

    /**
     * Sends a check-in for the current code to campaignItem on a worker thread. The END message
     * carries the result, or the special route opens the redemption activity instead.
     */
    protected void checkin() {
        clearFields();
        if (sequenceType == Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST && mode == MODE_SCAN && btnQuickMode.isSelected()) {
            // The repeat guard applies only with the campaigns-first sequence, camera scanning and
            // the quick button selected. A skipped repeat clears the detector overlay and resumes
            // scanning at once, with no request and no history record.
            if (lastBarcode != null && lastBarcode.equals(barcode) && !isQuickScanRepeatAllowed()) {
                removeDetectorBoarder();
                restartScan(0);
                return;
            }
        }

        // The history record of this attempt stays SCAN_STATUS_REDEEM_FAILED for every failure,
        // including exceptions, and becomes SCAN_STATUS_REDEEM_SUCCESSFULLY only when the
        // check-in succeeds.
        uiHandler.sendEmptyMessage(CHECK_IN_START);
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("checkIn");
                Message msg;
                int scanStatus = Consts.SCAN_STATUS_REDEEM_FAILED;
                try {
                    msg = new Message();
                    msg.what = CHECK_IN_END;
                    // The body takes barcode, smartTapData and vasData together; the setters keep
                    // only one of them non-null.
                    Response result = ApiManager.checkIn(BaseScanActivity.this, campaignItem.campaignId, new OneRedeemBodyItem(barcode, smartTapData, vasData));
                    // No response item means no pass data came back. A limit error becomes
                    // API_EXCEED_LIMIT, with a message built from attr1 and the period named by
                    // attr2; any other error stays API_FAIL with attr1.
                    if (result.getResponseItem() == null) {
                        LogUtil.d("API_FAIL >> " + result.getErrorMsg());
                        msg.arg1 = API_FAIL;
                        scanStatus = Consts.SCAN_STATUS_REDEEM_FAILED;
                        if (result.getErrorMsg().equals("checkout.checkin.limit.exceeded.exception")) {
                            msg.arg1 = API_EXCEED_LIMIT;
                            msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, result.getErrorMsg(), getCheckInLimitTypeString(result.getAttr2()), result.getAttr1());
                        } else {
                            msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, result.getErrorMsg(), result.getAttr1(), null);
                        }
                        uiHandler.sendMessage(msg);
                    } else if (result.getErrorMsg() != null) {
                        LogUtil.d("API_FAIL >> " + result.getErrorMsg());
                        msg.arg1 = API_FAIL;
                        scanStatus = Consts.SCAN_STATUS_REDEEM_FAILED;
                        if (result.getErrorMsg().equals("checkout.checkin.limit.exceeded.exception")) {
                            msg.arg1 = API_EXCEED_LIMIT;
                            ErrorResponseItem item = (ErrorResponseItem) result.getResponseItem();
                            passInformationFields = item.fields;
                            thumbnailUrl = item.thumbnailUrl;
                            msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, result.getErrorMsg(), getCheckInLimitTypeString(result.getAttr2()), result.getAttr1());
                        } else {
                            msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, result.getErrorMsg(), result.getAttr1(), null);
                        }
                        uiHandler.sendMessage(msg);
                    } else {
                        // On success the server's barcode replaces the code read. This also clears
                        // NFC data, so the history record below stores the barcode.
                        scanStatus = Consts.SCAN_STATUS_REDEEM_SUCCESSFULLY;
                        CheckInResponseItem item = (CheckInResponseItem) result.getResponseItem();
                        setBarcode(item.barcode);
                        PrefManager prefManager = PrefManager.getInstance(BaseScanActivity.this);
                        String pin = prefManager.getString("pincode", null);
                        String uid = item.serialNumber;
                        // On the special route the redemption activity opens and no CHECK_IN_END
                        // is sent, so no result panel is drawn and the detector border is not
                        // cleared here.
                        if (!isQuickMode() && pin != null && pin.equals(NIKE_PIN_CODE)
                                && campaignItem != null && campaignItem.name != null
                                && campaignItem.name.startsWith("*")) {
                            btnQuickMode.setEnabled(true);
                            Intent intent = new Intent(BaseScanActivity.this, NikeRedemptionActivity.class);
                            intent.putExtra("compaignName", campaignItem.name);
                            intent.putExtra("barcode", barcode);
                            intent.putExtra("passId", uid);
                            startActivity(intent);
                        } else {
                            LogUtil.d("API_SUCCESS");
                            msg.obj = result.getResponseItem();
                            msg.arg1 = API_SUCCESS;
                            uiHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a null error message on the paths above, is
                    // reported as API_FAIL with the generic unknown-error text.
                    e.printStackTrace();
                    msg = new Message();
                    msg.what = CHECK_IN_END;
                    msg.arg1 = API_FAIL;
                    msg.obj = getString(R.string.unknownError);
                    uiHandler.sendMessage(msg);
                }
                // Written after every attempt. After an NFC read that did not succeed, barcode is
                // still null in this record, because only success replaces it.
                SysManager.insertRecord(BaseScanActivity.this, puid, name, barcode, System.currentTimeMillis(), campaignItem, scanStatus, Consts.REDEEM_TYPE_NOT_BALANCE);
                // The repeat guard is updated when the request finishes, not when it starts.
                lastBarcode = barcode;
                lastScanTime = System.currentTimeMillis();
            }
        }).start();
    }

    /**
     * Sends a one-time redeem for the current code on a worker thread. It follows the same shape
     * as checkin, including the repeat guard and the history record after every attempt.
     */
    protected void redeem() {
        clearFields();
        if (sequenceType == Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST && mode == MODE_SCAN && btnQuickMode.isSelected()) {
            if (lastBarcode != null && lastBarcode.equals(barcode) && !isQuickScanRepeatAllowed()) {
                removeDetectorBoarder();
                restartScan(0);
                return;
            }
        }
        uiHandler.sendEmptyMessage(REDEEM_START);
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("redeem");
                Message msg;
                int scanStatus = Consts.SCAN_STATUS_REDEEM_FAILED;
                try {
                    msg = new Message();
                    msg.what = REDEEM_END;
                    Response result = ApiManager.redeem(BaseScanActivity.this, campaignItem.campaignId, new OneRedeemBodyItem(barcode, smartTapData, vasData));
                    if (result.getResponseItem() == null) {
                        LogUtil.d("API_FAIL >> " + result.getErrorMsg());
                        // An already-redeemed code becomes API_ALREADY, and its message is built
                        // from attr1 to attr3 of the response.
                        if (result.getErrorMsg().equals("checkout.scanner.redeem.redempt")) {
                            msg.arg1 = API_ALREADY;
                            scanStatus = Consts.SCAN_STATUS_REDEEM_FAILED;
                            msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, result.getErrorMsg(), result.getAttr1(), result.getAttr2(), result.getAttr3());
                        } else {
                            msg.arg1 = API_FAIL;
                            scanStatus = Consts.SCAN_STATUS_REDEEM_FAILED;
                            msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, result.getErrorMsg(), result.getAttr1(), null);
                        }
                        uiHandler.sendMessage(msg);
                    } else if (result.getErrorMsg() != null) {
                        LogUtil.d("API_FAIL >> " + result.getErrorMsg());
                        if (result.getErrorMsg().equals("checkout.scanner.redeem.redempt")) {
                            msg.arg1 = API_ALREADY;
                            scanStatus = Consts.SCAN_STATUS_REDEEM_FAILED;
                            // As with check-in, an error that still has a response item keeps the
                            // pass fields and thumbnail for the failure screen.
                            ErrorResponseItem item = (ErrorResponseItem) result.getResponseItem();
                            passInformationFields = item.fields;
                            thumbnailUrl = item.thumbnailUrl;
                            msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, result.getErrorMsg(), result.getAttr1(), result.getAttr2(), result.getAttr3());
                        } else {
                            msg.arg1 = API_FAIL;
                            scanStatus = Consts.SCAN_STATUS_REDEEM_FAILED;
                            msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, result.getErrorMsg(), result.getAttr1(), null);
                        }
                        uiHandler.sendMessage(msg);
                    } else {
                        scanStatus = Consts.SCAN_STATUS_REDEEM_SUCCESSFULLY;
                        RedeemResponseItem item = (RedeemResponseItem) result.getResponseItem();
                        // Success keeps the pass fields, thumbnail and userInfo, and the server's
                        // barcode replaces the code read, which clears any NFC data.
                        passInformationFields = item.fields;
                        thumbnailUrl = item.thumbnailUrl;
                        userInfo = item.userInfo;
                        setBarcode(item.barcode);
                        PrefManager prefManager = PrefManager.getInstance(BaseScanActivity.this);
                        String pin = prefManager.getString("pincode", null);
                        if (!isQuickMode() && pin != null && pin.equals(NIKE_PIN_CODE)
                                && campaignItem != null && campaignItem.name != null
                                && campaignItem.name.startsWith("*")) {
                            // On the special route the upload button is shown through uiHandler,
                            // and the membership barcode and serial number are kept for it.
                            uiHandler.post(() -> {
                                uploadSalesMemoBtn.setVisibility(View.VISIBLE);
                                btnQuickMode.setEnabled(true);
                            });
                            if (item.userInfo != null) {
                                JSONObject json = new JSONObject(item.userInfo);
                                JSONObject obj = json.getJSONObject("membership");
                                nikeBarcode = obj.getString("barcode");
                            }
                            nikeSerialNumber = item.serialNumber;

                        }
                        LogUtil.d("API_SUCCESS");
                        // obj carries the server's redeem time as text. The success displays show
                        // the current local time and do not read it.
                        msg.obj = StringUtil.toDateTimeString(item.redeemAt);
                        msg.arg1 = API_SUCCESS;
                        uiHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg = new Message();
                    msg.what = REDEEM_END;
                    msg.arg1 = API_FAIL;
                    msg.obj = getString(R.string.unknownError);
                    uiHandler.sendMessage(msg);
                }
                // Written after every attempt. The status is SCAN_STATUS_REDEEM_SUCCESSFULLY only
                // for a successful redeem and SCAN_STATUS_REDEEM_FAILED for any failure or
                // exception.
                SysManager.insertRecord(BaseScanActivity.this, puid, name, barcode, System.currentTimeMillis(), campaignItem, scanStatus, Consts.REDEEM_TYPE_NOT_BALANCE);
                lastBarcode = barcode;
                lastScanTime = System.currentTimeMillis();
            }
        }).start();
    }

    /**
     * The result panel is hidden and loading shown on the calling thread, before the worker
     * starts. The history status is SCAN_STATUS_UNREDEEM_SUCCESSFULLY on success and
     * SCAN_STATUS_UNREDEEM_FAILED otherwise.
     */
    protected void unredeem() {
        // The panel changes run on the caller's thread before the worker starts, so they must be
        // made from the UI thread.
        clearFields();
        layoutScanResult.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        unredeemBtn.setVisibility(View.GONE);
        uploadSalesMemoBtn.setVisibility(View.GONE);
        btnLight.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("unredeem");
                Message msg;
                int scanStatus = Consts.SCAN_STATUS_UNREDEEM_FAILED;
                try {
                    // Sent from inside the worker, so loading is shown again once the thread runs.
                    uiHandler.sendEmptyMessage(UNREDEEM_START);
                    msg = new Message();
                    msg.what = UNREDEEM_END;
                    Response result;
                    result = ApiManager.unredeem(BaseScanActivity.this, campaignItem.campaignId, new OneRedeemBodyItem(barcode, smartTapData, vasData));
                    // Only a missing response item counts as failure here; any item that is
                    // present is treated as success.
                    if (result.getResponseItem() == null) {
                        LogUtil.d("API_FAIL >> " + result.getErrorMsg());
                        msg.arg1 = API_FAIL;
                        scanStatus = Consts.SCAN_STATUS_UNREDEEM_FAILED;
                        msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, result.getErrorMsg(), result.getAttr1(), null);
                        uiHandler.sendMessage(msg);
                    } else {
                        LogUtil.d("API_SUCCESS");
                        RedeemResponseItem item = (RedeemResponseItem) result.getResponseItem();
                        passInformationFields = item.fields;
                        thumbnailUrl = item.thumbnailUrl;
                        // Success refreshes the pass fields, thumbnail and barcode, and obj is the
                        // current time as text.
                        setBarcode(item.barcode);
                        msg.arg1 = API_SUCCESS;
                        scanStatus = Consts.SCAN_STATUS_UNREDEEM_SUCCESSFULLY;
                        msg.obj = StringUtil.toDateTimeString(System.currentTimeMillis());
                        uiHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg = new Message();
                    msg.what = UNREDEEM_END;
                    msg.arg1 = API_FAIL;
                    msg.obj = getString(R.string.unknownError);
                    uiHandler.sendMessage(msg);
                }
                // Written after every attempt, with SCAN_STATUS_UNREDEEM_SUCCESSFULLY only when
                // the success branch ran.
                SysManager.insertRecord(BaseScanActivity.this, puid, name, barcode, System.currentTimeMillis(), campaignItem, scanStatus, Consts.REDEEM_TYPE_NOT_BALANCE);
            }
        }).start();
    }

    /**
     * Reads the stamp card without changing it. On success stampQueryEnd opens StampCardFragment.
     * Only a failed lookup is written to history, with SCAN_STATUS_REDEEM_FAILED. The parameter
     * shadows the barcode field, so the value passed at call time is the one sent.
     */
    protected void queryStamp(final String barcode) {
        clearFields();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.d("query stamp > " + barcode);
                    uiHandler.sendEmptyMessage(STAMP_QUERY_START);
                    Message msg = new Message();
                    msg.what = STAMP_QUERY_END;
                    // Only the barcode string is sent; the stamp query takes no SmartTap or VAS
                    // data.
                    Response result = ApiManager.queryStamp(BaseScanActivity.this, campaignItem.campaignId, barcode);
                    if (result.getResponseItem() != null) {
                        LogUtil.d("API_SUCCESS");
                        msg.arg1 = API_SUCCESS;
                        msg.obj = result.getResponseItem();
                        uiHandler.sendMessage(msg);
                    } else {
                        String errorCode = result.getErrorMsg();
                        LogUtil.d("API_FAIL >> " + errorCode);
                        // An already-redeemed code gives API_ALREADY, and every other error gives
                        // API_FAIL; both are shown on the full result panel.
                        if (result.getErrorMsg().equals("checkout.scanner.redeem.redempt")) {
                            msg.arg1 = API_ALREADY;
                        } else {
                            msg.arg1 = API_FAIL;
                        }
                        msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, errorCode, result.getAttr1(), null);
                        uiHandler.sendMessage(msg);
                        SysManager.insertRecord(BaseScanActivity.this, puid, name, barcode, System.currentTimeMillis(), campaignItem, Consts.SCAN_STATUS_REDEEM_FAILED, Consts.REDEEM_TYPE_NOT_BALANCE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception path sends no obj, and stampQueryEnd then shows an empty
                    // detail.
                    Message msg = new Message();
                    msg.what = STAMP_QUERY_END;
                    msg.arg1 = API_FAIL;
                    uiHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Adds update stamps: quick mode passes 1, and the stamp card passes its own count. A
     * SCAN_STATUS_STAMP_POINT history entry carrying the count is written after every attempt.
     * invalidStampCount maps to API_EXCEED_LIMIT, and an already-redeemed code to API_ALREADY.
     */
    protected void updateStamp(final int update) {
        clearFields();
        // The same repeat guard as check-in and redeem applies, since quick mode reaches this
        // method through startRedeemProcess with a count of 1.
        if (sequenceType == Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST && mode == MODE_SCAN && btnQuickMode.isSelected()) {
            if (lastBarcode != null && (barcode.equals(lastBarcode)) && !isQuickScanRepeatAllowed()) {
                removeDetectorBoarder();
                restartScan(0);
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    uiHandler.sendEmptyMessage(STAMP_UPDATE_START);
                    // RedeemBodyItem pairs the barcode with the stamp change; here the change is
                    // positive, and rewardStamp passes a negative one.
                    Response result = ApiManager.updateStamp(BaseScanActivity.this, campaignItem.campaignId, new RedeemBodyItem(barcode, update));
                    Message msg = new Message();
                    msg.what = STAMP_UPDATE_END;
                    // On success the whole response goes in obj, because updateEnd reads
                    // finalValue from it to build the message.
                    if (result.getResponseItem() != null) {
                        RedeemResponseItem item = (RedeemResponseItem) result.getResponseItem();
                        passInformationFields = item.fields;
                        thumbnailUrl = item.thumbnailUrl;
                        LogUtil.d("API_SUCCESS");
                        msg.arg1 = API_SUCCESS;
                        msg.obj = result.getResponseItem();
                        uiHandler.sendMessage(msg);
                    } else {
                        String errorCode = result.getErrorMsg();
                        LogUtil.d("API_FAIL >> " + errorCode);
                        // An invalid stamp count gives API_EXCEED_LIMIT. Both it and API_ALREADY
                        // share the "been used" icon in the update displays.
                        if (errorCode != null && errorCode.equals("checkout.scanner.redeem.invalidStampCount")) {
                            msg.arg1 = API_EXCEED_LIMIT;
                        } else if (errorCode != null && errorCode.equals("checkout.scanner.redeem.redempt")) {
                            msg.arg1 = API_ALREADY;
                        } else {
                            msg.arg1 = API_FAIL;
                        }
                        msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, errorCode, result.getAttr1(), result.getAttr2());
                        uiHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = STAMP_UPDATE_END;
                    msg.arg1 = API_FAIL;
                    msg.obj = getString(R.string.unknownError);
                    uiHandler.sendMessage(msg);
                }
                // The history record stores the change count after every attempt, whether it
                // succeeded or failed.
                SysManager.insertRecord(BaseScanActivity.this, puid, name, barcode, System.currentTimeMillis(), campaignItem, Consts.SCAN_STATUS_STAMP_POINT, Consts.REDEEM_TYPE_STAMP, "Stamp", update);
                lastBarcode = barcode;
                lastScanTime = System.currentTimeMillis();
            }
        }).start();

    }

    /**
     * Claims a reward level on a worker thread. The body's count is the level negated, so level 2
     * is sent as -2.
     */
    protected void rewardStamp(final int rewardLevel) {
        clearFields();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.d("reward stamp");
                    uiHandler.sendEmptyMessage(STAMP_REWARD_START);
                    Response result = ApiManager.rewardStamp(BaseScanActivity.this, campaignItem.campaignId, new RedeemBodyItem(barcode, -rewardLevel));
                    Message msg = new Message();
                    msg.what = STAMP_REWARD_END;
                    // Success reports the reward time, and rewardStampEnd draws it on the full
                    // redeem panel.
                    if (result.getResponseItem() != null) {
                        LogUtil.d("API_SUCCESS");
                        RedeemResponseItem item = (RedeemResponseItem) result.getResponseItem();
                        msg.arg1 = API_SUCCESS;
                        msg.obj = StringUtil.toDateTimeString(item.redeemAt);
                        uiHandler.sendMessage(msg);
                    } else {
                        String errorCode = result.getErrorMsg();
                        LogUtil.d("API_FAIL >> " + errorCode);
                        msg.arg1 = API_FAIL;
                        // An already-redeemed code gives API_ALREADY; every other error gives
                        // API_FAIL.
                        if (errorCode != null && errorCode.equals("checkout.scanner.redeem.redempt")) {
                            msg.arg1 = API_ALREADY;
                        }
                        msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, errorCode, result.getAttr1(), null);
                        uiHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = STAMP_REWARD_END;
                    msg.arg1 = API_FAIL;
                    msg.obj = getString(R.string.unknownError);
                    uiHandler.sendMessage(msg);
                }
                // Reward history uses SCAN_STATUS_STAMP_REWARD with a count of 0, whatever the
                // level.
                SysManager.insertRecord(BaseScanActivity.this, puid, name, barcode, System.currentTimeMillis(), campaignItem, Consts.SCAN_STATUS_STAMP_REWARD, Consts.REDEEM_TYPE_STAMP, "Stamp", 0);
            }
        }).start();
    }

    /**
     * Adds stamps and then claims a reward, with the camera paused for the whole chain. The reward
     * is attempted only after the update succeeds.
     */
    protected void updateAndRewardStamp(final int update, final int rewardLevel) {
        clearFields();
        pauseScan();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    uiHandler.sendEmptyMessage(STAMP_UPDATE_START);
                    Response result = ApiManager.updateStamp(BaseScanActivity.this, campaignItem.campaignId, new RedeemBodyItem(barcode, update));
                    Message msg = new Message();
                    msg.what = STAMP_UPDATE_END;
                    if (result.getResponseItem() != null) {
                        RedeemResponseItem item = (RedeemResponseItem) result.getResponseItem();
                        passInformationFields = item.fields;
                        thumbnailUrl = item.thumbnailUrl;
                        LogUtil.d("API_SUCCESS");
                        // rewardStamp starts its own thread and its own START and END messages.
                        // STAMP_UPDATE_END is therefore not sent on success, and the reward end
                        // re-enables the quick toggle and hides loading.
                        rewardStamp(rewardLevel);
                    } else {
                        String errorCode = result.getErrorMsg();
                        LogUtil.d("API_FAIL >> " + errorCode);
                        // A failed update sends STAMP_UPDATE_END, and no reward is attempted.
                        if (errorCode != null && errorCode.equals("checkout.scanner.redeem.invalidStampCount")) {
                            msg.arg1 = API_EXCEED_LIMIT;
                        } else {
                            msg.arg1 = API_FAIL;
                        }
                        msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, errorCode, result.getAttr1(), result.getAttr2());
                        uiHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = STAMP_UPDATE_END;
                    msg.arg1 = API_FAIL;
                    msg.obj = getString(R.string.unknownError);
                    uiHandler.sendMessage(msg);
                }
                // The stamp history record is written after the update attempt. When the chain
                // goes on, rewardStamp writes its own reward record as well.
                SysManager.insertRecord(BaseScanActivity.this, puid, name, barcode, System.currentTimeMillis(), campaignItem, Consts.SCAN_STATUS_STAMP_POINT, Consts.REDEEM_TYPE_STAMP, "Stamp", update);
            }
        }).start();
    }

    /**
     * Looks up the Prepay or Reward balance for the current code on a worker thread. Success opens
     * BalanceFragment through pointQueryEnd, and only a failure is written to history.
     */
    protected void queryPoints() {
        clearFields();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.d("queryPoints");
                    uiHandler.sendEmptyMessage(POINT_QUERY_START);
                    Message msg = new Message();
                    msg.what = POINT_QUERY_END;
                    Response result = ApiManager.queryPoint(BaseScanActivity.this, campaignItem.campaignId, new OneRedeemBodyItem(barcode, smartTapData, vasData));
                    if (result.getResponseItem() != null) {
                        LogUtil.d("API_SUCCESS");
                        RedeemResponseItem item = (RedeemResponseItem) result.getResponseItem();
                        // The server's barcode replaces the code read, so a later updatePoints
                        // after an NFC read sends that barcode.
                        setBarcode(item.barcode);
                        msg.arg1 = API_SUCCESS;
                        msg.obj = result.getResponseItem();
                        uiHandler.sendMessage(msg);
                    } else {
                        String errorCode = result.getErrorMsg();
                        LogUtil.d("API_FAIL >> " + errorCode);
                        msg.arg1 = API_FAIL;
                        msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, errorCode, result.getAttr1(), null);
                        uiHandler.sendMessage(msg);
                        SysManager.insertRecord(BaseScanActivity.this, puid, name, barcode, System.currentTimeMillis(), campaignItem, Consts.SCAN_STATUS_REDEEM_FAILED, Consts.REDEEM_TYPE_NOT_BALANCE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = POINT_QUERY_END;
                    msg.arg1 = API_FAIL;
                    // The exception path sends no obj, and pointQueryEnd then leaves the detail
                    // line unchanged.
                    uiHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Applies a signed change to the balance on a worker thread. Only a success is written to
     * history, with the change text, and a failure only shows its message.
     */
    protected void updatePoints(final double updateValue) {
        clearFields();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.d("updatePoints");
                    uiHandler.sendEmptyMessage(UPDATE_START);
                    // The body carries the campaign's redeem type with the value, so one call
                    // serves both points and prepaid balances.
                    Response result = ApiManager.updatePoint(BaseScanActivity.this, campaignItem.campaignId, new UpdatePointBodyItem(barcode, campaignItem.redeemType, updateValue));
                    Message msg = new Message();
                    msg.what = UPDATE_END;
                    if (result.getResponseItem() != null) {
                        LogUtil.d("API_SUCCESS");
                        RedeemResponseItem item = (RedeemResponseItem) result.getResponseItem();
                        passInformationFields = item.fields;
                        thumbnailUrl = item.thumbnailUrl;
                        msg.arg1 = API_SUCCESS;
                        msg.obj = result.getResponseItem();
                        uiHandler.sendMessage(msg);
                        String modification;
                        int scanStatus;
                        // Reward points are recorded as whole numbers: 12.7 becomes "12" and then
                        // "+12", and -5 stays "-5". Prepay uses two decimals with grouping in the
                        // default locale's symbols, so 1234.5 becomes "+1,234.50" and -3 becomes
                        // "-3.00".
                        if (campaignItem.redeemType.equals("Reward")) {
                            modification = (int) updateValue + "";
                            if (!modification.startsWith("-"))
                                modification = "+" + modification;
                            scanStatus = Consts.SCAN_STATUS_POINTS;
                        } else {
                            DecimalFormat format = new DecimalFormat("##,###,##0.00");
                            modification = format.format(updateValue);
                            if (!modification.startsWith("-"))
                                modification = "+" + modification;
                            LogUtil.d("modify > " + modification);
                            scanStatus = Consts.SCAN_STATUS_PREPAID;
                        }
                        SysManager.insertRecord(BaseScanActivity.this, puid, name, barcode, System.currentTimeMillis(), campaignItem, scanStatus, Consts.REDEEM_TYPE_BALANCE, modification);
                    } else {
                        String errorCode = result.getErrorMsg();
                        LogUtil.d("API_FAIL >> " + errorCode);
                        msg.arg1 = API_FAIL;
                        msg.obj = StringUtil.mappingErrorMsg(BaseScanActivity.this, errorCode, result.getAttr1(), null);
                        uiHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = UPDATE_END;
                    msg.arg1 = API_FAIL;
                    msg.obj = getString(R.string.unknownError);
                    uiHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Central state switch. It is also called to refresh after a campaign change, a closed result,
     * a dismissed overlay or the NFC dialog. It re-reads both toggles from PrefManager. The quick
     * button is shown only for campaigns other than Prepay and Reward, outside manual input, and
     * not with the pass-first sequence. A hidden quick button makes isQuickMode() false whatever
     * the stored setting.
     */
    protected void setMode(int mode) {
        this.mode = mode;
        boolean isDirectSensingMode = PrefManager.getInstance(this).getBoolean("directSensingModeSetting", false);
        btnDirectSensingMode.setSelected(isDirectSensingMode);
        boolean isQuickMode = PrefManager.getInstance(this).getBoolean("quickScanModeSetting", false);
        btnQuickMode.setSelected(isQuickMode);
        // campaignItem is null-checked before redeemType is read, so a missing campaign disables
        // quick mode instead of failing.
        boolean isEnableQuickMode = campaignItem != null && !campaignItem.redeemType.equals("Prepay") && !campaignItem.redeemType.equals("Reward");
        if (!isEnableQuickMode || mode == MODE_INPUT || sequenceType == Consts.SEQUENCE_TYPE_PASS_FIRST) {
            btnQuickMode.setVisibility(View.GONE);
            isEnableQuickMode = false;
        } else {
            btnQuickMode.setVisibility(View.VISIBLE);
        }
        // The quick layout, and on tablets the result list and its padding, show only when the
        // stored setting is on and quick mode is allowed here.
        if (!isQuickMode || !isEnableQuickMode) {
            layoutQuickMode.setVisibility(View.GONE);
            if (SysManager.isPad(this)) {
                lvQuickResult.setVisibility(View.GONE);
                vInputQuickPadding.setVisibility(View.GONE);
                vNfcPhoneQuickPadding.setVisibility(View.GONE);
            }
        } else {
            layoutQuickMode.setVisibility(View.VISIBLE);
            if (SysManager.isPad(this)) {
                lvQuickResult.setVisibility(View.VISIBLE);
                vInputQuickPadding.setVisibility(View.VISIBLE);
                vNfcPhoneQuickPadding.setVisibility(View.VISIBLE);
            }
        }
        // The settings bar, camera switch and torch are first made visible; the input and NFC
        // branches then hide the camera controls through hideScan.
        scanSetting.setVisibility(View.VISIBLE);
        btnSwitchCamera.setVisibility(View.VISIBLE);
        btnLight.setVisibility(View.VISIBLE);
        switch (mode) {
            case MODE_SCAN:
                hideInput();
                hideNfc();
                // Scan mode restarts the camera at once and uses immersive mode to hide the
                // navigation bar.
                restartScan(0);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                btnLight.setVisibility(View.VISIBLE);
                btnSwitchCamera.setVisibility(View.VISIBLE);
                btnMode.setVisibility(View.VISIBLE);
                // The mode button shows the icon of the source it switches to: NFC for an NFC pass
                // and typed input otherwise.
                if (barcodeFormat.equals("PKBarcodeFormatNfc")) {
                    btnMode.setText(R.string.icon_font_mode_nfc);
                } else {
                    btnMode.setText(R.string.icon_font_mode_input);
                }
                btnMode.setSelected(false);
                btnQuickMode.setBackgroundResource(R.drawable.btn_quick_scan_selector);
                btnQuickMode.setPadding((int) getResources().getDimension(R.dimen.scanner_quick_mode_btn_padding), 0, (int) getResources().getDimension(R.dimen.scanner_quick_mode_btn_padding), 0);
                btnQuickMode.setTextColor(getResources().getColorStateList(R.color.btn_quick_mode_scan_selector));
                tvQuickTip.setSelected(false);
                break;
            case MODE_INPUT:
                hideScan();
                hideNfc();
                layoutInput.setVisibility(View.VISIBLE);
                btnMode.setVisibility(View.VISIBLE);
                btnMode.setText(R.string.icon_font_mode_scan);
                btnMode.setSelected(true);
                btnQuickMode.setBackgroundResource(R.drawable.btn_quick_input_selector);
                btnQuickMode.setPadding((int) getResources().getDimension(R.dimen.scanner_quick_mode_btn_padding), 0, (int) getResources().getDimension(R.dimen.scanner_quick_mode_btn_padding), 0);
                btnQuickMode.setTextColor(getResources().getColorStateList(R.color.btn_quick_mode_input_selector));
                tvQuickTip.setSelected(true);
                break;
            case MODE_NFC:
                hideScan();
                hideInput();
                // Without the QR alternative the NFC screen has no button back to the camera.
                if (useQrAlternative) {
                    btnMode.setVisibility(View.VISIBLE);
                    btnMode.setText(R.string.icon_font_mode_scan);
                } else {
                    btnMode.setVisibility(View.GONE);
                }
                btnMode.setSelected(true);
                btnQuickMode.setBackgroundResource(R.drawable.btn_quick_input_selector);
                btnQuickMode.setPadding((int) getResources().getDimension(R.dimen.scanner_quick_mode_btn_padding), 0, (int) getResources().getDimension(R.dimen.scanner_quick_mode_btn_padding), 0);
                btnQuickMode.setTextColor(getResources().getColorStateList(R.color.btn_quick_mode_input_selector));
                btnDirectSensingMode.setBackgroundResource(R.drawable.btn_quick_input_selector);
                btnDirectSensingMode.setPadding((int) getResources().getDimension(R.dimen.scanner_quick_mode_btn_padding), 0, (int) getResources().getDimension(R.dimen.scanner_quick_mode_btn_padding), 0);
                btnDirectSensingMode.setTextColor(getResources().getColorStateList(R.color.btn_quick_mode_input_selector));
                // The direct sensing toggle appears only on hardware with NFC.
                if (smartReader.isNfcSupport()) {
                    btnDirectSensingMode.setVisibility(View.VISIBLE);
                } else {
                    btnDirectSensingMode.setVisibility(View.GONE);
                }
                // This uses the stored preference, not isDirectSensingMode(), because the button's
                // visibility was only just set here.
                if (isDirectSensingMode) {
                    layoutNfcReader.setVisibility(View.GONE);
                    layoutNfcPhone.setVisibility(View.VISIBLE);
                    // With the phone's NFC off, the settings prompt opens and the method returns
                    // before restartRead, so neither NFC path is re-enabled until the mode is set
                    // again.
                    if (!smartReader.isNfcEnable()) {
                        showNfcEnableDialog();
                        return;
                    }
                    showSensingWindow();
                } else {
                    layoutNfcReader.setVisibility(View.VISIBLE);
                    layoutNfcPhone.setVisibility(View.GONE);
                    // The external-reader path slides the sensing window away before key-event
                    // reading is restarted below.
                    dismissSensingWindow(null);
                }
                restartRead();
                break;
        }
    }

    private void hideScan() {
        // Pausing the camera while it is hidden means no frame can start a request from another
        // mode.
        pauseScan();
        btnLight.setVisibility(View.GONE);
        btnSwitchCamera.setVisibility(View.GONE);
    }

    private void hideInput() {
        layoutInput.setVisibility(View.GONE);
    }

    /**
     * Hides both NFC layouts and the direct sensing toggle, and slides the sensing window out.
     */
    private void hideNfc() {
        layoutNfcReader.setVisibility(View.GONE);
        layoutNfcPhone.setVisibility(View.GONE);
        btnDirectSensingMode.setVisibility(View.GONE);
        dismissSensingWindow(null);
    }


    /**
     * Prompts the user to turn on NFC. Settings opens the system NFC settings, and Cancel turns
     * direct sensing off and calls setMode(mode), which brings back the external-reader layout.
     */
    public void showNfcEnableDialog() {
        if (nfcDialog == null) {
            nfcDialog = DialogManager.createDialog(this, null, getString(R.string.nfc_enable_description), getString(R.string.settings),
                    (dialog1, which) -> {
                        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                        dialog1.dismiss();
                    }, getString(R.string.cancel),
                    (dialog1, which) -> {
                        PrefManager.getInstance(this).put("directSensingModeSetting", false, true);
                        btnDirectSensingMode.setSelected(false);
                        setMode(mode);
                        dialog1.dismiss();
                    }, false, null);
        }
        // The isShowing check keeps a second call from showing the same dialog again.
        if (!nfcDialog.isShowing()) nfcDialog.show();
    }

    /**
     * Resets the window to its ready state first, then slides it in only when it is hidden, so a
     * retry does not animate again.
     */
    private void showSensingWindow() {
        showSensingReadyState();
        if (layoutSensingResult.getVisibility() != View.VISIBLE) {
            layoutSensingResult.setVisibility(View.VISIBLE);
            layoutSensingWindow.animate().translationY(0).start();
        }
    }

    private void dismissSensingWindow(Runnable runnable) {
        // Slides the window down by its own height, and only when the animation ends hides the
        // container and runs the optional callback on the UI thread.
        layoutSensingWindow.animate().translationY(layoutSensingWindow.getHeight()).withEndAction(() -> {
            layoutSensingResult.setVisibility(View.GONE);
            if (runnable != null) {
                runOnUiThread(runnable);
            }
        }).start();
    }

    /**
     * Shown while a phone read is in progress; each sensing state method wraps its work in
     * runOnUiThread, so it can be called from any thread.
     */
    private void showSensingState() {
        runOnUiThread(() -> {
            btnCancelSensing.setVisibility(View.GONE);
            tvSensingResult.setText(R.string.nfc_phone_sensing);
            tvSensingResult.setVisibility(View.VISIBLE);
            tvSensingLabel.setVisibility(View.INVISIBLE);
            Glide.with(this).asGif().load(R.drawable.sensing).into(ivSensingResult);
        });
    }

    /**
     * Shows a still frame of the success image, then plays it as a GIF once. The window closes and
     * the callback runs when the animation ends.
     */
    private void showSensingSuccessState(Runnable runnable) {
        runOnUiThread(() -> {
            btnCancelSensing.setVisibility(View.GONE);
            tvSensingLabel.setVisibility(View.INVISIBLE);
            tvSensingResult.setText(R.string.nfc_phone_sensing_success);
            tvSensingResult.setVisibility(View.VISIBLE);
            Glide.with(this).asBitmap().load(R.drawable.sensing_success).into(ivSensingResult);
            Glide.with(this).asGif().load(R.drawable.sensing_success).listener(new RequestListener<GifDrawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                    // A loop count of 1 makes the animation finish, which is what fires
                    // onAnimationEnd.
                    resource.setLoopCount(1);

                    resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                        @Override
                        public void onAnimationEnd(Drawable drawable) {
                            super.onAnimationEnd(drawable);
                            // The callback unregisters itself before dismissing, so it fires only
                            // once.
                            resource.unregisterAnimationCallback(this);
                            dismissSensingWindow(runnable);
                        }
                    });
                    return false;
                }
            }).into(ivSensingResult);
        });
    }

    private void showSensingErrorState(int state) {
        runOnUiThread(() -> {
            btnCancelSensing.setVisibility(View.GONE);
            tvSensingLabel.setVisibility(View.INVISIBLE);
            // Known reader errors get specific messages; any other code is shown in hex, so 255
            // appears as "ff".
            switch (state) {
                case SmartReaderException.VAS_OR_SMART_TAP_NOT_FOUND:
                case SmartReaderException.UNSUPPORTED_TYPE:
                    tvSensingResult.setText(R.string.nfc_phone_sensing_unsupport_type);
                    break;
                case SmartReaderException.VAS_GET_DATA_INCORRECT_PASS_TYPE_IDENTIFIER:
                    tvSensingResult.setText(R.string.nfc_phone_sensing_incorrect_pass);
                    break;
                case SmartReaderException.SMART_TAP_GET_DATA_NO_RECORD_BUNDLE:
                    tvSensingResult.setText(R.string.nfc_phone_sensing_read_error);
                    break;
                default:
                    String text = getString(R.string.nfc_phone_sensing_error_code, Integer.toHexString(state));
                    tvSensingResult.setText(text);
                    break;
            }
            tvSensingResult.setVisibility(View.VISIBLE);
            Glide.with(this).asDrawable().load(R.drawable.ic_direct_sensing_error).into(ivSensingResult);
            // After 2000 ms the base activity's handler returns the window to the ready state for
            // another tap.
            handler.postDelayed(this::showSensingReadyState, 2000);
        });
    }

    /**
     * Restores the prompt label and the Cancel button, and clears the result text.
     */
    private void showSensingReadyState() {
        runOnUiThread(() -> {
            tvSensingLabel.setVisibility(View.VISIBLE);
            btnCancelSensing.setVisibility(View.VISIBLE);
            tvSensingResult.setText("");
            tvSensingResult.setVisibility(View.INVISIBLE);
            Glide.with(this).asDrawable().load(R.drawable.ic_direct_sensing).into(ivSensingResult);
        });
    }

    /**
     * Puts a balance or stamp fragment into layoutBalance and hides the quick layout, result panel
     * and settings. While it is visible, back and home are passed to the fragment.
     */
    public void showBalance(Fragment fg) {
        getSupportFragmentManager().beginTransaction().replace(R.id.layoutBalance, fg).commit();
        layoutQuickMode.setVisibility(View.GONE);
        layoutScanResult.setVisibility(View.GONE);
        scanSetting.setVisibility(View.GONE);
        findViewById(R.id.layoutBalance).setVisibility(View.VISIBLE);
    }

    /**
     * setMode(mode) runs first to restore the settings bar and restart the camera or reader, and
     * then the container is hidden and the fragment detached.
     */
    public void dismissBalance(Fragment fg) {
        setMode(mode);
        findViewById(R.id.layoutBalance).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().detach(fg).commit();
    }


    /**
     * Tablets are held in landscape and phones in portrait, and the screen stays on while this
     * activity is in front.
     */
    protected void initScreen() {
        if (SysManager.isPad(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Submits the typed code. Empty input is ignored, and without an internet connection nothing
     * happens and no message is shown.
     */
    protected void clickDoneInput() {
        Log.d("TAG", "clickDoneInput");
        setBarcode(edBarcode.getEditableText().toString());
        if (barcode != null && barcode.length() > 0) {
            if (SysManager.checkInternet(this)) {
                checkSequence();

                // The keyboard is hidden only after the request has been dispatched.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    /**
     * Sequence types other than campaigns first and pass first do nothing.
     */
    protected void checkSequence() {
        switch (sequenceType) {
            case Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST:
                startRedeemProcess();
                break;
            case Consts.SEQUENCE_TYPE_PASS_FIRST:
                getRedeemableCampaigns();
                break;
        }
    }

    /**
     * Lists the campaigns the server accepted for the code. The choice replaces campaignItem, also
     * for later scans, and starts the campaign's action at once.
     */
    private void createCampaignListDialog(final List<CampaignItem> campaigns) {
        int total = campaigns.size();
        String[] array = new String[campaigns.size()];
        for (int i = 0; i < total; i++) {
            array[i] = campaigns.get(i).name;
        }

        final Dialog dialog = DialogManager.createListDialog(this, getString(R.string.redeemable_campaigns), array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                campaignItem = campaigns.get(which);
                startRedeemProcess();
            }
        });
        // Cancel resumes the camera in scan mode or the reader in NFC mode; typed input needs no
        // restart.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                switch (mode) {
                    case MODE_SCAN:
                        restartScan(0);
                        break;
                    case MODE_NFC:
                        restartRead();
                        break;
                }
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                View v = dialog.getCurrentFocus();
                if (v != null) {
                    v.setFocusable(false);
                }
            }
        });
        dialog.show();
    }

    /**
     * Asks the server, off the UI thread, which of the pass's campaigns accept the code, then
     * posts one of three dialogs: a load error when the list is null, a notice when it is empty,
     * or the campaign picker.
     */
    private void getRedeemableCampaigns() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loading is shown and hidden through the base activity's handler, not uiHandler.
                handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
                Response result = ApiManager.getRedeemableCampaigns(BaseScanActivity.this, puid, new RedeemableCampaignsItem(barcode));
                handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
                final List<CampaignItem> items = (List<CampaignItem>) result.getResponseItem();
                Runnable runnable;
                if (items == null) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            createBaseDlg(getString(R.string.error_load_campaign), R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            arg0.dismiss();
                                            // After the error is acknowledged, the current source
                                            // resumes so the next code can be read.
                                            switch (mode) {
                                                case MODE_SCAN:
                                                    restartScan(0);
                                                    break;
                                                case MODE_NFC:
                                                    restartRead();
                                                    break;
                                            }
                                        }
                                    });
                        }
                    };
                } else if (items.size() == 0) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            createBaseDlg(getString(R.string.no_redeemable_campaigns), R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            arg0.dismiss();
                                            switch (mode) {
                                                case MODE_SCAN:
                                                    restartScan(0);
                                                    break;
                                                case MODE_NFC:
                                                    restartRead();
                                                    break;
                                            }
                                        }
                                    });
                        }
                    };

                } else {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            createCampaignListDialog(items);
                        }
                    };
                }
                // Every outcome goes through the handler, so the dialog is built on the UI thread.
                handler.post(runnable);
            }
        }).start();
    }

    /**
     * Dispatches on the campaign's redeem type: check-in, one-time redeem, stamp, or a balance
     * query for Prepay and Reward. campaignItem must be set. An unknown type sends nothing and
     * does not restart the camera or reader.
     */
    protected void startRedeemProcess() {
        switch (campaignItem.redeemType) {
            case "CheckIn":
                Log.d("TAG", "check-in");
                checkin();
                break;
            case "OneRedeem":
                redeem();
                break;
            case "Stamp":
                // Quick mode adds one stamp without asking; otherwise the stamp card opens so the
                // user can choose the change.
                if (isQuickMode()) {
                    updateStamp(1);
                } else {
                    queryStamp(barcode);
                }
                break;
            case "Prepay":
            case "Reward":
                queryPoints();
                break;
            default:
                break;

        }
    }

    /**
     * Asks before undoing the current redemption. Yes pauses the camera and starts unredeem for
     * the current code, and No only closes the dialog.
     */
    protected void createUnredeemDialog() {
        DialogManager.createDialog(this, getString(R.string.unredeemDesc), ""
                , getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        pauseScan();
                        unredeem();
                        arg0.dismiss();
                    }
                }, getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                }, true, null).show();
    }

    /**
     * true brings back the settings bar and the input bar. The scan-result tap and resetScanner
     * then call setMode(mode), which hides the input bar again outside input mode. false hides
     * both bars and the detail line while a result is shown.
     */
    protected void redeemEndShowController(boolean show) {
        if (show) {
            scanSetting.setVisibility(View.VISIBLE);
            layoutInput.setVisibility(View.VISIBLE);
        } else {
            scanSetting.setVisibility(View.GONE);
            if (SysManager.isPad(this)) {
                layoutInput.setVisibility(View.GONE);
            } else {
                layoutInput.setVisibility(View.GONE);
            }
            tvStatusDetail.setVisibility(View.GONE);
        }
    }

    /**
     * Returns from a result or overlay to live input: it hides the balance container and the
     * result panel, restores the controls and restarts the current source.
     */
    public void resetScanner() {
        findViewById(R.id.layoutBalance).setVisibility(View.GONE);
        SysManager.isPad(this);
        LogUtil.d("resetScanner");
        layoutScanResult.setVisibility(View.GONE);
        unredeemBtn.setVisibility(View.GONE);
        redeemEndShowController(true);
        restartScan(0);
        setMode(mode);
    }

    /**
     * Opens the pass-information dialog with the thumbnail and fields from the last response.
     */
    public void showPassInfoDialog() {
        SysManager.showPassInfo(BaseScanActivity.this, thumbnailUrl, passInformationFields);
    }


    /**
     * Draws the pass fields from the last response. Tablets list label and value rows inline, and
     * phones show the values in one line with the thumbnail. An empty or null list leaves the
     * block hidden.
     */
    protected void showPassInfo() {
        layoutInformation.setVisibility(View.GONE);
        if (passInformationFields == null || passInformationFields.size() == 0) {
            if (SysManager.isPad(this)) {
                layoutInformation.setVisibility(View.GONE);
            } else {
                layoutInformation.setVisibility(View.GONE);
            }
        } else {
            if (SysManager.isPad(this)) {
                layoutPassInformationFields.removeAllViews();
                for (final FieldItem item : passInformationFields) {
                    View view = getLayoutInflater().inflate(R.layout.dialog_pass_information_field_pad, null);
                    TextView label = view.findViewById(R.id.label);
                    TextView value = view.findViewById(R.id.value);
                    label.setText(item.label);
                    Utilities.setFieldValue(value, item);
                    layoutPassInformationFields.addView(view);
                }
            } else {
                layoutInformation.setVisibility(View.VISIBLE);
                StringBuffer sb = new StringBuffer();
                int size = passInformationFields.size();
                // Phone values are joined with a trailing space each, so values "Gold" and "1200"
                // give "Gold 1200 ".
                for (int i = 0; i < size; i++) {
                    sb.append(passInformationFields.get(i).value);
                    sb.append(" ");
                }
                tvInformationValue.setText(sb.toString());
            }
            if (!StringUtil.isEmpty(thumbnailUrl)) {
                // Read only the image bounds to size the thumbnail view by its aspect ratio
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        try {
                            // Only the image bounds are decoded, so the view can be sized without
                            // loading the image twice; Picasso loads the actual picture below.
                            BitmapFactory.decodeStream(new URL(thumbnailUrl).openStream(), null, options);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        final int imageHeight = options.outHeight;
                        final int imageWidth = options.outWidth;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivInformationThumbnail.getLayoutParams();
                                // The width keeps the image's aspect ratio at the view's fixed
                                // height. For example, height 120 with a 300x200 image gives
                                // 120*300/200 = 180. The check skips the division when no height
                                // could be read.
                                if (imageHeight > 0) {
                                    params.width = (params.height * imageWidth) / imageHeight;
                                }
                                ivInformationThumbnail.setLayoutParams(params);
                                ivInformationThumbnail.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }).start();
                // The old image is cleared first, so the previous pass's thumbnail does not show
                // while Picasso loads the new one.
                ivInformationThumbnail.setImageBitmap(null);
                ivInformationThumbnail.setVisibility(View.VISIBLE);
                Picasso.with(this).load(thumbnailUrl).into(ivInformationThumbnail);
            } else {
                ivInformationThumbnail.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides loading, re-enables the quick toggle, and picks the quick or full display from the
     * button state at the time the result arrives.
     */
    protected void updateEnd(int arg1, Object obj) {
        loading.setVisibility(View.GONE);
        btnQuickMode.setEnabled(true);
        boolean isQuickScanMode = isQuickMode();
        LogUtil.d("isQuickScanMode = " + isQuickScanMode);
        LogUtil.d("msg.arg1 = " + arg1);
        if (isQuickScanMode) {
            quickUpdateEnd(arg1, obj);
        } else {
            normalUpdateEnd(arg1, obj);
        }
    }

    /**
     * Shows a finished point, prepaid or stamp change on the full result panel, with the balance
     * before and after for points and prepaid.
     */
    protected void normalUpdateEnd(int arg1, Object obj) {
        boolean isSoundMode = PrefManager.getInstance(this).getBoolean("soundSetting", true);
        redeemEndShowController(false);
        layoutScanResult.setVisibility(View.VISIBLE);
        tvTime.setVisibility(View.VISIBLE);
        String detail;
        switch (arg1) {
            case API_SUCCESS:
                if (isSoundMode) {
                    beepManager.playSuccessAndVibrate();
                }
                ivStatus.setImageResource(R.drawable.ic_succeeded);
                tvStatus.setText(R.string.updateSuccessfully);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_success));
                tvBarcode.setText(barcode);
                RedeemResponseItem item = (RedeemResponseItem) obj;
                String date = StringUtil.toLocalDateTimeString(item.redeemAt);
                // The balance before is finalValue minus updateValue. For example, final 50 and
                // update 20 give "30.00" to "50.00" with the increase text, and an update of 0 or
                // less uses the decrease text.
                if (campaignItem.redeemType.equals("Prepay")) {
                    DecimalFormat df = new DecimalFormat("##,###,##0.00");
                    String before = df.format(item.finalValue - item.updateValue);
                    String update = df.format(item.finalValue);
                    if (item.updateValue > 0)
                        detail = getResources().getString(R.string.prepaidIncreaseTo, before, update);
                    else
                        detail = getResources().getString(R.string.prepaidDecreaseTo, before, update);
                } else if (campaignItem.redeemType.equals("Stamp")) {
                    // Stamps show only the new total, cast to int.
                    detail = getResources().getString(R.string.stamp_change_msg, (int) item.finalValue);
                } else {
                    // Points use whole numbers. For example, final 120 and update -30 give 150 to
                    // 120 with the decrease text.
                    if (item.updateValue > 0)
                        detail = getResources().getString(R.string.pointsIncreaseTo, (int) (item.finalValue - item.updateValue), (int) item.finalValue);
                    else
                        detail = getResources().getString(R.string.pointsDecreaseTo, (int) (item.finalValue - item.updateValue), (int) item.finalValue);
                }
                // The detail goes through Html.fromHtml, so markup in the string resources is
                // rendered.
                tvStatusDetail.setText(Html.fromHtml(detail));
                tvStatusDetail.setVisibility(View.VISIBLE);
                tvTime.setText(date);
                break;
            case API_FAIL:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                ivStatus.setImageResource(R.drawable.ic_failed);
                tvStatus.setText(R.string.update_failed);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_fail));
                tvBarcode.setText(barcode);
                tvStatusDetail.setText(obj.toString());
                tvStatusDetail.setVisibility(View.VISIBLE);
                tvTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                tvBarcode.setText(barcode);
                break;
            // API_ALREADY and API_EXCEED_LIMIT share the "been used" icon and color.
            case API_ALREADY:
            case API_EXCEED_LIMIT:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                ivStatus.setImageResource(R.drawable.ic_beenused);
                tvStatus.setText(R.string.update_failed);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_redeemed));
                tvBarcode.setText(barcode);
                tvStatusDetail.setVisibility(View.VISIBLE);
                tvStatusDetail.setText(obj.toString());
                tvTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                break;
        }
        showPassInfo();
    }

    /**
     * Shows a change result in quick mode: a row added to the tablet list, or the phone status
     * card for 2 seconds. The camera then resumes after 1000 or the reader at once.
     */
    protected void quickUpdateEnd(int arg1, Object obj) {
        boolean isSoundMode = PrefManager.getInstance(this).getBoolean("soundSetting", true);
        LogUtil.d("isSoundMode = " + isSoundMode);
        layoutQuickMode.setVisibility(View.VISIBLE);
        if (SysManager.isPad(this)) {
            if (quickModeResultAdapter == null) {
                quickModeResultAdapter = new QuickModeResultAdapter(this);
                lvQuickResult.setAdapter(quickModeResultAdapter);
            }
        }
        String detail;
        // A null or empty obj is replaced with the current time text, so the failure branches
        // below always have text to show.
        if (obj == null || obj.equals("")) {
            obj = Utilities.toDateTimeString(System.currentTimeMillis());
        }
        // type 0 means success, 1 failure and 2 already used or over the limit; it picks the icon
        // and color on phones.
        QuickModeResultAdapter.QuickModeResult result = new QuickModeResultAdapter.QuickModeResult();
        switch (arg1) {
            case API_SUCCESS:
                if (isSoundMode) {
                    beepManager.playSuccessAndVibrate();
                }
                result.type = 0;
                result.redeemMsg = getResources().getString(R.string.updateSuccessfully);

                RedeemResponseItem item = (RedeemResponseItem) obj;
                if (campaignItem.redeemType.equals("Prepay")) {
                    DecimalFormat df = new DecimalFormat("##,###,##0.00");
                    String before = df.format(item.finalValue - item.updateValue);
                    String update = df.format(item.finalValue);
                    if (item.updateValue > 0)
                        detail = getResources().getString(R.string.prepaidIncreaseTo, before, update);
                    else
                        detail = getResources().getString(R.string.prepaidDecreaseTo, before, update);
                } else if (campaignItem.redeemType.equals("Stamp"))
                    detail = getResources().getString(R.string.stamp_change_msg, (int) item.finalValue);
                else {
                    if (item.updateValue > 0)
                        detail = getResources().getString(R.string.pointsIncreaseTo, (int) (item.finalValue - item.updateValue), (int) item.finalValue);
                    else
                        detail = getResources().getString(R.string.pointsDecreaseTo, (int) (item.finalValue - item.updateValue), (int) item.finalValue);
                }
                result.statusDetail = detail;
                break;
            case API_FAIL:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                result.type = 1;
                result.redeemMsg = getResources().getString(R.string.update_failed);
                result.statusDetail = obj.toString();
                break;
            case API_ALREADY:
            case API_EXCEED_LIMIT:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                result.type = 2;
                result.redeemMsg = getResources().getString(R.string.update_failed);
                result.statusDetail = obj.toString();
                break;
        }
        result.barCode = barcode;
        result.time = StringUtil.toLocalDateTimeString(System.currentTimeMillis());
        if (SysManager.isPad(this)) {
            quickModeResultAdapter.addItem(result);
            quickModeResultAdapter.notifyDataSetChanged();
        } else {
            tvQuickMessage.setText(result.redeemMsg);
            tvQuickBarcode.setText(result.barCode);
            if (result.statusDetail != null) {
                tvQuickStatusDetail.setText(Html.fromHtml(result.statusDetail));
                tvQuickStatusDetail.setVisibility(View.VISIBLE);
            } else {
                tvQuickStatusDetail.setVisibility(View.GONE);
            }
            switch (result.type) {
                case 0:
                    ivQuickStatus.setImageResource(R.drawable.ic_succeeded_s);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tvQuickMessage.setTextColor(getColor(R.color.scanner_result_success));
                    } else {
                        tvQuickMessage.setTextColor(getResources().getColor(R.color.scanner_result_success));
                    }
                    tvQuickTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                    break;
                case 1:
                    ivQuickStatus.setImageResource(R.drawable.ic_failed_s);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tvQuickMessage.setTextColor(getColor(R.color.scanner_result_fail));
                    } else {
                        tvQuickMessage.setTextColor(getResources().getColor(R.color.scanner_result_fail));
                    }
                    tvQuickTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                    break;
                case 2:
                    ivQuickStatus.setImageResource(R.drawable.ic_beenused_s);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tvQuickMessage.setTextColor(getColor(R.color.scanner_result_redeemed));
                    } else {
                        tvQuickMessage.setTextColor(getResources().getColor(R.color.scanner_result_redeemed));
                    }
                    tvQuickTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                    break;
            }

            AnimationUtil.top_in(layoutQuickStatus);
            layoutQuickStatus.setVisibility(View.VISIBLE);
            // The phone status card hides itself after 2000 ms, whatever result comes next.
            uiHandler.postDelayed(() -> layoutQuickStatus.setVisibility(View.GONE), 2000);

        }
        // Quick mode keeps reading. The camera restarts after a delay of 1000 so the status stays
        // visible first, NFC restarts at once, and typed input needs nothing.
        switch (mode) {
            case MODE_SCAN:
                restartScan(1000);
                break;
            case MODE_NFC:
                restartRead();
                break;
        }
    }


    /**
     * The quick toggle is disabled while a request runs, because its state at the end decides
     * which display the result uses.
     */
    protected void updateStart() {
        loading.setVisibility(View.VISIBLE);
        btnQuickMode.setEnabled(false);
    }

    /**
     * On success opens StampCardFragment with the response and the pass name; on failure shows the
     * full panel. A null obj, from the exception path, gives an empty detail.
     */
    protected void stampQueryEnd(int arg1, Object obj) {
        boolean isSoundMode = PrefManager.getInstance(this).getBoolean("soundSetting", true);
        LogUtil.d("isSoundMode = " + isSoundMode);
        loading.setVisibility(View.GONE);
        switch (arg1) {
            case API_SUCCESS:
                try {
                    StampCardFragment sf = new StampCardFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("stamp_item", (Serializable) obj);
                    bundle.putString("pass_name", name);
                    sf.setArguments(bundle);
                    showBalance(sf);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case API_FAIL:
                redeemEndShowController(false);
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                layoutScanResult.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.VISIBLE);
                edBarcode.setText("");
                ivStatus.setImageResource(R.drawable.ic_failed);
                tvStatus.setText(R.string.failedToQuery);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_fail));
                tvBarcode.setText(barcode);
                // The detail is only shown when there is text; an earlier detail is cleared but
                // keeps its visibility.
                if (obj != null) {

                    tvStatusDetail.setText(obj.toString());
                    tvStatusDetail.setVisibility(View.VISIBLE);
                } else {
                    tvStatusDetail.setText("");
                }
                tvTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                break;
            case API_ALREADY:
                redeemEndShowController(false);
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                layoutScanResult.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.VISIBLE);
                edBarcode.setText("");
                ivStatus.setImageResource(R.drawable.ic_beenused);
                tvStatus.setText(R.string.failedToQuery);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_redeemed));
                tvBarcode.setText(barcode);
                if (obj != null) {
                    tvStatusDetail.setText(obj.toString());
                    tvStatusDetail.setVisibility(View.VISIBLE);
                } else {
                    tvStatusDetail.setText("");
                }
                tvTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                break;
        }

        showPassInfo();
    }

    /**
     * On success opens BalanceFragment with the balance, the increase and decrease permissions,
     * the barcode and the pass data, and keeps the fields and thumbnail for showPassInfo.
     * API_ALREADY and API_EXCEED_LIMIT only hide loading.
     */
    protected void pointQueryEnd(int arg1, Object obj) {
        boolean isSoundMode = PrefManager.getInstance(this).getBoolean("soundSetting", true);
        LogUtil.d("isSoundMode = " + isSoundMode);
        loading.setVisibility(View.GONE);
        switch (arg1) {
            case API_SUCCESS:
                try {
                    RedeemResponseItem item = (RedeemResponseItem) obj;
                    BalanceFragment bf = new BalanceFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("compaignAction", campaignItem.redeemType);
                    bundle.putDouble("finalValue", item.finalValue);
                    bundle.putString("pass_name", name);
                    bundle.putBoolean("canIncrease", campaignItem.canIncrease);
                    bundle.putBoolean("canDecrease", campaignItem.canDecrease);
                    bundle.putString("barcode", barcode);
                    bundle.putSerializable("fields", (Serializable) item.fields);
                    bundle.putString("thumbnail", item.thumbnailUrl);
                    bf.setArguments(bundle);
                    showBalance(bf);
                    passInformationFields = item.fields;
                    thumbnailUrl = item.thumbnailUrl;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                break;
            case API_FAIL:
                redeemEndShowController(false);
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                layoutScanResult.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.VISIBLE);
                edBarcode.setText("");
                ivStatus.setImageResource(R.drawable.ic_failed);
                tvStatus.setText(R.string.failedToQuery);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_fail));
                tvBarcode.setText(barcode);
                if (obj != null) {
                    tvStatusDetail.setText(obj.toString());
                    tvStatusDetail.setVisibility(View.VISIBLE);
                }
                tvTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                break;
            case API_ALREADY:
            case API_EXCEED_LIMIT:
                break;
        }
        showPassInfo();
    }


    /**
     * Clears the typed code and shows loading for both point and stamp queries.
     */
    protected void pointQueryStart() {
        edBarcode.setText("");
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Hides loading, re-enables the quick toggle, and picks the quick or full redeem display from
     * the button state at the end of the request.
     */
    protected void redeemEnd(int arg1, Object obj) {
        loading.setVisibility(View.GONE);
        btnQuickMode.setEnabled(true);
        boolean isQuickScanMode = isQuickMode();
        LogUtil.d("isQuickScanMode = " + isQuickScanMode);
        LogUtil.d("msg.arg1 = " + arg1);
        if (isQuickScanMode) {
            quickRedeemEnd(arg1, obj);
        } else {
            normalRedeemEnd(arg1, obj);
        }
    }

    /**
     * Shows a redeem or reward result on the full panel. It also offers the undo button when the
     * campaign allows it, both on success and when the code was already redeemed.
     */
    protected void normalRedeemEnd(int arg1, Object obj) {
        LogUtil.d("canUnredeem > " + campaignItem.canUnredeem);
        boolean isSoundMode = PrefManager.getInstance(this).getBoolean("soundSetting", true);
        LogUtil.d("isSoundMode = " + isSoundMode);
        layoutScanResult.setVisibility(View.VISIBLE);
        tvTime.setVisibility(View.VISIBLE);
        edBarcode.setText("");
        redeemEndShowController(false);
        LogUtil.d("canUnredeem > " + campaignItem.canUnredeem);
        switch (arg1) {
            case API_SUCCESS:
                if (isSoundMode) {
                    beepManager.playSuccessAndVibrate();
                }
                ivStatus.setImageResource(R.drawable.ic_succeeded);
                tvStatus.setText(R.string.redeemedSuccessfully);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_success));
                if (campaignItem.canUnredeem) {
                    unredeemBtn.setVisibility(View.VISIBLE);
                }
                tvTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                try {
                    // A membership barcode in userInfo replaces the success icon with a QR code.
                    // JSONObject.get throws when a key is missing, and the catch below keeps the
                    // success icon in that case.
                    if (userInfo != null) {
                        JSONObject json = new JSONObject(userInfo);
                        if (json.get("membership") != null) {
                            JSONObject minfo = (JSONObject) json.get("membership");
                            if (minfo.get("brand") != null && ((String) minfo.get("brand")).equals("nike")) {
                                if (minfo.get("barcode") != null) {
                                    String memBarcode = (String) minfo.get("barcode");
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                                    // The QR code is 160 dp square in pixels, so a density of 2.0
                                    // gives 320 by 320.
                                    int height = (int) (160 * metrics.density);
                                    int width = height;
                                    Bitmap b = Utilities.encodeAsBitmap(memBarcode, "UTF-8", BarcodeFormat.QR_CODE, width, height);
                                    ivStatus.setImageBitmap(b);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // API_FAIL and any unknown code share this branch; the order of cases does not affect
            // API_ALREADY below.
            case API_FAIL:
            default:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                ivStatus.setImageResource(R.drawable.ic_failed);
                tvStatus.setText(R.string.failedToRedeem);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_fail));
                tvStatusDetail.setText(obj.toString());
                tvStatusDetail.setVisibility(View.VISIBLE);
                tvTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                break;
            case API_ALREADY:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                ivStatus.setImageResource(R.drawable.ic_beenused);
                tvStatus.setText(R.string.failedToRedeem);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_redeemed));
                tvStatusDetail.setText(obj.toString());
                tvStatusDetail.setVisibility(View.VISIBLE);
                if (campaignItem.canUnredeem) {
                    unredeemBtn.setVisibility(View.VISIBLE);
                }
                // The already-redeemed result hides the time line; its detail text is built from
                // the response attributes.
                tvTime.setVisibility(View.GONE);
                break;
        }
        tvBarcode.setText(barcode);
        showPassInfo();
    }

    /**
     * Quick-mode redeem result, drawn like quickUpdateEnd. An already-redeemed code uses the
     * generic mapped message without the response attributes.
     */
    protected void quickRedeemEnd(int arg1, Object obj) {
        boolean isSoundMode = PrefManager.getInstance(this).getBoolean("soundSetting", true);
        LogUtil.d("isSoundMode = " + isSoundMode);
        layoutQuickMode.setVisibility(View.VISIBLE);
        if (SysManager.isPad(this)) {
            if (quickModeResultAdapter == null) {
                quickModeResultAdapter = new QuickModeResultAdapter(this);
                lvQuickResult.setAdapter(quickModeResultAdapter);
            }
        }
        if (obj == null || obj.equals("")) {
            obj = Utilities.toDateTimeString(System.currentTimeMillis());
        }
        QuickModeResultAdapter.QuickModeResult result = new QuickModeResultAdapter.QuickModeResult();
        switch (arg1) {
            case API_SUCCESS:
                if (isSoundMode) {
                    beepManager.playSuccessAndVibrate();
                }
                result.redeemMsg = getResources().getString(R.string.redeemedSuccessfully);
                result.type = 0;
                break;
            case API_FAIL:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                result.redeemMsg = getResources().getString(R.string.failedToRedeem);
                result.type = 1;
                result.statusDetail = obj.toString();
                break;
            case API_ALREADY:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                result.redeemMsg = getResources().getString(R.string.failedToRedeem);
                result.type = 2;
                result.statusDetail = StringUtil.mappingErrorMsg(this, "checkout.scanner.redeem.redempt", null, null);
                break;
        }
        result.barCode = barcode;
        result.time = StringUtil.toLocalDateTimeString(System.currentTimeMillis());
        if (SysManager.isPad(this)) {
            quickModeResultAdapter.addItem(result);
            quickModeResultAdapter.notifyDataSetChanged();
        } else {
            tvQuickMessage.setText(result.redeemMsg);
            tvQuickBarcode.setText(result.barCode);
            if (result.statusDetail != null) {
                tvQuickStatusDetail.setText(Html.fromHtml(result.statusDetail));
                tvQuickStatusDetail.setVisibility(View.VISIBLE);
            } else {
                tvQuickStatusDetail.setVisibility(View.GONE);
            }
            switch (result.type) {
                case 0:
                    ivQuickStatus.setImageResource(R.drawable.ic_succeeded_s);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tvQuickMessage.setTextColor(getColor(R.color.scanner_result_success));
                    } else {
                        tvQuickMessage.setTextColor(getResources().getColor(R.color.scanner_result_success));
                    }
                    tvQuickTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                    break;
                case 1:
                    ivQuickStatus.setImageResource(R.drawable.ic_failed_s);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tvQuickMessage.setTextColor(getColor(R.color.scanner_result_fail));
                    } else {
                        tvQuickMessage.setTextColor(getResources().getColor(R.color.scanner_result_fail));
                    }
                    tvQuickTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                    break;
                case 2:
                    ivQuickStatus.setImageResource(R.drawable.ic_beenused_s);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tvQuickMessage.setTextColor(getColor(R.color.scanner_result_redeemed));
                    } else {
                        tvQuickMessage.setTextColor(getResources().getColor(R.color.scanner_result_redeemed));
                    }
                    tvQuickTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                    break;
            }

            AnimationUtil.top_in(layoutQuickStatus);
            layoutQuickStatus.setVisibility(View.VISIBLE);
            uiHandler.postDelayed(() -> layoutQuickStatus.setVisibility(View.GONE), 2000);
        }
        switch (mode) {
            case MODE_SCAN:
                restartScan(1000);
                break;
            case MODE_NFC:
                restartRead();
                break;
        }
    }


    /**
     * Clears the typed code, shows loading and disables the quick toggle until CHECK_IN_END.
     */
    protected void checkInStart() {
        PrefManager prefManager = PrefManager.getInstance(this);

        prefManager.getBoolean("quickScanModeSetting", false);
        edBarcode.setText("");
        loading.setVisibility(View.VISIBLE);
        LogUtil.d("loading.isShown() = " + loading.isShown());
        btnQuickMode.setEnabled(false);
    }

    /**
     * Maps "PER_DAY", "PER_WEEK" and "PER_MONTH" to their localized text; any other value gives
     * "". equals is called on the argument, so it must not be null.
     */
    private String getCheckInLimitTypeString(String type) {
        String limitType = "";
        if (type.equals("PER_DAY")) {
            limitType = getResources().getString(R.string.checkInLimitPerDay);
        } else if (type.equals("PER_WEEK")) {
            limitType = getResources().getString(R.string.checkInLimitPerWeek);
        } else if (type.equals("PER_MONTH")) {
            limitType = getResources().getString(R.string.checkInLimitPerMonth);
        }

        return limitType;
    }

    /**
     * Hides loading, re-enables the quick toggle, and picks the quick or full check-in display.
     */
    protected void checkInEnd(int arg1, Object obj) {
        loading.setVisibility(View.GONE);
        btnQuickMode.setEnabled(true);
        boolean isQuickScanMode = isQuickMode();
        LogUtil.d("isQuickScanMode = " + isQuickScanMode);
        LogUtil.d("msg.arg1 = " + arg1);
        if (isQuickScanMode) {
            quickCheckInEnd(arg1, obj);
        } else {
            normalCheckInEnd(arg1, obj);
        }
    }

    /**
     * Quick-mode check-in result. Success shows the check-in count with its limit period, and
     * API_EXCEED_LIMIT uses type 2, the "been used" style.
     */
    protected void quickCheckInEnd(int arg1, Object obj) {
        boolean isSoundMode = PrefManager.getInstance(this).getBoolean("soundSetting", true);
        LogUtil.d("isSoundMode = " + isSoundMode);
        layoutQuickMode.setVisibility(View.VISIBLE);
        if (SysManager.isPad(this)) {
            if (quickModeResultAdapter == null) {
                quickModeResultAdapter = new QuickModeResultAdapter(this);
                lvQuickResult.setAdapter(quickModeResultAdapter);
            }
        }
        if (obj == null || obj.equals("")) {
            obj = Utilities.toDateTimeString(System.currentTimeMillis());
        }
        QuickModeResultAdapter.QuickModeResult result = new QuickModeResultAdapter.QuickModeResult();
        switch (arg1) {
            case API_SUCCESS:
                if (isSoundMode) {
                    beepManager.playSuccessAndVibrate();
                }
                result.redeemMsg = getResources().getString(R.string.checkInSuccessfully);
                result.type = 0;
                CheckInResponseItem item = (CheckInResponseItem) obj;
                String limitType = getCheckInLimitTypeString(item.checkInLimitType);
                result.statusDetail = getResources().getString(R.string.checkInCount, item.checkInCount, limitType);
                break;
            case API_FAIL:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                result.type = 1;
                result.redeemMsg = getResources().getString(R.string.failedToCheckIn);
                result.statusDetail = obj.toString();
                break;
            case API_EXCEED_LIMIT:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                result.type = 2;
                result.redeemMsg = getResources().getString(R.string.failedToCheckIn);
                result.statusDetail = obj.toString();
                break;
        }
        result.barCode = barcode;
        result.time = StringUtil.toLocalDateTimeString(System.currentTimeMillis());
        if (SysManager.isPad(this)) {
            quickModeResultAdapter.addItem(result);
            quickModeResultAdapter.notifyDataSetChanged();
        } else {
            tvQuickMessage.setText(result.redeemMsg);
            tvQuickBarcode.setText(result.barCode);
            if (result.statusDetail != null) {
                tvQuickStatusDetail.setText(Html.fromHtml(result.statusDetail));
                tvQuickStatusDetail.setVisibility(View.VISIBLE);
            } else {
                tvQuickStatusDetail.setVisibility(View.GONE);
            }
            switch (result.type) {
                case 0:
                    ivQuickStatus.setImageResource(R.drawable.ic_succeeded_s);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tvQuickMessage.setTextColor(getColor(R.color.scanner_result_success));
                    } else {
                        tvQuickMessage.setTextColor(getResources().getColor(R.color.scanner_result_success));
                    }
                    tvQuickTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                    break;
                case 1:
                    ivQuickStatus.setImageResource(R.drawable.ic_failed_s);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tvQuickMessage.setTextColor(getColor(R.color.scanner_result_fail));
                    } else {
                        tvQuickMessage.setTextColor(getResources().getColor(R.color.scanner_result_fail));
                    }
                    tvQuickTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                    break;
                case 2:
                    ivQuickStatus.setImageResource(R.drawable.ic_beenused_s);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tvQuickMessage.setTextColor(getColor(R.color.scanner_result_redeemed));
                    } else {
                        tvQuickMessage.setTextColor(getResources().getColor(R.color.scanner_result_redeemed));
                    }
                    tvQuickTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                    break;
            }

            AnimationUtil.top_in(layoutQuickStatus);
            layoutQuickStatus.setVisibility(View.VISIBLE);
            uiHandler.postDelayed(() -> layoutQuickStatus.setVisibility(View.GONE), 2000);
        }
        switch (mode) {
            case MODE_SCAN:
                restartScan(1000);
                break;
            case MODE_NFC:
                restartRead();
                break;
        }
    }

    /**
     * Full-panel check-in result. The detail line starts hidden and each branch shows it again
     * with the count or the error text.
     */
    protected void normalCheckInEnd(int arg1, Object obj) {

        loading.setVisibility(View.GONE);

        boolean isSoundMode = PrefManager.getInstance(this).getBoolean("soundSetting", true);
        LogUtil.d("isSoundMode = " + isSoundMode);
        layoutScanResult.setVisibility(View.VISIBLE);
        tvTime.setVisibility(View.VISIBLE);
        tvStatusDetail.setVisibility(View.GONE);
        edBarcode.setText("");
        redeemEndShowController(false);
        switch (arg1) {
            case API_SUCCESS:
                if (isSoundMode) {
                    beepManager.playSuccessAndVibrate();
                }
                ivStatus.setImageResource(R.drawable.ic_succeeded);
                tvStatus.setText(R.string.checkInSuccessfully);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_success));
                CheckInResponseItem item = (CheckInResponseItem) obj;
                String limitType = getCheckInLimitTypeString(item.checkInLimitType);
                tvStatusDetail.setVisibility(View.VISIBLE);
                tvStatusDetail.setText(getResources().getString(R.string.checkInCount, item.checkInCount, limitType));
                tvTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                break;
            case API_FAIL:
            default:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                ivStatus.setImageResource(R.drawable.ic_failed);
                tvStatus.setText(R.string.failedToCheckIn);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_fail));
                tvStatusDetail.setVisibility(View.VISIBLE);
                tvStatusDetail.setText(obj.toString());
                tvTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                break;
            case API_EXCEED_LIMIT:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                ivStatus.setImageResource(R.drawable.ic_beenused);
                tvStatus.setText(R.string.failedToCheckIn);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_redeemed));
                tvStatusDetail.setVisibility(View.VISIBLE);
                tvStatusDetail.setText(obj.toString());
                tvTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
                break;
        }
        tvBarcode.setText(barcode);
        showPassInfo();
    }

    /**
     * Used for both redeem and stamp reward starts: clears the typed code, shows loading and
     * disables the quick toggle.
     */
    protected void redeemStart() {
        PrefManager.getInstance(this).getBoolean("quickScanModeSetting", false);
        edBarcode.setText("");
        loading.setVisibility(View.VISIBLE);
        LogUtil.d("loading.isShown() = " + loading.isShown());
        btnQuickMode.setEnabled(false);
    }

    /**
     * Shows the unredeem result on the full panel, whatever the quick mode setting. API_ALREADY
     * and unknown codes are shown as a failure with the message text.
     */
    protected void unredeemEnd(int arg1, Object obj) {
        boolean isSoundMode = PrefManager.getInstance(this).getBoolean("soundSetting", true);
        LogUtil.d("isSoundMode = " + isSoundMode);
        loading.setVisibility(View.GONE);
        layoutScanResult.setVisibility(View.VISIBLE);
        tvTime.setVisibility(View.VISIBLE);
        switch (arg1) {
            case API_SUCCESS:
                if (isSoundMode) {
                    beepManager.playSuccessAndVibrate();
                }
                ivStatus.setImageResource(R.drawable.ic_succeeded);
                tvStatus.setText(R.string.unredeemedSuccessfully);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_success));
                tvStatusDetail.setVisibility(View.GONE);
                break;
            case API_FAIL:
            case API_ALREADY:
            default:
                if (isSoundMode) {
                    beepManager.playFailAndVibrate();
                }
                ivStatus.setImageResource(R.drawable.ic_failed);
                tvStatus.setText(R.string.failedToUnredeem);
                tvStatus.setTextColor(getResources().getColor(R.color.scanner_result_fail));
                tvStatusDetail.setText(obj.toString());
                tvStatusDetail.setVisibility(View.VISIBLE);
                break;
        }

        tvBarcode.setText(barcode);
        tvTime.setText(StringUtil.toLocalDateTimeString(System.currentTimeMillis()));
        showPassInfo();
    }

    /**
     * Shows loading and brings back the torch button that the result display had hidden.
     */
    protected void unredeemStart() {
        btnLight.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
    }


    /**
     * A reward result is drawn with the full redeem display, so success shows the undo button when
     * the campaign allows it.
     */
    protected void rewardStampEnd(int arg1, Object obj) {
        loading.setVisibility(View.GONE);
        btnQuickMode.setEnabled(true);
        LogUtil.d("msg.arg1 = " + arg1);
        layoutScanResult.setVisibility(View.VISIBLE);
        normalRedeemEnd(arg1, obj);
    }


    /**
     * Applies the signed change chosen on the balance overlay and hides the overlay at once,
     * before the request finishes.
     */
    public void balanceReturn(double modify) {
        updatePoints(modify);
        findViewById(R.id.layoutBalance).setVisibility(View.GONE);
        SysManager.isPad(this);
    }


    /**
     * Starts the stamp change and hides the overlay; finalValue is not used here.
     */
    public void stampReturn(int finalValue, int modify) {
        updateStamp(modify);
        findViewById(R.id.layoutBalance).setVisibility(View.GONE);
        SysManager.isPad(this);
    }

    /**
     * Claims the chosen reward level and hides the overlay.
     */
    public void stampReward(int rewardLevel) {
        rewardStamp(rewardLevel);
        findViewById(R.id.layoutBalance).setVisibility(View.GONE);
        SysManager.isPad(this);
    }

    /**
     * Adds the given stamps and then claims the reward, hiding the overlay at once.
     */
    public void stampUpdateAndReward(int stampCount, int rewardLevel) {
        updateAndRewardStamp(stampCount, rewardLevel);
        findViewById(R.id.layoutBalance).setVisibility(View.GONE);
    }

    /**
     * Each setter stores one code source and clears the other two, so request bodies never mix a
     * typed code with NFC data.
     */
    protected void setBarcode(String barcode) {
        this.barcode = barcode;
        smartTapData = null;
        vasData = null;
    }

    protected void setSmartTapData(SmartTapData data) {
        smartTapData = data;
        barcode = null;
        vasData = null;
    }

    protected void setVasData(VasData data) {
        vasData = data;
        smartTapData = null;
        barcode = null;
    }

    /**
     * Outside quick mode the sensing animation shows while the phone reads; quick mode shows no
     * animation.
     */
    @Override
    public void onProcessing() {
        if (!isQuickMode()) {
            showSensingState();
        }
    }

    /**
     * Reading is paused before the request so a second tap cannot start another one. DATA_TYPE_VAS
     * is treated as VasData, and every other value as SmartTapData. In quick mode the request
     * starts at once; otherwise it starts only after the success animation ends.
     */
    @Override
    public void onSuccess(Object data, int dataType) {
        LogUtil.d("NFC read data type : " + dataType);
        pauseRead();
        // DATA_TYPE_VAS is stored as VasData, and every other value is cast to SmartTapData.
        switch (dataType) {
            case SmartReader.DATA_TYPE_VAS:
                setVasData((VasData) data);
                break;
            case SmartReader.DATA_TYPE_SMART_TAP:
            default:
                setSmartTapData((SmartTapData) data);
                break;
        }
        if (isQuickMode()) {
            checkSequence();
        } else {
            showSensingSuccessState(this::checkSequence);
        }
    }

    /**
     * Shows the error for 2 seconds before the ready state returns; the reader is not paused here.
     */
    @Override
    public void onError(int errorCode) {
        LogUtil.d("NFC read error : " + errorCode);
        showSensingErrorState(errorCode);
    }


    /**
     * Does nothing here. Camera subclasses override it to resume scanning after the given delay,
     * which this class passes as 0 or 1000.
     */
    protected void restartScan(long delay) {}

    /**
     * Does nothing here; camera subclasses override it to stop frames from being decoded.
     */
    protected void pauseScan() {}

    /**
     * Turns the camera torch on or off; the caller has already flipped the stored
     * "lightModeSetting".
     */
    protected abstract void turnOnFlashLight(boolean isLightModeOn);

    protected abstract void switchCamera();

    /**
     * Clears the detector border drawn over the camera preview; the handler calls it after most
     * request ends.
     */
    protected abstract void removeDetectorBoarder();
}
