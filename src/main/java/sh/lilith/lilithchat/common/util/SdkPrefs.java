/*
 * Reads and writes SDK values kept in two private SharedPreferences files, one for general SDK
 * data and one for user binding info.
 */
package sh.lilith.lilithchat.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;

public class SdkPrefs {
    public static SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences("lilithchat_sdk.prefs", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getUserBindPrefs(final Context context) {
        return context.getSharedPreferences("com.galnotra.lilithsdk.user_bind_info", Context.MODE_PRIVATE);
    }

    /**
     * Builds "channel appUid", using the app id when no channel is stored; with neither value
     * stored the result is a single space.
     */
    public static String getAppInfo(final Context context) {
        SharedPreferences preferences = getPrefs(context);
        String channel = preferences.getString("llc_app_channel", "");
        if (TextUtils.isEmpty(channel)) {
            channel = preferences.getString("llc_app_id", "");
        }

        String appUid = preferences.getString("llc_app_uid", "");

        return String.format(Locale.getDefault(), "%s %s", channel, appUid);
    }

    public static void saveGoogleAid(final Context context, final String aid) {
        getPrefs(context).edit().putString("llc_google_aid", aid).apply();
    }

    public static String getGoogleAid(final Context context) {
        return getPrefs(context).getString("llc_google_aid", "");
    }

    /**
     * Prefers the app id and falls back to the channel, the reverse of getAppInfo, and returns ""
     * if both are missing or reading fails.
     */
    public static String getAppId(Context context) {
        String appId = "";
        try {
            SharedPreferences preferences = getPrefs(context);
            appId = preferences.getString("llc_app_id", "");
            if (TextUtils.isEmpty(appId))
                appId = preferences.getString("llc_app_channel", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appId;
    }
}
