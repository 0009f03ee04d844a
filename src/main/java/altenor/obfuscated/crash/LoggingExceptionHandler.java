/*
 * Reports every uncaught exception through CrashReporter and does nothing else, passing it to no
 * other handler.
 */
package altenor.obfuscated.crash;

import altenor.obfuscated.reporting.CrashReporter;

public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        CrashReporter.report(e);
    }
}
