// Stand-in for the Adjust SDK v4 (com.adjust.sdk): no attribution service; settings and events stay on the device and go to logcat, attribution stays null.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static final Map<String, String> SESSION_PARAMETERS = new LinkedHashMap<String, String>();
    private static AdjustConfig config;
    private static boolean resumed;

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.d(TAG, "onCreate " + adjustConfig.environment);
    }

    /** Attribution comes from the Adjust servers, which aren't reachable: there is none. */
    public static AdjustAttribution getAttribution() {
        return null;
    }

    public static synchronized void addSessionCallbackParameter(String key, String value) {
        if (key != null && value != null && key.length() > 0 && value.length() > 0) {
            SESSION_PARAMETERS.put(key, value);
        }
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.w(TAG, "Adjust not initialized, event dropped: " + event);
            return;
        }
        Log.d(TAG, "trackEvent " + event + " session " + SESSION_PARAMETERS);
    }

    public static synchronized void onPause() {
        resumed = false;
    }

    public static synchronized void onResume() {
        // This stub only sets a flag, whereas the Adjust SDK starts or resumes a tracked session
        // here.
        resumed = true;
    }

    public static void appWillOpenUrl(Uri url, Context context) {
        Log.d(TAG, "appWillOpenUrl " + url);
    }
}
