// Stand-in for the support kit's crash-report service (see the class comment and the README's stand-in table).
package altenor.obfuscated.reporting;

import android.util.Log;

/**
 * Plain stand-in for the kit's crash reporting service: the crash is only written to the log.
 */
public class CrashReporter {

    public static void report(Throwable throwable) {
        Log.e("AltenorKit", "crash reported", throwable);
    }
}
