/*
 * Shows the saved accounts in a list and offers a button that calls SysManager.gotoLoginActivity
 * with true. onResume reloads the list each time the screen returns, putting the account in use
 * first. A global-layout listener runs after layout passes and, when the add button would sit
 * below the usable screen height, sets a fixed list height so the button fits. The adapter reports
 * back through two callbacks: accountChanged lets the list return to wrap-content height, and
 * hasNoAccount leaves for a fresh login screen.
 */
package com.obravex.checkout.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obravex.checkout.R;
import com.obravex.checkout.adapter.AccountAdapter;
import com.obravex.checkout.manager.AccountManager;
import com.obravex.checkout.manager.ActivityManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.model.AccountInfo;
import com.obravex.checkout.utils.LogUtil;

import java.util.List;

public class AccountActivity extends BaseActivity implements AccountAdapter.AccountCallback {

    private RecyclerView accountRecycler;
    private AccountAdapter adapter;
    private LinearLayout addAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        initToolbarWithBack();

        setTitle(R.string.manage_account);

        accountRecycler = findViewById(R.id.accountRecycler);
        // Vertical list with a divider between rows. The adapter calls this activity back through
        // AccountCallback.
        accountRecycler.setLayoutManager(new LinearLayoutManager(this));
        accountRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new AccountAdapter(this);
        adapter.setCallback(this);
        accountRecycler.setAdapter(adapter);

        addAccount = findViewById(R.id.addAccount);

        addAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysManager.gotoLoginActivity(AccountActivity.this, true);
            }
        });

        // Shrink the list so the add button stays on screen above the navigation bar
        addAccount.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is never removed, so this check repeats on later layout passes,
                // including the one caused by resetRecycler.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                LogUtil.d("screen height : " + dm.heightPixels);
                // Usable height is the display height less the platform navigation bar. For
                // example, 1920 - 126 gives 1794.
                int screenHeight = dm.heightPixels - getNavigationBarHeight();

                Rect visibleSize = new Rect();
                boolean isVisible = addAccount.getGlobalVisibleRect(visibleSize);
                LogUtil.d("is add button visible : " + isVisible);
                LogUtil.d("bottom of add button : " + visibleSize.bottom);

                // Acts when the button is fully off screen, or when its bottom edge passes the
                // usable height.
                if(!isVisible || visibleSize.bottom > screenHeight) {
                    int addButtonHeight = getResources().getDimensionPixelSize(R.dimen.account_add_button_height);
                    Rect recyclerRect  = new Rect();
                    accountRecycler.getGlobalVisibleRect(recyclerRect);
                    // The list gets whatever is left below its own top after reserving the
                    // button's height. For example, 1794 - 150 - 200 gives a height of 1444.
                    int newHeight = screenHeight - addButtonHeight - recyclerRect.top;
                    resetRecycler(newHeight);
                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The stored list is rebuilt on every resume, so accounts added on the login screen appear
        // on return.
        AccountInfo currentAccount = AccountManager.getCurrentUsingAccount(this);
        List<AccountInfo> otherAccounts = AccountManager.getStoreAccounts(this);
        if(currentAccount != null) {
            // The current account goes at index 0, so it is shown first. If there is none, only
            // the stored accounts are shown.
            otherAccounts.add(0, currentAccount);
        }
        adapter.setAccounts(otherAccounts);
    }

    /**
     * Replaces only the height in the existing layout params. Setting the params back triggers a
     * new layout pass.
     */
    private void resetRecycler(int height) {
        ViewGroup.LayoutParams layoutParams = accountRecycler.getLayoutParams();
        layoutParams.height = height;
        accountRecycler.setLayoutParams(layoutParams);
    }

    private int getNavigationBarHeight() {

        int result = 0;

        // Looks up the platform's own dimension by name. An id of 0 means it is not defined, and
        // the height then counts as 0.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    @Override
    public void accountChanged() {
        // Lets the list size to its content again. If that pushes the add button off screen, the
        // layout listener shrinks the list once more.
        resetRecycler(RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void hasNoAccount() {
        // With no accounts left, the earlier screens are cleared before moving to login, and this
        // screen finishes.
        ActivityManager.getActivityManager().destroyPreviousActivityFrom(this);
        SysManager.gotoLoginActivity(this, false);
        finish();
    }
}
