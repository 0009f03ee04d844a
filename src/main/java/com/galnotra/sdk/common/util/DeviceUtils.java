/*
 * Collects device facts and identifiers for the SDK: build fields, locale codes, network and
 * telephony values, memory and CPU data from /proc, and interface MAC addresses from /sys.
 * getMustDeviceId tries the cached advertising ID first, then a SHA-256 hash of the DRM device ID.
 * getEmulatorCompatUniqueId returns the Android ID on real devices. When isEmulator reports an
 * emulator, it returns a random "EMU-" ID that is kept both in SharedPreferences and in a
 * properties file, so either store can restore the other. Odd-device IDs use the same two-store
 * scheme, but only after setStatusToOddDevice has flagged the device. isEmulator combines the CPU
 * model, Build.MODEL and the ABI, which PropertyReader reads by running getprop; the install
 * referrer and advertising ID are cached in the package's ".device_info" preferences.
 */
package com.galnotra.sdk.common.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.galnotra.sdk.AdvertisingHelper;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.FileUtils;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.ReferrerCallback;
import com.galnotra.sdk.SdkRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceUtils {

    /**
     * Path of the getprop binary that execGetProp runs with a single property name. It is public
     * and not final, so callers can change it before any lookups.
     */
    public static String getpropPath = "/system/bin/getprop";

    public static String getGetpropPath() {
        return getpropPath;
    }

    /**
     * Symbol table indexed by byteToHex. Each index is masked to 0..15, so only the first sixteen
     * entries are ever used and the output is uppercase hex.
     */
    public final static char digits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
            'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
            'W', 'X', 'Y', 'Z'};

    /**
     * Property keys under which the emulator and odd-device IDs are written to their properties
     * files and read back from them.
     */
    public final static String EMULATOR_UUID_KEY = "emulator_uuid";
    public final static String ODD_DEVICE_UUID_KEY = "odd_device_uuid";

    /**
     * One random source shared by both ID generators.
     */
    public final static SecureRandom random = new SecureRandom();

    /**
     * Regexes matched against the whole CPU model string in isEmulator. A model that starts with
     * "Genuine", or that starts with "Intel(R) Core(TM)" followed by whitespace, counts as an
     * emulator.
     */
    public static final String[] emulatorCpuPatterns = new String[]{"^Genuine.*$",
            "^Intel\\(R\\)\\s+Core\\(TM\\).*$"};
    /**
     * Compared case-insensitively with Build.MODEL in isEmulator; an exact match marks an
     * emulator.
     */
    public static final String[] emulatorModelNames = new String[]{"virtual machine", "Shouyoudao"};


    /**
     * Splits the byte into its high and low nibbles. Masking after the sign-extending shift keeps
     * negative bytes in range: (byte)0xAF is -81, -81 >> 4 is -6, and -6 & 0x0F is 10, which gives
     * 'A', so the result is "AF".
     */
    public static String byteToHex(byte b) {
        char[] buf = new char[2];
        buf[0] = digits[(b >> 4) & 0x0F];
        buf[1] = digits[b & 0x0F];
        String s = new String(buf);
        return s;
    }


    /**
     * Writes two uppercase hex characters per byte, high nibble first. Masking with 0xFF before
     * the shift turns (byte)-1 into 255, which gives "FF". An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = "0123456789ABCDEF".toCharArray()[v >>> 4];
            hexChars[j * 2 + 1] = "0123456789ABCDEF".toCharArray()[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Ten random bytes become twenty hex characters after the "EMU-" prefix, giving a 24-character
     * ID.
     */
    public static final String generateEmulatorUuid() {
        byte[] randomBytes = new byte[10];
        random.nextBytes(randomBytes);
        StringBuilder builder = new StringBuilder("EMU-");
        for (int i = 0; i < randomBytes.length; ++i) {
            builder.append(byteToHex(randomBytes[i]));
        }
        return builder.toString();
    }


    /**
     * Same construction as generateEmulatorUuid, but with the "LLH-" prefix; the result is also 24
     * characters.
     */
    public static final String generateOddDeviceUuid() {
        byte[] randomBytes = new byte[10];
        random.nextBytes(randomBytes);
        StringBuilder builder = new StringBuilder("LLH-");
        for (int i = 0; i < randomBytes.length; ++i) {
            builder.append(byteToHex(randomBytes[i]));
        }
        return builder.toString();
    }

    public static final String getDeviceBrand() {
        return Build.BRAND;
    }

    public static final String getDeviceModel() {
        return Build.MODEL;
    }

    public static final String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Maps the configuration's screen-size bucket to a device kind. Returns null for a null
     * context and for any bucket other than the four handled, including an undefined size.
     */
    @SuppressWarnings("deprecation")
    public static final String getDeviceType(Context context) {
        if (context == null) {
            return null;
        }

        final int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Keeps only the size bits of screenLayout; the other bits of that field describe
        // different properties.
        final int size = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "phone";

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "tablet";
        }
        return null;
    }

    /**
     * Maps the default locale to the SDK's language code. Examples: en_US gives "en", zh_HK gives
     * "zh_TW", zh_CN gives "zh_CN", and pt_BR gives "pt_BR". A script-tagged form such as
     * zh_TW_#Hans gives "zh_CN", because the script checks run after the country check and
     * override it.
     */
    public static final String getSystemLanguage() {
        Locale locale = Locale.getDefault();
        String lang = null;
        //获取语言
        String language_country = locale.toString().toLowerCase();
        lang = locale.getLanguage();
        //简体繁体的添加
        if (locale.getLanguage().equals("zh")) {
            // Exact string match. A plain "zh" with no country therefore becomes "zh_TW" unless a
            // Hans script tag is present.
            if (locale.toString().equals("zh_CN")) {
                lang = locale.toString();
            } else {
                lang = "zh_TW";
            }
            if (language_country.contains("hans")) {
                lang = "zh_CN";
            }
            // Checked after "hans", so this check wins if both tags somehow appear.
            if (language_country.contains("hant")) {
                lang = "zh_TW";
            }
        }
        //判断葡萄牙语和机型
        if (locale.getLanguage().equals("pt") &&
                locale.getCountry().equals("BR")) {
            lang = "pt_BR";
        }
        //判断印尼语和机型
        if ("in".equals(locale.getLanguage())) {
            lang = "id";
        }
        LLog.d("lilith", "System language " + lang);
        return lang;
    }

    /**
     * Applies the same mapping as getSystemLanguage to the given locale and adds a French check.
     * The locale must be non-null, because toString is called on it first.
     */
    public static final String getLilithLanguageCode(Locale locale) {
        Locale l = locale;
        String lang = null;
        //获取语言
        String language_country = l.toString().toLowerCase();
        lang = l.getLanguage();
        //简体繁体的添加
        if (l.getLanguage().equals("zh")) {
            if (l.toString().equals("zh_CN")) {
                lang = l.toString();
            } else {
                lang = "zh_TW";
            }
            if (language_country.contains("hans")) {
                lang = "zh_CN";
            }

            if (language_country.contains("hant")) {
                lang = "zh_TW";
            }
        }

        if (l.getLanguage().equals("fr") && l.toString().equals("fr_FR")) {
            lang = "fr";
        }

        if (l.getLanguage().equals("pt") && l.getCountry().equals("BR")) {
            lang = "pt_BR";
        }

        //判断印尼语和机型
        if ("in".equals(l.getLanguage())) {
            lang = "id";
        }

        LLog.d("lilith", "System language " + lang);
        return lang;
    }

    /**
     * Returns null for a null context and null if the service lookup throws. Otherwise it returns
     * whatever ConnectivityManager gives as the active network, which is null when nothing is
     * connected.
     */
    public static final NetworkInfo getNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return ((ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the active network's type name, such as "WIFI" or "MOBILE", or null when there is no
     * active network or no context.
     */
    public static final String getNetworkType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null) {
            return null;
        }
        return info.getTypeName();
    }

    /**
     * Returns null for a null context or when READ_PHONE_STATE is not granted. Returns "" if the
     * operator-name call throws.
     */
    public static final String getDeviceCarrier(Context context) {
        if (context == null) {
            return null;
        }
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                ) {
            return null;
        }
        TelephonyManager const_telManager =
                (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);
        String carrier = "";
        try {
            carrier = const_telManager.getNetworkOperatorName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return carrier;
    }

    /**
     * Returns the long display name of the default time zone in the default locale, not its ID.
     */
    public static final String getTimezoneName() {
        TimeZone tz = TimeZone.getDefault();

        return tz != null ? tz.getDisplayName() : null;
    }

    /**
     * Returns "" for a null context. Otherwise it returns the raw Settings.Secure value, which may
     * itself be null.
     */
    public static final String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id;
    }

    /**
     * Reads the DRM unique device ID, hashes it with SHA-256, and returns the 32-byte digest as 64
     * uppercase hex characters. Any failure along the way returns "".
     */
    public static final String getDrmDeviceId() {
        try {
            // Scheme UUID built from two longs and passed to the MediaDrm constructor.
            UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
            MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] widevineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(widevineId);
            byte[] raw = messageDigest.digest();
            return bytesToHex(raw);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null for a null context and the Android ID on real devices. On an emulator it looks
     * for the ID in the preferences, but only if the is_emulator flag is set. It then tries the
     * properties file and, as a last resort, generates a new ID. An ID recovered from the file is
     * copied back into the preferences, and a new ID is written to both stores.
     */
    public static final String getEmulatorCompatUniqueId(Context context) {
        if (context == null) {
            return null;
        }

        if (!isEmulator()) {
            return getAndroidId(context);
        }

        String id = null;
        SharedPreferences defaultPrefs = context.getSharedPreferences(
                BroadcastActions.PrefKeys.EMULATOR_KEY, Context.MODE_PRIVATE);
        if (defaultPrefs != null &&
                defaultPrefs.getBoolean("is_emulator", false)) {
            id = defaultPrefs.getString("uuid", null);
        }
        // set only when the id is recovered from the persisted properties
        boolean existId = false;
        if (id == null || id.length() == 0) {
            Properties props = FileUtils.loadProperties(FileUtils.getEmulatorConfigPath());
            if (props != null) {
                id = props.getProperty(EMULATOR_UUID_KEY);
                if (id != null && id.length() > 0) {
                    existId = true;
                }
            }
        }

        // Reached only for an ID read from the file. An ID that came from the preferences skips
        // both branches because it is already stored there.
        if (existId) {
            if (defaultPrefs != null) {
                defaultPrefs.edit().putBoolean("is_emulator", true)
                        .putString("uuid", id).commit();
            }
        } else if (id == null || id.length() == 0) {
            id = DeviceUtils.generateEmulatorUuid();
            if (defaultPrefs != null) {
                defaultPrefs.edit().putBoolean("is_emulator", true)
                        .putString("uuid", id).commit();
            }
            Properties props = new Properties();
            props.put(EMULATOR_UUID_KEY, id);
            // The file copy lets a later call recover the same ID when the preferences are empty.
            FileUtils.saveProperties(props, FileUtils.getEmulatorConfigPath(), false);
        }

        return id;
    }

    /**
     * Returns null unless setStatusToOddDevice has set the is_odd_device flag. After that, it
     * resolves the ID the same way as the emulator ID: preferences, then the properties file, then
     * a new "LLH-" ID saved to both stores.
     */
    public static final String getOddDeviceCompatUniqueId(Context context) {
        if (context == null) {
            return null;
        }

        String id = null;
        SharedPreferences defaultPrefs = context.getSharedPreferences(
                BroadcastActions.PrefKeys.ODD_DEVICE_KEY, Context.MODE_PRIVATE);
        if (defaultPrefs == null || !defaultPrefs.getBoolean("is_odd_device", false)) {
            return id;
        }
        id = defaultPrefs.getString("uuid", null);
        // set only when the id is recovered from the persisted properties
        boolean existId = false;
        if (id == null || id.length() <= 0) {
            Properties props = FileUtils.loadProperties(FileUtils.getOddDeviceConfigPath());
            if (props != null) {
                id = props.getProperty(ODD_DEVICE_UUID_KEY);
                if (id != null && id.length() > 0) {
                    existId = true;
                }
            }
        }

        if (existId) {
            if (defaultPrefs != null) {
                defaultPrefs.edit().putString("uuid", id).commit();
            }
        } else if (id == null || id.length() <= 0) {
            id = DeviceUtils.generateOddDeviceUuid();
            if (defaultPrefs != null) {
                defaultPrefs.edit().putString("uuid", id).commit();
            }
            Properties props = new Properties();
            props.put(ODD_DEVICE_UUID_KEY, id);
            FileUtils.saveProperties(props, FileUtils.getOddDeviceConfigPath(), false);
        }

        return id;
    }

    /**
     * Tries the advertising ID first and the DRM-derived hash second, returning the first one that
     * is non-empty. Returns null if both are empty or if either lookup throws.
     */
    public static final String getMustDeviceId(Context context) {
        if (context == null) {
            return null;
        }
        String id = null;
        try {
            id = getGoogleAdId(context);
            if (!TextUtils.isEmpty(id)) {
                return id;
            }
            id = getDrmDeviceId();
            if (!TextUtils.isEmpty(id)) {
                return id;
            }
        } catch (Exception e) {
            LLog.e("getMustDeviceId", e.toString());
        }
        return null;
    }

    /**
     * Returns "" for a null context or when READ_PHONE_STATE is missing, and null if the telephony
     * call throws. Otherwise it returns whatever TelephonyManager reports.
     */
    public static final String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        String id = "";
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                ) {
            return id;
        }
        try {
            TelephonyManager telManager =
                    (TelephonyManager) context.getSystemService(
                            Context.TELEPHONY_SERVICE);
            if (telManager != null) {
                id = telManager.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return id;
    }

    /**
     * Caches the first non-null advertising ID under "google_aid"; later calls read the cache and
     * never fetch again. A null result is not cached, so the next call tries again. Returns the
     * trimmed ID, or "" when there is none. The context must be non-null.
     */
    public static final String getGoogleAdId(Context context) {
        String id = null;
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + ".device_info", Context.MODE_PRIVATE);
        if (prefs.contains("google_aid")) {
            id = prefs.getString("google_aid", null);
        } else {
            id = getGoogleAdIdInstantly(context);
            if (id != null) {
                prefs.edit().putString("google_aid", id).apply();
            }
        }

        return id != null ? id.trim() : "";
    }

    /**
     * Returns the SIM serial number. Uses the same gate as the other telephony reads: null without
     * a context or permission, "" if the call throws.
     */
    public static final String getSerialNumber(Context context) {
        if (context == null) {
            return null;
        }
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                ) {
            return null;
        }
        TelephonyManager telManager =
                (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);
        String serialNum = "";
        try {
            serialNum = telManager.getSimSerialNumber();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serialNum;
    }

    /**
     * Tries the sysfs address of wlan0, then eth0, then WifiManager's connection info, and returns
     * the first one found. Trimming removes the trailing newline that the sysfs file contains.
     */
    public static final String getMacAddress(Context context) {
        String wifiAddress = readInterfaceAddress("wlan0");
        if (wifiAddress != null) {
            return wifiAddress.trim();
        }

        String ethAddress = readInterfaceAddress("eth0");
        if (ethAddress != null) {
            return ethAddress.trim();
        }

        if (context == null) {
            return null;
        }

        WifiManager wifi = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return null;
        }

        WifiInfo info = wifi.getConnectionInfo();
        if (info != null) {
            String mac_address = info.getMacAddress();
            if (mac_address != null) {
                return mac_address.trim();
            }
        }
        return null;
    }

    /**
     * Returns the subscriber ID. Uses the same permission gate and failure values as
     * getSerialNumber.
     */
    public static final String getIMSI(Context context) {
        if (context == null) {
            return null;
        }
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                ) {
            return null;
        }
        TelephonyManager telManager =
                (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);
        String IMSI = "";
        try {
            IMSI = telManager.getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return IMSI;
    }

    /**
     * Returns the language of the configuration locale, or "" when no locale is available.
     */
    public static final String getLocalLanguage(Context context) {
        Locale locale = getLocal(context);
        String lang = "";
        if (locale != null) {
            lang = locale.getLanguage();
        }
        LLog.tr("lang_g", "", "lang=" + lang);
        return lang;
    }


    //获取当前的手机语言
    public static final Locale getLocal(Context context) {
        if (context == null) {
            return null;
        }

        return context.getResources().getConfiguration().locale;
    }


    /**
     * Returns the MemTotal value in kB. For example, "MemTotal:  3809252 kB" gives 3809252.
     * Returns 0 if the file is missing, no line matches, or the number does not parse.
     */
    public static final long getTotalMemorySize() {
        final String fn = "/proc/meminfo";
        File f = new File(fn);
        if (f.exists()) {
            BufferedReader r = null;
            try {
                r = new BufferedReader(new FileReader(f));
                String line;
                while ((line = r.readLine()) != null) {
                    // The lazy group and the \s* before "kB" keep surrounding spaces out of the
                    // number. matches() requires the whole line to fit the pattern.
                    final Pattern pMemtotal = Pattern.compile("[mM][eE][mM][tT][oO][tT][aA][lL]\\s*:\\s*(.*?)\\s*[kK][bB]");
                    Matcher m = pMemtotal.matcher(line);
                    if (m.matches()) {
                        return Long.parseLong(m.group(1));
                    }
                }
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } // try-finally
        } // if

        return 0;
    }

    /**
     * Runs cat on cpuinfo as a child process and returns the value of its Hardware line. Returns
     * null on an IOException or when no such line exists.
     */
    public static final String getCPUHardWareName() {
        try {
            Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            return readHardware(ir);
        } catch (IOException e) {
            e.printStackTrace();
        } // try-catch
        return null;
    }

    /**
     * Reads cpuinfo directly from the file. readCpuModel closes the reader when it finishes.
     */
    public static final String getCPUModel() {
        File f = new File("/proc/cpuinfo");
        if (f.exists()) {
            try {
                return readCpuModel(new FileReader(f));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the same data through a cat subprocess. isEmulator tries this first and falls back to
     * getCPUModel when it gives nothing.
     */
    public static final String getCPUModelStrictly() {
        try {
            Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            return readCpuModel(new InputStreamReader(process.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
        } // try-catch
        return null;
    }

    /**
     * Returns the text after the first case-insensitive "Hardware:" line, or null if there is
     * none. The reader is closed on every path.
     */
    public static final String readHardware(Reader reader) {
        if (reader == null) {
            return null;
        }
        BufferedReader r = null;
        try {
            r = new BufferedReader(reader);
            String line;
            while ((line = r.readLine()) != null) {
                final Pattern pHardware = Pattern.compile("[hH][aA][rR][dD][wW][aA][rR][eE]\\s*:\\s*(.*)");
                Matcher matcher = pHardware.matcher(line);
                if (matcher.matches()) {
                    return matcher.group(1);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } // try-catch
            }
        } // try-finally

        return null;
    }

    /**
     * Returns the whole sysfs address file, including its trailing newline, which is why callers
     * trim it. Returns null when the interface has no readable file.
     */
    public static final String readInterfaceAddress(String interfaceName) {
        BufferedReader br = null;
        try {
            String path = "/sys/class/net/" + interfaceName + "/address";
            StringBuilder builder = new StringBuilder(1000);
            br = new BufferedReader(new FileReader(path), 1024);
            int len;
            char[] buf = new char[1024];
            while ((len = br.read(buf)) != -1) {
                builder.append(new String(buf, 0, len));
            }

            return builder.toString();
        } catch (IOException e) {
            // interface address not readable, report no address
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } // try-catch
            } // if
        } // try-finally

        return null;
    }

    /**
     * On each line it tries Hardware, then "model name", then a case-sensitive "Processor". The
     * first matching line in the file wins, so the line order in the file decides the result. For
     * example, an x86 line "model name : Intel(R) Core(TM) i7" returns "Intel(R) Core(TM) i7".
     */
    public static final String readCpuModel(Reader reader) {
        if (reader == null) {
            return null;
        }
        BufferedReader r = null;
        try {
            r = new BufferedReader(reader);
            String line;
            while ((line = r.readLine()) != null) {
                Matcher hardwareMatcher = Pattern
                        .compile("[hH][aA][rR][dD][wW][aA][rR][eE]\\s*:\\s*(.*)")
                        .matcher(line);
                if (hardwareMatcher.matches()) {
                    return hardwareMatcher.group(1);
                }
                Matcher modelNameMatcher = Pattern
                        .compile("[mM][oO][dD][eE][lL]\\s[nN][aA][mM][eE]\\s*:\\s*(.*)")
                        .matcher(line);
                if (modelNameMatcher.matches()) {
                    return modelNameMatcher.group(1);
                }
                Matcher processorMatcher = Pattern
                        .compile("Processor\\s*:\\s*(.*)")
                        .matcher(line);
                if (processorMatcher.matches()) {
                    return processorMatcher.group(1);
                }
            } // while
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } // try-catch
            } // if
        } // try-finally

        return null;
    }

    /**
     * Returns true when the CPU model matches emulatorCpuPatterns, when Build.MODEL is in
     * emulatorModelNames, or when the ABI contains "x86". Returns false as soon as neither CPU
     * source yields a model, even if the ABI is x86.
     */
    public static final Boolean isEmulator() {
        String cpuModel = DeviceUtils.getCPUModelStrictly();
        //  intel: Genuine Intel, Intel(R) Core(TM) i7-M640
        String abi = retrieveDeviceAbi();
        if (TextUtils.isEmpty(cpuModel)) {
            cpuModel = DeviceUtils.getCPUModel();
        }

        if (TextUtils.isEmpty(cpuModel)) {
            return false;
        }

        for (String pattern : emulatorCpuPatterns) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(cpuModel);
            if (m.matches()) {
                return true;
            }
        }

        String modelName = Build.MODEL;
        for (String model : emulatorModelNames) {
            if (model.equalsIgnoreCase(modelName)) {
                return true;
            }
        }


        if (TextUtils.isEmpty(abi)) {
            return false;
        }
        // Both "x86" and "x86_64" contain this text.
        if (abi.contains("x86")) {
            return true;
        }
        return false;
    }

    /**
     * 检测华为鸿蒙OS
     *
     * @return boolean
     */
    public static boolean isHarmonyOS() {
        // Loads a vendor build class by reflection and calls its static getOsBrand. The receiver
        // passed to invoke is ignored for a static method. A missing class or any other failure
        // returns false.
        try {
            final Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            final Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equals(osBrand);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Prefers ro.product.cpu.abi and falls back to the first entry of ro.product.cpu.abilist. Both
     * values are trimmed and lower-cased.
     */
    public static final String retrieveDeviceAbi() {
        String abi = getDeviceAbi();
        if (abi == null) {
            List<String> abiList = getDeviceAbiList();
            if (abiList != null && !abiList.isEmpty()) {
                abi = abiList.get(0);
            }
        }
        return abi;
    }

    public static final String getDeviceAbi() {
        String abi = PropertyReader.getProperty("ro.product.cpu.abi");
        return abi != null ? abi.trim().toLowerCase() : null;
    }

    /**
     * Splits the comma-separated list and trims and lower-cases each entry. Returns null when the
     * property is null; an empty property gives a one-element list holding "".
     */
    public static final List<String> getDeviceAbiList() {
        String abilist = PropertyReader.getProperty("ro.product.cpu.abilist");
        if (abilist != null) {
            String[] sublist = abilist.split(",");
            if (sublist != null && sublist.length > 0) {
                List<String> abiList = new ArrayList<String>();
                for (String abi : sublist) {
                    if (abi != null) {
                        abiList.add(abi.trim().toLowerCase());
                    }
                }
                return abiList;
            }
        }
        return null;
    }

    /**
     * Reads system properties by running getprop as a child process.
     */
    public static final class PropertyReader {
        /**
         * Each call runs a full getprop dump through a shell, parses it into a new map, and looks
         * up the property there. If the dump yields no entries, it returns null without falling
         * back. If the key is absent, it asks execGetProp for that single property instead.
         */
        public static String getProperty(String property) {
            Map<String, String> emulator_props = new HashMap<>();
            {
                String shellPath = "/system/bin/sh";
                File f = new File(shellPath);
                // Falls back to "sh", which is resolved through the PATH when run.
                if (!f.exists() || !f.canExecute()) {
                    shellPath = "sh";
                }
                // Parses dump lines. For example, "[ro.product.cpu.abi]: [arm64-v8a]" gives the
                // key ro.product.cpu.abi and the value arm64-v8a. An empty value is allowed.
                Pattern pattern = Pattern.compile("\\[(.+)\\]: \\[(.*)\\]");
                try {
                    Process process = Runtime.getRuntime().exec(new String[]{shellPath, "-c", "getprop"});
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.find()) {
                            String key = matcher.group(1);
                            String value = matcher.group(2);
                            if (key != null && value != null) {
                                emulator_props.put(key.trim(), value.trim());
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (emulator_props.size() > 0) {
                String value = null;
                if (emulator_props.containsKey(property)) {
                    value = emulator_props.get(property);
                } else {
                    value = execGetProp(property);
                    if (value != null) {
                        value = value.trim();
                        emulator_props.put(property, value);
                    }
                }
                return value;
            }
            return null;
        }

        /**
         * Runs the getprop binary at getpropPath with one property name and returns the first
         * output line, or null if the process cannot start or read. The reader is closed and the
         * process is destroyed on every path.
         */
        public static String execGetProp(String property) {
            BufferedReader reader = null;
            Process process = null;
            String ret = null;
            try {
                ProcessBuilder pb = new ProcessBuilder();
                pb.command(new String[]{getGetpropPath(), property});
                // Error output shares the same stream, so the first line is returned whichever
                // stream wrote it.
                pb.redirectErrorStream(true);
                process = pb.start();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                ret = reader.readLine();
            } catch (Exception e) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
                if (process != null) {
                    process.destroy();
                }
            }
            return ret;
        }
    }

    /**
     * getAvailableRAM获取可用 运行内存
     *
     * @param context
     * @return String
     */
    public static String getAvailableRAM(Context context) {
        // Returns the available memory formatted for display by Formatter. The context must be
        // non-null.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memoryInfo);
        return Formatter.formatFileSize(context, memoryInfo.availMem);
    }

    /**
     * 获取 运行内存
     *
     * @param context
     * @return String
     */
    public static String getTotalRAM(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memoryInfo);
        long availTotalMemory = 0;
        // totalMem is read only when the API level is at least JELLY_BEAN; on older versions the
        // method formats zero.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            availTotalMemory = memoryInfo.totalMem;
        }
        return Formatter.formatFileSize(context, availTotalMemory);
    }

    /**
     * 异步获取安装来源 referrer，结果通过 callback 返回
     *
     * @param context ;
     * @return void
     */
    public static void getInstallReferrer(final Context context, final ReferrerCallback callback) {
        // The callback runs synchronously when a non-empty referrer is stored, and otherwise later
        // from the client listener. The callback is called only for an OK response with non-null
        // details; other response codes just log.
        if (context == null || callback == null) {
            // 有一个为空即返回
            LLog.d("DeviceUtil", "getInstallReferrer context or callback is null");
            return;
        }
        // 优先读去sp中是否已存储
        final SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + ".device_info", Context.MODE_PRIVATE);
        // An empty stored referrer does not count as cached and triggers a fresh lookup.
        if (prefs.contains("install_referrer")) {
            String referrer = prefs.getString("install_referrer", null);
            if (!TextUtils.isEmpty(referrer)) {
                LLog.d("DeviceUtil", "getInstallReferrer sp contains install referrer");
                callback.onReferrerReceived(referrer);
                return;
            }
        }

        // 初始化 InstallReferrerClient
        try {
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            LLog.d("DeviceUtil", "getInstallReferrer OK");
                            // 链接成功
                            try {
                                ReferrerDetails client_referrer = client.getInstallReferrer();
                                if (client_referrer != null) {
                                    // 获取到referrer的内容回调
                                    String referrer = client_referrer.getInstallReferrer();
                                    // The callback runs before the value is saved. Later calls
                                    // read the saved referrer and skip the client, and the
                                    // connection is closed after the save.
                                    callback.onReferrerReceived(referrer);
                                    // 将referrer信息存储到prefs中，后续调用同样回调
                                    prefs.edit().putString("install_referrer", referrer).commit();
                                    // 释放资源
                                    client.endConnection();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            LLog.d("DeviceUtil", "getInstallReferrer not support or unavailable");
                            // API 对当前应用不可用
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // 连接失败
                            LLog.d("DeviceUtil", "getInstallReferrer not support or unavailable");
                            break;
                        default:
                            // 其他返回码
                            LLog.d("DeviceUtil", "getInstallReferrer default");
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // 断开连接回调
                    LLog.d("DeviceUtil", "getInstallReferrer onInstallReferrerServiceDisconnected");
                }
            });
        } catch (Exception e) {
            LLog.d("DeviceUtil", "getInstallReferrer exception");
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the advertising info cannot be fetched.
     */
    public static final boolean isLimitAdTrackingEnabled(Context context) {
        AdvertisingHelper.AdvertisingInfo advertisingInfo = null;
        try {
            advertisingInfo = AdvertisingHelper.fetchAdInfo(context);
        } catch (Exception e) {
            e.printStackTrace();
            advertisingInfo = null;
        }
        if (advertisingInfo != null) {
            return advertisingInfo.isLimitAdTracking();
        }
        return false;
    }

    /**
     * Fetches the advertising ID directly, with no cache. Returns it trimmed, or null on failure
     * or when the ID is missing.
     */
    public final static String getGoogleAdIdInstantly(Context context) {
        AdvertisingHelper.AdvertisingInfo advertisingInfo = null;
        try {
            advertisingInfo = AdvertisingHelper.fetchAdInfo(context);
        } catch (Exception e) {
            e.printStackTrace();
            advertisingInfo = null;
        }
        if (advertisingInfo != null) {
            String id = advertisingInfo.getAdId();
            if (id != null) {
                return id.trim();
            }
        }

        return null;
    }

    /**
     * Sets the flag that getOddDeviceCompatUniqueId requires before it returns an ID. commit
     * writes it synchronously.
     */
    public static final void setStatusToOddDevice(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(BroadcastActions.PrefKeys.ODD_DEVICE_KEY, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("is_odd_device", true).commit();
    }


    /**
     * In the main process, the package name comes from LilithSDK's config. In other processes, it
     * comes from the SdkRuntime app config. Returns "" for a null context or if either lookup
     * throws.
     */
    public static String getCbtPackageName(Context context) {
        try {
            if (context != null) {
                return (LilithSDK.getInstance().isMainProcess()
                        ? LilithSDK.getInstance().getConfigParmsInfo()
                        : SdkRuntime.getInstance().getAppConfig()).getPackName();
            }
        } catch (Exception e) {

        }
        return "";
    }
}
