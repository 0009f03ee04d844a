/*
 * Keeps one reporter per numeric key and fans events out to them. initReporters and the domestic
 * init methods fill a key-ordered map from this process's config. After that, each dispatch or
 * report method copies the current reporters and calls the matching BaseReporter method on every
 * one, while the forward methods and reportJson pick a single reporter by key. The main-process
 * section passes Activity and User objects; the SDK-process section passes Bundles and plain
 * values. loadReportJson separately keeps the event-token table read from the app config.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.ConfigParmsInfo;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.report.adjust.AdjustReporter;
import com.galnotra.sdk.base.report.adwords.AdwordsReporter;
import com.galnotra.sdk.base.report.ali.AliCpReporter;
import com.galnotra.sdk.base.report.ali.AliTrackInteriorReporter;
import com.galnotra.sdk.base.report.appsflyer.AppsFlyerReporter;
import com.galnotra.sdk.base.report.facebook.FacebookReporter;
import com.galnotra.sdk.base.report.firebase.FirebaseReporter;
import com.galnotra.sdk.common.constant.ReporterConstants;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 上报中心：按园区配置（ConfigParmsInfo 的各上报开关）创建各渠道上报器，并把上报、生命周期和权限结果分发给它们。
 * 主进程与 SDK 进程各有一个实例，BaseReporter 自己按进程决定做什么。
 * <p>
 * 上报器编号即 report(int arrayKey, ...) 的 arrayKey：一个编号只转给对应的那个上报器。
 */
public class ReporterCenter implements Lifecycle {

    public static final String TAG = "ReporterCenter";

    /**
     * These are map keys; because reporters is a TreeMap, every broadcast reaches the reporters in
     * ascending key order.
     */
    public static final int REPORTER_ADJUST = ReporterConstants.ADJUST_REPORTER;
    public static final int REPORTER_APPSFLYER = ReporterConstants.APPS_FLYER_REPORTER;
    public static final int REPORTER_FACEBOOK = ReporterConstants.FACEBOOK_REPORTER;
    public static final int REPORTER_FIREBASE = ReporterConstants.FIREBASE_REPORTER;
    public static final int REPORTER_ADWORDS = ReporterConstants.ADWORDS_REPORTER;
    public static final int REPORTER_TRACE = ReporterConstants.REPORTER_ALI;
    /** Own log service; reportToLilithImmediate and reportJson use this key (15). */
    public static final int REPORTER_LILITH = ReporterConstants.REPORTER_ALI_CP;

    /** Name of the config string holding the report JSON (event name -> event token). */
    public static final String REPORT_JSON_KEY = "lilith_sdk_report_json";

    /**
     * Guarded by synchronizing on the map itself; every read and write in this class goes through
     * such a block.
     */
    private final Map<Integer, BaseReporter> reporters = new TreeMap<>();
    /**
     * Starts empty, so getRegisterToken yields null until loadReportJson has run; the whole object
     * is replaced, never edited.
     */
    private JSONObject reportJson = new JSONObject();
    /**
     * Data URI of the launching intent: set from the first created activity that has one, then
     * overwritten by any new intent carrying data.
     */
    private Uri launchUri;

    /**
     * Nothing is created here; reporters appear only through initReporters and the domestic init
     * methods.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // Each reporter is destroyed outside the lock, then the map is emptied, so a later
        // initReporters builds fresh instances instead of keeping destroyed ones.
        for (BaseReporter reporter : snapshot()) {
            reporter.onDestroy();
        }
        synchronized (reporters) {
            reporters.clear();
        }
    }

    /**
     * Copies the values under the lock so the broadcast loops call reporters without holding it. A
     * reporter that adds reporters or calls getReporter during a callback then cannot deadlock or
     * disturb the iteration. A reporter added meanwhile misses only that one broadcast.
     */
    private List<BaseReporter> snapshot() {
        synchronized (reporters) {
            return new ArrayList<>(reporters.values());
        }
    }

    private static Context context() {
        // The SDK runtime's context wins; LilithSDK's context is the fallback when the runtime has
        // none.
        Context context = SdkRuntime.getInstance().getContext();
        return context != null ? context : LilithSDK.getInstance().getContext();
    }

    /**
     * The config of this process: the runtime's in the SDK process, the one the park-way broadcast
     * handed to LilithSDK in the main process.
     */
    private static ConfigParmsInfo config() {
        // Either source may still be null in this process, in which case the init methods create
        // nothing.
        if (LilithSDK.getInstance().isSDKProcess()) {
            return SdkRuntime.getInstance().getAppConfig();
        }
        return LilithSDK.getInstance().getConfigParmsInfo();
    }

    /**
     * Loads the report JSON (event name -> event token) from the config string
     * {@link #REPORT_JSON_KEY}; a missing or broken value leaves an empty table.
     */
    public void loadReportJson() {
        Context context = context();
        // With no context there is no lookup, and the table ends up empty.
        String json = context == null ? "" : AppUtils.getConfigValue(context, REPORT_JSON_KEY, "");
        JSONObject parsed = new JSONObject();
        if (!TextUtils.isEmpty(json)) {
            try {
                parsed = new JSONObject(json);
            } catch (JSONException e) {
                // The JSONException is logged, not rethrown.
                LLog.w(TAG, "loadReportJson:", e);
            }
        }
        // Assigned once at the end, so readers see either the old table or the complete new one.
        reportJson = parsed;
    }

    /**
     * Event token of the "register" event in the report JSON, or null.
     */
    public String getRegisterToken() {
        // optString with a null fallback gives null for a missing key; an empty token is also
        // turned into null, so callers need only test for null.
        String token = reportJson.optString("register", null);
        return TextUtils.isEmpty(token) ? null : token;
    }

    /**
     * Creates each reporter whose switch is on in the config; reporters already created stay.
     */
    public void initReporters() {
        ConfigParmsInfo config = config();
        // Returning early leaves the map unchanged; a later call after the config arrives still
        // adds reporters, since keys already present are skipped.
        if (config == null) {
            return;
        }
        if (config.isAdjustReport()) {
            addReporter(REPORTER_ADJUST, new AdjustReporter());
        }
        if (config.isAppsFlyerReport()) {
            addReporter(REPORTER_APPSFLYER, new AppsFlyerReporter());
        }
        if (config.isFacebookReport()) {
            addReporter(REPORTER_FACEBOOK, new FacebookReporter());
        }
        if (config.isFireBaseReport()) {
            addReporter(REPORTER_FIREBASE, new FirebaseReporter());
        }
        if (config.isAdwordsReport()) {
            addReporter(REPORTER_ADWORDS, new AdwordsReporter());
        }
        if (config.isSDKTraceLogReport()) {
            addReporter(REPORTER_TRACE, new AliTrackInteriorReporter());
        }
        // The switch is inverted: the own-log reporter is created unless the config asks to stop
        // it.
        if (!config.isSLSStopReport()) {
            addReporter(REPORTER_LILITH, new AliCpReporter());
        }
    }

    /**
     * The GDT (and Baidu) reporters belong to the domestic build, which this build does not carry;
     * they are only created when the domestic variant is in use.
     */
    public void initGdtReporter() {
        ConfigParmsInfo config = config();
        if (config != null && config.isGDTReport()) {
            // 0x100 here and 0x101 below are the keys these two reporters are stored under, so
            // forward calls must use them to reach these reporters.
            addReporterByName(0x100, "com.galnotra.sdk.domestic.report.GdtReporter");
        }
    }

    public void initBaiduReporter(Context context) {
        ConfigParmsInfo config = config();
        // Requires a non-null context as well as the config switch.
        if (context != null && config != null && config.isBaiduReport()) {
            addReporterByName(0x101, "com.galnotra.sdk.domestic.report.BaiduReporter");
        }
    }

    private void addReporterByName(int key, String className) {
        try {
            // Loading by name keeps this class free of a compile-time link to the domestic
            // classes. A missing class, a failing constructor or an object that is not a
            // BaseReporter is logged, and nothing is added.
            addReporter(key, (BaseReporter) Class.forName(className).newInstance());
        } catch (Exception e) {
            LLog.w(TAG, "reporter " + className + " not available: " + e);
        }
    }

    private void addReporter(int key, BaseReporter reporter) {
        synchronized (reporters) {
            // The first reporter stored under a key stays; a later one for the same key is dropped
            // without setOwner or onCreate, which is what makes initReporters repeatable.
            if (reporters.containsKey(key)) {
                return;
            }
            reporters.put(key, reporter);
        }
        // setOwner and onCreate run outside the lock, after the reporter is already in the map, so
        // snapshot can include it before onCreate has finished.
        reporter.setOwner(this);
        try {
            reporter.onCreate();
        } catch (Exception e) {
            LLog.w(TAG, "onCreate of reporter " + key + ":", e);
        }
    }

    /**
     * Returns null for a key whose switch was off, whose class failed to load, or that was never
     * added.
     */
    public BaseReporter getReporter(int key) {
        synchronized (reporters) {
            return reporters.get(key);
        }
    }

    public Uri getLaunchUri() {
        return launchUri;
    }

    public void setLaunchUri(Uri uri) {
        this.launchUri = uri;
    }

    // ---------------- main process ----------------

    public void dispatchAttachContext(Context context) {
        for (BaseReporter reporter : snapshot()) {
            reporter.onAttachContext(context);
        }
    }

    public void dispatchActivityCreate(Activity activity) {
        // Only the first activity with intent data sets the URI; if its intent carries no data,
        // launchUri stays null and the next activity can still set it.
        if (activity != null && launchUri == null && activity.getIntent() != null) {
            launchUri = activity.getIntent().getData();
        }
        for (BaseReporter reporter : snapshot()) {
            reporter.onActivityAttached(activity);
        }
    }

    public void dispatchNewIntent(Activity activity, Intent intent) {
        // A new intent without data keeps the earlier URI; one with data replaces it.
        if (intent != null && intent.getData() != null) {
            launchUri = intent.getData();
        }
        for (BaseReporter reporter : snapshot()) {
            reporter.onActivityIntent(activity, intent);
        }
    }

    public void dispatchPauseInMainProcess(Activity activity) {
        for (BaseReporter reporter : snapshot()) {
            reporter.doOnPauseInMainProcess(activity);
        }
    }

    public void dispatchResumeInMainProcess(Activity activity) {
        for (BaseReporter reporter : snapshot()) {
            reporter.doOnResumeInMainProcess(activity);
        }
    }

    public void forwardPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (BaseReporter reporter : snapshot()) {
            reporter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void reportAllInMainProcess(String tag, String event, String[] extraInfos) {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportInMainProcess(tag, event, extraInfos);
        }
    }

    public void reportAllWithRevenueInMainProcess(String tag, String event, String label, double amount, String[] extraInfos) {
        for (BaseReporter reporter : snapshot()) {
            // In the reporter call the label comes first, ahead of tag and event, unlike this
            // method's own parameter order.
            reporter.reportWithRevenueInMainProcess(label, tag, event, amount, extraInfos);
        }
    }

    public void forwardReportInMainProcess(int arrayKey, String tag, String event, String[] extraInfos) {
        // An unknown key silently drops the event; no other reporter receives it.
        BaseReporter reporter = getReporter(arrayKey);
        if (reporter != null) {
            reporter.reportInMainProcess(tag, event, extraInfos);
        }
    }

    public void forwardReportWithRevenueInMainProcess(int arrayKey, String tag, String event, String label, double amount, String[] extraInfos) {
        BaseReporter reporter = getReporter(arrayKey);
        if (reporter != null) {
            reporter.reportWithRevenueInMainProcess(label, tag, event, amount, extraInfos);
        }
    }

    public void reportLogin(User user) {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportLoginInMainProcess(user);
        }
    }

    public void reportRegister(User user) {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportRegisterInMainProcess(user);
        }
    }

    // ---------------- SDK process ----------------

    public void reportLogin() {
        // SDK-process variant with no User argument, unlike reportLogin(User) in the main-process
        // section.
        for (BaseReporter reporter : snapshot()) {
            reporter.reportLogin();
        }
    }

    public void reportRegister() {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportRegister();
        }
    }

    public void reportAll(String tag, String event, String[] extraInfos) {
        for (BaseReporter reporter : snapshot()) {
            reporter.report(tag, event, extraInfos);
        }
    }

    public void reportAllWithRevenue(String tag, String event, String label, double amount, String[] extraInfos) {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportWithRevenue(label, tag, event, amount, extraInfos);
        }
    }

    public void forwardReport(int arrayKey, String tag, String event, String[] extraInfos) {
        BaseReporter reporter = getReporter(arrayKey);
        if (reporter != null) {
            reporter.report(tag, event, extraInfos);
        }
    }

    public void forwardReportWithRevenue(int arrayKey, String tag, String event, String label, double amount, String[] extraInfos) {
        BaseReporter reporter = getReporter(arrayKey);
        if (reporter != null) {
            reporter.reportWithRevenue(label, tag, event, amount, extraInfos);
        }
    }

    /**
     * The SDK-process lifecycle hooks take Bundles instead of Activity objects.
     */
    public void dispatchPause(Bundle data) {
        for (BaseReporter reporter : snapshot()) {
            reporter.doOnPause(data);
        }
    }

    public void dispatchResume(Bundle data) {
        for (BaseReporter reporter : snapshot()) {
            reporter.doOnResume(data);
        }
    }

    public void dispatchStart() {
        for (BaseReporter reporter : snapshot()) {
            reporter.onStart();
        }
    }

    public void dispatchStop() {
        for (BaseReporter reporter : snapshot()) {
            reporter.onStop();
        }
    }

    public void reportWithRoleInfo(RoleInfo roleInfo) {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportWithRoleInfo(roleInfo);
        }
    }

    public void reportBeginLogin(int channel, String uid) {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportBeginLogin(channel, uid);
        }
    }

    public void reportEndLogin(int code, String err, String errCode, boolean isSuc) {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportEndLogin(code, err, errCode, isSuc);
        }
    }

    public void reportDownload(String tag, int versionCode, String versionName, String downloadPath, boolean isSuc) {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportDownload(tag, versionCode, versionName, downloadPath, isSuc);
        }
    }

    public void reportInit() {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportInit();
        }
    }

    public void reportGetVersion() {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportGetVersion();
        }
    }

    public void reportPrePay() {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportPrePay();
        }
    }

    public void reportPaySuccess() {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportPaySuccess();
        }
    }

    public void reportPayFailed() {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportPayFailed();
        }
    }

    public void reportErrorLog(String message) {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportErrorLog(message);
        }
    }

    public void reportTraceLog(String tag, String action, int level, String message) {
        for (BaseReporter reporter : snapshot()) {
            reporter.reportTraceLog(tag, action, level, message);
        }
    }

    /**
     * A JSON event goes to the own log service (key 15 or the given key).
     */
    public void reportJson(int arrayKey, String event, String json) {
        BaseReporter reporter = getReporter(arrayKey);
        // Only an AliCpReporter under the key receives the event; any other reporter type, or no
        // reporter at all, drops it silently.
        if (reporter instanceof AliCpReporter) {
            ((AliCpReporter) reporter).report(event, json);
        }
    }
}
