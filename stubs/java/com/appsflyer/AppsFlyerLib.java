// Stand-in for the AppsFlyer SDK v6 (com.appsflyer): no attribution service; events go to logcat and request listeners hear an error.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    /** Error code given to request listeners: the AppsFlyer servers can't be reached. */
    private static final int NETWORK_FAILURE = 40;
    private static AppsFlyerLib instance;

    private final Map<String, Object> additionalData = new HashMap<String, Object>();
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean started;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /**
     * This setter is empty here, and so are the next four; in the AppsFlyer SDK each of them
     * changes its logging or the device data it collects.
     */
    public void setDebugLog(boolean debug) {
    }

    public void setCollectAndroidID(boolean collect) {
    }

    public void setAndroidIdData(String androidId) {
    }

    public void setCollectIMEI(boolean collect) {
    }

    public void setImeiData(String imei) {
    }

    public synchronized void setAdditionalData(Map<String, Object> data) {
        if (data != null) {
            additionalData.putAll(data);
        }
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    /** Conversion data comes from the AppsFlyer servers; without them the listener hears a failure. */
    public void start(Context context) {
        AppsFlyerConversionListener listener;
        synchronized (this) {
            if (devKey == null) {
                Log.w(TAG, "start called before init");
                return;
            }
            started = true;
            listener = conversionListener;
        }
        if (listener != null) {
            // The failure arrives before start returns, while the AppsFlyer SDK answers only after
            // a request to its servers.
            listener.onConversionDataFail("AppsFlyer servers are not reachable");
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        logEvent(context, eventName, eventValues, null);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, AppsFlyerRequestListener listener) {
        Log.d(TAG, "logEvent " + eventName + " " + eventValues);
        if (listener != null) {
            listener.onError(NETWORK_FAILURE, "AppsFlyer servers are not reachable");
        }
    }
}
