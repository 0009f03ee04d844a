/*
 * Static entry point that starts a park way fetch through the shared ParkWayLoader and reports the
 * result to callback.
 */
package com.galnotra.sdk.core;

import android.content.Context;

import com.galnotra.sdk.core.libcoreInterface.ParmsCallbackListener;

public class LilithCoreCenter {

    public static void parkWayInit(Context mContext, String parkWayEnvId, ParmsCallbackListener callback) {
        ParkWayLoader.getInstance().fetchParkWay(mContext, parkWayEnvId, callback);
    }
}
