// Stand-in for the crash-report SDK (see the class comment and the README's stand-in table).
package com.dravovik.crashsight.service;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the renamed crash-report SDK's routine (a crash service, not rebuilt here): it keeps
 * its settings and only records that it was started.
 */
public class CrashRoutine {
    private final int sessionId;
    private final boolean enable;

    public CrashRoutine(Context context, int sessionId, int interval, int type, boolean enable) {
        this.sessionId = sessionId;
        this.enable = enable;
    }

    public void start() {
        Log.i("CrashRoutine", "routine started for session " + sessionId + ", enabled " + enable);
    }
}
