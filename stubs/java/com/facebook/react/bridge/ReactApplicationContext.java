// Stand-in for React Native (com.facebook.react.bridge.ReactApplicationContext).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext() == null ? context : context.getApplicationContext());
    }

    /** Called by the instance manager stand-in: the context goes live or is torn down. */
    public void setActive(boolean active, Activity activity) {
        catalystActive = active;
        setCurrentActivity(activity);
    }
}
