/*
 * Base class that logs each lifecycle callback and routes results from worker threads back to the
 * UI through one Handler. Workers send the show or dismiss loading codes, or post runnables, to
 * handler. While the fragment is added, these reach onHandleMessage, where the base toggles the
 * host BaseActivity's loading dialog and subclasses handle their own codes after calling super.
 */
package com.obravex.checkout.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obravex.checkout.activity.BaseActivity;
import com.obravex.checkout.utils.LogUtil;

public class BaseFragment extends Fragment {

    protected static final int NOTIFY_ADAPTER = 0;
    protected static final int NOTIFY_LOADING = 1;

    /**
     * Codes put in Message.what; onHandleMessage maps the show code to showLoadingDlg and the
     * dismiss code to dismissLoadingDlg.
     */
    protected final int HANDLER_SHOW_LOADING = 10;
    protected final int HANDLER_DISMISS_LOADING = 11;

    protected final int HANDLER_SUCCESS = 16;
    /**
     * Subclasses send this with the dialog text in Message.obj.
     */
    protected final int HANDLER_FAIL = 17;

    /**
     * Resolved from the runtime class, so lifecycle logs from a subclass carry its own simple
     * name, such as RedeemListFragment.
     */
    final protected String TAG = getClass().getSimpleName();

    protected View root;

    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment;
     * subclasses hand it to worker threads and to SysManager.gotoCaptureActivity.
     */
    protected Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // A message or post that a worker sends after the fragment left its activity is
            // dropped, since every case needs the activity.
            if (isAdded()) {
                super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            onHandleMessage(msg);
        }
    };

    /**
     * Each lifecycle override below logs under TAG and then defers to Fragment; onLowMemory uses
     * LogUtil.lowMemory instead.
     */
    @Override
    public void onDestroy() {
        LogUtil.lifeCycle(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.lifeCycle(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.lifeCycle(TAG, "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        LogUtil.lifeCycle(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        LogUtil.lifeCycle(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        LogUtil.lifeCycle(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        LogUtil.lifeCycle(TAG, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        LogUtil.lifeCycle(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        LogUtil.lifeCycle(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        LogUtil.lifeCycle(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogUtil.lifeCycle(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        LogUtil.lowMemory(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        LogUtil.lifeCycle(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(configuration);
    }

    protected void showToast(final String msg) {
        // getActivity() is dereferenced on the calling thread, so the fragment must be attached;
        // the toast itself is built on the UI thread, so workers may call this.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same as the string version, but takes a string resource id.
     */
    protected void showToast(final int id) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), id, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Casts the host to BaseActivity, so a fragment sending these codes must sit in one; other
     * codes are left for subclasses.
     */
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_SHOW_LOADING:
                ((BaseActivity) getActivity()).showLoadingDlg();
                break;
            case HANDLER_DISMISS_LOADING:
                ((BaseActivity) getActivity()).dismissLoadingDlg();
                break;
        }
    }

    /**
     * Does nothing here; a subclass may override it.
     */
    public void onBackPressed() {

    }
}
