/*
 * Re-fetches the remote config on a fixed period equal to the server-reported expiration seconds,
 * by running SlsInitializer.fetchConfigAsync on a single-thread scheduled executor; each call
 * replaces any earlier schedule.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;

import com.galnotra.sdk.logalihelper.base.SLSCallbackInfo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 按过期秒数周期性更新Config token
 */
public class ConfigRefreshScheduler {
    private static volatile ConfigRefreshScheduler instance;

    public static ConfigRefreshScheduler getInstance() {
        if (instance == null) {
            synchronized (ConfigRefreshScheduler.class) {
                if (instance == null) {
                    instance = new ConfigRefreshScheduler();
                }
            }
        }
        return instance;
    }
    private ConfigRefreshScheduler() {}

    private ScheduledExecutorService refreshScheduler = null;

    public void scheduleRefresh(final Context context, SLSCallbackInfo response, String accessKeySecret) {
        if (response == null) {
            return;
        }
        // The same value is the initial delay and the period, so with 3600 the first refresh runs
        // an hour after scheduling and then hourly; scheduleAtFixedRate throws
        // IllegalArgumentException for a zero or negative period.
        long delaySeconds =  Long.valueOf(response.getExpiration_seconds());

        // Shutting down the previous executor stops its pending periodic runs, so repeated
        // successful inits leave only one refresh loop running.
        if( refreshScheduler != null ) {
            refreshScheduler.shutdown();
            refreshScheduler = null;
        }
        refreshScheduler = Executors.newScheduledThreadPool(1);
        refreshScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    SlsInitializer.getInstance().fetchConfigAsync(context);
                }
            }
        }, delaySeconds, delaySeconds, TimeUnit.SECONDS);
    }
}
