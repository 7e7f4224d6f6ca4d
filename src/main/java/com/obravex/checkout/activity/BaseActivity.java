/*
 * Base activity for the app's screens. It registers each instance with ActivityManager in onCreate
 * and removes it in onDestroy. Orientation is locked to landscape on pads and portrait otherwise,
 * and lifecycle steps are logged. Worker threads post msg.what codes to a main-thread Handler,
 * which passes each message to onHandleMessage; subclasses override that method to react to their
 * own codes. It also offers toolbar setup, simple dialogs, a loading dialog and keyboard hiding.
 */
package com.obravex.checkout.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obravex.checkout.R;
import com.obravex.checkout.dialog.DialogManager;
import com.obravex.checkout.manager.ActivityManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.utils.LogUtil;
import com.shamanland.fonticon.FontIconDrawable;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The runtime subclass name, used as the lifecycle log tag.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Values for msg.what. They must stay distinct. The base class acts only on the two loading
     * messages, and subclasses handle the rest.
     */
    protected final int HANDLER_SHOW_LOADING = 10;
    protected final int HANDLER_DISMISS_LOADING = 11;

    protected final int HANDLER_FORCE_UPDATE = 12;
    protected final int HANDLER_CHECK_FORCE_UPDATE_FAIL = 13;
    protected final int HANDLER_CHECK_FORCE_UPDATE_LOADING = 14;
    protected final int HANDLER_DISMISS_CHECK_FORCE_UPDATE_LOADING = 15;
    protected final int HANDLER_SUCCESS = 16;
    protected final int HANDLER_FAIL = 17;

    protected final int HANDLER_SEND_PASS_START = 18;
    protected final int HANDLER_SEND_PASS_END = 19;
    protected final int HANDLER_SEND_PASS_SUCCESS = 20;
    protected final int HANDLER_SEND_PASS_FAIL = 21;

    /**
     * Holds the most recent loading dialog so that dismissLoadingDlg can close it.
     */
    protected Dialog loading;
    protected Toolbar toolbar;


    @Override
    protected void onDestroy() {
        ActivityManager.getActivityManager().removeActivity(this);

        LogUtil.lifeCycle(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        LogUtil.lifeCycle(TAG, "onResume");

        super.onResume();
    }

    @Override
    public void finish() {
        LogUtil.lifeCycle(TAG, "finish");

        // The keyboard is hidden after super.finish. The activity is not destroyed yet, so
        // getCurrentFocus still works.
        super.finish();

        closeKeyboard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Registration happens before super.onCreate, so the activity is tracked for its whole
        // life until onDestroy removes it.
        ActivityManager.getActivityManager().addActivity(this);

        LogUtil.lifeCycle(TAG, "onCreate");

        // Orientation is requested before any subclass inflates its layout in its own onCreate.
        if (SysManager.isPad(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * A Handler built with no Looper argument binds to the thread that constructs the activity,
     * which is the main thread. This lets worker threads touch views through it.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            onHandleMessage(msg);
        }
    };

    /**
     * Handles only the two loading codes and ignores the rest. A subclass that overrides this
     * without calling super replaces even these two.
     */
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_SHOW_LOADING:
                showLoadingDlg();
                break;
            case HANDLER_DISMISS_LOADING:
                dismissLoadingDlg();
                break;
        }
    }

    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Needs a layout that contains R.id.toolbar. After setSupportActionBar the action bar is
     * non-null, and the home button shows a font-icon back arrow.
     */
    protected void initToolbarWithBack() {
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(FontIconDrawable.inflate(this, R.xml.ic_toolbar_back));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button finishes the screen, and the item still goes on to the framework
        // handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        LogUtil.d(TAG, "onClick");
    }

    public void createBaseDlg(String msg, String btn, DialogInterface.OnClickListener onClickListener) {
        // Builds a dialog with no title and one button, then shows it right away.
        Dialog dialog = DialogManager.createDialog(this, null, msg, btn, onClickListener, null, null, false, null);
        dialog.show();
    }

    /**
     * Overload that resolves the button label from a string resource id.
     */
    public void createBaseDlg(String msg, int btn, DialogInterface.OnClickListener onClickListener) {
        createBaseDlg(msg, getString(btn), onClickListener);
    }

    public void showLoadingDlg() {
        LogUtil.d("show loading dialog");

        // A loading dialog that is still showing is closed first. Otherwise it would stay on
        // screen with no field pointing to it.
        if(loading != null && loading.isShowing()) {
            loading.dismiss();
        }

        View loadingView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);

        loading = DialogManager.createTransparentDialog(this, loadingView, false);

        loading.show();

    }

    public void dismissLoadingDlg() {
        LogUtil.d("dismiss loading dialog");

        // Only null is checked. It may run when nothing is showing, as in the loading-dismiss
        // messages.
        if(loading != null) {
            loading.dismiss();
        }
    }

    /**
     * A title, a message and an OK button whose click only dismisses the dialog.
     */
    protected void createForceUpdateDlg() {
        String title = getString(R.string.force_update_title);
        String msg = getString(R.string.force_update_msg);
        String btn = getString(R.string.ok);

        DialogManager.createDialog(this, title, msg, btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null, null, false, null).show();
    }

    protected void closeKeyboard() {
        // Hiding needs the window token of a focused view. If nothing has focus, no call is made.
        View view = this.getCurrentFocus();
        if (view != null) {
            LogUtil.d("close keyboard");
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
