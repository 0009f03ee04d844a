/*
 * Routes the kit's debug, error, info and warning messages to the Android log under one shared
 * tag.
 */
package altenor.obfuscated.util;

import android.util.Log;

/**
 * The kit's log lines, all under one tag.
 */
public class Logger {
    private static final String TAG = "AltenorKit";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
