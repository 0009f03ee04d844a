/*
 * Makes SystemClock.sleep block the calling thread for real wall-clock time instead of moving
 * Robolectric's shared paused clock. A background thread that sleeps in a loop then waits as it
 * would on a device, while the simulated clock moves only when the test idles the loopers.
 */
package com.galnotra.sdk;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The app's clock as on a device for threads that sleep: SystemClock.sleep takes real time (the
 * chat's request sweeper sleeps a second per round on its own thread). Robolectric's own sleep
 * moves the shared clock instead, so such a thread would run days ahead in seconds. The clock
 * moves only as the test idles the loopers. Tests that time the SDK's delayed work take it through
 * {@code @Config(shadows = ThreadSleepSystemClock.class)}.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ThreadSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        // The deadline is fixed once from nanoTime, so waking early and sleeping again never
        // stretches the total wait past millis.
        long until = System.nanoTime() + millis * 1_000_000L;
        boolean interrupted = false;
        // The remaining time is recomputed from the deadline on each pass, so sleep(1000) woken by
        // an interrupt after 300 ms sleeps about 700 ms more; zero or negative millis never sleeps
        // at all.
        for (long left = millis; left > 0; left = (until - System.nanoTime()) / 1_000_000L) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                // The interrupt is swallowed so the full wait still happens, as SystemClock.sleep
                // on Android ignores interrupts.
                interrupted = true;
            }
        }
        // The flag is restored only after the whole wait, so code after the sleep can still see
        // that the thread was interrupted.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
