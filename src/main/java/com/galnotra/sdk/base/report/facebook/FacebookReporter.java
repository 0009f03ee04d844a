/*
 * Forwards analytics events to the Facebook App Events logger, optionally reshaping each event
 * through a JSON mapping read from assets. onCreateInSdkProcess initialises the Facebook SDK,
 * creates the logger, loads the mapping into eventConfig and registers the Firebase messaging
 * token as the push registration id. report and reportWithRevenue run each event through
 * buildEvent, which renames it and remaps its parameter keys by position, then merges typed
 * default values. Saving or restoring state fetches a deferred app link and hands its target URI
 * to the owning ReporterCenter when no launch URI is known yet.
 */
package com.galnotra.sdk.base.report.facebook;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.ReporterCenter;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookReporter extends BaseReporter {
    /**
     * Null until onCreateInSdkProcess creates it; both report methods silently drop events while
     * it is null.
     */
    public AppEventsLogger logger;

    /**
     * Mapping keyed by event name, where each entry may hold "alias" (replacement name), "params"
     * (replacement keys matched by position) and "default" (fixed values). Stays null when the
     * asset is missing, empty or not valid JSON, and then every event passes through with its own
     * name and keys.
     */
    public JSONObject eventConfig;

    @Override
    public void onCreateInMainProcess() {}

    @Override
    public void onCreateInSdkProcess() {
        // Without an application nothing is initialised, so logger and eventConfig stay null and
        // reporting is a no-op.
        Application application = LilithSDK.getInstance().getApplication();
        if (application == null) {
            return;
        }

        // Initialises only once; activateApp and newLogger depend on an initialised SDK.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(application);
        }
        AppEventsLogger.activateApp(application);
        try {
            // A NullPointerException here leaves logger null instead of ending the process.
            logger = AppEventsLogger.newLogger(application);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        String config = AppUtils.readStringFromAssets(application, "lilith_sdk_fb_report.json");
        if (!TextUtils.isEmpty(config)) {
           try {
                eventConfig = new JSONObject(config);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try
        {
            // Firebase is initialised before FirebaseMessaging.getInstance is used; any exception
            // in this block is caught so the Facebook logger set up above keeps working.
            FirebaseApp.initializeApp(application);

            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String instanceIdResult) {
                    // Runs asynchronously once the token arrives, which can be after this method
                    // has returned.
                    AppEventsLogger.setPushNotificationsRegistrationId(instanceIdResult);
                }});
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // Both save and restore trigger the fetch; fetchDeferredLink does nothing once a launch
        // URI is set.
        fetchDeferredLink(SdkRuntime.getInstance().getContext());
    }

    @Override
    public void onSaveState(Bundle outState) {
        fetchDeferredLink(SdkRuntime.getInstance().getContext());
    }

    @Override
    public void report(String name, String referer, Map<String, String> params) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        LLog.d("FacebookReport", "report name - " + name);
        if (logger != null) {
            EventPayload event = buildEvent(name, params);
            logger.logEvent(event.getEventName(), event.getParams());
        }
    }

    @Override
    public void reportWithRevenue(String name, String priceTag, String currencyType, double revenue, Map<String, String> params) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        if (logger != null) {
            EventPayload event = buildEvent(name, params);
            // The match ignores case, so "purchase" also goes to logPurchase with the revenue as
            // amount and currencyType as the currency code; the alias from buildEvent is not used
            // in this branch.
            if ("Purchase".equalsIgnoreCase(name)) {
                logger.logPurchase(BigDecimal.valueOf(revenue),
                        Currency.getInstance(currencyType), event.getParams());
            } else {
                // Other revenue events carry the currency as a string parameter and the revenue as
                // the event's value.
                event.getParams().putString("fb_currency", currencyType);
                logger.logEvent(event.getEventName(), revenue, event.getParams());
            }
        }
    }

    /**
     * Builds the final name and Bundle. Example: config
     * {"level_up":{"alias":"fb_level","params":["fb_lvl"],"default":{"src":"game"}}} with params
     * {"lv":"5"} yields name "fb_level" and bundle {fb_lvl:"5", src:"game"}.
     */
    private EventPayload buildEvent(String name, Map<String, String> params) {
        Bundle fbEventParams = new Bundle();
        if (eventConfig != null && eventConfig.has(name)) {
            JSONObject event = eventConfig.optJSONObject(name);
            String fbName = event.optString("alias", name);
            JSONArray fbParamsArray = event.optJSONArray("params");
            if (params != null && !params.isEmpty()) { // 事件上报参数
                if (fbParamsArray != null && fbParamsArray.length() > 0) {
                    // The index advances for every map key, including ones skipped for an empty
                    // key or value, so the map's iteration order decides which configured key each
                    // value receives.
                    int index = 0;
                    for (String key : params.keySet()) {
                        if (!TextUtils.isEmpty(key)) {
                            String value = params.get(key);
                            // Keys past the end of the array stop the loop; with three parameters
                            // and a two-entry array, only values in the first two positions can be
                            // kept.
                            if (index >= fbParamsArray.length()) break;

                            if (!TextUtils.isEmpty(value)) {
                                // optString falls back to the caller's own key when the array has
                                // no value at this position.
                                fbEventParams.putString(fbParamsArray.optString(index, key), value);
                            }
                        }

                        index++;
                    }
                } else {
                    // Event is configured but has no "params" array: parameters keep their own
                    // keys and only empty keys or values are dropped.
                    for (String key : params.keySet()) {
                        String value = params.get(key);
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            fbEventParams.putString(key, params.get(key));
                        }
                    }
                }
            }

            // Defaults are written after the caller's parameters, so a default with the same key
            // replaces the caller's value.
            JSONObject defaultParams = event.optJSONObject("default");
            if (defaultParams != null && defaultParams.length() > 0) {
                // 有默认配置的参数
                Iterator<String> it = defaultParams.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = defaultParams.opt(key);
                    // Only these value types are copied; nested objects, arrays and JSON null are
                    // skipped.
                    if (value instanceof Boolean) {
                        fbEventParams.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Integer) {
                        fbEventParams.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        fbEventParams.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        fbEventParams.putFloat(key, (Float) value);
                    } else if (value instanceof Double) {
                        fbEventParams.putDouble(key, (Double) value);
                    } else if (value instanceof String) {
                        fbEventParams.putString(key, (String) value);
                    }
                }
            }

            return new EventPayload(fbName, fbEventParams);
        } else { // 无配置文件的字段，直接传入参数
            // Used for events missing from the config and for every event while eventConfig is
            // null.
            if (params != null && !params.isEmpty()) {
                for (String key : params.keySet()) {
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(params.get(key))) {
                        fbEventParams.putString(key, params.get(key));
                    }
                }
            }
        }

        return new EventPayload(name, fbEventParams);
    }

    /**
     * Requests a deferred app link only while the owner exists and has no launch URI; the result
     * arrives asynchronously.
     */
    private void fetchDeferredLink(Context context) {
        final ReporterCenter reporterCenter = getOwner();
        if (reporterCenter != null && reporterCenter.getLaunchUri() == null) {
            AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    // A null result leaves the launch URI unset, so the next save or restore tries
                    // again.
                    if (appLinkData != null) {
                        reporterCenter.setLaunchUri(appLinkData.getTargetUri());
                    }
                }
            });
        }
    }

    /**
     * Holder for the resolved name and Bundle; getParams returns the stored Bundle itself, so
     * reportWithRevenue's putString changes the payload in place.
     */
    public static class EventPayload {
        public String eventName;
        public Bundle params;

        public EventPayload(String eventName, Bundle params) {
            this.eventName = eventName;
            this.params = params;
        }

        public String getEventName() {
            return eventName;
        }

        public Bundle getParams() {
            return params;
        }
    }
}
