/*
 * Collects device, network, hardware and app facts through stateless static helpers, which callers
 * may use one at a time and in any order. Most helpers take an application Context and return null
 * or an empty string instead of throwing when the context is null, a permission is missing or a
 * system call fails, so callers must handle both forms. Hardware figures come from kernel files
 * under /proc and /sys or from a child cat process. Identifiers come from TelephonyManager,
 * Settings.Secure, WifiManager and AdIdProvider, and the Google ad id is cached in a per-package
 * SharedPreferences file after its first successful fetch.
 */
package com.galnotra.sdk.logalihelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取设备信息的工具类
 */
public final class DeviceInfo {

    /**
     * 获取操作系统类型
     */
    public static String getOsType() {
        // Any exception from the AliLogUtils check yields an empty string, so the result is never
        // null.
        try {
            return AliLogUtils.isHarmonyOs() ? "harmony" : "android";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 获取<b>IMEI</b>设备序列号
     */
    public static final String getImei(Context appContext) {
        // A null context or a missing READ_PHONE_STATE permission returns null, while an exception
        // thrown by TelephonyManager returns an empty string, so callers see two different forms
        // of no value.
        if (null == appContext) {
            return null;
        }
        try {
            // Passing this process's pid and uid asks Context.checkPermission about the calling
            // app itself.
            if (appContext.checkPermission(Manifest.permission.READ_PHONE_STATE,
                    Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists only from API 26 (O); older releases have only getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8+
                return tm.getImei();
            } else {
                return tm.getDeviceId();
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Reads the kernel's sysfs address file for the named interface; for example, "wlan0" reads
     * /sys/class/net/wlan0/address. The text is returned untrimmed, normally with its trailing
     * newline, so callers trim it. A missing interface or a read error yields null, which tells
     * getMacAddress to try its next source.
     */
    private static final String readMacAddress(String ifname) {
        String macAddress = null;
        BufferedReader reader = null;
        char[] buffer = new char[1024];
        try {
            String filePath = "/sys/class/net/" + ifname + "/address";
            StringBuilder fileData = new StringBuilder(1000);
            reader = new BufferedReader(new FileReader(filePath), buffer.length);
            int numRead;
            // Reads in 1024-char chunks until end of file and appends only the numRead chars of
            // each chunk, so stale buffer contents are never copied.
            while ((numRead = reader.read(buffer)) != -1) {
                String readData = String.valueOf(buffer, 0, numRead);
                fileData.append(readData);
            }
            macAddress = fileData.toString();
            return macAddress;
        } catch (IOException e) {
            return null;
        } finally {
            // Closing in finally releases the reader on both the success return and the
            // IOException path.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取品牌  Build.BRAND
     */
    public static final String getBrand() {
        return Build.BRAND;
    }

    /**
     * 获取  android_id
     */
    @SuppressLint("HardwareIds")
    public static final String getAndroidId(Context appContext) {
        if (null == appContext) {
            return null;
        }
        // Secure.ANDROID_ID needs no runtime permission, so unlike the telephony getters this
        // method has no permission check.
        @SuppressLint("HardwareIds")
        String androidId = Secure.getString(appContext.getContentResolver(), Secure.ANDROID_ID);
        return androidId;
    }

    /**
     * 获取手机型号
     */
    public static final String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取 google 广告id
     */
    public static final String getGoogleAid(Context appContext) {
        if (null == appContext) {
            return null;
        }
        String aid = null;
        try {
            // The cache file name comes from the package; for example, package com.example.app
            // uses "com.example.app.device_info".
            SharedPreferences sp = appContext
                    .getSharedPreferences(appContext.getPackageName() + ".device_info", Context.MODE_PRIVATE);
            // Once an id is stored, it is returned without asking the provider again. A null fetch
            // result is never stored, so the fetch is retried on the next call.
            if (sp.contains("google_aid")) {
                aid = sp.getString("google_aid", null);
            } else {
                aid = getAdId(appContext);
                if (aid != null) {
                    sp.edit().putString("google_aid", aid).apply();
                }
            }
            // A missing id comes back as an empty string; null is returned only when an exception
            // skips this step.
            if (aid == null) {
                aid = "";
            }
            aid = aid.trim();
        } catch (Exception ex) {
        }
        return aid;
    }

    /**
     * 获取Android 系统版本号
     */
    public static final String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 广告id
     */
    public static final String getAdId(Context appContext) {
        // Exceptions from fetchAdIdInfo are swallowed and treated as a missing id, so the result
        // is either a trimmed id or null.
        AdIdProvider.AdIdInfo adIdInfo = null;
        try {
            adIdInfo = AdIdProvider.fetchAdIdInfo(appContext);
        } catch (Exception e) {
        }
        if (adIdInfo != null) {
            String aid = adIdInfo.getId();
            if (aid != null) {
                return aid.trim();
            }
        }
        return null;
    }

    /**
     * 时区
     */
    public static final String getTimeZone() {
        // getDisplayName gives the long standard-time name in the default locale, not the zone ID
        // such as Asia/Shanghai.
        TimeZone tz = TimeZone.getDefault();
        if (null != tz) {
            return tz.getDisplayName();
        }
        return null;
    }

    /**
     * sim card 序列号
     */
    @SuppressLint("HardwareIds")
    public static final String getSimSerialNumber(Context appContext) {
        if (null == appContext) {
            return null;
        }
        // This uses the same permission gate as getImei but has no try/catch, so an exception from
        // getSimSerialNumber reaches the caller.
        if (appContext.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(),
                Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {
            return tm.getSimSerialNumber();
        }
        return null;
    }

    /**
     * 获得设备的硬件信息
     */
    public static final String getHardware() {
        BufferedReader reader = null;
        // Scans /proc/cpuinfo line by line and returns the text after the first "Hardware" key,
        // matched case-insensitively with any spaces around the colon; for example, "Hardware :
        // abc123" returns "abc123". The result is an empty string when the file is absent, has no
        // such line, or cannot be read.
        File file = new File("/proc/cpuinfo");
        if (file.exists()) {
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = Pattern.compile("[hH][aA][rR][dD][wW][aA][rR][eE]\\s*:\\s*(.*)")
                            .matcher(line);
                    if (matcher.matches()) {
                        // A return from inside try still runs the finally block, so the reader is
                        // also closed on this early-return path.
                        return matcher.group(1);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return "";
    }

    /**
     * 服务提供商名字，表示在使用什么网络。
     */
    @SuppressLint("HardwareIds")
    public static final String getNetworkOperatorName2(Context appContext) {
        // A null context gives "", a missing READ_PHONE_STATE permission gives null, and an
        // exception or a null operator name gives "".
        if (null == appContext) {
            return "";
        }

        String ret = null;
        try {
            if (appContext.checkPermission(Manifest.permission.READ_PHONE_STATE,
                    Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            ret = tm.getNetworkOperatorName();
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = "";
        }
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    /**
     * 获得内存总容量
     */
    public static final long getTotalMemory() {
        BufferedReader reader = null;
        // Finds the MemTotal line of /proc/meminfo, whose value the kernel reports in kB. For
        // example, "MemTotal:  3882176 kB" captures "3882176", because the lazy group stops before
        // the spaces and unit, and the method returns 3882176. It returns 0 when the file is
        // absent, the line is missing, or the number fails to parse.
        File file = new File("/proc/meminfo");
        if (file.exists()) {
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = Pattern.compile("[mM][eE][mM][tT][oO][tT][aA][lL]\\s*:\\s*(.*?)\\s*[kK][bB]")
                            .matcher(line);
                    if (matcher.matches()) {
                        return Long.parseLong(matcher.group(1));
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * 获得MAC地址
     */
    @SuppressLint("HardwareIds")
    public static final String getMacAddress(Context appContext) {
        // Tries three sources in order: the wlan0 sysfs file, the eth0 sysfs file, then
        // WifiManager's connection info. The first non-null value is trimmed and returned. The
        // context is used only after both files fail, so a null context can still get a sysfs
        // address. If every source gives null, the result is null; an exception returns whatever
        // mac held at that moment.
        String mac = "";
        try {
            mac = readMacAddress("wlan0");
            if (mac != null) {
                return mac.trim();
            }
            mac = readMacAddress("eth0");
            if (mac != null) {
                return mac.trim();
            }
            if (null == appContext) {
                return null;
            }
            WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (null == wifi) {
                return null;
            }
            WifiInfo wi = wifi.getConnectionInfo();
            if (null != wi) {
                mac = wi.getMacAddress();
                if (mac != null) {
                    return mac.trim();
                }
            }
        } catch (Exception ex) {
        }
        return mac;
    }

    /**
     * 获得手机的品牌信息
     */
    @SuppressLint("HardwareIds")
    public static String getBrand2() {
        return Build.BRAND;//品牌信息
    }

    /**
     * 获得网络类型
     */
    @SuppressLint("HardwareIds")
    public static final String getNetworkType(Context appContext) {
        // Returns the active network's type name, such as "WIFI" or "MOBILE", or "" when there is
        // no active network or an error occurs.
        String netType = "";
        try {
            NetworkInfo ni = getActiveNetworkInfo2(appContext);
            if (null == ni) {
                return "";
            } else {
                netType = ni.getTypeName();
            }
        } catch (Exception ex) {
        }
        return netType;
    }

    /**
     * 获得网络状态类
     */
    public static final NetworkInfo getActiveNetworkInfo2(Context appContext) {
        // A null context, a thrown exception or the absence of an active network all yield null,
        // which getNetworkType maps to "".
        if (null == appContext) {
            return null;
        }
        NetworkInfo ni = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            ni = cm.getActiveNetworkInfo();
        } catch (Exception ex) {
        }
        return ni;
    }

    /**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     * @return The number of cores, or an empty string if failed to get result
     */
    @SuppressLint("HardwareIds")
    public static String getCpuCoreCount() {
        String ret = "";
        // Counts entries in /sys/devices/system/cpu whose whole name matches "cpu[0-9]", which
        // excludes entries such as "cpufreq" and "cpuidle"; for example, cpu0 through cpu7 give
        // "8".
        try {
            //Private Class to display only CPU devices in the directory listing
            class CpuCoreFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by a single digit number
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuCoreFilter());
            //Return the number of cores (virtual CPU devices)
            ret = String.valueOf(files.length);
        } catch (Exception ex) {
            // File.listFiles returns null when the directory cannot be listed; reading length then
            // throws, and the catch turns that into "".
            ex.printStackTrace();
            ret = "";
        }
        // The count is logged at debug level under the tag "test" before it is returned.
        Log.d("test", "getCPUCoreNumber: " + ret);
        return ret;
    }

    public static String getCpuMaxFreq() {
        String result = "";
        ProcessBuilder cmd;
        try {
            // Runs cat on cpu0's cpuinfo_max_freq in a child process and collects its stdout; that
            // sysfs value is in kHz. An IOException gives "N/A", and trim strips trailing
            // whitespace and newlines.
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            cmd = new ProcessBuilder(args);

            java.lang.Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        }
        return result.trim();
    }

    /**
     * 获取 IMSI 识别码
     */
    @SuppressLint("HardwareIds")
    public static final String getSubscriberId2(Context appContext) {
        // A null context or a missing permission gives null, an exception leaves "", and otherwise
        // the result is the IMSI from getSubscriberId.
        if (null == appContext) {
            return null;
        }
        String sid = "";
        try {
            if (appContext.checkPermission(Manifest.permission.READ_PHONE_STATE,
                    Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            sid = tm.getSubscriberId();
        } catch (Exception ex) {
        }
        return sid;
    }

    /**
     * 获得设备类型.
     * small, normal, large, xlarge
     */
    public static final String getDeviceType(Context appContext) {
        if (appContext == null) {
            return null;
        }
        Configuration config = appContext.getResources().getConfiguration();
        // The mask isolates the size bits of screenLayout. Small and normal map to "phone", large
        // and xlarge map to "tablet", and an undefined size gives null.
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "phone";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "tablet";
            default:
                return null;
        }
    }

    public static final Locale getLocale(Context appContext) {
        if (appContext == null) {
            return null;
        }
        Configuration config = appContext.getResources().getConfiguration();
        return config.locale;
    }

    /**
     * Delegates to getLocale, so a null context gives null; otherwise the result is the language
     * code, such as "en" or "zh".
     */
    public static final String getLanguage(Context appContext) {
        Locale locale = getLocale(appContext);
        if (locale == null) {
            return null;
        }
        return locale.getLanguage();
    }

    /**
     * There is no null guard; a null context's NullPointerException is caught like any other
     * failure and gives "". Bytes are divided by 1024 with truncation; for example, availMem
     * 2147483648 gives "2097152kb".
     */
    public static String getAvailMemory(Context context) {// 获取android当前可用内存大小
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.availMem / 1024L + "kb";// 以 kb 为单位
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取拥有当前应用包名的版本号
     */
    public static final int getVersionCode(Context appContext) {
        // Reads the versionCode of the calling app's own package, returning 0 for a null context
        // or a NameNotFoundException.
        if (null == appContext) {
            return 0;
        }
        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);
            if (pi != null) {
                return pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        return 0;
    }

    /**
     * 根据包名获得版本名
     */
    public static final String getVersionName(Context appContext) {
        // Returns the versionName of the calling app's own package, or null for a null context or
        // a NameNotFoundException.
        if (null == appContext) {
            return null;
        }
        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);
            if (pi != null) {
                return pi.versionName;
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        return null;
    }

    /**
     * Display.getWidth and getHeight report the area available to the app, which can exclude
     * system decorations, unlike getRealResolution. The format is "width * height" with spaces,
     * for example "1080 * 2160".
     */
    public static String getScreenResolution(Context context) {
        try {
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int screenHeight = display.getHeight();
            int screenWidth = display.getWidth();
            String resolution = screenWidth + " * " + screenHeight;
            return resolution;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * getRealMetrics exists from API 17; below that the metrics stay zero and the result is "0*0".
     * The format has no spaces, for example "1080*2340".
     */
    public static String getRealResolution(Context context) {
        try {
            DisplayMetrics realMetrics = new DisplayMetrics();
            if (Build.VERSION.SDK_INT >= 17) {
                WindowManager windowManager = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getRealMetrics(realMetrics);
            }
            String resolution = realMetrics.widthPixels + "*"
                    + realMetrics.heightPixels;
            return resolution;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * There is no null guard, so a null context throws here. The density is returned as a decimal
     * string, for example "480".
     */
    public static String getDensityDpi(Context context) {
        DisplayMetrics mMetrics = context.getResources().getDisplayMetrics();
        String densityDpi = String.valueOf(mMetrics.densityDpi);
        return densityDpi;
    }
}
