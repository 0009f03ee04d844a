/*
 * Loads login-type entries from tab-separated raw resources and caches each parsed list by
 * resource id. Each line with at least three fields becomes an item of id, title and icon name,
 * and shorter lines are skipped. Three or more items get an extra "More Binding Ways" entry with
 * id 100.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoginTypeItemList extends ArrayList<LoginTypeItemList.LoginTypeItem> {

    /**
     * Shared by every caller of load, for the life of the process; changes to a returned list are
     * seen by later loads of the same id.
     */
    public static final Map<Integer, LoginTypeItemList> CACHE = new HashMap<>();

    public static LoginTypeItemList load(final Context context, final int resId) {
        // A null context or id 0 returns null, not an empty list.
        if (context == null || 0 == resId) {
            return null;
        }
        if (CACHE.containsKey(resId)) {
            return CACHE.get(resId);
        }
        Resources resources = context.getResources();
        InputStream is = resources.openRawResource(resId);
        LoginTypeItemList loginTypeItems = parse(is);
        // parse returns a list even for empty input, so every id that gets this far is cached,
        // including an empty resource.
        if (loginTypeItems != null) {
            CACHE.put(resId, loginTypeItems);
        }
        return loginTypeItems;
    }

    public static LoginTypeItemList parse(final InputStream is) {
        LoginTypeItemList loginTypeItemList = new LoginTypeItemList();
        if (null != is) {

            // InputStreamReader decodes with the platform's default charset.
            BufferedReader bfReader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            try {
                while (null != (line = bfReader.readLine())) {
                    String[] strings = line.split("\t");
                    if (strings.length >= 3) {
                        LoginTypeItem loginTypeItem = new LoginTypeItem();
                        try {
                            loginTypeItem.id = Integer.parseInt(strings[0]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        loginTypeItem.title = strings[1];
                        loginTypeItem.iconName = strings[2];
                        Log.d("LoginTypeItemList", "localeItem.iconName==" + loginTypeItem.iconName);
                        loginTypeItemList.add(loginTypeItem);
                    }
                }
                // with three or more entries, append an entry for further binding ways
                if(loginTypeItemList.size() >= 3){
                    LoginTypeItem loginTypeItem = new LoginTypeItem();
                    loginTypeItem.id =100;
                    loginTypeItem.title = "More Binding Ways";
                    loginTypeItem.iconName ="lilith_sdk_sp_uiless_new_other";
                    loginTypeItemList.add(loginTypeItem);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the reader also closes the raw resource stream.
                    bfReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return loginTypeItemList;
    }


    public static class LoginTypeItem {
        public int id;
        public String iconName;
        public String title;
    }

}
