/*
 * Fetches the park way config for an environment id and hands it to a ParmsCallbackListener as a
 * ParkWayInfo. The URL comes from ParkWayUrlBuilder, the GET goes through
 * HttpRequestManager.getJson, and Gson maps the JSON response onto the object. Nothing is read
 * from or written to ParkWayCache here.
 */
package com.galnotra.sdk.core;

import android.content.Context;

import com.google.gson.Gson;
import com.galnotra.sdk.core.bean.ParkWayInfo;
import com.galnotra.sdk.core.libcoreInterface.HttpCallbackListener;
import com.galnotra.sdk.core.libcoreInterface.ParmsCallbackListener;

import java.util.HashMap;

import org.json.JSONObject;

public class ParkWayLoader {
    private static volatile ParkWayLoader sInstance;

    private ParkWayLoader() {
    }

    public static ParkWayLoader getInstance() {
        if (sInstance == null) {
            synchronized (ParkWayLoader.class) {
                if (sInstance == null) {
                    sInstance = new ParkWayLoader();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns before the request finishes; callback later gets getParmsSuccess or getParmsFail.
     */
    public void fetchParkWay(Context mContext,
                             final String parkWayEnvId, final ParmsCallbackListener callback) {
        final String parkWayUrl = ParkWayUrlBuilder.buildParkWayUrl(mContext, parkWayEnvId);
        // A null map means getJson sends the built URL without a query string.
        HttpRequestManager.getInstance().getJson(mContext, parkWayUrl, (HashMap<String, Object>) null, new HttpCallbackListener() {
            @Override
            public void fail() {
                if (callback != null) {
                    callback.getParmsFail();
                }
            }

            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                // Missing fields stay at their defaults. If the JSON does not match ParkWayInfo
                // and the parse throws, getJson calls fail, which reports getParmsFail.
                ParkWayInfo parkWayInfo = gson.fromJson(String.valueOf(response), ParkWayInfo.class);
                // If getParmsSuccess itself throws, getJson's catch then calls fail, so the same
                // callback can get getParmsFail after getParmsSuccess.
                if (callback != null) {
                    callback.getParmsSuccess(parkWayInfo);
                }
            }
        });

    }


}
