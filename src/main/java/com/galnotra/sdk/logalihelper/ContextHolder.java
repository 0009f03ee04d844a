/*
 * A lazy singleton built with double-checked locking. The volatile instance field lets other
 * threads see a fully constructed holder.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;

/**
 * Process-wide holder of the application context, set when the log module is initialised.
 */
public class ContextHolder {
    private static volatile ContextHolder instance;
    private Context context;

    public static ContextHolder getInstance() {
        if (instance == null) {
            synchronized (ContextHolder.class) {
                if (instance == null) {
                    instance = new ContextHolder();
                }
            }
        }
        return instance;
    }

    private ContextHolder() {}

    /**
     * The application context of the given one, so no activity is kept alive.
     */
    public void setContext(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * Returned as Object, so callers must cast it. The value is null until setContext is called
     * with a non-null context.
     */
    public Object getContext() {
        return context;
    }
}
