/*
 * Sets up AppsFlyer attribution and forwards SDK events and revenue to it. onCreateInSdkProcess
 * checks for a dev key, starts collecting extra device data into additionalData and configures the
 * library, then two seconds later on the main looper hands additionalData over and calls init and
 * start. The install referrer callback and a timer thread that polls for a Firebase id also write
 * into additionalData, so that map is shared between threads. report and reportWithRevenue copy
 * only non-empty parameters before logging an event.
 */
package com.galnotra.sdk.base.report.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.ReferrerCallback;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AppsFlyerReporter extends BaseReporter {

	public static final String TAG = "AppsFlyerReporter";
	public HashMap<String, Object> additionalData = new HashMap<String, Object>();

    /**
     * Set by the timer from the lilith_fireBase_Token preferences; stays null or empty if no id is
     * stored within the polling window.
     */
    public String firebaseId;

	
	private void collectDeviceInfo() {

		try {

			DeviceUtils.getInstallReferrer(SdkRuntime.getInstance().getContext(), new ReferrerCallback() {

				@Override
				public void onReferrerReceived(String referrer) {
					// A null referrer leaves the key absent.
					if (referrer != null)
						additionalData.put("dap_install_referrer", referrer);
				}
			});

            final Timer timer = new Timer();
            // The task first runs after one second and then every second. A tick that finds no id
            // only reads it from preferences; the next tick stores it and cancels, so an id
            // already stored lands in additionalData at about two seconds.
            timer.schedule(new TimerTask() {
                private long startTime = System.currentTimeMillis();
            @Override
            public void run() {
				if(TextUtils.isEmpty(firebaseId)) {
					SharedPreferences firbaseSp = SdkRuntime.getInstance().getContext().getSharedPreferences("lilith_fireBase_Token", 0);
					firebaseId = firbaseSp.getString("firebase_id", "");
				} else {
					LLog.d(TAG, "timerTask firebase_id ==" + firebaseId);
					additionalData.put("app_instance_id", firebaseId);
					timer.cancel();
				}
                // 不知道获取多久才能获取到firebase_id，最多等10秒钟，10秒后就不再定时获取了
                if((System.currentTimeMillis() - startTime) > 10000) {
                	timer.cancel();
				}
            }
        }, 1000, 1000);

			// The MAC address is always added, and the DAP channel, ad id and game id only when
			// the DAP map is non-null.
			additionalData.put("mac_address", DeviceUtils.getMacAddress(SdkRuntime.getInstance().getContext()));

			Map<String, String> dapInfo = AppUtils.getDapInfo(SdkRuntime.getInstance().getContext());
			if(dapInfo != null){
				additionalData.put("aos_channel", dapInfo.get("aos_channel"));
				additionalData.put("aos_adid", dapInfo.get("aos_adid"));
				additionalData.put("game_id", dapInfo.get("game_id"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateInMainProcess() {
		
	}
	
	@Override
	public void onCreateInSdkProcess() {
		Context context = SdkRuntime.getInstance().getContext();
		if(context == null) {
			LLog.d(TAG, "application is null");
			return;
		}
		
		try {
			final String devKey = SdkRuntime.getInstance().getAppConfig().getAppFlyerToken();
			// Only a mask is logged when a key is set, never the key itself.
			LLog.e(TAG, "==== AppsFlyerReporter  devkey " + (TextUtils.isEmpty(devKey) ? "" : "******"));
			// Without a dev key nothing is collected, configured or initialised.
			if (TextUtils.isEmpty(devKey)) {
				LLog.e(TAG, "==== AppsFlyerReporter  devkey  is null ===");
				return;
			}
			collectDeviceInfo();

			// Library debug logging follows the SDK debug switch; the Android ID and device id are
			// handed to the library explicitly.
			AppsFlyerLib.getInstance().setDebugLog(StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG));
			AppsFlyerLib.getInstance().setCollectAndroidID(true);
			AppsFlyerLib.getInstance().setAndroidIdData(DeviceUtils.getAndroidId(SdkRuntime.getInstance().getContext()));
			AppsFlyerLib.getInstance().setCollectIMEI(true);
			AppsFlyerLib.getInstance().setImeiData(DeviceUtils.getDeviceId(context));

			AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
				@Override
				public void onConversionDataSuccess(Map<String, Object> conversionData) {
					// The listener only logs conversion and attribution data; nothing is stored.
					for (String attrName : conversionData.keySet())
						LLog.d(TAG,"onConversionDataSuccess attribute: " + attrName + " = " + conversionData.get(attrName));
				}

				@Override
				public void onConversionDataFail(String errorMessage) {
					LLog.e(TAG,"error getting conversion data: " + errorMessage);
				}

				@Override
				public void onAppOpenAttribution(Map<String, String> attributionData) {
					for (String attrName : attributionData.keySet()) {
						LLog.d(TAG,"onAppOpenAttribution attribute: " + attrName + " = " + attributionData.get(attrName));
					}
				}

				@Override
				public void onAttributionFailure(String errorMessage) {
					LLog.e(TAG,"error onAttributionFailure : " + errorMessage);
				}
			};
			// Initialisation runs two seconds later on the main thread; whatever additionalData
			// holds at that point is what setAdditionalData receives, followed by init and then
			// start.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppsFlyerLib.getInstance().setAdditionalData(additionalData);
					AppsFlyerLib.getInstance().init(devKey, conversionListener, context);
					LLog.d(TAG, "init end");
					AppsFlyerLib.getInstance().start(context);
				}
			}, 2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void report(String eventName, String channel, Map<String, String> params) {
		LLog.d(TAG, "report name " + eventName);
		if (TextUtils.isEmpty(eventName)) {
			return;
		}

		// Names of 45 characters or more are dropped, so 44 characters is the longest accepted.
		if(eventName.length() >= 45) {
			LLog.e(TAG, "event name is over long");
			return;
		}

		try {

			Map<String, Object> values = new HashMap<String, Object>();

			if (params != null && !params.isEmpty()) {

				for(String key :params.keySet()) {
					String value =params.get(key);
					// Entries with an empty key or value are skipped, so a parameter set to an
					// empty string never reaches AppsFlyer.
					if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
						continue;
					}
					values.put(key, params.get(key));
				}
			}

			// The outcome is only logged; failures are neither retried nor reported back.
			AppsFlyerLib.getInstance().logEvent(SdkRuntime.getInstance().getContext(), eventName, values, new AppsFlyerRequestListener() {
				@Override
				public void onSuccess() {
					LLog.d(TAG, "Event report successful");
				}

				@Override
				public void onError(int i, String s) {
					LLog.e(TAG, "Event failed to be sent:\n" +
							"Error code: " + i + "\n"
							+ "Error description: " + s);
				}
			});
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}

	@Override
	public void reportRegister() {
		// The base registration runs first, then an activation event carrying the app uid when a
		// user exists.
		super.reportRegister();
		UserManager manager = (UserManager) SdkRuntime.getInstance().getManager(0);
		User user = manager.getCurrentUser();
		if(user != null){
			this.report("activation", null, String.valueOf(user.getAppUid()));
		}

	}

	@Override
	public void reportWithRevenue(String platform, String extra, String currCode,double price, Map<String, String> params) {
        try {
            // A LinkedHashMap keeps the parameters in iteration order with currency and revenue
            // added last; a parameter named af_currency or af_revenue is replaced by these values.
            Map<String, Object> values = new LinkedHashMap<String, Object>();
			if (params != null && !params.isEmpty()) {

				for(String key :params.keySet()) {
					String value = params.get(key);
					if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
						continue;
					}
					values.put(key, params.get(key));
				}
			}
            values.put("af_currency", currCode);
            values.put("af_revenue", price);
       
            LLog.d(TAG, "report currency = " + currCode + ", revenue = " + price);
			
            String eventName = platform;
            // Only the platform name Purchase, in any letter case, is renamed, so purchase becomes
            // af_purchase while Subscribe is sent unchanged.
            if ("Purchase".equalsIgnoreCase(eventName)) {
                eventName = "af_purchase";
            }

			// No request listener is passed here, so the outcome of revenue events is not logged.
			AppsFlyerLib.getInstance().logEvent(SdkRuntime.getInstance().getContext(), eventName, values);

        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}
