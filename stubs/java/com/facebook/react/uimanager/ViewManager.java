// Stand-in for React Native (com.facebook.react.uimanager.ViewManager): names a native view kind and makes its views.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);
}
