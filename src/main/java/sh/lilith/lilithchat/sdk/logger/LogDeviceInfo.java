/*
 * Collects facts for log records: the app's package name, version and current language as a JSON
 * object, plus the OS release and device model read directly from Build. It keeps no state.
 */
package sh.lilith.lilithchat.sdk.logger;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import sh.lilith.lilithchat.lib.util.DensityUtils;

/**
 * Device and app facts sent with client logs.
 */
public class LogDeviceInfo {

    /** The app's package, version and language; null without a context. */
    public static JSONObject getContextInfo(Context context) {
        if (context == null) {
            return null;
        }
        // A JSONException stops the filling, but fields already put stay, and the partly filled
        // object is still returned.
        JSONObject info = new JSONObject();
        try {
            info.put("package_name", context.getPackageName());
            info.put("app_version", getAppVersion(context));
            info.put("lang", getLanguage(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getModel() {
        return getDeviceModel();
    }

    public static String getAppVersion(Context context) {
        // The version name comes from DensityUtils.getVersionName.
        return DensityUtils.getVersionName(context);
    }

    public static String getLanguage(Context context) {
        // Only the first locale in the configuration's list is used, and toLanguageTag gives a tag
        // such as "en-US".
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.toLanguageTag();
    }
}
