/*
 * Static permission helpers over the AndroidX compat checks: one reports whether a single
 * permission is granted, one filters a list down to the ungranted ones, and one asks whether any
 * of them needs a rationale shown.
 */
package com.obravex.checkout.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    public static boolean checkOnePermission(Context context, String permission){
        int res = ContextCompat.checkSelfPermission(context, permission);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    //check permission granted or not, return all not-granted permission.
    //if all permissions are granted, then the return array size = 0
    public static String[] checkPermission(Context context, String... permissions){

        List<String> unGrant = new ArrayList<>();
        // Ungranted permissions keep their argument order; with no arguments the result is an
        // empty array.
        for(String p:permissions){

            if(!checkOnePermission(context, p)){
                unGrant.add(p);
            }
        }

       return unGrant.toArray(new String[unGrant.size()]);


    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. The method returns
     * true at the first permission needing a rationale and false when none does or the list is
     * empty.
     */
    public static boolean shouldShowRequestPermissionRationale(Context context, String... permissions){

        for(String p : permissions){
            if(ActivityCompat.shouldShowRequestPermissionRationale(
                    (Activity) context,
                    p)){
                return true;
            }
        }
        return false;
    }

}
