/*
 * Static helpers for device and app facts. These are a persistent install id, network state, the
 * current time as fractional seconds, a map of device parameters, UTC timestamp text in both
 * directions, and the OS and app version strings.
 */
package altenor.obfuscated.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import altenor.obfuscated.prefs.AppCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceInfo {

    /**
     * A random id made on first use and kept in the AppCache, so it lasts as long as the app data.
     */
    public static synchronized String getDeviceUuid(Context context) {
        AppCache cache = AppCache.getInstance();
        String uuid = cache.getString("device_uuid");
        // Synchronized so that two first calls cannot each create and store a different id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            cache.putString("device_uuid", uuid);
        }
        return uuid;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one not connected, counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Seconds since the epoch, with milliseconds as the fraction.
     */
    public static double getCurrentTimeSeconds() {
        // Dividing by 1000.0 keeps the milliseconds: 1234 ms gives 1.234.
        return System.currentTimeMillis() / 1000.0;
    }

    public static Map<String, String> collectDeviceParams() {
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("os_version", getOsVersion());
        // Manufacturer and model joined by one space.
        params.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
        params.put("language", Locale.getDefault().toString());
        params.put("timezone", TimeZone.getDefault().getID());
        return params;
    }

    private static SimpleDateFormat utcFormat() {
        // A new format on each call because SimpleDateFormat is not safe to share between threads.
        // The Z is a literal letter, valid only because the zone is set to UTC on the next line.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatUtc(Date date) {
        return utcFormat().format(date);
    }

    public static Date parseUtc(String text) throws ParseException {
        return utcFormat().parse(text);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion(Context context) {
        try {
            // The version name from the package manifest, or "" if the package cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
