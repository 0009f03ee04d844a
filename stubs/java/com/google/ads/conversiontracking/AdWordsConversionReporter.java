// Stand-in for the Google AdWords conversion tracking SDK (com.google.ads.conversiontracking): no ads service; pings go to logcat.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public final class AdWordsConversionReporter {
    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        Log.d("AdWordsConversion", "conversion " + conversionId + "/" + label + " value " + value + " repeatable " + isRepeatable);
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, String currencyCode, boolean isRepeatable) {
        Log.d("AdWordsConversion", "conversion " + conversionId + "/" + label + " value " + value + " " + currencyCode + " repeatable " + isRepeatable);
    }

    public static boolean registerReferrer(Context context, Uri uri) {
        Log.d("AdWordsConversion", "referrer " + uri);
        return uri != null;
    }
}
