/*
 * Reads app, package, process and configuration facts for the SDK from Android resources, manifest
 * metadata, asset property files, the APK file and /proc, falling back to defaults or null when a
 * source is missing. getConfigValue is the shared resource reader used by the version getters and
 * the Bundle helpers. The channel, game and open-id getters choose a config object from the SDK
 * singleton or SdkRuntime by whether the call runs in the main process. getReportName and isFilter
 * read the dap.properties asset through getDapInfo, and the Base64 helpers pair up, each reversing
 * the other's '=' to '_' swap.
 */
package com.galnotra.sdk.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.HttpEngine;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Each link of context, resources, configuration and locale is null-checked, so any missing
     * link yields the JVM default locale instead of throwing.
     */
    public static final Locale getAppLocale(Context context) {
        if (null != context) {
            Resources resources = context.getResources();
            if (null != resources) {
                Configuration configuration = resources.getConfiguration();
                if (null != configuration) {
                    Locale locale = configuration.locale;
                    if (null != locale) {
                        return locale;
                    }
                }
            }
        }
        return Locale.getDefault();
    }

    public static final int getSDKVersionCode(Context context) {
        return getConfigValue(context, "lilith_sdk_version_code", Integer.class, 0);
    }

    public static final String getSDKVersionName(Context context) {
        return getConfigValue(context, "lilith_sdk_version_name", String.class, null);
    }

    /**
     * Returns the whole asset as text, or null when the context or path is null or the asset
     * cannot be opened or read; the reader is closed in finally on both paths.
     */
    public static final String readStringFromAssets(Context context, String path) {
        if (null != context && null != path) {
            BufferedReader reader = null;
            try {
                InputStream in = context.getAssets().open(path);
                reader = new BufferedReader(new InputStreamReader(in));
                int readsz;
                char[] chs = new char[8094];
                StringBuilder sb = new StringBuilder();
                // read returns -1 at end of stream, so the loop stops there; the chunks are
                // appended in order through an 8094-char buffer.
                while ((readsz = reader.read(chs)) > 0) {
                    sb.append(chs, 0, readsz);
                }
                return sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            LLog.e("LilithSDK", "readStringFromAssets context null");
        }
        return null;
    }

    public static final boolean isDebuggable(Context context) {
        if (null == context) {
            return false;
        }
        ApplicationInfo appInfo = context.getApplicationInfo();
        if (null == appInfo) {
            return false;
        }
        // Masking the flags with the debuggable bit and comparing back to that bit tests only that
        // bit, ignoring all other flags.
        return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * Returns a map of exactly four keys read from the dap.properties asset; a key absent from the
     * file is present in the map with a null value, and a failed open or load returns null instead
     * of a map.
     */
    public static final Map<String, String> getDapInfo(Context context) {
        if (context == null)
            return null;
        InputStream in = null;
        try {
            in = context.getAssets().open("dap.properties");
            Properties prop = new Properties();
            prop.load(in);
            Map<String, String> map = new HashMap<>();
            map.put("aos_channel", prop.getProperty("aos_channel"));
            map.put("aos_adid", prop.getProperty("aos_adid"));
            map.put("game_id", prop.getProperty("game_id"));
            map.put("sdk_third_media", prop.getProperty("sdk_third_media"));
            return map;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static final ActivityInfo getMainActivityInfo(Context context) {
        if (null == context) {
            return null;
        }
        // The query is limited to this package's own MAIN/LAUNCHER activities, so the first match
        // is the app's launcher entry; an empty result gives null.
        Intent i = new Intent();
        i.setPackage(context.getPackageName());
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(i, 0);
        if (null != infos && !infos.isEmpty() && null != infos.get(0)) {
            return infos.get(0).activityInfo;
        }
        return null;
    }

    public static final boolean isPackageInstalled(Context context, String packageName) {
        if (null == context || TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            // Any successful lookup means the package exists; NameNotFoundException is the only
            // not-installed signal and maps to false.
            return null != pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static final String getVersionName(Context context) {
        if (null == context) {
            return null;
        }
        try {
            // Reads this app's own package info, so versionName comes from the installed manifest;
            // a failed lookup gives null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (null != packageInfo) {
                return packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final int getVersionCode(Context context) {
        if (null == context) {
            return 0;
        }
        try {
            // Same lookup as getVersionName; 0 is returned both for a null context and for a
            // failed lookup.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (null != packageInfo) {
                return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean isMainThread() {
        // Compares the main looper's thread with the calling thread, so it is true only on the UI
        // thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Reads a string stored in the ZIP end-of-central-directory comment of the installed APK, laid
     * out as payload bytes followed by a 2-byte little-endian payload length.
     */
    public static final String getApkComment(Context context) {
        if (null == context) {
            return null;
        }
        String path = context.getPackageCodePath();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(path, "r");
            raf.seek(raf.length() - 2);
            // ZIP fields are little-endian while RandomAccessFile reads big-endian, hence
            // reverseBytes; a value above 32767 turns negative and is rejected by the check below.
            short length = Short.reverseBytes(raf.readShort());
            if (length <= 0) {
                return null;
            }
            // Steps back over the payload, its 2-byte trailer and the 2-byte comment-length field.
            // Example: file length 1000, trailer 10 -> seek to 986, the field there must read 12
            // (payload plus trailer), then bytes 988-997 are the payload.
            raf.seek(raf.length() - length - 4);
            // This cross-check confirms the trailer matches the real EOCD comment length, so an
            // APK with no such comment, or with some other comment, returns null.
            if (Short.reverseBytes(raf.readShort()) != length + 2) {
                return null;
            }

            byte[] bytes = new byte[length];
            raf.read(bytes);
            return new String(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != raf) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static final String getRunningProcessName(Context context) {
        int pid = android.os.Process.myPid();
        // /proc/<pid>/cmdline holds the process name followed by NUL-separated arguments.
        File file = new File("/proc/" + pid + "/cmdline");
        BufferedReader reader = null;
        String taskName = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            int ch;
            // read() returns 0 at the first NUL and -1 at end, so only the first argument, the
            // process name, is collected.
            while ((ch = reader.read()) > 0) {
                sb.append((char) ch);
            }
            if (sb.length() > 0) {
                taskName = sb.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Falls back to ActivityManager only when cmdline gave nothing, matching this process by
        // pid.
        if (taskName == null && null != context) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> taskList = am.getRunningAppProcesses();
            if (null != taskList && !taskList.isEmpty()) {
                for (ActivityManager.RunningAppProcessInfo task : taskList) {
                    if (null != task && task.pid == pid) {
                        taskName = task.processName;
                        break;
                    }
                }
            }
        }
        return taskName;
    }

    public static final String getAppName(Context context) {
        if (null == context) {
            return null;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            if (appInfo != null) {
                // The label is the localized application label from the manifest, resolved through
                // PackageManager.
                CharSequence sLabel = context.getPackageManager().getApplicationLabel(appInfo);
                if (sLabel != null) {
                    String appName = sLabel.toString();
                    LLog.tr("ap_name_g", "", "appName=" + appName);
                    return appName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static final int getConfigValue(Context context, String key, int defValue) {
        return getConfigValue(context, key, Integer.class, defValue);
    }

    public static final String getConfigValue(Context context, String key, String defValue) {
        return getConfigValue(context, key, String.class, defValue);
    }

    public static final boolean getConfigValue(Context context, String key, boolean defValue) {
        return getConfigValue(context, key, Boolean.class, defValue);
    }

    /**
     * Maps the requested class to an Android resource type name, so String -> "string", Integer or
     * Long -> "integer", Boolean -> "bool"; any other or null class throws
     * IllegalArgumentException even before the context is checked.
     */
    public static final <T> T getConfigValue(Context context, String key, Class<T> clsType, T defValue) {
        String classType = null;
        if (null != clsType) {
            if (String.class.isAssignableFrom(clsType)) {
                classType = "string";
            } else if (Integer.class.isAssignableFrom(clsType) || Long.class.isAssignableFrom(clsType)) {
                classType = "integer";
            } else if (Boolean.class.isAssignableFrom(clsType)) {
                classType = "bool";
            }
        }
        if (TextUtils.isEmpty(classType)) {
            throw new IllegalArgumentException("return type not valid...");
        }

        if (null != context && !TextUtils.isEmpty(key)) {
            Resources res = context.getResources();
            // getIdentifier returns 0 when no resource of that name and type exists in this
            // package, which falls through to defValue.
            int resID = res.getIdentifier(key, classType, context.getPackageName());
            if (resID > 0) {
                try {
                    if ("string".equals(classType)) {
                        // An empty string resource counts as unset and yields defValue, so callers
                        // never get "" from here.
                        if (TextUtils.isEmpty(res.getString(resID))) {
                            return defValue;
                        } else {
                            return (T) res.getString(resID);
                        }
                    } else if ("integer".equals(classType)) {
                        return (T) Integer.valueOf(res.getInteger(resID));
                    } else if ("bool".equals(classType)) {
                        return (T) Boolean.valueOf(res.getBoolean(resID));
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return defValue;
    }

    /**
     * The default is used only when the context is null, the key empty, the lookup fails or the
     * app has no metadata bundle; once the bundle exists its lookup result is returned as is.
     */
    public static final <T> T getMetaValue(Context context, String key, Class<T> clsType, T defValue) {
        if (null != context && !TextUtils.isEmpty(key)) {
            try {
                PackageManager manager = context.getPackageManager();
                ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (null != appInfo && null != appInfo.metaData) {
                    return (T) appInfo.metaData.get(key);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return defValue;
    }

    /**
     * Normalizes null and "" to "", so callers can concatenate without null checks.
     */
    public static String stringCheckNull(String source) {
        if (TextUtils.isEmpty(source))
            return "";
        else
            return source;
    }

    public static Bundle putBoolValueToConfig(Context context, Bundle bundle, String key) {
        if (null != context && null != bundle && !TextUtils.isEmpty(key)) {
            // Stores the boolean resource of the same name, or false when it is missing.
            bundle.putBoolean(key, getConfigValue(context, key, false));
        }
        return bundle;
    }

    public static Bundle putBoolValueToConfig(Bundle bundle, String key, int value) {
        if (null == bundle) {
            return bundle;
        }
        // Only exactly 1 becomes true; 0, 2 or -1 all store false.
        bundle.putBoolean(key, value == 1);
        return bundle;
    }

    public static Bundle putIntValueToConfig(Bundle bundle, String key, int value) {
        if (null == bundle) {
            return bundle;
        }
        // Zero and negative values are skipped, leaving any existing entry for the key untouched.
        if (value > 0) {
            bundle.putInt(key, value);
        }
        return bundle;
    }

    public static Bundle putStringValueToConfig(Context context, Bundle bundle, String key) {
        if (null != context && null != bundle && !TextUtils.isEmpty(key)) {
            // The value is read as a string resource named by the key; an empty or missing
            // resource adds nothing to the bundle.
            String value = getConfigValue(context, key, null);
            if (!TextUtils.isEmpty(value)) {
                bundle.putString(key, value);
            }
        }
        return bundle;
    }

    public static Bundle putStringValueToConfig(Bundle bundle, String key, String value) {
        if (null == bundle) {
            return bundle;
        }
        // Null and empty values are both stored as "", so the key is always present afterwards.
        bundle.putString(key, TextUtils.isEmpty(value) ? "" : value);
        return bundle;
    }

    public static final String getChannelID(Context context) {
        if (null == context) {
            return null;
        }
        // The main process reads the SDK's parsed config and other processes read SdkRuntime's app
        // config; a missing channel falls back to the lilith.uni.channel property of an asset
        // file.
        String channel = (LilithSDK.getInstance().isMainProcess() ?
                LilithSDK.getInstance().getConfigParmsInfo() : SdkRuntime.getInstance().getAppConfig()).getChannelId();
        if (TextUtils.isEmpty(channel)) {
            InputStream in = null;
            try {
                in = context.getAssets().open("lilith_uni_channel.properties");
                Properties prop = new Properties();
                prop.load(in);
                channel = prop.getProperty("lilith.uni.channel", null);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return channel;
    }

    /**
     * Reads the game id from the same process-dependent config source as getChannelID.
     */
    public static final String getGameID(Context context) {
        return (LilithSDK.getInstance().isMainProcess() ?
                LilithSDK.getInstance().getConfigParmsInfo() : SdkRuntime.getInstance().getAppConfig()).getGameId();
    }

    public static String getOpenId(Context context) {
        // The result joins the configured app id and the current user's app uid with a dash, e.g.
        // app id "1001" and uid 42 give "1001-42".
        String appuid = Long.toString(LilithSDK.getInstance().queryCurrentUser().getAppUid());
        return (LilithSDK.getInstance().isMainProcess() ?
                LilithSDK.getInstance().getConfigParmsInfo() : SdkRuntime.getInstance().getAppConfig()).getAppId()
                + "-" + appuid;
    }

    /**
     * True means the event is filtered: the configured name is "default", or it differs from the
     * event name. A missing or empty configured name filters nothing; e.g. configured "purchase",
     * event "login" -> true.
     */
    public static boolean isFilter(String currentEventName) {
        String realName = getReportName();
        if (TextUtils.isEmpty(realName)) {
            return false;
        } else {
            if ("default".equals(realName)) {
                return true;
            }
            if (!currentEventName.equals(realName)) {
                return true;
            }
        }
        return false;
    }

    public static String getReportName() {
        String realName = "";
        // Picks the context matching the process kind, so dap.properties is read through whichever
        // context that process has.
        Context context = LilithSDK.getInstance().isSDKProcess() ? SdkRuntime.getInstance().getContext() : LilithSDK.getInstance().getApplication();
        Map<String, String> map = AppUtils.getDapInfo(context);
        if (null != map) {
            realName = map.get("sdk_third_media");
        } else {
            LLog.d("ReportCenter", "getReportName: dap.properties missing");
        }
        // Returns "" when the properties file is missing, null when the file lacks the key,
        // otherwise the trimmed value.
        return null != realName ? realName.trim() : null;
    }

    /**
     * Parses a query-style string, e.g. "a=1&b=&c" -> {a=1, b=, c=}; "b=" splits to one element
     * since split drops trailing empty strings, so it maps to "".
     */
    public static Map getStringToMap(String str) {
        String[] tmps = null;
        Map map = new HashMap(16);
        try {
            if (null != str && str.length() > 0) {
                tmps = str.split("\\&");
                String[] entries = tmps;
                int count = tmps.length;

                for (int index = 0; index < count; ++index) {
                    String tmp = entries[index];
                    String[] tmpd = tmp.split("=");
                    if (null != tmpd && tmpd.length > 1) {
                        // Only the text between the first and second '=' is kept, so "a=1=2"
                        // stores "1".
                        map.put(tmpd[0], tmpd[1]);
                    } else {
                        map.put(tmpd[0], "");
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Prefixes 8 random hex characters to the padded-safe Base64 of the input; null or empty input
     * gives "".
     */
    public static String getEncryptString(String s) {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        String r1 = getStringRandom(8);
        String r2 = base64EncodeToString(s);
        return sb.append(r1).append(r2).toString();
    }

    /**
     * A UUID without dashes has 32 hex characters, so lengths above 32 return "". A negative
     * length makes substring throw after val already holds the full UUID, so that UUID, dashes
     * included, is returned.
     */
    public static String getStringRandom(int length) {
        String val = String.valueOf(System.currentTimeMillis());
        if (length > 32) {
            return "";
        } else {
            try {
                val = UUID.randomUUID().toString();
                val = val.replaceAll("-", "").substring(0, length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return val;
        }
    }

    public static String base64EncodeToString(String s) {
        try {
            byte[] data = s.getBytes("UTF-8");
            // Flag 2 is Base64.NO_WRAP, so the output has no line breaks.
            String base64 = Base64.encodeToString(data, 2);
            // '=' padding is swapped for '_', which is outside the standard Base64 alphabet, so
            // base64DecodeToString can restore it exactly; e.g. "ab" -> "YWI=" -> "YWI_".
            String result = base64.replaceAll("=", "_");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String base64DecodeToString(String s) {
        try {
            // Undoes the '_' swap before decoding with the same NO_WRAP flag; a null or malformed
            // input is caught and gives "".
            String tmp = s.replaceAll("_", "=");
            return new String(Base64.decode(tmp.getBytes("UTF-8"), 2));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getSDKInfo(String version) {
        Context context = LilithSDK.getInstance().getApplication().getApplicationContext();
        UserManager manager = ((UserManager) SdkRuntime.getInstance().getManager(0));

        long appuid = 0L;
        // appuid stays 0 when no user is logged in, so the report still builds.
        User user = manager.getCurrentUser();
        if (user != null) {
            appuid = user.getAppUid();
        }
        // The OAID comes from the "oaid" shared preferences file and is empty when it was never
        // stored.
        String oaid = context.getSharedPreferences("oaid", 0).getString("msa_oaid", "");
        String host = HttpEngine.getFinalHostUrl();

        // 返回SDK版本、APP ID、APPUID、设备信息、OAID以及SDK 当前的Host 地址；
        return "SDK Version: " + version
                + "\nApp ID: " + LilithSDK.getInstance().getAppId()
                + "\nAppuid: " + appuid
                + "\nDevice Mode: " + DeviceUtils.getDeviceModel()
                + "\nAndroid id: " + DeviceUtils.getAndroidId(context)
                + "\nABI: " + DeviceUtils.getDeviceAbi()
                + "\nGoogle id: " + DeviceUtils.getGoogleAdId(context)
                + "\noaid: " + oaid
                + "\nSDK Host: " + host
                + "\nDeviceId: " + DeviceUtils.getDeviceId(context)
                + "\nNetwork Type: " + DeviceUtils.getNetworkType(context);
    }

    /**
     * Looks up the entry whose cpEventName matches the event name case-insensitively. The id picks
     * the fields: 3 takes a name and a token, 13 and 16 take one name each, any other id keeps
     * cpEventName; the second element stays "" unless the id is 3.
     */
    public static Pair<String, String> getRealName(String jsonStr, String eventName, int pid) {
        Pair pair = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject = jsonArray.optJSONObject(j);
                if (eventName.equalsIgnoreCase(jsonObject.optString("cpEventName"))) {
                    String name1 = "";
                    String name2 = "";
                    if (pid == 3) {
                        name1 = jsonObject.optString("adjustEventName");
                        name2 = jsonObject.optString("adjustToken");
                    } else if (pid == 13) {
                        name1 = jsonObject.optString("firebaseEventName");
                    } else if (pid == 16) {
                        name1 = jsonObject.optString("kuaishouEventName");
                    } else {
                        name1 = jsonObject.optString("cpEventName");
                    }
                    // The loop does not break, so when several entries match, the last one wins;
                    // no match or invalid JSON returns null.
                    pair = new Pair(name1, name2);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pair;
    }
}
