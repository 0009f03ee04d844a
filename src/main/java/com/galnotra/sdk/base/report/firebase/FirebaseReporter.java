/*
 * Sends events to Firebase Analytics and stores Firebase identifiers in shared preferences.
 * onCreateInSdkProcess obtains the analytics instance, reads the device ids, and asynchronously
 * saves the app instance id and messaging token under the "lilith_fireBase_Token" preferences.
 * Generic events copy non-empty string parameters plus a "new_event_name" entry; revenue events
 * add currency, the amount as both "revenue" and "value", and the device ids. Login and register
 * read the login type from the current user, and every reporting method logs an error instead of
 * sending when analytics is null.
 */
package com.galnotra.sdk.base.report.firebase;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.Iterator;
import java.util.Map;

/**
 * google Analytics
 */
public class FirebaseReporter extends BaseReporter {

    /**
     * Null until onCreateInSdkProcess reaches getInstance; each reporting method checks it on
     * every call.
     */
    public FirebaseAnalytics analytics;
    /**
     * Read once at creation and attached only to revenue events through addDeviceIds.
     */
    public String androidId;
    public String macAddress;


    @Override
    public void onCreateInMainProcess() {


    }

    @Override
    public void onCreateInSdkProcess() {
        // Without an application every field stays null and all reports are logged as errors.
        Application application = LilithSDK.getInstance().getApplication();
        if (application == null) {
            return;
        }
        try {
        // Assigned first, so an exception later in this block still leaves analytics usable; if
        // this call throws, analytics stays null.
        analytics=  FirebaseAnalytics.getInstance(application);


            androidId = DeviceUtils.getAndroidId(application);
            macAddress = DeviceUtils.getMacAddress(application);

          FirebaseApp.initializeApp(application);
            // One editor is shared by both callbacks, and each commits right after its own put, so
            // both values end up stored whichever callback fires first.
            final SharedPreferences.Editor editor = application.getSharedPreferences("lilith_fireBase_Token", Context.MODE_PRIVATE).edit();
            FirebaseAnalytics.getInstance(application).getAppInstanceId().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String value) {
                    // Stored under "firebase_id" in the same preferences file as the token.
                    editor.putString("firebase_id", value);
                    editor.commit();
                    LLog.d("FirebaseReporter", "FirebaseReporter==onSuccess=="+value);
                }
            });
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String instanceIdResult) {
                    // The token is stored under "token" only when it is non-null.
                    if(instanceIdResult != null){
                        editor.putString("token", instanceIdResult);
                        editor.commit();
                    }
                    LLog.d("FirebaseReporter", "FirebaseMessaging=getToken=onSuccess==");
                }});
        }catch (Exception e){
            LLog.e("FirebaseReporter", "FirebaseReporter==error=="+e.getMessage());
        }
    }

    @Override
    public void report(String name, String referer, Map<String, String> params) {
        LLog.d("FirebaseReporter","report="+name+"="+name+"="+referer);
        if (analytics != null&&!TextUtils.isEmpty(name)) {
            Bundle bundle = new Bundle();
            // The name is also sent as the "new_event_name" parameter; a caller parameter with
            // that key replaces it because the caller's parameters are added afterwards.
            bundle.putString("new_event_name", name);

            if(params==null||params.isEmpty()){
            }else {
                Iterator<String> it = params.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = params.get(key);
                    // Only pairs with a non-empty key and value are copied, all as strings.
                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                        continue;
                    }
                    bundle.putString(key, value);
                }
            }

            analytics.logEvent(name, bundle);

        }else {
            LLog.e("FirebaseReporter","report mFirebaseAnalytics is null or name is null");
        }
    }

    @Override
    public void reportWithRevenue(String name, String referer, String currencyType, double revenue, Map<String, String> params) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (analytics != null) {
            LLog.d("FirebaseReporter","reportWithRevenue="+name+"="+currencyType+"="+revenue);
            Bundle bundle = new Bundle();
            // The referer argument is not used here.
            bundle.putString("new_event_name", name);
            if(params==null||params.isEmpty()){
            }else {

                Iterator<String> it = params.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = params.get(key);
                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                        continue;
                    }
                    bundle.putString(key, value);
                }
            }
            // Written after the caller's parameters, so these override caller keys of the same
            // name. Example: revenue 4.99 with "USD" gives currency "USD", revenue 4.99 and value
            // 4.99.
            bundle.putString("currency", currencyType);
            bundle.putDouble("revenue", revenue);
            bundle.putDouble("value", revenue);
            // Adds android_id and mac_address last, so they also override caller keys of the same
            // name.
            addDeviceIds(bundle);

            analytics.logEvent(name, bundle);
        }else {
            LLog.e("FirebaseReporter","reportRegister mFirebaseAnalytics is null");
        }
    }

    @Override
    public void reportLogin() {
        LLog.d("FirebaseReporter","reportLogin="+analytics);
        if (analytics != null) {
            Bundle bundle = new Bundle();
            // Reads the current user from the manager at index 0, cast to UserManager.
            User currentUser = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();


            // With no user or no login type, the login event is sent with an empty bundle;
            // otherwise "method" holds the login type's enum constant name.
            if (currentUser != null) {
                if(currentUser.getLoginType() != null)
                    bundle.putString("method", currentUser.getLoginType().name());
            }


            analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
        }else {
            LLog.e("FirebaseReporter","reportLogin mFirebaseAnalytics is null");
        }
    }

    @Override
    public void reportRegister() {
        LLog.d("FirebaseReporter","reportRegister="+analytics);
        if (analytics != null) {
            Bundle bundle = new Bundle();
            User currentUser = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
            if (currentUser != null) {
                // As in reportLogin, the login method is only set when the login type is present.
                if(currentUser.getLoginType() != null)
                    bundle.putString("method", currentUser.getLoginType().name());
            }else {
                LLog.e("FirebaseReporter","reportRegister currentUser userManager is null");
            }
            // The same bundle is logged twice: as the standard sign-up event and as the custom
            // "event_activation" event.
            analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
            analytics.logEvent("event_activation", bundle);
        }else {
            LLog.e("FirebaseReporter","reportRegister mFirebaseAnalytics is null");
        }
    }

    /**
     * Null bundles are ignored; the stored ids are put even when they are null.
     */
    private void addDeviceIds(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        bundle.putString("android_id", androidId);
        bundle.putString("mac_address", macAddress);
    }
}
