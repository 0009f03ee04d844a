/*
 * Process entry point whose only work is to start the account SDK once per process, before the
 * process's activities and services run.
 */
package com.elvebex.warpath.gp;

import android.app.Application;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.special.uiless.LilithUILess;

/**
 * The game's Application: it starts the account SDK in every process, as the SDK asks, as the
 * UI-less variant whose calls the game makes; LilithSDK.getInstance() returns that same instance.
 */
public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The Application is passed as the context, so the SDK holds a process-wide context that
        // is not tied to any activity.
        LilithSDK.getInstance(LilithUILess.class).init(this);
    }
}
