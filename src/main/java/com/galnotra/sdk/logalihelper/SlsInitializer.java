/*
 * Starts the logging SDK and keeps its server-issued config fresh. init stores app settings in the
 * shared holders, signs a parameter map and posts it to the token URL; a parsed response
 * initializes the logging client, reports the install and schedules refreshes, while a failure
 * initializes the client with null. Each refresh calls fetchConfigAsync, which runs
 * fetchRemoteConfig on the primary pool to post either the stored uid and token or the cached init
 * parameters, then passes the reply to refreshConfigToken.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.galnotra.sdk.logalihelper.base.SLSCallbackInfo;
import com.galnotra.sdk.logalihelper.helper.LogConfigSettingHelper;
import com.galnotra.sdk.logalihelper.logInterface.HttpCallbackListener;
import com.galnotra.sdk.logalihelper.loggercenter.AliLogerLocalParmsCenter;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * SLS Initializer
 */
public class SlsInitializer {
    private static volatile SlsInitializer instance;
    /**
     * Copy of the signed init parameters, resent by fetchRemoteConfig while no app uid and token
     * are stored; written on the caller's thread in init and read on a pool thread.
     * ConcurrentHashMap rejects null values, so every value init puts in params must be non-null
     * or putAll throws NullPointerException before the request is sent.
     */
    private ConcurrentHashMap<String, Object> tempParams = new ConcurrentHashMap<>();

    public static SlsInitializer getInstance() {
        if (instance == null) {
            synchronized (SlsInitializer.class) {
                if (instance == null) {
                    instance = new SlsInitializer();
                }
            }
        }
        return instance;
    }
    private SlsInitializer() {}

    private void fetchRemoteConfig(Context context) {
        String appUid = AliLogerLocalParmsCenter.getInstance().getAppUid();
        String appToken = AliLogerLocalParmsCenter.getInstance().getAppToken();
        String appId = AppConfigHolder.getInstance().getAppId();

        HashMap<String, Object> postParams = new HashMap<>();

        String tokenUrl = SlsSigner.getInstance().getTokenUrl();
        // TextUtils.isEmpty treats null and "" alike; only when both uid and token are set are
        // they sent with the app id, otherwise the cached init parameters, with their original
        // sign and nonce_str, are reused.
        if( !TextUtils.isEmpty(appUid) && !TextUtils.isEmpty(appToken) ) {
            postParams.put("app_id", appId);
            postParams.put("app_uid", appUid);
            postParams.put("app_token", appToken);
        } else {
            if(tempParams != null ) {
                postParams.putAll(tempParams);
                System.out.println("=== get tempConcurrentHashMap ==== ");
            }
        }
        // env_id always comes from the holder last, overriding any copy in the cached parameters.
        postParams.put("env_id", AppConfigHolder.getInstance().getEnvId());
        VolleyHttpHelper.getInstance().postJson(context,tokenUrl, postParams, new HttpCallbackListener() {
            @Override
            public void initFail() {
                System.out.println("=== slsCallbackInfo initFail ===");
            }
            @Override
            public void initSuccess(JSONObject obj) {
                // A parse failure is printed and swallowed, so refreshConfigToken is not called
                // and the caller hears nothing; transport failures are only logged.
                try {
                    SLSCallbackInfo callbackInfo = new Gson().fromJson(String.valueOf(obj), SLSCallbackInfo.class);
                    AliLogerLocalParmsCenter.getInstance().refreshConfigToken(callbackInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void fetchConfigAsync(Context context) {
        // Clears the executor's stopped flag first so that, after a shutdownExecutors, a
        // submission rejected by a busy pool is still forwarded to the backup thread rather than
        // dropped.
        LogExecutorManager.getInstance().resumeAccepting();
        LogExecutorManager.getInstance().getPrimaryExecutor().execute(new Runnable() {
            @Override
            public void run() {
                fetchRemoteConfig(context);
            }
        });
    }

    /**
     * The holders and token URL are filled before the request because the success path, the
     * scheduled refreshes and fetchRemoteConfig read them back.
     */
    public void init(final Context context, String tokenUrl, final String envId, final String appId,
                     final String channelId, final String appSecret, String lang,
                     String version, String appToken, String appFlavor, boolean isDebug
    ) {
        ContextHolder.getInstance().setContext(context);
        LogConfigSettingHelper.getInstance().setDebug(isDebug);
        // Session id is a random id followed by the current time in milliseconds.
        LogConfigSettingHelper.getInstance().setLogSessionId(AliLogUtils.generateRandomId() + System.currentTimeMillis());
        AppConfigHolder.getInstance().setAppSecret(appSecret);
        AppConfigHolder.getInstance().setAppFlavor(appFlavor);
        AppConfigHolder.getInstance().setAppId(appId);
        AppConfigHolder.getInstance().setAppToken(appToken);
        AppConfigHolder.getInstance().setEnvId(envId);
        SlsSigner.getInstance().setTokenUrl(tokenUrl);

        String nonceStr = AliLogUtils.generateRandomId();
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("os_type","1");
        params.put("channel_id", channelId);
        params.put("lang", lang);
        params.put("version", version);
        params.put("nonce_str", nonceStr);
        params.put("env_id", envId);

        // The signature is built from the same app id, channel, language, nonce, os type "1" and
        // version placed in params, plus the debug flag, and is sent uppercased, so those fields
        // and the sign must be changed together.
        String sign = SlsSigner.getInstance().buildSignature(appId, channelId, lang, nonceStr,
                "1", version, LogConfigSettingHelper.getInstance().isDebug());
        params.put("sign", sign.toUpperCase());

        AppConfigHolder.getInstance().setVersion(String.valueOf(version));
        if(tempParams != null ) {
            tempParams.clear();
            tempParams.putAll(params);
        }
        VolleyHttpHelper.getInstance().postJson(context, SlsSigner.getInstance().getTokenUrl(),
                params, new HttpCallbackListener() {
                    @Override
                    public void initFail() {
                        System.out.println("=== slsCallbackInfo initFail 1===");
                        // On a transport failure the logging client is still initialized, with
                        // null in place of the server config.
                        try {
                            AliLogerLocalParmsCenter.getInstance().initInteriorDycClient(context, appSecret, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void initSuccess(JSONObject obj) {
                        SLSCallbackInfo callbackInfo = null;
                        try {
                            callbackInfo = new Gson().fromJson(String.valueOf(obj), SLSCallbackInfo.class);
                            if (callbackInfo != null) {
                                AliLogerLocalParmsCenter.getInstance().initInteriorDycClient(context,
                                        appSecret, callbackInfo);
                                // Install reporting and the periodic refresh start only for a
                                // parsed, non-null response.
                                AliLogTrackInteriorManager.getInstance().reportInstall(context);
                                // The STS token expires after expiration_seconds, so it is fetched
                                // again at that period.
                                ConfigRefreshScheduler.getInstance().scheduleRefresh(context, callbackInfo, appSecret);
                                if (LogConfigSettingHelper.getInstance().isDebug()) {
                                    System.out.println("=== init call sucess === ");
                                    System.out.println("=== slsCallbackInfo ===" + callbackInfo.toString());
                                }
                            } else {
                                AliLogerLocalParmsCenter.getInstance().initInteriorDycClient(context, appSecret, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The null-config fallback runs only if parsing itself failed; if
                            // parsing succeeded and a later step threw, the client is not
                            // initialized a second time.
                            if (callbackInfo == null) {
                                try {
                                    AliLogerLocalParmsCenter.getInstance().initInteriorDycClient(context, appSecret, null);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }
}
