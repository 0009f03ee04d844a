/*
 * Keeps one process-wide bridge and, through a weak reference, the latest activity handed to it;
 * setInstance must run before onActivityCreated.
 */
package com.galnotra.sdk.base.jni;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Bridge to the game engine. LilithSDK installs one with {@link #setInstance} (the UI-less build
 * its own subclass) and hands it each SDK activity the game creates. Without an installed bridge
 * {@link #onActivityCreated} throws NullPointerException, which the caller catches.
 */
public class JniBridge {
    private static JniBridge sInstance;

    /**
     * Weak so the bridge does not keep a finished activity alive; each onActivityCreated call
     * replaces the previous reference.
     */
    private WeakReference<Activity> activityRef;

    public static void setInstance(JniBridge bridge) {
        sInstance = bridge;
    }

    public static void onActivityCreated(Activity activity) {
        sInstance.activityRef = new WeakReference<>(activity);
    }
}
