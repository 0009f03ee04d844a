/*
 * Process-wide holder, reached through getInstance, for the game's activity, the listeners the
 * game registered and the list of open forum screens. ForumActivity adds and removes its own entry
 * in activities. open() starts a forum screen from the game's activity with the action as an
 * intent extra. Activities are held only through weak references, so the tracker never keeps a
 * destroyed screen or the game's activity reachable.
 */
package sh.lilith.lilithforum.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithforum.Callback;
import sh.lilith.lilithforum.ForumActivity;
import sh.lilith.lilithforum.LilithForum;

/**
 * Keeps the game's activity (given to LilithForum.init), the open forum screens and what the game
 * set on the forum.
 */
public final class ActivityTracker {

    /**
     * Created eagerly; the private constructor means this is the only instance.
     */
    private static final ActivityTracker instance = new ActivityTracker();

    public static ActivityTracker getInstance() {
        return instance;
    }

    private ActivityTracker() {
    }

    /** The game's activity. */
    public WeakReference<Activity> activityRef;

    public ActivityTrackerReceiver receiver;

    public Callback callback;

    public LilithForum.OrientationRequestListener orientationRequestListener;

    /** The forum screens now open; each adds itself when created and removes itself when destroyed. */
    public final List<WeakReference<Activity>> activities = new ArrayList<>();

    public Activity getActivity() {
        // Null when no activity was ever set or the activity has been collected.
        return activityRef == null ? null : activityRef.get();
    }

    public Context getContext() {
        Activity activity = getActivity();
        // The application context is returned, so callers never hold the activity itself.
        return activity == null ? null : activity.getApplicationContext();
    }

    /**
     * Closes the forum screens still open, so the next one is built for the user just logged in.
     */
    public void reset() {
        // The loop runs over a copy, so any removals from activities during finishing do not
        // disturb it; screens that are already finishing are skipped.
        for (WeakReference<Activity> ref : new ArrayList<>(activities)) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is cleared at once rather than by each onDestroy, which then finds nothing of
        // its own to remove.
        activities.clear();
    }

    /**
     * Opens the forum screen on the page for the action (a path under the forum's address or a
     * full URL); null opens the home page.
     */
    public void open(String action) {
        Activity activity = getActivity();
        // Without a live game activity the call does nothing.
        if (activity == null) {
            return;
        }
        // Because it is started from the game's activity, the forum screen opens on top of it in
        // the same task.
        Intent intent = new Intent(activity, ForumActivity.class);
        intent.putExtra(ForumActivity.EXTRA_ACTION, action);
        activity.startActivity(intent);
    }
}
