/*
 * Debounces clicks: the wrapped listener gets a click only when at least 800 ms have passed since
 * the last click it received, measured with elapsedRealtime, which wall-clock changes do not
 * affect.
 */
package com.galnotra.sdk.base.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on to the wrapped listener only if the last passed click was at least
 * {@link #MIN_CLICK_INTERVAL} ms ago, so a quick double tap does not start an action twice.
 */
public class SingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 800;

    private final View.OnClickListener listener;
    private long lastClickTime;

    public SingleClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // 0 means no click yet, so the first click always passes; rejected clicks do not move the
        // window, e.g. clicks at 1000, 1500 and 1900 ms pass at 1000 and 1900.
        if (lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
