/*
 * Process-wide store of app configuration strings: SlsInitializer.init writes them before its
 * first request, and fetchRemoteConfig later reads the app id and environment id back. The fields
 * are plain and unsynchronized, so whether another thread sees a write depends on other ordering,
 * such as the hand-off to an executor.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;

public class AppConfigHolder {
    private static volatile AppConfigHolder instance;
    private String appSecret = "";
    private String version = "";
    private String sessionKey = "";
    private String appFlavor = "";
    private String appId = "";
    private String envId = "";
    private String appToken = "";

    /**
     * Double-checked locking: the volatile instance field lets the unlocked first check see a
     * fully built object, and the second check inside the lock stops two racing threads from each
     * creating one.
     */
    public static AppConfigHolder getInstance() {
        if (instance == null) {
            synchronized (AppConfigHolder.class) {
                if (instance == null) {
                    instance = new AppConfigHolder();
                }
            }
        }
        return instance;
    }
    private AppConfigHolder() {}
    private static Context appContext;

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * Setters keep the value exactly as given, null included, with no validation.
     */
    public void setAppSecret(String secret) {
        this.appSecret = secret;
    }

    public String getAppSecret() {
        return this.appSecret;
    }

    public void setAppFlavor(String flavor) {
        this.appFlavor = flavor;
    }

    public String getAppFlavor() {
        return this.appFlavor;
    }

    public void setSessionKey(String key) {
        this.sessionKey = key;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public void setAppId(String id) {
        this.appId = id;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppToken(String token) {
        this.appToken = token;
    }

    public String getAppToken() {
        return this.appToken;
    }

    public void setEnvId(String id) {
        this.envId = id;
    }

    public String getEnvId() {
        return this.envId;
    }
}
