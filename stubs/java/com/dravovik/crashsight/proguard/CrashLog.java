// Stand-in for the crash-report SDK (see the class comment and the README's stand-in table).
package com.dravovik.crashsight.proguard;

import android.util.Log;

/** Stand-in for the renamed crash-report SDK's logger: writes to the Android log. */
public final class CrashLog {
    private CrashLog() {
    }

    public static void e(String message) {
        Log.e("CrashSight", message);
    }
}
