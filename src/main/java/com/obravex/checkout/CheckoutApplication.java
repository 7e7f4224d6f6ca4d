/*
 * Runs once at app start, before any activity inflates font icons: registers a font file from
 * assets as the icon typeface and forces light mode regardless of the system night setting.
 */
package com.obravex.checkout;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.shamanland.fonticon.FontIconTypefaceHolder;

public class CheckoutApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FontIconTypefaceHolder.init(getAssets(), "Pass2u.ttf");
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
