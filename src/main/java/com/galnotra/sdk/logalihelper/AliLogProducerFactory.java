/*
 * Builds the common fields that go on every log record sent through the Aliyun SLS Android
 * producer. A lazily created singleton caches per-device values: collectDeviceInfo fills them from
 * a Context and returns a map of device and app properties, and buildLog later copies them, with
 * per-player identifiers, into a new Log. buildLog therefore depends on collectDeviceInfo having
 * run first. Extra report and install arguments come from a listener taken from
 * AliLogerLocalParmsCenter. They are copied into fresh maps, so changes to a returned map never
 * reach the listener's own map.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.sls.android.producer.Log;
import com.galnotra.sdk.logalihelper.helper.LogConfigSettingHelper;
import com.galnotra.sdk.logalihelper.logInterface.LogAliProcessListener;
import com.galnotra.sdk.logalihelper.loggercenter.AliLogerLocalParmsCenter;

import java.util.HashMap;
import java.util.Map;

public class AliLogProducerFactory {
    /**
     * Static and shared by every caller; it is written only by setChannel and read only by
     * getChannel.
     */
    private static String channel = "";
    /**
     * Volatile is what makes the double-checked locking in getInstance work: without it, another
     * thread could see a non-null reference to an object that is not yet fully built.
     */
    private static volatile AliLogProducerFactory instance;
    /**
     * Assigned only while instance is still null, so the listener is the one the center held at
     * first use; a listener registered later is not seen by getLlhReportArgs or getInstallArgs.
     */
    private static LogAliProcessListener processListener;
    /**
     * Static and filled from a string resource by collectDeviceInfo; until then getSdkVersion
     * returns "".
     */
    private static String sdkVersion = "";
    /**
     * The instance fields start as "" rather than null, so a buildLog call made before
     * collectDeviceInfo writes empty values instead of nulls for these fields.
     */
    private String androidId = "";
    /**
     * Null until collectDeviceInfo stores a non-null Context; buildLog passes it to DeviceInfo for
     * the network type.
     */
    private Context context;
    private String cpuMode = "";
    private String drmId = "";

    private AliLogProducerFactory() {
    }

    public static AliLogProducerFactory getInstance() {
        if (instance == null) {
            // This runs before the lock, so threads that race on the first call may each assign
            // processListener, each reading from the same center.
            processListener = AliLogerLocalParmsCenter.getInstance().getmLogProcessListener();
            synchronized (AliLogProducerFactory.class) {
                if (instance == null) {
                    instance = new AliLogProducerFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a new map on every call; it is empty when there is no listener or when the listener
     * returns null.
     */
    public Map<String, String> getLlhReportArgs() {
        Map<String, String> extra = new HashMap();
        if (processListener != null) {
            Map<String, String> args = processListener.buildingLLHReportArgs();
            if (args != null) {
                extra.putAll(args);
            }
        }
        return extra;
    }

    /**
     * Every value is taken from state cached by collectDeviceInfo or AppConfigHolder, so call
     * collectDeviceInfo before this. A null or empty openId, roleId or server becomes "", e.g.
     * buildLog(null, "r1", "") stores open_id="", role_id="r1", server_id="".
     */
    public Log buildLog(String openId, String roleId, String server) {
        Log log = new Log();
        log.putContent("android_id", getInstance().getAndroidId());
        log.putContent("app_id", AppConfigHolder.getInstance().getAppId());
        log.putContent("sdk_version", getInstance().getSdkVersion());
        log.putContent("adid", AppConfigHolder.getInstance().getSessionKey());
        log.putContent("open_id", TextUtils.isEmpty(openId) ? "" : openId);
        log.putContent("role_id", TextUtils.isEmpty(roleId) ? "" : roleId);
        log.putContent("server_id", TextUtils.isEmpty(server) ? "" : server);
        log.putContent("net_type", DeviceInfo.getNetworkType(this.context));
        log.putContent("cpu_mode", getInstance().getCpuMode());
        // Reads the field directly, while the lines above go through getInstance(); both refer to
        // the same singleton.
        log.putContent("drm_id", this.drmId);
        return log;
    }

    /**
     * A null context returns an empty map and leaves all cached state unchanged. Otherwise,
     * besides building the map, it stores the context and refreshes cpuMode, androidId, sdkVersion
     * and drmId, which buildLog reads later.
     */
    public Map<String, String> collectDeviceInfo(Context context) {
        Map<String, String> map = new HashMap();
        if (context == null) {
            return map;
        }
        this.context = context;
        map.put("device_brand", DeviceInfo.getBrand());
        // The carrier, device type and subscriber lookups are each called twice, once for the null
        // test and once for the value; a null result is stored as "".
        map.put("device_carrier", DeviceInfo.getNetworkOperatorName2(context) == null ? "" : DeviceInfo.getNetworkOperatorName2(context));
        map.put("device_type", DeviceInfo.getDeviceType(context) == null ? "" : DeviceInfo.getDeviceType(context));
        map.put("app_version", DeviceInfo.getVersionName(context) + "");
        map.put("mac_address", DeviceInfo.getMacAddress(context));
        String imei = DeviceInfo.getImei(context);
        map.put("imei", imei == null ? "" : imei);
        map.put("imsi", DeviceInfo.getSubscriberId2(context) == null ? "" : DeviceInfo.getSubscriberId2(context));
        map.put("game_id", AppConfigHolder.getInstance().getAppSecret());
        map.put("package_name", AppConfigHolder.getInstance().getAppFlavor());
        // These four keys are always present with empty values.
        map.put("idfa", "");
        map.put("idfv", "");
        map.put("real_idfa", "");
        map.put("seq_id", "");
        map.put("google_aid", DeviceInfo.getGoogleAid(context));
        map.put("os_type", DeviceInfo.getOsType());
        map.put("os_version", DeviceInfo.getOsVersion());
        // os_name is filled from the same getOsType call as os_type, so both keys carry the same
        // value.
        map.put("os_name", DeviceInfo.getOsType());
        map.put("device_model", DeviceInfo.getModel());
        map.put("language", DeviceInfo.getLanguage(context));
        map.put("channel_id", AppConfigHolder.getInstance().getAppToken());
        map.put("device_abi", AliLogUtils.getDeviceAbi());
        map.put("device_memory", DeviceInfo.getAvailMemory(context) + "");
        map.put("device_ram", AliLogUtils.getTotalMemory(context));
        map.put("logger_sdk_version", AliLogUtils.getResourceString(context, "ali_logger_sdk_version_name", ""));
        map.put("log_session_id", LogConfigSettingHelper.getInstance().getLogSessionId());
        map.put("device_name", DeviceInfo.getBrand2());
        map.put("cpu_core_number", DeviceInfo.getCpuCoreCount());
        map.put("cpu_max_freq", DeviceInfo.getCpuMaxFreq());
        map.put("resolution", DeviceInfo.getScreenResolution(context));
        map.put("density_dpi", DeviceInfo.getDensityDpi(context));
        // Overwrites any value given earlier through setCpuMode.
        this.cpuMode = DeviceInfo.getHardware();
        this.androidId = DeviceInfo.getAndroidId(context);
        sdkVersion = AliLogUtils.getResourceString(context, "lilith_sdk_version_name", "");
        // Computed on every call; it is "" when the DRM lookup fails or the API level is below 18.
        this.drmId = AliLogUtils.getDrmId();
        return map;
    }

    public void setChannel(String channel) {
        AliLogProducerFactory.channel = channel;
    }

    /**
     * Works the same way as getLlhReportArgs, using the listener's install arguments instead.
     */
    public Map<String, String> getInstallArgs() {
        Map<String, String> args = new HashMap();
        if (processListener != null) {
            Map<String, String> installArgs = processListener.buildingInstallArgs();
            if (installArgs != null) {
                args.putAll(installArgs);
            }
        }
        return args;
    }

    /**
     * The value lasts only until the next collectDeviceInfo call, which replaces it with
     * DeviceInfo.getHardware().
     */
    public void setCpuMode(String cpuMode) {
        this.cpuMode = cpuMode;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getAndroidId() {
        return this.androidId;
    }

    public String getChannel() {
        return channel;
    }

    public String getCpuMode() {
        return this.cpuMode;
    }
}
