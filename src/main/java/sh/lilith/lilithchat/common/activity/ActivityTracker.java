/*
 * Remembers the activity the chat is shown in without keeping it alive; getCurrentActivity gives
 * null before any set and once that activity has been collected.
 */
package sh.lilith.lilithchat.common.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** The activity the chat currently runs in, held weakly. */
public final class ActivityTracker {

    private static WeakReference<Activity> current = new WeakReference<>(null);

    private ActivityTracker() {
    }

    public static void setCurrentActivity(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public static Activity getCurrentActivity() {
        return current.get();
    }
}
