/*
 * Reports an uncaught exception through CrashReporter, then hands the same thread and throwable to
 * the handler given via setDefaultHandler, so normal crash handling still follows.
 */
package altenor.obfuscated.crash;

import android.app.Activity;

import altenor.obfuscated.reporting.CrashReporter;

public class ActivityCrashHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public ActivityCrashHandler(Activity activity) {
        this.activity = activity;
    }

    public void setDefaultHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        CrashReporter.report(e);
        // Forwarded unconditionally, so setDefaultHandler must run before any crash reaches here.
        defaultHandler.uncaughtException(t, e);
    }
}
