/*
 * Wraps the link movement method's touch handling in a catch for ActivityNotFoundException and
 * shares one lazily created instance.
 */
package com.obravex.checkout.utils;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that does not crash when no app can open a tapped link.
 */
public class LinkMovementMethodCheck extends LinkMovementMethod {
    private static LinkMovementMethodCheck instance;

    /**
     * Creates the instance on the first call and hands the same one back afterwards.
     */
    public static LinkMovementMethodCheck getInstance() {
        if (instance == null) {
            instance = new LinkMovementMethodCheck();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(e);
            // After logging, returns true to report the touch as handled.
            return true;
        }
    }
}
