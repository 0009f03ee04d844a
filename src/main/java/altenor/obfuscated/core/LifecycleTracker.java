/*
 * Counts started activities across the app and reports when the count leaves zero (foreground) or
 * returns to it (background). install creates the single instance and registers it for lifecycle
 * callbacks. Other code adds listeners, and the start and stop callbacks fire them only on those
 * two edges.
 */
package altenor.obfuscated.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the app's started activities and tells listeners when the app comes to the foreground
 * (first start) or goes to the background (last stop).
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }

    private static LifecycleTracker instance;
    /**
     * Copy-on-write, so a listener can be added while another thread is looping over the list.
     */
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Number of activities started but not yet stopped. Example: A starts (0→1, foreground), B
     * starts (1→2), A stops (2→1), B stops (1→0, background).
     */
    private int startedCount;

    /**
     * Null until install has run.
     */
    public static LifecycleTracker peekInstance() {
        return instance;
    }

    /**
     * Registers a tracker with the application; activities started before this are not counted.
     */
    public static synchronized void install(Application application) {
        // Each call replaces the instance and registers the new tracker, whose count starts at
        // zero.
        instance = new LifecycleTracker();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old value, so only the 0→1 step notifies.
        if (startedCount++ == 0) {
            for (ForegroundListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count is only lowered while positive, so a stop from an activity that started before
        // install cannot drive it below zero.
        if (startedCount > 0 && --startedCount == 0) {
            for (ForegroundListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
