/*
 * Rate-limits an action with one deadline on the elapsed-realtime clock, which keeps counting
 * during sleep and ignores wall-clock changes. A tryAcquire call succeeds only once the deadline
 * has passed and then moves it 60 s or 5 s ahead. Both variants share the same deadline.
 */
package com.galnotra.sdk;

import android.os.SystemClock;

public class RequestThrottle {
    public static final long LONG_INTERVAL_MS = 60000L;
    public static final long SHORT_INTERVAL_MS = 5000L;
    public static volatile RequestThrottle instance;
    public volatile long deadline = 0L;

    public static RequestThrottle getInstance() {
        if (instance == null) {
            synchronized (RequestThrottle.class) {
                if (instance == null) {
                    instance = new RequestThrottle();
                }
            }
        }
        return instance;
    }

    public boolean tryAcquireLong() {
        long now = SystemClock.elapsedRealtime();
        if (now > deadline) {
            deadline = now + LONG_INTERVAL_MS;
            return true;
        } else {
            return false;
        }
    }

    public boolean tryAcquireShort() {
        long now = SystemClock.elapsedRealtime();
        if (now > deadline) {
            deadline = now + SHORT_INTERVAL_MS;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: a short acquire at 10000 ms sets the deadline to 15000, so at 12000 this returns
     * 3000; the value goes negative once the deadline passes.
     */
    public long getRemainingMillis() {
        return deadline - SystemClock.elapsedRealtime();
    }
}
