/*
 * Static helpers for the logging code. They read app resources by name, read system properties by
 * running getprop through a shell, and derive device values such as a SHA-256 DRM id hash, CPU ABI
 * and total memory. They also format times and keep SharedPreferences records that detect a new
 * install, a version or channel change, or an Android ID change. checkInstallStatus compares
 * against the record that saveInstallRecord writes, so a save after a check is what lets the next
 * check report no change. Many helpers catch exceptions and return "", null, false or a default
 * instead of throwing.
 */
package com.galnotra.sdk.logalihelper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AliLogUtils {
    /**
     * Upper-case digits, so bytesToHex output looks like "0A" rather than "0a".
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Executable that getPropertyByShell runs with the property key as its only argument.
     */
    private static String getPropCommand = "/system/bin/getprop";
    /**
     * Holds the result of the last checkInstallStatus call; the exception path returns false
     * without updating it.
     */
    private static boolean installChanged;

    /**
     * Unboxes whatever getResourceValue returns. That is def when ctx is null, name is empty or
     * the resource is missing, so a null def throws NullPointerException in those cases.
     */
    public static final int getIntegerResource(Context ctx, String name, Integer def) {
        return ((Integer) getResourceValue(ctx, name, Integer.class, def)).intValue();
    }

    /**
     * Maps the requested class to a resource type name: String to "string", Integer or Long to
     * "integer", Boolean to "bool". Any other class throws IllegalArgumentException, and this
     * check runs before the null-context test. A missing context or name, an unknown resource, or
     * a NotFoundException returns def.
     */
    private static final <T> T getResourceValue(Context ctx, String name, Class<T> returnType, T def) {
        String type;
        if (returnType == null) {
            type = null;
        } else if (String.class.isAssignableFrom(returnType)) {
            type = "string";
        } else if (Integer.class.isAssignableFrom(returnType) || Long.class.isAssignableFrom(returnType)) {
            type = "integer";
        } else if (Boolean.class.isAssignableFrom(returnType)) {
            type = "bool";
        } else {
            type = null;
        }
        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("return type not valid...");
        } else if (ctx == null || TextUtils.isEmpty(name)) {
            return def;
        }
        Resources resources = ctx.getResources();
        // getIdentifier returns 0 when no resource of that name and type exists, so id > 0 is the
        // existence test.
        int id = resources.getIdentifier(name, type, ctx.getPackageName());
        if (id > 0) {
            try {
                if ("string".equals(type)) {
                    return (T) resources.getString(id);
                } else if ("integer".equals(type)) {
                    return (T) Integer.valueOf(resources.getInteger(id));
                } else if ("bool".equals(type)) {
                    return (T) Boolean.valueOf(resources.getBoolean(id));
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    /**
     * With a context the path is <external storage>/Android/data/<package name>/ plus a fixed
     * subfolder ending in "/". Without one it is the external storage root plus the file
     * separator.
     */
    public static String getLogDirectory() {
        String directory;
        if (ContextHolder.getInstance().getContext() != null) {
            Context context = (Context) ContextHolder.getInstance().getContext();
            directory = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/lilith_sdk/";
        } else {
            directory = Environment.getExternalStorageDirectory().getPath() + File.separator;
        }
        return directory;
    }

    /**
     * A null ctx returns "", not def. Lookup goes through the application context's resources, and
     * a missing resource returns def.
     */
    public static final String getStringResource(Context ctx, String name, String def) {
        if (ctx == null) {
            return "";
        }
        Resources resources = ctx.getApplicationContext().getResources();
        int id = resources.getIdentifier(name, "string", ctx.getPackageName());
        if (id > 0) {
            try {
                return resources.getString(id);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return def;
            }
        }
        return def;
    }

    /**
     * Only non-empty strings made entirely of ASCII letters and digits are transformed; anything
     * else returns "". Each letter flips case when (int)(Math.random()*6) is 0, 2 or 4, a
     * one-in-two chance, and digits are kept. For example, "ab1" may come back as "Ab1", "aB1",
     * "AB1" or "ab1".
     */
    public static String randomCaseString(String srcString) {
        String dsc = "";
        try {
            char[] chars = new char[srcString.length()];
            if (srcString != null) {
                if (Pattern.matches("^[a-z0-9A-Z]+$", srcString)) {
                    for (int i = 0; i < srcString.length(); i++) {
                        chars[i] = srcString.charAt(i);
                        int max = srcString.charAt(i);
                        if (Pattern.matches("^[a-zA-Z]+$", Character.toString((char) max))) {
                            if (((int) (Math.random() * 6.0d)) % 2 == 0) {
                                // 65 to 90 are 'A' to 'Z' and 97 to 122 are 'a' to 'z'; adding or
                                // subtracting 32 moves a letter between the two ranges.
                                if (max < 65 || max > 90) {
                                    if (max >= 97 && max <= 122) {
                                        max = (char) (max - 32);
                                    }
                                } else {
                                    max = (char) (max + 32);
                                }
                                chars[i] = (char) max;
                            }
                        }
                    }
                    if (chars.length > 0) {
                        dsc = new String(chars);
                    }
                }
            }
            return dsc;
        } catch (Exception e) {
            return dsc;
        }
    }

    /**
     * Copies the map, replacing every "event_value" inside a key with "info" (for example
     * "event_value_2" becomes "info_2"), then serialises it as JSON. If two keys end up the same,
     * the one iterated later wins. A null map or any other exception returns "".
     */
    public static String mapToJsonString(HashMap<String, String> map) {
        String data = "";
        HashMap<String, String> datMap = new HashMap();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey().toString();
                if (key.contains("event_value")) {
                    key = key.replace("event_value", "info");
                }
                datMap.put(key, entry.getValue());
            }
            return new JSONObject(datMap).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    /**
     * Reads the "deviceUniqueId" byte property from a MediaDrm for the given scheme UUID, hashes
     * it with SHA-256 and returns 64 upper-case hex characters. Any failure, such as an
     * unsupported scheme, returns "".
     */
    private static String getDrmDeviceIdHash(UUID uuid) {
        try {
            byte[] deviceUniqueId = new MediaDrm(uuid).getPropertyByteArray("deviceUniqueId");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(deviceUniqueId);
            return bytesToHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes two characters per byte, high nibble first. The & 255 removes sign extension, so byte
     * -1 becomes 255 and yields "FF", while 0x0A yields "0A".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] chars = new char[(bytes.length * 2)];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 255;
            chars[i * 2] = HEX_DIGITS[b >>> 4];
            chars[(i * 2) + 1] = HEX_DIGITS[b & 15];
        }
        return new String(chars);
    }

    /**
     * Stores the pair only when the map is non-null and both key and value are non-empty.
     */
    private void putIfNotEmpty(Map<String, String> map, String key, String value) {
        if (map != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * Returns true when there is no stored record, when the stored version code differs from the
     * current one, or when the stored channel differs from AppConfigHolder's app token. When the
     * stored channel is empty, a non-empty current token counts as a change and an empty one does
     * not. Example: stored version 12 and current version 13 returns true. A null context returns
     * false, and so does an exception.
     */
    public static boolean checkInstallStatus(Context context) {
        if (context == null) {
            installChanged = false;
            return false;
        }
        try {
            // The preferences file name is the package name plus a fixed suffix, opened in mode 0
            // (private). saveInstallRecord writes to the same name, and the two must stay in step.
            SharedPreferences sp = context.getSharedPreferences(String.format(Locale.US, "%s.lilith.loggerali.install", new Object[]{context.getPackageName()}), 0);
            if (sp.contains("lilith_loggerali_version_code") && sp.getInt("lilith_loggerali_version_code", 0) == DeviceInfo.getVersionCode(context)) {
                String channelId = sp.getString("lilith_loggerali_channel_id", null);
                String sdkChannelId = AppConfigHolder.getInstance().getAppToken();
                boolean z;
                if (TextUtils.isEmpty(channelId)) {
                    if (TextUtils.isEmpty(sdkChannelId)) {
                        installChanged = false;
                        return false;
                    }
                    installChanged = true;
                    return true;
                } else if (channelId.equals(sdkChannelId)) {
                    z = false;
                } else {
                    z = true;
                }
                installChanged = z;
                return installChanged;
            } else {
                installChanged = true;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only strings containing T or Z are parsed. T becomes a space and Z is dropped, then the text
     * is read as UTC "yyyy-MM-dd HH:mm:ss", with trailing text such as fractional seconds ignored
     * by parse. Anything else, or a parse failure, returns the fallback 50. A null argument throws
     * NullPointerException, because contains runs outside the try.
     */
    public static long getMinutesUntil(String timeZ) {
        if (timeZ.contains("T") || timeZ.contains("Z")) {
            try {
                timeZ = timeZ.replace("T", " ");
                timeZ = timeZ.replace("Z", "");
                SimpleDateFormat utcformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                utcformat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = utcformat.parse(timeZ);
                SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                localFormat.setTimeZone(TimeZone.getDefault());
                // Formatting and parsing back in the default zone gives the same instant, cut to
                // whole seconds. The difference from now is truncated to minutes and reduced by
                // one, so a target 90 minutes ahead yields 89 and a past target gives a negative
                // value.
                return (((localFormat.parse(localFormat.format(Long.valueOf(date.getTime()))).getTime() - System.currentTimeMillis()) / 1000) / 60) - 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 50;
    }

    /**
     * Prefers ro.product.cpu.abi and falls back to the first entry of ro.product.cpu.abilist. When
     * neither property is found the result is null; "" is returned only if an exception occurs
     * before the first assignment.
     */
    public static final String getDeviceAbi() {
        String abi = "";
        try {
            abi = getCpuAbi();
            if (abi == null) {
                List<String> list = getCpuAbiList();
                if (list == null || list.isEmpty()) {
                    return abi;
                }
                abi = (String) list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return abi;
    }

    /**
     * Unlike getResourceValue, any exception here returns "" rather than def or a throw.
     */
    public static final String getResourceString(Context ctx, String name, String def) {
        String r = "";
        try {
            return (String) getResourceValue(ctx, name, String.class, def);
        } catch (Exception e) {
            return r;
        }
    }

    /**
     * Writes on a new background thread using commit, so a checkInstallStatus run right after this
     * may still read the old record. The version code is always written. The channel is written
     * only when the token is non-empty, so an empty token leaves the previously stored channel in
     * place.
     */
    public static void saveInstallRecord(final Context context) {
        if (context != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String spName = String.format(Locale.US, "%s.lilith.loggerali.install", new Object[]{context.getPackageName()});
                    SharedPreferences.Editor editor = context.getSharedPreferences(spName, 0).edit();
                    editor.putInt("lilith_loggerali_version_code", DeviceInfo.getVersionCode(context));
                    String sdkChannelId = AppConfigHolder.getInstance().getAppToken();
                    if (!TextUtils.isEmpty(sdkChannelId)) {
                        editor.putString("lilith_loggerali_channel_id", sdkChannelId);
                    }
                    editor.commit();
                }
            }).start();
        }
    }

    /**
     * Returns the property trimmed and lower-cased, or null when SystemProperties cannot find it.
     */
    public static final String getCpuAbi() {
        String abi = SystemProperties.getProperty("ro.product.cpu.abi");
        return abi == null ? null : abi.trim().toLowerCase();
    }

    /**
     * Decodes two hex characters per byte and reads the bytes as UTF-8, so "4142" gives "AB". An
     * odd trailing character is ignored, and an invalid pair leaves a zero byte.
     */
    public static String hexToString(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return "";
        }
        byte[] byteArray = new byte[(hex.length() / 2)];
        for (int k = 0; k < byteArray.length; k++) {
            try {
                byteArray[k] = (byte) (Integer.parseInt(hex.substring(k * 2, (k * 2) + 2), 16) & 255);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            return new String(byteArray, "utf-8");
        } catch (Exception e2) {
            e2.printStackTrace();
            return hex;
        }
    }

    /**
     * Stores the current Android ID in its own preferences file. Returns true the first time, and
     * whenever the stored value is empty or differs, updating the stored value in those cases.
     * Returns false when the value is unchanged, when the context is null, or on an exception.
     */
    public static boolean checkAndroidIdChanged(Context context) {
        if (context == null) {
            return false;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(String.format(Locale.US, "%s.lilith.alilogger.extra", new Object[]{context.getPackageName()}), 0);
            if (sp.contains("llhsls_android_id")) {
                String androidId = sp.getString("llhsls_android_id", "");
                if (TextUtils.isEmpty(androidId) || !androidId.equals(DeviceInfo.getAndroidId(context))) {
                    sp.edit().putString("llhsls_android_id", DeviceInfo.getAndroidId(context)).commit();
                    return true;
                }
                return false;
            }
            sp.edit().putString("llhsls_android_id", DeviceInfo.getAndroidId(context)).commit();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the same resource that collectDeviceInfo uses, but it goes through getResourceValue
     * directly, so exceptions are not caught here.
     */
    public static final String getSdkVersionName(Context context) {
        return (String) getResourceValue(context, "lilith_sdk_version_name", String.class, "");
    }

    /**
     * Splits the comma-separated list and trims and lower-cases each entry. Returns null when the
     * property is missing.
     */
    public static final List<String> getCpuAbiList() {
        String abiList = SystemProperties.getProperty("ro.product.cpu.abilist");
        if (abiList != null) {
            String[] abis = abiList.split(",");
            if (abis != null && abis.length > 0) {
                List<String> ret = new ArrayList();
                for (String abi : abis) {
                    if (abi != null) {
                        ret.add(abi.trim().toLowerCase());
                    }
                }
                return ret;
            }
        }
        return null;
    }

    /**
     * Calendar fields 15 and 16 are the zone and daylight offsets; subtracting them from the
     * milliseconds (field 14) shifts the local fields to UTC wall-clock time. At UTC+8, a local
     * 10:05:03 prints as 02:05:03. Month gets +1 because Calendar months start at 0. The parse
     * call only checks the text, and a ParseException returns "".
     */
    public static String getFormattedUtcTime() {
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            StringBuffer sb = new StringBuffer();
            Calendar calendar = Calendar.getInstance();
            calendar.add(14, -(calendar.get(15) + calendar.get(16)));
            int year = calendar.get(1);
            String month = String.format("%02d", new Object[]{Integer.valueOf(calendar.get(2) + 1)});
            String day = String.format("%02d", new Object[]{Integer.valueOf(calendar.get(5))});
            String hour = String.format("%02d", new Object[]{Integer.valueOf(calendar.get(11))});
            String minute = String.format("%02d", new Object[]{Integer.valueOf(calendar.get(12))});
            String second = String.format("%02d", new Object[]{Integer.valueOf(calendar.get(13))});
            sb.append(year);
            sb.append("-");
            sb.append(month);
            sb.append("-");
            sb.append(day);
            sb.append(" ");
            sb.append(hour);
            sb.append(":");
            sb.append(minute);
            sb.append(":");
            sb.append(second);
            dateFormat.parse(sb.toString());
            return sb.toString();
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getTotalMemory(Context context) {
        String memText = "";
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // totalMem is in bytes, so 4294967296 bytes becomes "4194304kb". Any failure,
            // including a null context, returns "".
            memText = (memoryInfo.totalMem / 1024) + "kb";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memText;
    }

    public static String generateRandomId() {
        String userId = "";
        try {
            userId = UUID.randomUUID().toString();
            // A UUID string is 36 characters including 4 hyphens, so removing them leaves exactly
            // 32 hex characters and the substring keeps all of them.
            return userId.replaceAll("-", "").substring(0, 32);
        } catch (Exception e) {
            e.printStackTrace();
            return userId;
        }
    }

    /**
     * Calls the static getOsBrand on BuildEx by reflection and returns true only for the exact
     * string "harmony". Any Throwable, such as a missing class, gives false.
     */
    public static boolean isHarmonyOs() {
        boolean z = false;
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            if ("harmony".equals(buildExClass.getMethod("getOsBrand", new Class[0]).invoke(buildExClass, new Object[0]))) {
                z = true;
            }
            return z;
        } catch (Throwable th) {
            return false;
        }
    }

    public static String getDrmId() {
        try {
            // The UUID is built from two fixed longs and round-trips through its string form
            // before being handed to getDrmDeviceIdHash.
            String widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L).toString();
            // Below API level 18 no hash is attempted and "" is returned.
            if (Build.VERSION.SDK_INT >= 18) {
                return getDrmDeviceIdHash(UUID.fromString(widevineUuid));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static final class SystemProperties {
        /**
         * Runs "getprop" through a shell on every call and parses each output line of the form
         * "[key]: [value]" into a map local to this call. A listed key returns its value;
         * otherwise it falls back to getPropertyByShell. If the listing yielded no entries, for
         * example because exec failed, it returns null without trying the fallback.
         */
        public static String getProperty(String key) {
            Map<String, String> propertyMap = new HashMap();
            String cmd = "/system/bin/sh";
            File file = new File(cmd);
            // When /system/bin/sh is missing or not executable, plain "sh" is used and resolved
            // from the PATH.
            if (!(file.exists() && file.canExecute())) {
                cmd = "sh";
            }
            // For a line "[ro.product.cpu.abi]: [arm64-v8a]", group 1 is ro.product.cpu.abi and
            // group 2 is arm64-v8a. The key needs at least one character; the value may be empty.
            Pattern pattern = Pattern.compile("\\[(.+)\\]: \\[(.*)\\]");
            try {
                String[] cmdsArray = new String[]{cmd, "-c", "getprop"};
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(cmdsArray).getInputStream()));
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    line = line.trim();
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        String keyStr = matcher.group(1);
                        String valStr = matcher.group(2);
                        if (!(keyStr == null || valStr == null)) {
                            propertyMap.put(keyStr.trim(), valStr.trim());
                        }
                    }
                }
            } catch (Exception e) {
            }
            if (propertyMap.size() > 0) {
                if (propertyMap.containsKey(key)) {
                    return (String) propertyMap.get(key);
                }
                String propertyValue = getPropertyByShell(key);
                if (propertyValue != null) {
                    propertyValue = propertyValue.trim();
                    propertyMap.put(key, propertyValue);
                }
                return propertyValue;
            }
            return null;
        }

        /**
         * Runs getprop with the key, merging stderr into stdout, and returns the first output line
         * untrimmed. It returns null when there is no output or an exception occurs. The reader is
         * closed and the process destroyed on every path.
         */
        public static String getPropertyByShell(String key) {
            Process process = null;
            BufferedReader bufferedReader = null;
            String property;
            try {
                process = new ProcessBuilder().command(new String[]{AliLogUtils.getPropCommand, key}).redirectErrorStream(true).start();
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                property = bufferedReader.readLine();
            } catch (Exception e) {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e1) {
                    }
                }
                if (process != null) {
                    process.destroy();
                }
                return null;
            } catch (Throwable th) {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e1) {
                    }
                }
                if (process != null) {
                    process.destroy();
                }
                throw th;
            }
            try {
                bufferedReader.close();
            } catch (IOException e) {
            }
            if (process != null) {
                process.destroy();
            }
            return property;
        }
    }
}
