/*
 * Starts and stops log collection through one lazily created shared instance. Init passes every
 * argument unchanged to SlsInitializer, and uninit shuts down the executors held by
 * LogExecutorManager.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;

public class AliLogApplication {

    private AliLogApplication() {
    }

    private static AliLogApplication instance;

    public static AliLogApplication getInstance() {
        if (instance == null) {
            synchronized (AliLogApplication.class) {
                if (instance == null) {
                    instance = new AliLogApplication();
                }
            }
        }
        return instance;
    }

    /**
     * 日志收集模块的初始化
     */
    public void loggerSDKInit(Context mContext,
                              String projectKey,
                              String endPoint,
                              String logstore,
                              String accessKeyId,
                              String accessKeySecret,
                              String securityToken,
                              String sdkVersion,
                              String projectId,
                              String sessionKey,
                              boolean isLog
    ) {
        // This class keeps no state of its own; every argument, isLog included, goes straight
        // through to SlsInitializer.init.
        SlsInitializer.getInstance().init(mContext, projectKey, endPoint, logstore, accessKeyId, accessKeySecret, securityToken, sdkVersion, projectId, sessionKey, isLog);
    }

    /**
     * 反初始化
     */
    public void loggerUnInit() {
        // Only the executors are shut down here. Nothing in this class is reset, so getInstance
        // keeps returning the same object afterwards.
        LogExecutorManager.getInstance().shutdownExecutors();
    }

}
