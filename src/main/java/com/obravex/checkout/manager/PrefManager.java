/*
 * Process-wide wrapper around the app's default SharedPreferences that reuses one Editor for every
 * write. Typed put methods stage a value and commit it synchronously when immediate is true. With
 * false, the change waits in the shared editor until a later commit, such as the next immediate
 * put. Getters read committed values straight from SharedPreferences and return the caller's
 * default when reading throws, for example when a key holds a different type.
 */
package com.obravex.checkout.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obravex.checkout.utils.LogUtil;

import java.util.Set;

//encapsulate Shared preference storage.
public class PrefManager {

    public static PrefManager pm;
    private SharedPreferences sharedPreferance;
    private SharedPreferences.Editor settingsEditor;

    /**
     * The instance is created lazily from the first context and the check is not synchronized.
     * Because the constructor is public, other instances with their own editors can also exist.
     */
    public static PrefManager getInstance(Context c) {

        if (pm == null) {
            pm = new PrefManager(c);
        }
        return pm;

    }

    public PrefManager(Context context) {

        sharedPreferance = PreferenceManager
                .getDefaultSharedPreferences(context);
        // One editor is kept for the object's life, so any commit also writes changes left pending
        // by earlier non-immediate calls.
        settingsEditor = sharedPreferance.edit();

    }

    public void clearPreference() {
        // At commit, Editor.clear is applied before other staged edits, so puts still pending in
        // this editor survive the clear.
        settingsEditor.clear();
        settingsEditor.commit();
    }

    public boolean put(String pkey, String val, boolean immediate) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return false;
        }

        settingsEditor.putString(pkey.toString(), val);

        if (immediate) {
            // commit blocks until written and returns false if the write failed; that result is
            // passed back to the caller.
            return settingsEditor.commit();
        } else {
            return true;
        }
    }

    public boolean put(String pkey, Set<String> val, boolean immediate) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return false;
        }

        // SharedPreferences expects the stored set not to be modified afterwards; AccountManager
        // passes a freshly built set.
        settingsEditor.putStringSet(pkey.toString(), val);

        if (immediate) {
            return settingsEditor.commit();
        } else {
            return true;
        }
    }

    public boolean put(String pkey, int val, boolean immediate) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return false;
        }

        // Overload resolution picks this for int arguments; a short or char also widens to int.
        settingsEditor.putInt(pkey.toString(), val);

        if (immediate) {
            return settingsEditor.commit();
        } else {
            return true;
        }
    }

    public boolean put(String pkey, boolean val, boolean immediate) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return false;
        }

        settingsEditor.putBoolean(pkey.toString(), val);

        if (immediate) {
            return settingsEditor.commit();
        } else {
            return true;
        }
    }

    public boolean put(String pkey, float val, boolean immediate) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return false;
        }

        settingsEditor.putFloat(pkey.toString(), val);

        if (immediate) {
            return settingsEditor.commit();
        } else {
            return true;
        }
    }

    /**
     * Longs need this separate name: a long passed to put would widen to the float overload and
     * lose precision, for example 16777217 becoming 16777216.
     */
    public boolean putLong(String pkey, long val, boolean immediate) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return false;
        }

        settingsEditor.putLong(pkey.toString(), val);

        if (immediate) {
            return settingsEditor.commit();
        } else {
            return true;
        }

    }

    /* removes preference from SharedPreference */

    public boolean remove(String pkey, boolean immediate) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return false;
        }

        // Removing a key that does not exist is harmless and still commits if immediate is true.
        settingsEditor.remove(pkey);

        if (immediate) {
            return settingsEditor.commit();
        } else {
            return true;
        }

    }

    /*returns preference from sharedPreference. if returns null means no value exists for the pkey lookup*/

    public String getString(String pkey, String defVal) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return defVal;
        }

        try {
            // A key stored under another type throws ClassCastException, which is caught here so
            // the default is returned.
            return sharedPreferance.getString(pkey.toString(), defVal);
        } catch (Exception e) {
            e.printStackTrace();
            return defVal;
        }

    }

    public Set<String> getStringSet(String pkey, Set<String> defVal) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return defVal;
        }

        try {
            // The returned set is the one held by SharedPreferences; AccountManager only iterates
            // it.
            return sharedPreferance.getStringSet(pkey.toString(), defVal);
        } catch (Exception e) {
            e.printStackTrace();
            return defVal;
        }

    }

    public int getInt(String pkey, int defVal) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return defVal;
        }

        try {
            return sharedPreferance.getInt(pkey.toString(), defVal);
        } catch (Exception e) {
            e.printStackTrace();
            return defVal;
        }

    }

    /**
     * Returns preferences from shared preference ,if return value is 0 either
     * value is null or value is 0
     */

    public long getLong(String pkey, long defVal) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return defVal;
        }

        try {
            // AccountManager reads expireTime with default 0, so 0 here can mean either missing or
            // stored as 0.
            return sharedPreferance.getLong(pkey.toString(), defVal);
        } catch (Exception e) {
            e.printStackTrace();
            return defVal;
        }

    }

    public float getFloat(String pkey, float defVal) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return defVal;
        }

        try {
            return sharedPreferance.getFloat(pkey.toString(), defVal);
        } catch (Exception e) {
            e.printStackTrace();
            return defVal;
        }

    }

    public boolean getBoolean(String pkey, boolean defVal) {

        if (settingsEditor == null) {
            LogUtil.e("Settings are null");
            return defVal;
        }

        try {
            // Like the other getters, pending uncommitted puts in the editor are not visible here
            // until they are committed.
            return sharedPreferance.getBoolean(pkey.toString(), defVal);
        } catch (Exception e) {
            e.printStackTrace();
            return defVal;
        }

    }

}
