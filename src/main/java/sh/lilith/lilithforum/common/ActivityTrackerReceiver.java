/*
 * Turns one broadcast into a page open on the given ActivityTracker. Nothing happens unless the
 * intent's int extra "type" equals TYPE_OPEN_URL and it carries a non-empty "url" string.
 */
package sh.lilith.lilithforum.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Receives "<package>.lilithforum.action"; type 1000 opens the page given in "url".
 */
public final class ActivityTrackerReceiver extends BroadcastReceiver {

    public static final int TYPE_OPEN_URL = 1000;

    private final ActivityTracker tracker;

    public ActivityTrackerReceiver(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing "type" extra reads as 0, so such intents are ignored.
        if (intent.getIntExtra("type", 0) == TYPE_OPEN_URL) {
            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                tracker.open(url);
            }
        }
    }
}
