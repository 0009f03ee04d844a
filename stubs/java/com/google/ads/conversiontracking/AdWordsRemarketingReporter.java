// Stand-in for the Google AdWords conversion tracking SDK (com.google.ads.conversiontracking): no ads service; pings go to logcat.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class AdWordsRemarketingReporter {
    private AdWordsRemarketingReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters) {
        Log.d("AdWordsRemarketing", "remarketing " + conversionId + " " + customParameters);
    }
}
