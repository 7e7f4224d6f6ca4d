package com.obravex.checkout.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.obravex.checkout.R;

/**
 * Shows or hides a view with a short animation. The "in" calls leave the view VISIBLE and the
 * "out" calls leave it INVISIBLE; a view already in that state is left alone, since callers such
 * as a list's scroll listener call them again and again.
 */
public class AnimationUtil {

    public static void fade_in(View v) {
        show(v, AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in));
    }

    public static void fade_out(View v) {
        hide(v, AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out));
    }

    public static void left_in(View v) {
        show(v, AnimationUtils.loadAnimation(v.getContext(), R.anim.activity_left_in));
    }

    public static void left_out(View v) {
        hide(v, AnimationUtils.loadAnimation(v.getContext(), R.anim.activity_left_out));
    }

    public static void right_in(View v) {
        show(v, AnimationUtils.loadAnimation(v.getContext(), R.anim.activity_right_in));
    }

    public static void right_out(View v) {
        hide(v, AnimationUtils.loadAnimation(v.getContext(), R.anim.activity_right_out));
    }

    public static void top_in(View v) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(250);
        show(v, animation);
    }

    private static void show(View v, Animation animation) {
        if (v.getVisibility() == View.VISIBLE) {
            return;
        }
        v.setVisibility(View.VISIBLE);
        v.startAnimation(animation);
    }

    private static void hide(View v, Animation animation) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        v.startAnimation(animation);
        v.setVisibility(View.INVISIBLE);
    }
}
