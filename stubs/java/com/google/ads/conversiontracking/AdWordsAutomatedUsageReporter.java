// Stand-in for the Google AdWords conversion tracking SDK (com.google.ads.conversiontracking): no ads service; pings go to logcat.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsAutomatedUsageReporter {
    private AdWordsAutomatedUsageReporter() {
    }

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.d("AdWordsUsage", "automated usage reporting " + conversionId);
    }
}
