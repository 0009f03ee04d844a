/*
 * Holds the wheel's scroll state. A background fling task changes it, and the main-thread handler
 * reads it and redraws. The handler is public so the task can post messages to it. Only one fling
 * future is kept, and a() cancels the previous one before scheduling a new one.
 */
package com.galnotra.sdk.base.pickerview.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.galnotra.sdk.WheelFlingTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Scroll wheel of the date picker. A fling (see {@link #a(float)}) runs WheelFlingTask every 5 ms;
 * the task moves {@link #totalScrollY} and sends message 1000 (redraw) per step and 2000 (settle on
 * the nearest item) at the end.
 */
public class WheelView extends View {
    private static final int MSG_INVALIDATE = 1000;
    private static final int MSG_SETTLE = 2000;

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_INVALIDATE) {
                invalidate();
            } else if (msg.what == MSG_SETTLE) {
                if (itemHeight > 0) {
                    // Snaps to the closest multiple of itemHeight. With itemHeight 40 and
                    // totalScrollY 95, 95 / 40 = 2.375 rounds to 2, giving 80. The itemHeight
                    // check skips the division while no item height is set.
                    totalScrollY = Math.round(totalScrollY / itemHeight) * itemHeight;
                }
                invalidate();
            }
        }
    };

    public float totalScrollY;
    public boolean isLoop;
    public int initPosition;
    public float itemHeight;

    private final List<String> items = new ArrayList<>();
    /**
     * A single thread runs every fling step, so steps from successive flings never run in
     * parallel.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> future;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getItemsCount() {
        return items.size();
    }

    public void cancelFuture() {
        // Cancels with interruption and drops the reference. A future that is already cancelled is
        // left in place.
        if (future != null && !future.isCancelled()) {
            future.cancel(true);
            future = null;
        }
    }

    /**
     * Starts a fling with the given vertical speed, replacing any running one.
     */
    public final void a(float velocityY) {
        cancelFuture();
        // With zero initial delay the first step runs at once, and each later step starts 5 ms
        // after the previous one ends (fixed delay, not fixed rate).
        future = executor.scheduleWithFixedDelay(new WheelFlingTask(this, velocityY), 0, 5, TimeUnit.MILLISECONDS);
    }
}
