/*
 * Base class for analytics reporters that a ReporterCenter owns, with work split by process.
 * onCreate and onDestroy each call an SDK-process hook or a main-process hook, and the SDK process
 * is checked first. The final varargs report, pause and resume entry points run only in the SDK
 * process and forward to overridable methods. The InMainProcess entry points run only in the main
 * process and forward to the onReport, onRevenueReported and onActivity hooks. Varargs values are
 * turned into a keyed map by toParamMap before any subclass sees them.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseReporter implements Lifecycle {
    public static final String EVENT_NAME_KEY = "new_event_name";
    /**
     * Keys that toParamMap uses for positional values: index 0 goes under KEY_EVENT_VALUE1 and
     * index 4 goes under KEY_EVENT_VALUE5.
     */
    public static final String KEY_EVENT_VALUE1 = "event_value1";
    public static final String KEY_EVENT_VALUE2 = "event_value2";
    public static final String KEY_EVENT_VALUE3 = "event_value3";
    public static final String KEY_EVENT_VALUE4 = "event_value4";
    public static final String KEY_EVENT_VALUE5 = "event_value5";

    /**
     * Stored by setOwner. Nothing in this class reads it apart from getOwner.
     */
    public ReporterCenter owner;

    public final void setOwner(ReporterCenter owner) {
        this.owner = owner;
    }

    public final ReporterCenter getOwner() {
        return owner;
    }

    @Override
    public final void onCreate() {
        // If the process is neither the SDK process nor the main process, neither hook runs.
        // Because the SDK check comes first, a process that passes both checks gets only the SDK
        // hook.
        if (LilithSDK.getInstance().isSDKProcess()) {
            onCreateInSdkProcess();
        } else if (LilithSDK.getInstance().isMainProcess()) {
            onCreateInMainProcess();
        }
    }

    /**
     * Subclasses must implement both create hooks, but a single onCreate call runs at most one of
     * them.
     */
    public abstract void onCreateInMainProcess();

    public abstract void onCreateInSdkProcess();

    @Override
    public final void onDestroy() {
        // Uses the same dispatch as onCreate. The destroy hooks are empty by default, so a
        // subclass overrides only the side it needs.
        if (LilithSDK.getInstance().isSDKProcess()) {
            onDestroyInSdkProcess();
        } else if (LilithSDK.getInstance().isMainProcess()) {
            onDestroyInMainProcess();
        }
    }

    public void onDestroyInMainProcess() {

    }

    public void onDestroyInSdkProcess() {

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onAttachContext(Context context) {

    }

    public void onSaveState(Bundle outState) {

    }

    public void onRestoreState(Bundle savedState) {

    }

    public void onStop() {

    }

    public void onStart() {

    }

    public void onDetachContext(Context context) {

    }

    /**
     * Overridable sink for SDK-process reports. The final varargs overload calls it after building
     * the map.
     */
    public void report(String category, String action, Map<String, String> data) {

    }

    public void reportWithRevenue(String label, String category, String action, double value, Map<String, String> data) {

    }

    /**
     * Main-process counterpart of report, reached only through reportInMainProcess.
     */
    public void onReport(String category, String action, Map<String, String> params) {

    }

    public void onRevenueReported(String label, String category, String action, double value, Map<String, String> params) {

    }

    public final void report(String category, String action, String... params) {
        // Outside the SDK process the call is dropped silently, so calling it from the main
        // process does nothing; main-process code goes through reportInMainProcess.
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
        Map<String, String> data = toParamMap(params);
        report(category, action, data);
    }

    public final void reportWithRevenue(String label, String category, String action, double value, String... params) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }

        Map<String, String> data = toParamMap(params);
        // The revenue value passes through unchanged; only the varargs become a map.
        reportWithRevenue(label, category, action, value, data);
    }

    public final void reportInMainProcess(String category, String action, String... params) {
        // Mirror of the SDK-process guard. It dispatches to onReport, not to report(String,
        // String, Map), so main-process subclasses override onReport.
        if (!LilithSDK.getInstance().isMainProcess()) {
            return;
        }
        Map<String, String> data = toParamMap(params);
        onReport(category, action, data);
    }

    public final void reportWithRevenueInMainProcess(String label, String category, String action, double value, String... params) {
        if (!LilithSDK.getInstance().isMainProcess()) {
            return;
        }
        Map<String, String> data = toParamMap(params);
        onRevenueReported(label, category, action, value, data);
    }

    /**
     * Maps up to five positional values to event_value1 through event_value5 in a LinkedHashMap,
     * so iteration follows index order. Null or empty entries are skipped but still use up their
     * slot: ("a", "", "c") gives {event_value1=a, event_value3=c}. A null or empty array gives an
     * empty map, never null.
     */
    public Map<String, String> toParamMap(String params[]) {
        Map<String, String> data = new LinkedHashMap<>();
        if (params == null || params.length <= 0) {
            return data;
        }
        for (int i = 0; i < params.length; i++) {
            String p = params[i];
            switch (i) {
                case 0: {
                    if (!TextUtils.isEmpty(p)) {
                        data.put(KEY_EVENT_VALUE1, p);
                    }
                }
                break;
                case 1: {
                    if (!TextUtils.isEmpty(p)) {
                        data.put(KEY_EVENT_VALUE2, p);
                    }
                }
                break;
                case 2: {
                    if (!TextUtils.isEmpty(p)) {
                        data.put(KEY_EVENT_VALUE3, p);
                    }
                }
                break;
                case 3: {
                    if (!TextUtils.isEmpty(p)) {
                        data.put(KEY_EVENT_VALUE4, p);
                    }
                }
                break;
                case 4: {
                    if (!TextUtils.isEmpty(p)) {
                        data.put(KEY_EVENT_VALUE5, p);
                    }
                }
                break;
                // The sixth value and any later ones are dropped: reaching index 5 returns the map
                // built so far.
                default: {
                    return data;
                }
            }
        }
        return data;
    }

    /**
     * Pause and resume bundles are forwarded only in the SDK process. Main-process code uses the
     * Activity-based variants below.
     */
    public final void doOnPause(Bundle data) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
        reportPause(data);
    }

    public final void doOnResume(Bundle data) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
        reportResume(data);
    }

    /**
     * The main-process pause path hands the Activity to onActivityPaused; in any other process the
     * call does nothing.
     */
    public final void doOnPauseInMainProcess(Activity activity) {
        if (!LilithSDK.getInstance().isMainProcess()) {
            return;
        }
        onActivityPaused(activity);
    }

    public final void doOnResumeInMainProcess(Activity activity) {
        if (!LilithSDK.getInstance().isMainProcess()) {
            return;
        }
        onActivityResumed(activity);
    }

    public void reportLoginInMainProcess(User user) {

    }

    public void reportRegisterInMainProcess(User user) {


    }

    public void reportWithRoleInfo(RoleInfo roleInfo) {

    }

    public void onActivityIntent(Activity activity, Intent intent) {

    }

    public void onActivityAttached(Activity activity) {

    }

    public void onActivityPaused(Activity activity) {

    }

    public void onActivityResumed(Activity activity) {

    }

    public void report(String category, String action) {
        LilithSDK.getInstance().isSDKProcess();
    }

    public void reportResume(Bundle cookie) {

    }

    public void reportPause(Bundle cookie) {

    }

    /**
     * These hooks do nothing by default; reporters that send these events override them.
     */
    public void reportBeginLogin(final int cost, final String country) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportRegister() {

    }

    public void reportLogin() {

    }

    public void reportEndLogin(final int cost, final String country, final String errorMessage, final boolean isSucess) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportDownload(final String url, final int cost, final String country, final String errorMessage, final boolean isSucess) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportInit() {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportGetVersion() {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportPrePay() {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportPaySuccess() {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportPayFailed() {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportErrorLog(String errorMessage) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportTraceLog(String useest, String uaActionId, int retryCount, String message) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }
}
