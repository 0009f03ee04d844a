/*
 * Lazy singleton that turns each tracked purchase step into one trace log call under its tag.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.util.LLog;

/**
 * Tracks steps of the purchase flow as trace log lines ("event: info extra") of the SDK process.
 */
public class EventTracker {

    public static final String TAG = "EventTracker";

    /**
     * volatile so that the double-checked getInstance never hands out a half-built instance.
     */
    private static volatile EventTracker instance;

    public static EventTracker getInstance() {
        if (instance == null) {
            synchronized (EventTracker.class) {
                if (instance == null) {
                    instance = new EventTracker();
                }
            }
        }
        return instance;
    }

    public void trackEvent(String event, String info, String extra) {
        // A null info or extra is written as the text null, as string concatenation does.
        LLog.reportTraceLog(TAG, event, info + " " + extra);
    }
}
