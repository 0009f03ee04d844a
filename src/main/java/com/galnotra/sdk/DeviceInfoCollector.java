/*
 * Gathers app, SDK and device attributes into string maps that serve as request parameters. The
 * constructor starts a background thread that fills appVersion, sdkVersion and osVersion through
 * the static setters. addCommonParams later reads those fields, so any key whose field is still
 * null at that moment is left out. addCommonParams also reloads the app identifiers from
 * SdkRuntime's app config and re-reads the device identifiers on every call, while
 * addMinimalParams writes only app_id, os_type and lang. The two static Async methods need no
 * instance: each fills the caller's map on a new thread and then runs the callback on that same
 * thread.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.Map;

public class DeviceInfoCollector {

    /**
     * These public fields stay null until they are filled: the identifiers by loadAppIds and
     * addCommonParams, and the three version fields by the constructor's thread.
     */
    public String androidId;
    public String googleAdId;
    public String deviceModel;
    public String deviceAbi;
    public String osVersion;
    public String gameId;
    public String appId;
    public String channelId;
    public String appVersion;
    public String sdkVersion;
    public String packName;
    public String osType = "android";

    /**
     * Returns at once while the version lookups run on their own thread, so a collector used right
     * after construction may not yet carry app_version, sdk_version or os_version.
     */
    public DeviceInfoCollector(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                setAppVersion(DeviceInfoCollector.this, AppUtils.getVersionName(context));
                setSdkVersion(DeviceInfoCollector.this, AppUtils.getSDKVersionName(context));
                setOsVersion(DeviceInfoCollector.this, DeviceUtils.getOSVersion());
            }
        }).start();
    }

    /**
     * Reads the four identifiers from the current app config on each call, so the next parameter
     * map reflects a config change.
     */
    private void loadAppIds() {
        appId = SdkRuntime.getInstance().getAppConfig().getAppId();
        gameId = SdkRuntime.getInstance().getAppConfig().getGameId();
        channelId = SdkRuntime.getInstance().getAppConfig().getChannelId();
        packName = SdkRuntime.getInstance().getAppConfig().getPackName();
    }

    /**
     * Adds every non-empty attribute to params and overwrites the keys it writes, except lang. It
     * then passes the map to SdkRuntime.putAppInfo and runs callback synchronously on the caller's
     * thread. Null or empty values are skipped, so a missing key means the value was unavailable.
     */
    public void addCommonParams(Map<String, String> params, Runnable callback) {
        loadAppIds();
        params.put("os_type", osType);

        if (!TextUtils.isEmpty(channelId)) {
            params.put("channel_id", channelId);
        }

        // Device identifiers are re-read on every call and stored back into the public fields.
        androidId = DeviceUtils.getAndroidId(SdkRuntime.getInstance().getContext());
        googleAdId = DeviceUtils.getGoogleAdId(SdkRuntime.getInstance().getContext());
        deviceAbi = DeviceUtils.retrieveDeviceAbi();
        deviceModel = DeviceUtils.getDeviceModel();

        String envId = SdkRuntime.getInstance().getParkWayKey();
        if (!TextUtils.isEmpty(envId)) {
            params.put("env_id", envId);
        }

        if (!TextUtils.isEmpty(androidId)) {
            params.put("android_id", androidId);
        }

        if (!TextUtils.isEmpty(googleAdId)) {
            params.put("google_aid", googleAdId);
        }

        if (!TextUtils.isEmpty(appVersion)) {
            params.put("app_version", appVersion);
        }

        if (!TextUtils.isEmpty(sdkVersion)) {
            params.put("sdk_version", sdkVersion);
        }

        if (!TextUtils.isEmpty(osVersion)) {
            params.put("os_version", osVersion);
        }

        if (!TextUtils.isEmpty(deviceModel)) {
            params.put("device_model", deviceModel);
        }

        if (!TextUtils.isEmpty(deviceAbi)) {
            params.put("device_abi", deviceAbi);
        }

        if (!TextUtils.isEmpty(appId)) {
            params.put("app_id", appId);
        }

        if (!TextUtils.isEmpty(gameId)) {
            params.put("game_id", gameId);
        }

        // lang is filled in only when the caller has not set it, so a language supplied by the
        // caller wins; the + "" turns the looked-up code into a String.
        if (!params.containsKey("lang")) {
            params.put("lang", DeviceUtils.getLilithLanguageCode(AppUtils.getAppLocale(SdkRuntime.getInstance().getContext())) + "");
        }

        if (!TextUtils.isEmpty(packName)) {
            params.put("pack_name", packName);
        }

        // Runs after the map is filled and before the callback, so the callback sees whatever
        // putAppInfo adds.
        SdkRuntime.getInstance().putAppInfo(params);

        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Writes only app_id (when configured), os_type and, if absent, lang, then runs callback
     * synchronously. Unlike addCommonParams, it reads no device identifiers and skips putAppInfo.
     */
    public void addMinimalParams(Map<String, String> params, Runnable callback) {
        loadAppIds();

        if (!TextUtils.isEmpty(appId)) {
            params.put("app_id", appId);
        }
        params.put("os_type", "android");
        if (!params.containsKey("lang")) {
            params.put("lang", DeviceUtils.getLilithLanguageCode(AppUtils.getAppLocale(SdkRuntime.getInstance().getContext())) + "");
        }

        if (callback != null) {
            callback.run();
        }
    }

    /**
     * The map is written on the new thread, so callers should read it only from or after the
     * callback. With a null params nothing is written, but callback still runs. With a null
     * context only os_version, device_model and device_abi can be added, because the channel, ID,
     * os_type and version keys are written only inside the context check.
     */
    public static final void addDeviceInfoAsync(final Map<String, String> params, final Context context, final Runnable callback) {
        new Thread() {
            @Override
            public void run() {
                if (params != null) {
                    if (context != null) {
                        String channelId = SdkRuntime.getInstance().getAppConfig().getChannelId();
                        String androidId = DeviceUtils.getAndroidId(context);
                        String googleAdId = DeviceUtils.getGoogleAdId(context);
                        String appVersion = AppUtils.getVersionName(context);
                        String sdkVersion = AppUtils.getSDKVersionName(context);

                        if (!TextUtils.isEmpty(channelId)) {
                            params.put("channel_id", channelId);
                        }

                        if (!TextUtils.isEmpty(androidId)) {
                            params.put("android_id", androidId);
                        }

                        if (!TextUtils.isEmpty(googleAdId)) {
                            params.put("google_aid", googleAdId);
                        }

                        params.put("os_type", "android");

                        if (!TextUtils.isEmpty(appVersion)) {
                            params.put("app_version", appVersion);
                        }

                        if (!TextUtils.isEmpty(sdkVersion)) {
                            params.put("sdk_version", sdkVersion);
                        }
                    }

                    String osVersion = DeviceUtils.getOSVersion();
                    String deviceModel = DeviceUtils.getDeviceModel();

                    if (!TextUtils.isEmpty(osVersion)) {
                        params.put("os_version", osVersion);
                    }

                    if (!TextUtils.isEmpty(deviceModel)) {
                        params.put("device_model", deviceModel);
                    }

                    String deviceAbi = DeviceUtils.retrieveDeviceAbi();
                    if (!TextUtils.isEmpty(deviceAbi)) {
                        params.put("device_abi", deviceAbi);
                    }
                }

                if (callback != null) {
                    callback.run();
                }
            }
        }.start();
    }

    /**
     * Sets lang unconditionally, replacing any value the caller set. It uses the top activity's
     * locale when one exists and the runtime's application context otherwise; context is only
     * checked for null. The top activity is fetched on the calling thread before the worker
     * starts. If that lookup or the thread start throws, the exception is printed and callback
     * never runs.
     */
    public static final void addLocaleParamAsync(final Map<String, String> params, final Context context, final Runnable callback) {
        try {
            final Activity topActivity = SdkRuntime.getInstance().getCallbackCenter().getTopActivity();
            new Thread() {
                @Override
                public void run() {
                    if (params != null && context != null) {
                        if (topActivity != null) {
                            LLog.d("HandlerHelper", "Use TopActivity " + DeviceUtils.getLilithLanguageCode(AppUtils.getAppLocale(topActivity)));
                            params.put("lang", DeviceUtils.getLilithLanguageCode(AppUtils.getAppLocale(topActivity)) + "");
                        } else {
                            LLog.d("HandlerHelper", "Use ApplicationContext " + DeviceUtils.getLilithLanguageCode(AppUtils.getAppLocale(SdkRuntime.getInstance().getContext())));
                            params.put("lang", DeviceUtils.getLilithLanguageCode(AppUtils.getAppLocale(SdkRuntime.getInstance().getContext())) + "");
                        }
                    }

                    if (callback != null) {
                        callback.run();
                    }
                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each static setter stores the value in the given collector and returns it unchanged, which
     * is how the constructor's thread assigns fields on the outer instance.
     */
    public static String setAppVersion(DeviceInfoCollector collector, String appVersion) {
        collector.appVersion = appVersion;
        return appVersion;
    }

    public static String setSdkVersion(DeviceInfoCollector collector, String sdkVersion) {
        collector.sdkVersion = sdkVersion;
        return sdkVersion;
    }

    public static String setOsVersion(DeviceInfoCollector collector, String osVersion) {
        collector.osVersion = osVersion;
        return osVersion;
    }
}
