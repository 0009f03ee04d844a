/*
 * Process-wide holder for a single CrashRoutine, created on the first initialize call. Later calls
 * keep the first routine and ignore their arguments, and getInstance returns null until initialize
 * has run.
 */
package com.dravovik.crashsight.service;

import android.content.Context;

import com.dravovik.crashsight.proguard.CrashLog;

public final class CrashRoutineManager {
    private static CrashRoutineManager instance;
    private CrashRoutine routine = null;

    public static synchronized void initialize(Context context, int sessionId, int interval, int type, boolean enable) {
        if (instance == null) {
            instance = new CrashRoutineManager();
            instance.routine = new CrashRoutine(context, sessionId, interval, type, enable);
        }
    }

    public static CrashRoutineManager getInstance() {
        return instance;
    }

    /**
     * Logs an error instead of starting when no routine exists.
     */
    public final void startRoutine() {
        if (routine != null) {
            routine.start();
        } else {
            CrashLog.e("routine start failed, routine is null");
        }
    }
}
