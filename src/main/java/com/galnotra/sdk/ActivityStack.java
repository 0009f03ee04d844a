/*
 * Keeps weak references to the SDK's open activities in registration order, so the newest live one
 * can be found and all of them can be closed at once. Weak references let an activity that was
 * never unregistered be garbage collected; cleared entries are pruned on the next register or
 * unregister. Every access to the list holds the list's own lock, so calls from different threads
 * see a consistent list.
 */
package com.galnotra.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * SDK 界面栈：SDK 的 Activity 在 onCreate 时登记、onDestroy 时注销。
 * clear() 关闭全部 SDK 界面（登录、绑定等流程结束时调用）。
 */
public class ActivityStack implements Lifecycle {

    /**
     * Ordered oldest first; the end of the list is the top.
     */
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        synchronized (activities) {
            // Only forgets the activities; unlike clear, it finishes none of them.
            activities.clear();
        }
    }

    public void register(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (activities) {
            // Removing first keeps each activity in the list at most once and moves a
            // re-registered activity to the top.
            unregisterLocked(activity);
            activities.add(new WeakReference<>(activity));
        }
    }

    public void unregister(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (activities) {
            unregisterLocked(activity);
        }
    }

    private void unregisterLocked(Activity activity) {
        // Walks backwards so that removing index i does not shift the entries still to be visited;
        // entries whose activity has been collected are dropped as well.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a == null || a == activity) {
                activities.remove(i);
            }
        }
    }

    /**
     * The most recently registered SDK activity that is still alive, or null.
     */
    public Activity getTopActivity() {
        synchronized (activities) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity a = activities.get(i).get();
                // Finishing activities are skipped, so while the top activity finishes, the one
                // below it counts as the top.
                if (a != null && !a.isFinishing()) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Finishes every registered SDK activity and empties the stack.
     */
    public void clear() {
        final List<Activity> toFinish = new ArrayList<>();
        // Activities are collected under the lock but finished outside it, so the lock is never
        // held while posting to UI threads.
        synchronized (activities) {
            for (WeakReference<Activity> ref : activities) {
                Activity a = ref.get();
                if (a != null) {
                    toFinish.add(a);
                }
            }
            activities.clear();
        }
        for (final Activity a : toFinish) {
            // finish must run on the UI thread; posting it lets clear be called from any thread.
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the post runs, because the activity may have finished in
                    // the meantime.
                    if (!a.isFinishing()) {
                        a.finish();
                    }
                }
            });
        }
    }
}
