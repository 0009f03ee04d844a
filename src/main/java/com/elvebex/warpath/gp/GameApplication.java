package com.elvebex.warpath.gp;

import android.app.Application;

import com.galnotra.sdk.LilithSDK;

/**
 * The game's Application: it starts the account SDK in every process, as the SDK asks.
 */
public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LilithSDK.getInstance().init(this);
    }
}
