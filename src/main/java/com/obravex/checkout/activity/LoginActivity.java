/*
 * Login screen. Unless it was opened to add an account, a stored authToken sends the user straight
 * to the main screen. Otherwise it starts a background force-update check, binds the fields and
 * keeps the login button tied to field contents, and restores a remembered PIN. A login runs
 * ApiManager.login on a worker thread and reports through handler codes to onHandleMessage on the
 * main thread. That method disables or restores the form, shows dialogs, or, after the account is
 * stored, moves on. "Try it" logs in with guest credentials taken from string resources.
 */
package com.obravex.checkout.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.obravex.checkout.R;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.Response;
import com.obravex.checkout.api.items.LoginItem;
import com.obravex.checkout.dialog.DialogManager;
import com.obravex.checkout.manager.AccountManager;
import com.obravex.checkout.manager.ActivityManager;
import com.obravex.checkout.manager.PrefManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.model.AccountInfo;
import com.obravex.checkout.utils.LayoutUtil;
import com.obravex.checkout.utils.LogUtil;
import com.obravex.checkout.utils.StringUtil;
import com.shamanland.fonticon.FontIconView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginActivity extends BaseActivity {

    private TextInputEditText editAccount;
    private TextInputEditText editPW;
    private TextInputEditText editPin;

    private View btnClearAccount;
    private View btnClearPW;
    private View btnClearPin;

    private Button btnLogin;
    private ProgressBar progressBar;
    private View tvTryIt;
    private View tvNeedHelp;
    private SwitchCompat swRemember;
    private FontIconView btnLoginCancel;
    /**
     * Read from the "isAddingAccount" intent extra. When true, the stored-token shortcut is
     * skipped, a cancel button appears, and success only finishes this screen.
     */
    private boolean isAddingAccount;

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_SHOW_LOADING:
                editAccount.setEnabled(false);
                editPW.setEnabled(false);
                editPin.setEnabled(false);
                btnLogin.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case HANDLER_DISMISS_LOADING:
                editAccount.setEnabled(true);
                editPW.setEnabled(true);
                editPin.setEnabled(true);
                btnLogin.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            case HANDLER_FORCE_UPDATE:
                createForceUpdateDlg();
                break;
            // A failed update check shows a dialog whose OK button closes the login screen.
            case HANDLER_CHECK_FORCE_UPDATE_FAIL:
                String msgStr = getString(R.string.force_update_fail_msg);
                createBaseDlg(msgStr, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                break;
            case HANDLER_CHECK_FORCE_UPDATE_LOADING:
                showLoadingDlg();
                break;
            case HANDLER_DISMISS_CHECK_FORCE_UPDATE_LOADING:
                dismissLoadingDlg();
                break;
            case HANDLER_SUCCESS:
                // When adding an account, success just finishes, so the user returns to the screen
                // that started this one. Otherwise earlier activities are cleared and the main
                // screen opens.
                if (!isAddingAccount) {
                    ActivityManager.getActivityManager().destroyPreviousActivityFrom(this);
                    SysManager.gotoMainActivity(this, true);
                }
                finish();
                break;
            case HANDLER_FAIL:
                // msg.obj holds the error text built in login. OK restores the same form state as
                // HANDLER_DISMISS_LOADING, which login posts before any failure message.
                createBaseDlg(msg.obj.toString(), R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btnLogin.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        editAccount.setEnabled(true);
                        editPW.setEnabled(true);
                        editPin.setEnabled(true);
                    }
                });
                break;
        }
    }

    private void showNeedHelpDlg() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_help, null, false);
        TextView descView1 = dialogView.findViewById(R.id.help_desc1);
        // Renders the help strings as HTML, and LinkMovementMethod makes the links in them
        // clickable.
        descView1.setText(Html.fromHtml(getString(R.string.login_help_desc)));
        descView1.setMovementMethod(LinkMovementMethod.getInstance());

        TextView descView2 = dialogView.findViewById(R.id.help_desc2);
        descView2.setText(Html.fromHtml(getString(R.string.login_help_desc2)));
        descView2.setMovementMethod(LinkMovementMethod.getInstance());

        // This createDialog overload takes a View as the dialog body instead of a message string.
        DialogManager.createDialog(this, null, dialogView, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null, null, false, null).show();
    }

    @Override
    public void onClick(View v) {
        // super only logs the click.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnLogin:
                login(false);
                break;
            case R.id.tvNeedHelp:
                showNeedHelpDlg();
                break;
            case R.id.tvTryIt:
                clickTryIt();
                break;
        }
    }

    public void clickTryIt() {
        createTryItDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        isAddingAccount = getIntent().getBooleanExtra("isAddingAccount", false);

        if (!isAddingAccount) {
            // Only the presence of a token is checked here; its expiry is not read.
            String authToken = PrefManager.getInstance(this).getString("authToken", null);

            if (authToken != null) {
                SysManager.gotoMainActivity(this, false);
                finish();
                return;
            }
        }

        // The check runs on its own thread. Its messages are handled on the main thread after
        // onCreate returns, by which time the views below are bound.
        checkForceUpdate();

        findViews();

        setListener();

        // With "remember_me" set, only the PIN is restored; account and password start empty.
        boolean remember = PrefManager.getInstance(this).getBoolean("remember_me", false);
        if (remember) {
            String pin = PrefManager.getInstance(this).getString("pincode", null);
            editPin.setText(pin);
            swRemember.setChecked(remember);
        }
    }

    private void checkForceUpdate() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Order of messages: show loading, run the check, dismiss loading, then post at
                // most one outcome.
                handler.sendEmptyMessage(HANDLER_CHECK_FORCE_UPDATE_LOADING);

                boolean needForceUpdate = false;
                boolean hasException = false;
                try {
                    // If the check throws, needForceUpdate stays false. A failure therefore posts
                    // only HANDLER_CHECK_FORCE_UPDATE_FAIL.
                    needForceUpdate = ApiManager.checkUpdate(LoginActivity.this);
                } catch (Exception e) {
                    hasException = true;
                }

                handler.sendEmptyMessage(HANDLER_DISMISS_CHECK_FORCE_UPDATE_LOADING);

                if (needForceUpdate)
                    handler.sendEmptyMessage(HANDLER_FORCE_UPDATE);

                if (hasException)
                    handler.sendEmptyMessage(HANDLER_CHECK_FORCE_UPDATE_FAIL);
            }
        });
        t.start();
    }

    private void findViews() {
        editAccount = findViewById(R.id.editAccount);
        editPW = findViewById(R.id.editPW);
        editPin = findViewById(R.id.editPin);
        // A null transformation shows the PIN as plain text rather than masked.
        editPin.setTransformationMethod(null);


        btnClearAccount = findViewById(R.id.btnClearAccount);
        btnClearPW = findViewById(R.id.btnClearPW);
        btnClearPin = findViewById(R.id.btnClearPin);

        btnLogin = findViewById(R.id.btnLogin);

        progressBar = findViewById(R.id.progressBar);

        tvTryIt = findViewById(R.id.tvTryIt);
        tvNeedHelp = findViewById(R.id.tvNeedHelp);

        swRemember = findViewById(R.id.swRemember);

        btnLoginCancel = findViewById(R.id.btnLoginCancel);
    }

    private void setListener() {
        // Each clear-button callback gets a Boolean telling whether its own field is now empty. It
        // disables login when that field empties, and enables login only when the other two fields
        // also have text.
        LayoutUtil.setEditTextClearBtn(editAccount, btnClearAccount, new LayoutUtil.LayoutCallBack() {
            @Override
            public void onCallBack(Object obj) {
                // The cast assumes LayoutUtil always passes a Boolean; anything else throws.
                boolean editIsEmpty = (Boolean) obj;

                if (!editIsEmpty) {
                    if (!StringUtil.isEmpty(editPW.getText().toString()) && !StringUtil.isEmpty(editPin.getText().toString())) {
                        btnLogin.setEnabled(true);
                    }
                } else {
                    btnLogin.setEnabled(false);
                }
            }
        });

        LayoutUtil.setEditTextClearBtn(editPW, btnClearPW, new LayoutUtil.LayoutCallBack() {
            @Override
            public void onCallBack(Object obj) {
                boolean editIsEmpty = (Boolean) obj;

                if (!editIsEmpty) {
                    if (!StringUtil.isEmpty(editAccount.getText().toString()) && !StringUtil.isEmpty(editPin.getText().toString())) {
                        btnLogin.setEnabled(true);
                    }
                } else {
                    btnLogin.setEnabled(false);
                }
            }
        });

        LayoutUtil.setEditTextClearBtn(editPin, btnClearPin, new LayoutUtil.LayoutCallBack() {
            @Override
            public void onCallBack(Object obj) {
                boolean editIsEmpty = (Boolean) obj;

                // The PIN field counts as filled only at exactly 6 characters. For example,
                // "12345" disables login.
                if (!editIsEmpty && editPin.getText().toString().length() == 6) {
                    if (!StringUtil.isEmpty(editPW.getText().toString()) && !StringUtil.isEmpty(editAccount.getText().toString())) {
                        btnLogin.setEnabled(true);
                    }
                } else {
                    btnLogin.setEnabled(false);
                }
            }
        });

        btnLogin.setOnClickListener(this);
        tvTryIt.setOnClickListener(this);
        tvNeedHelp.setOnClickListener(this);

        swRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved on every toggle, while the PIN itself is stored with the
                // account on a successful login.
                PrefManager.getInstance(LoginActivity.this).put("remember_me", isChecked, true);
            }
        });

        // The cancel button appears only in adding mode, and it simply finishes the screen.
        if (isAddingAccount) {
            btnLoginCancel.setVisibility(View.VISIBLE);
            btnLoginCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

    }

    /**
     * Runs on a worker thread, and each UI change goes through handler messages. isTry chooses
     * guest credentials from resources or the three input fields.
     */
    private void login(final boolean isTry) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(HANDLER_SHOW_LOADING);

                String userID = null;
                String userPW = null;
                String userPin = null;
                Response response;
                if (isTry) {
                    userID = getString(R.string.guest_account);
                    userPW = getString(R.string.guest_pw);
                    userPin = getString(R.string.guest_pin);
                    response = ApiManager.login(LoginActivity.this, userID, userPW, userPin);
                } else {
                    userID = editAccount.getEditableText().toString();
                    userPW = editPW.getEditableText().toString();
                    userPin = editPin.getEditableText().toString();
                    response = ApiManager.login(LoginActivity.this, userID, userPW, userPin);
                }

                // Loading is dismissed before any outcome, so the form is re-enabled before the
                // success or failure message is handled.
                handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);

                Message msg;
                // A null response item means the call itself failed, and its error text is shown.
                // An item with a nonzero responseCode shows the generic loginFailed string
                // instead.
                if (response.getResponseItem() != null) {

                    LoginItem item = (LoginItem) response.getResponseItem();
                    if (item.responseCode == 0) {
                        String expireTimeStr = item.expireTime;

                        // Expects an ISO-style local date-time followed by a numeric offset such
                        // as +0900.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Date expireTimeData = null;
                        try {
                            expireTimeData = dateFormat.parse(expireTimeStr);
                        } catch (ParseException | NullPointerException e) {
                            // A missing or unreadable expiry leaves expireTimeData null.
                            LogUtil.e(e);
                        }

                        AccountInfo info = new AccountInfo();
                        // Stores whichever ID was used, so a guest login saves the guest account.
                        info.account = userID;
                        info.logonTime = item.logonTime;
                        // Stored as epoch milliseconds. Without a readable expiry it is 0, which
                        // counts as expired, so the next protected call refreshes the token first.
                        info.expireTime = expireTimeData != null ? expireTimeData.getTime() : 0;
                        info.authToken = item.authToken;
                        info.accountStoreName = item.accountStoreName;
                        info.pin = userPin;

                        // The account is stored before HANDLER_SUCCESS is posted, so the record
                        // exists when the next screen reads it.
                        AccountManager.setAccount(LoginActivity.this, info);

                        handler.sendEmptyMessage(HANDLER_SUCCESS);
                    } else {
                        // Failure codes carry the text to show in msg.obj, which onHandleMessage
                        // reads for its dialog.
                        msg = new Message();
                        msg.what = HANDLER_FAIL;
                        msg.obj = getString(R.string.loginFailed);
                        handler.sendMessage(msg);
                    }
                } else {
                    msg = new Message();
                    msg.what = HANDLER_FAIL;
                    msg.obj = response.getErrorMsg();
                    handler.sendMessage(msg);
                }
            }
        });
        t.start();

    }


    private void createTryItDialog() {
        // Confirming runs the login flow with the guest credentials.
        DialogInterface.OnClickListener positiveOnClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                login(true);
            }
        };

        // Cancel needs no action beyond the dialog closing.
        DialogInterface.OnClickListener negativeOnClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        DialogManager.createDialog(this, getString(R.string.try_it_first), getString(R.string.try_it_first_desc),
                getString(R.string.try_it_now), positiveOnClick, getString(R.string.cancel), negativeOnClick, true, null).show();


    }


}
