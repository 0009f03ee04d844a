/*
 * Connects the Adjust attribution SDK to the reporter framework. onCreateInSdkProcess builds an
 * AdjustConfig from the app config and starts Adjust. It then starts two one-second polling timers
 * that fill shared fields once an Adjust attribution and a stored Firebase id become available.
 * report and reportWithRevenue turn an event name, an Adjust event token and extra pairs into an
 * AdjustEvent, and wrapEvent appends the device fields captured during setup, so setup must run
 * before events carry them. The pause, resume and state hooks forward to Adjust's lifecycle and
 * deep-link calls.
 */
package com.galnotra.sdk.base.report.adjust;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.ReferrerCallback;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.logalihelper.AliLogTrackInteriorManager;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AdjustReporter extends BaseReporter {
    /**
     * Adjust event token for registration, read from the reporter center during setup;
     * reportRegister does nothing while it is null.
     */
    public String mRegisterToken;

    public String mAndroidId;
    public String mMacAddress;
    public String mFirebaseId;
    /**
     * Written both by the attribution listener and by the polling timer's thread.
     */
    public String mAdId;
    /**
     * Used only by the attribution poll, whose task cancels it.
     */
    public Timer timer;

    /**
     * Android id and MAC address are always added, the Firebase id only once it is non-empty; a
     * null event is ignored.
     */
    private void wrapEvent(AdjustEvent event) {
        if (event == null) {
            return;
        }

        event.addCallbackParameter("android_id", mAndroidId);
        event.addCallbackParameter("mac_address", mMacAddress);
        if (!TextUtils.isEmpty(mFirebaseId)) {
            event.addCallbackParameter("app_instance_id",mFirebaseId);
        }
        LLog.d("adjustreport","wrapEvent mFirebaseId=="+mFirebaseId);
    }

    @Override
    public void onCreateInMainProcess() {

    }

    @Override
    public void onCreateInSdkProcess() {
        // Returning here leaves every device field null and Adjust never created.
        final Application app = LilithSDK.getInstance().getApplication();
        if (app == null) {
            return;
        }
        boolean isIndia = SdkRuntime.getInstance().getAppConfig().isAdjustIndiaReport();
        String appToken = SdkRuntime.getInstance().getAppConfig().getAdjustAppToken();
        String env = SdkRuntime.getInstance().getAppConfig().isSDKDebug() ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        LLog.e("AdjustReporter", "appToken===" + appToken);

        // Registered before Adjust.onCreate; the referrer becomes a session callback parameter
        // only when it is non-null.
        DeviceUtils.getInstallReferrer(app, new ReferrerCallback() {
            @Override
            public void onReferrerReceived(String referrer) {
                if (referrer != null){
                    Adjust.addSessionCallbackParameter("dap_install_referrer", referrer);
                    LLog.d("DeviceUtil", "install = " + referrer);
                }
            }
        });

        AdjustConfig config = new AdjustConfig(app, appToken, env);
        config.setPreinstallTrackingEnabled(true);
        // Delays Adjust's first session by two seconds, so session parameters added after onCreate
        // below can still be part of it.
        config.setDelayStart(2);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                mAdId = attribution.adid;
            }
        });

        LLog.d("AdjustReporter", "isIndia===" + isIndia);
        if (isIndia) {
            config.setUrlStrategy(AdjustConfig.URL_STRATEGY_CHINA);
        }

        config.setLogLevel(LogLevel.ERROR);

        String secret = SdkRuntime.getInstance().getAppConfig().getAdjustAppSecret();
        if (!TextUtils.isEmpty(secret)) {
            // The secret is comma-separated and needs at least five parts; only the first five are
            // parsed, after trimming. If there are fewer parts, no secret is set. Any part that is
            // not a number throws NumberFormatException, which is caught, and again no secret is
            // set. For example, "1, 2, 3, 4, 5" sets 1, 2, 3, 4 and 5.
            String strArray[] = secret.split(",");
            if (strArray != null && strArray.length >= 5) {
                try {
                    config.setAppSecret(Long.parseLong(strArray[0].trim()), Long.parseLong(strArray[1].trim()), Long.parseLong(strArray[2].trim()), Long.parseLong(strArray[3].trim()), Long.parseLong(strArray[4].trim()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        this.mRegisterToken = SdkRuntime.getInstance().getReporterCenter().getRegisterToken();
        LLog.e("test","===== mRegisterToken "+mRegisterToken);
        // Called only after the config is complete; changes to config after this are not picked
        // up.
        Adjust.onCreate(config);

        timer = new Timer();
        TimerTask task = new TimerTask() {
            private long startTime = System.currentTimeMillis();

            @Override
            public void run() {
                // While no attribution exists, the task keeps polling and cancels itself only once
                // more than 60 seconds have passed since it was created, so about the 61st tick.
                if (Adjust.getAttribution() == null) {
                    if (System.currentTimeMillis() - startTime > 60*1000) {
                        timer.cancel();
                    }
                    return;
                } else {

                    // Prefers the adid from the listener and falls back to the one on the current
                    // attribution.
                    if(mAdId == null || mAdId.isEmpty()){
                        mAdId = Adjust.getAttribution().adid;
                    }

                    // Returning here skips the cancel below, so polling continues every second;
                    // the 60-second cutoff is not checked on this path.
                    if(mAdId == null){
                        return;
                    }
                    try {
                        LLog.d("test", "=== mAdId " + mAdId);
                        // Failures in reportExtraId are caught, and the timer is cancelled either
                        // way once a non-null adid exists.
                        AliLogTrackInteriorManager.getInstance().reportExtraId(app.getApplicationContext(), mAdId);
                    } catch (Exception e) {
                        Log.e("AdjustReporter", "=== 游戏调用上报时机可能在初始化之前 ===");
                        e.printStackTrace();
                    }
                }
                timer.cancel();
            }
        };

        // First run is immediate, then every 1000 ms.
        timer.schedule(task,0,1*1000);

        mAndroidId = DeviceUtils.getAndroidId(app);
        mMacAddress = DeviceUtils.getMacAddress(app);

        //start dap
        Map<String, String> dap = AppUtils.getDapInfo(app);
        // Without dap info, the three channel session parameters are never added.
        if(dap != null){
            Adjust.addSessionCallbackParameter("aos_channel", dap.get("aos_channel"));
            Adjust.addSessionCallbackParameter("aos_adid", dap.get("aos_adid"));
            Adjust.addSessionCallbackParameter("game_id", dap.get("game_id"));
        }

        // Needs its own timer because it has its own stop rules. The first run is after 1 s, then
        // every second. One tick reads firebase_id from shared preferences, and a later tick adds
        // it as a session parameter and cancels. For example, an id already stored is read at 1 s
        // and published at 2 s.
        Timer timerFirebase = new Timer();
        TimerTask taskFirebase = new TimerTask() {
            private long startTime = System.currentTimeMillis();

            @Override
            public void run() {
                if(TextUtils.isEmpty(mFirebaseId)){
                    SharedPreferences sharedPreferences = app.getSharedPreferences("lilith_fireBase_Token", 0);
                    mFirebaseId = sharedPreferences.getString("firebase_id", "");
                } else {
                    Adjust.addSessionCallbackParameter("app_instance_id", mFirebaseId);
                    LLog.d("adjustreport","timerTaskfirebase_id=="+ mFirebaseId);
                    timerFirebase.cancel();
                }
                // This check also runs right after a read. An id first read on a tick past 10 s
                // stays in mFirebaseId for wrapEvent but is never added as a session parameter.
                if (System.currentTimeMillis() - startTime > 10 * 1000) {
                    timerFirebase.cancel();
                }
            }
        };
        timerFirebase.schedule(taskFirebase,1 * 1000,1 * 1000);

        try {
            // getDeviceId can throw without the phone-state permission; any exception is caught
            // and no imei parameter is added.
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            String imei;
            if (tm == null) {
                imei = null;
            } else {
                //noinspection deprecation
                imei = tm.getDeviceId();
            }
            if (!TextUtils.isEmpty(imei)) {
                Adjust.addSessionCallbackParameter("imei", imei);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void report(String eventName, String eventId, Map<String, String> extra) {
        LLog.e("test","adjust report === ");
        // Both are required: eventId is the Adjust event token, and eventName travels as the
        // new_event_name callback parameter.
        if(TextUtils.isEmpty(eventName) || TextUtils.isEmpty(eventId)){
            return;
        }

        AdjustEvent event = new AdjustEvent(eventId);
        event.addCallbackParameter("new_event_name", eventName);
        if (extra != null && !extra.isEmpty()) {
            Set<String> keys = extra.keySet();
            for (String key : keys) {
                String value = extra.get(key);
                // Entries whose key or value is null or empty are skipped.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }
                event.addCallbackParameter(key, value);
            }
        }

        //添加默认属性
        wrapEvent(event);

        Adjust.trackEvent(event);
    }

    @Override
    public void reportPause(Bundle onPauseBundle) {
        Adjust.onPause();
    }

    @Override
    public void reportRegister() {
        // Reports NewReg with the app uid of user manager 0's current user, passed as a string; it
        // is skipped while no registration token exists.
        if(mRegisterToken != null){
            UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
            User user = userManager.getCurrentUser();
            report("NewReg",mRegisterToken,String.valueOf(user.getAppUid()));
        }
    }

    @Override
    public void reportResume(Bundle onResumeBundle) {
        Adjust.onResume();
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("intent")) {
            // The Parcelable stored under "intent" is cast to Intent, and its data URI is passed
            // to Adjust as an opened deep link.
            Adjust.appWillOpenUrl(((Intent)savedInstanceState.getParcelable("intent")).getData(), SdkRuntime.getInstance().getContext());
        }
    }

    @Override
    public void onSaveState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("intent")) {
            // Same deep-link hand-off as onRestoreState, run when state is saved.
            Adjust.appWillOpenUrl(((Intent)savedInstanceState.getParcelable("intent")).getData(), SdkRuntime.getInstance().getContext());
        }
    }

    @Override
    public void reportWithRevenue(String eventName, String eventId, String currency, double amount, Map<String, String> extra) {
        if(TextUtils.isEmpty(eventName) || TextUtils.isEmpty(eventId)){
            return;
        }

        AdjustEvent event = new AdjustEvent(eventId);
        event.addCallbackParameter("new_event_name", eventName);
        if (extra != null && !extra.isEmpty()) {
            Set<String> keys = extra.keySet();
            for (String key : keys) {
                String value = extra.get(key);
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }
                event.addCallbackParameter(key, value);
            }
        }

        // Revenue is the only difference from report: amount and currency are set before the
        // device fields are appended.
        event.setRevenue(amount, currency);

        wrapEvent(event);

        Adjust.trackEvent(event);
    }
}
