/*
 * Saves park way JSON text in private shared preferences as Base64 and reads it back into a
 * ParkWayInfo with Gson. The single instance holds no state of its own. Both methods use the
 * parkway_data file and one key, so loadParkWayInfo returns null until a save has succeeded.
 */
package com.galnotra.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.galnotra.sdk.core.bean.ParkWayInfo;

/**
 * Stores the park way config in shared preferences as Base64-encoded JSON.
 */
public class ParkWayCache {

    public static final String PREFS_NAME = "parkway_data";
    private static final String KEY_PARK_WAY = "park_way";

    private static ParkWayCache sInstance;

    private ParkWayCache() {
    }

    public static ParkWayCache getInstance() {
        if (sInstance == null) {
            synchronized (ParkWayCache.class) {
                if (sInstance == null) {
                    sInstance = new ParkWayCache();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns null when nothing is stored, and also when Base64 decoding or Gson parsing fails,
     * because every exception is caught and printed.
     */
    public ParkWayInfo loadParkWayInfo(Context mContext) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            // The empty default means a missing key skips decoding and yields null.
            String base64 = sp.getString(KEY_PARK_WAY, "");
            ParkWayInfo obj = null;
            if (!TextUtils.isEmpty(base64)) {
                String objStr = new String(
                        Base64.decode(base64.getBytes("UTF-8"), Base64.NO_WRAP));
                Gson gson = new Gson();
                obj = gson.fromJson(objStr, ParkWayInfo.class);
            }

            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stores jsonText as given, without checking that it parses as ParkWayInfo. A null jsonText
     * throws inside the try and is only logged. commit writes synchronously, so this call waits
     * for the disk write to finish.
     */
    public void saveParkWayInfo(Context mContext, String jsonText) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String base64 = Base64.encodeToString(jsonText.getBytes("UTF-8"),
                    Base64.NO_WRAP);
            editor.putString(KEY_PARK_WAY, base64);
            editor.commit();
        } catch (Exception e) {
            Log.e("ParkWaySaveUtil", "failed to save obj", e);
        }
    }

}
