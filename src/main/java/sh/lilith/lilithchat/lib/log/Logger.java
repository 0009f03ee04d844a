/*
 * Writes formatted lines to the Android log under one tag. log, d, debug and verbose pass only
 * while at least one of the four static flags is true; info, warn and error always pass.
 */
package sh.lilith.lilithchat.lib.log;

import android.util.Log;

/**
 * The chat part's logger. {@code logEnabled} (the server's "open_log") and {@code debug} (set from the UI) let the
 * verbose and debug lines through; {@code DEBUG} and {@code enabled} are read by callers to skip building them.
 */
public class Logger {
    private static final String TAG = "LilithChat";

    public static boolean DEBUG = false;
    public static boolean enabled = false;
    public static boolean logEnabled = false;
    public static boolean debug = false;

    private static String format(String fmt, Object... args) {
        // Without arguments the text is not formatted, so a literal "%" as in "50%" can't throw,
        // and null becomes "null".
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(fmt, args);
        } catch (Exception e) {
            return fmt;
        }
    }

    private static boolean verboseOn() {
        // All four flags are read on every call, and any one of them enables the verbose and debug
        // methods.
        return logEnabled || debug || DEBUG || enabled;
    }

    public static void log(String fmt, Object... args) {
        if (verboseOn()) {
            Log.d(TAG, format(fmt, args));
        }
    }

    public static void d(String msg) {
        if (verboseOn()) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void debug(String fmt, Object... args) {
        if (verboseOn()) {
            Log.d(TAG, format(fmt, args));
        }
    }

    public static void verbose(String fmt, Object... args) {
        if (verboseOn()) {
            Log.v(TAG, format(fmt, args));
        }
    }

    public static void info(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void warn(String fmt, Object... args) {
        Log.w(TAG, format(fmt, args));
    }

    public static void error(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }
}
