/*
 * Keeps one active account in flat preference keys and the other saved accounts as a set of JSON
 * strings, all through PrefManager. getCurrentUsingAccount rebuilds the active account from the
 * flat keys, and getStoreAccounts parses the JSON set and orders it newest first by
 * currentUsingTime. setAccount archives the previously active account into the saved set before
 * writing the chosen account's keys. removeAccount either promotes the first saved account into
 * the active keys or clears them. storeAccounts always rewrites the whole saved set, replacing
 * whatever was stored before.
 */
package com.obravex.checkout.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.obravex.checkout.model.AccountInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccountManager {

    public static AccountInfo getCurrentUsingAccount(Context context){

        AccountInfo aInfo = new AccountInfo();
        aInfo.account = PrefManager.getInstance(context).getString("scannerAccount", null);
        aInfo.logonTime = PrefManager.getInstance(context).getString("logonTime", null);
        // A missing expiry reads as 0 rather than null, since the field is a primitive long.
        aInfo.expireTime = PrefManager.getInstance(context).getLong("expireTime", 0l);
        aInfo.authToken = PrefManager.getInstance(context).getString("authToken", null);
        aInfo.accountStoreName = PrefManager.getInstance(context).getString("accountStoreName", null);
        aInfo.pin = PrefManager.getInstance(context).getString("pincode", null);

        // Callers get null instead of a partly filled object, so null must be treated as no active
        // account.
        if(!aInfo.checkCompleteness()){
            return null;
        }else{
            return aInfo;
        }

    }

    public static List<AccountInfo> getStoreAccounts(Context context){

        List<AccountInfo>  accList = new ArrayList();

        // The empty default makes the loop run zero times when nothing has been saved yet, giving
        // an empty list.
        Set<String> acclistStr =  PrefManager.getInstance(context).getStringSet("accountInfo", new HashSet<>());
        Gson gson = new Gson();
        for(String a:acclistStr){
            // Each set entry is one account serialized by storeAccounts; the set has no order,
            // hence the sort below.
            AccountInfo aInfo = gson.fromJson(a, AccountInfo.class);
            accList.add(aInfo);
        }

        //sort, most recently used first
        Collections.sort(accList, new Comparator<AccountInfo>() {
            @Override
            public int compare(AccountInfo first, AccountInfo second)
            {
                // Comparing the second with the first sorts by descending currentUsingTime: times
                // 100 and 250 come out as 250, 100.
                return Long.compare(second.currentUsingTime, first.currentUsingTime);
            }

        });

        return  accList;
    }

    public static void setAccount(Context context, AccountInfo accountInfo){

        //1.store current using account into store
        AccountInfo cinfo = getCurrentUsingAccount(context);

        // Only a different active account is archived; selecting the already active account just
        // rewrites its keys.
        if((cinfo!=null) && !cinfo.equals(accountInfo)){
            List<AccountInfo>  accList = getStoreAccounts(context);
            // Stamping the time here makes the account being replaced sort first in the next
            // getStoreAccounts call.
            cinfo.currentUsingTime = System.currentTimeMillis();
            accList.add(cinfo);
            // The chosen account leaves the saved list so it is not both active and saved.
            accList.remove(accountInfo);
            storeAccounts(context, accList);
        }

        //2. set the selected account as current using account
        PrefManager.getInstance(context).put("scannerAccount", accountInfo.account, true);
        PrefManager.getInstance(context).put("logonTime", accountInfo.logonTime, true);
        PrefManager.getInstance(context).putLong("expireTime", accountInfo.expireTime, true);
        PrefManager.getInstance(context).put("authToken", accountInfo.authToken, true);
        PrefManager.getInstance(context).put("accountStoreName", accountInfo.accountStoreName, true);
        PrefManager.getInstance(context).put("pincode", accountInfo.pin, true);

    }

    public static void removeAccount(Context context, AccountInfo account){

        //get current store accountInfo from pref;
        List<AccountInfo>  accList = getStoreAccounts(context);
        AccountInfo cinfo = getCurrentUsingAccount(context);

        if(cinfo != null && cinfo.equals(account)){

            if(accList.size() > 0){
                // Index 0 is the most recently used saved account, because getStoreAccounts sorts
                // by descending currentUsingTime.
                AccountInfo ainfo = accList.get(0);
                PrefManager.getInstance(context).put("scannerAccount", ainfo.account, true);
                PrefManager.getInstance(context).put("logonTime", ainfo.logonTime, true);
                PrefManager.getInstance(context).putLong("expireTime", ainfo.expireTime, true);
                PrefManager.getInstance(context).put("authToken", ainfo.authToken, true);
                PrefManager.getInstance(context).put("accountStoreName", ainfo.accountStoreName, true);
                PrefManager.getInstance(context).put("pincode", ainfo.pin, true);

                // The promoted account is now active, so it is dropped from the saved set before
                // that set is rewritten.
                accList.remove(ainfo);
                storeAccounts(context, accList);
            }else{

                PrefManager.getInstance(context).remove("scannerAccount", true);
                PrefManager.getInstance(context).remove("logonTime", true);
                PrefManager.getInstance(context).remove("expireTime", true);
                PrefManager.getInstance(context).remove("authToken", true);
                PrefManager.getInstance(context).remove("accountStoreName", true);

            }
        }else{
            // Removing an account that is not active only touches the saved set; if it is not in
            // the list, the set is rewritten unchanged.
            accList.remove(account);
            storeAccounts(context, accList);
        }

    }

    public static void storeAccounts(Context context, List<AccountInfo> accList){

        // Entries are keyed by their JSON text, so two accounts that serialize identically
        // collapse into one entry, and list order is not kept.
        Set<String> acclistStr = new HashSet();

        Gson gson = new Gson();
        for(AccountInfo a:accList){
            String as = gson.toJson(a);
            acclistStr.add(as);
        }

        PrefManager.getInstance(context).put("accountInfo", acclistStr, true);

    }
}
