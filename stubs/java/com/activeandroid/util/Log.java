// Stand-in for ActiveAndroid's logger (com.activeandroid.util.Log): writes to the platform log.
package com.activeandroid.util;

public final class Log {
    public static int e(String tag, String msg, Throwable tr) {
        // This stub always writes to the log, whereas ActiveAndroid's Log writes only once logging
        // has been enabled.
        return android.util.Log.e(tag, msg, tr);
    }
}
