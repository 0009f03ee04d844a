// Stand-in for React Native (com.facebook.react.uimanager.ThemedReactContext).
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(ReactContext reactContext, Context base) {
        // reactContext is ignored here, unlike React Native, which keeps it as the application
        // context.
        super(base);
    }
}
