/*
 * Implements the remote service stub by forwarding each call to the process-wide SdkRuntime.
 * Account and role state go through its UserManager, purchase calls loop over every pay manager,
 * reports go to its ReporterCenter, and diagnose results go back out as broadcasts. Nothing is
 * cached here: every call looks up the runtime and the manager again, so it sees whatever the
 * runtime holds at that moment. Answers that take a RemoteCallback pass through callbackResult.
 * Subclasses must supply handleIntent and may override the variant calls.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.logalihelper.helper.LogConfigSettingHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SDK 进程中 {@link RemoteService} 的服务端：主进程的调用在这里落到 SdkRuntime 的各中心
 * （用户、管理器、上报中心、园区配置）。base.service.SDKRemoteService 在 onBind 时按海外/国内加载其子类。
 * <p>
 * The unsupported* calls belong to a variant (e.g. abroad.SDKRemoteAbroad); here they answer
 * "not supported" (code 3).
 */
public abstract class SdkRemoteProxy extends RemoteService.RemoteServiceStub {

    public static final String TAG = "SdkRemoteProxy";

    /** Error code of a call this variant does not support. */
    public static final int CODE_UNSUPPORTED = 3;

    /**
     * Used as the source of the broadcast action name and for the share link request.
     */
    protected final Context context;

    public SdkRemoteProxy(Context context) {
        // Prefers the application context, so this long-lived object does not hold a shorter-lived
        // one, and falls back to the given context when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The service is useless without the runtime; it is normally created by LilithSDK.init in
        // this process already.
        if (SdkRuntime.getState(SdkRuntime.getInstance()) == SdkRuntime.STATE_NONE) {
            SdkRuntime.getInstance().init(this.context);
        }
    }

    /**
     * Called with the bind intent.
     */
    public abstract void handleIntent(Intent intent);

    /**
     * Called with the unbind intent.
     */
    public void onIntentReceived(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Answers a callback, adding msg to the bundle under "msg"; a failing callback is only logged.
     */
    public void callbackResult(RemoteCallback callback, boolean success, int code, String msg, Bundle bundle) {
        // Without a callback there is nobody to answer, so the result is dropped silently.
        if (callback == null) {
            return;
        }
        // A caller's bundle is changed in place, and an existing "msg" entry in it is overwritten.
        Bundle data = bundle == null ? new Bundle() : bundle;
        if (msg != null) {
            data.putString("msg", msg);
        }
        // A RemoteException, for example when the calling process has died, is logged here and
        // never reaches the caller.
        try {
            callback.onResult(success, code, data);
        } catch (RemoteException e) {
            LLog.w(TAG, "callbackResult:", e);
        }
    }

    private static SdkRuntime runtime() {
        return SdkRuntime.getInstance();
    }

    /**
     * Looked up on every call rather than cached, and the cast assumes USER_MANAGER is registered
     * as a UserManager.
     */
    private static UserManager userManager() {
        return (UserManager) runtime().getManager(ManagerCenter.USER_MANAGER);
    }

    private static User currentUser() {
        return userManager().getCurrentUser();
    }

    // ---------------- account ----------------

    /**
     * The next start no longer logs in automatically: the last login id is forgotten and nobody is
     * logged in any more.
     */
    @Override
    public void clearAutoLogin() {
        SharedPreferences prefs = runtime().getSharedPreferences(BroadcastActions.PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // commit writes synchronously, so the removal is stored before the in-memory user is
            // cleared; a missing prefs object skips only this step.
            prefs.edit().remove(BroadcastActions.PrefKeys.LAST_LOGIN_ID).commit();
        }
        // With both cleared, queryCurrentUser returns an empty bundle and isCurrentUserNewReg
        // returns false afterwards.
        userManager().setCurrentUser(null);
        userManager().setPlatformLoginInfo(null);
    }

    /**
     * Removes the current account from this device's account store, then clears the auto login.
     */
    @Override
    public void delAccountDev() {
        // The user must be read before clearAutoLogin, which nulls it; in the other order nothing
        // would be deleted. With nobody logged in, only the auto login is cleared.
        User user = currentUser();
        if (user != null) {
            ((AccountSQLiteHelper) runtime().getDbHelper(DatabaseManager.DEFAULT_DB_KEY)).deleteAccount(user);
        }
        clearAutoLogin();
    }

    @Override
    public void closeSDKUI() {
        // Only empties the runtime's callback center; no activity is finished here.
        runtime().getCallbackCenter().clear();
    }

    @Override
    public boolean isCurrentUserNewReg() {
        User user = currentUser();
        // False when nobody is logged in or the user has no userInfo.
        return user != null && user.userInfo != null && user.userInfo.isNewReg();
    }

    @Override
    public Bundle queryCurrentUser() {
        // Always returns a bundle, empty when nobody is logged in, so callers test for the "User"
        // key rather than for null.
        Bundle bundle = new Bundle();
        User user = currentUser();
        if (user != null) {
            bundle.putSerializable("User", user);
        }
        return bundle;
    }

    @Override
    public Bundle queryCurrentUserInfo() {
        // Empty when there is no user, or when the user has no userInfo.
        Bundle bundle = new Bundle();
        User user = currentUser();
        if (user != null && user.userInfo != null) {
            bundle.putSerializable("UserInfo", user.userInfo);
        }
        return bundle;
    }

    @Override
    public String registerCallback(RemoteCallback callback) {
        return runtime().registerCallback(callback);
    }

    // ---------------- configuration ----------------

    @Override
    public void initSDKConfig(String name) {
        runtime().initParkWay(name);
    }

    @Override
    public void startInit() {
        runtime().sendStartBroadcast();
    }

    /**
     * Audit mode is sent to the server as is_audit with every login.
     */
    @Override
    public void setAudit(boolean audit) {
        runtime().setDebugMode(audit);
    }

    @Override
    public void setInitConfig(Bundle config) {
        runtime().addOuterConfig(config);
    }

    @Override
    public void setLocale(String language, String country) {
        // Null parts become empty strings, because Locale's constructor rejects null; for example
        // ("en", null) gives language en with no country.
        runtime().setLocale(new Locale(language == null ? "" : language, country == null ? "" : country));
    }

    @Override
    public void setOrientation(int orientation) {
        BaseActivity.setOrientation(orientation);
    }

    /**
     * Background of the login screens; kept in the writable config under
     * "lilith_sdk_default_login_background".
     */
    @Override
    public void setDefaultLoginBackground(int resId) {
        runtime().getWritableConfig().putInt("lilith_sdk_default_login_background", resId);
    }

    /**
     * Notify URL of the next payments (read by the pay strategies as "notify_url").
     */
    @Override
    public void setPayNotifyUrl(String notifyUrl) {
        // A null URL removes the key, since UserManager.putString drops null values.
        userManager().putString("notify_url", notifyUrl);
    }

    @Override
    public void killSDKProcess(long delay) {
        runtime().killProcessDelayed(delay);
    }

    @Override
    public void openVipMode(boolean state) {
        // When the VIP manager is absent, the call does nothing.
        AbstractInvocable manager = runtime().getManager(ManagerCenter.VIP_RED_POINT_MANAGER);
        if (manager != null) {
            manager.invoke("openVipMode", state);
        }
    }

    // ---------------- purchases ----------------

    @Override
    public void consumeGoods(String[] successList, String[] failList) {
        // Every pay manager receives the same two lists, with no filtering here.
        for (AbstractInvocable manager : runtime().getManagerCenter().getPayManagers()) {
            manager.invoke("consumePurchased", successList, failList);
        }
    }

    @Override
    public List<String> getUnHandledTransactions() {
        List<String> ids = new ArrayList<>();
        for (AbstractInvocable manager : runtime().getManagerCenter().getPayManagers()) {
            // Results that are not lists, including null, are skipped. Ids are turned into strings
            // with String.valueOf, so a null id becomes "null". Lists from all managers are joined
            // in manager order, and duplicates are kept.
            Object result = manager.invoke("getUnHandledTransactions");
            if (result instanceof List) {
                for (Object id : (List<?>) result) {
                    ids.add(String.valueOf(id));
                }
            }
        }
        return ids;
    }

    @Override
    public void refreshUnHandledPurchase() {
        for (AbstractInvocable manager : runtime().getManagerCenter().getPayManagers()) {
            manager.invoke("refreshUnHandledPurchase");
        }
    }

    // ---------------- share / diagnose ----------------

    /**
     * Share link as QR code image; the result arrives as broadcast type 25.
     */
    @Override
    public void generateQRCode(int size, int requestId) {
        // The one size is used for both width and height, giving a square image.
        ShareLinkHelper.getInstance().requestShareLink(context, size, size, true, requestId, null);
    }

    /**
     * Uploads a network diagnose of the given domain (manager 12); progress goes out as type 44, the
     * outcome as type 43 (done: "diagnose_orderNo" = the log session the upload went with,
     * "diagnose_response" = what was uploaded) or 42 (error), each with "diagnose_tag" = tag.
     */
    @Override
    public void startNetworkDiagnose(final String domain, final String tag) {
        AbstractInvocable manager = runtime().getManager(ManagerCenter.ALI_REPORT_DIAGNOSE_MANAGER);
        if (manager == null) {
            // Without the manager an error goes out at once, with no progress broadcast before it.
            sendDiagnoseResult(42, tag, "diagnose not available");
            return;
        }
        // Fixed once and captured by the callback, so the reported region and language match what
        // was passed to reportDiagnose even if the runtime locale changes in the meantime.
        final Locale locale = runtime().getLocale() != null ? runtime().getLocale() : Locale.getDefault();
        // Progress 0 goes out before the upload starts. On success, 100 follows before the done
        // broadcast; on failure, no further progress is sent.
        sendDiagnoseProgress(0, tag);
        manager.invoke("reportDiagnose", locale.getCountry(), locale.getLanguage(), domain, new ReportCallbacks.Callback() {
            @Override
            public void onSuccess() {
                sendDiagnoseProgress(100, tag);
                Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(context));
                intent.putExtra("type", 43);
                intent.putExtra("diagnose_tag", tag);
                intent.putExtra("diagnose_orderNo", LogConfigSettingHelper.getInstance().getLogSessionId());
                // The response holds only the domain, region and language that were passed in.
                JSONObject response = new JSONObject();
                try {
                    response.put("domain", domain);
                    response.put("region", locale.getCountry());
                    response.put("lang", locale.getLanguage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("diagnose_response", response.toString());
                runtime().sendBroadcastIntent(intent);
            }

            @Override
            public void onFailure() {
                sendDiagnoseResult(42, tag, "diagnose upload failed");
            }
        });
    }

    /**
     * All diagnose broadcasts use the SDK directory name as their action and tell their kind apart
     * by the "type" extra.
     */
    private void sendDiagnoseProgress(int progress, String tag) {
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(context));
        intent.putExtra("type", 44);
        intent.putExtra("diagnose_progress", progress);
        intent.putExtra("diagnose_tag", tag);
        runtime().sendBroadcastIntent(intent);
    }

    private void sendDiagnoseResult(int type, String tag, String error) {
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(context));
        intent.putExtra("type", type);
        intent.putExtra("diagnose_tag", tag);
        // Receivers find "diagnose_error" only when an error text was given.
        if (error != null) {
            intent.putExtra("diagnose_error", error);
        }
        runtime().sendBroadcastIntent(intent);
    }

    // ---------------- reports ----------------

    private static ReporterCenter reporters() {
        return runtime().getReporterCenter();
    }

    @Override
    public void initReportCenter() {
        runtime().initReportCenter();
    }

    @Override
    public void report(String tag, String event, String[] extraInfos) {
        reporters().reportAll(tag, event, extraInfos);
    }

    @Override
    public void report(int arrayKey, String tag, String event, String[] extraInfos) {
        reporters().forwardReport(arrayKey, tag, event, extraInfos);
    }

    @Override
    public void reportWithRevenue(String tag, String event, String label, double amount, String[] extraInfos) {
        reporters().reportAllWithRevenue(tag, event, label, amount, extraInfos);
    }

    @Override
    public void reportWithRevenue(int arrayKey, String tag, String event, String label, double amount, String[] extraInfos) {
        reporters().forwardReportWithRevenue(arrayKey, tag, event, label, amount, extraInfos);
    }

    @Override
    public void reportJson(int type, String event, String json) {
        reporters().reportJson(type, event, json);
    }

    @Override
    public void reportBeginLogin(int channel, String uid) {
        reporters().reportBeginLogin(channel, uid);
    }

    @Override
    public void reportEndLogin(int code, String err, String errCode, boolean isSuc) {
        reporters().reportEndLogin(code, err, errCode, isSuc);
    }

    @Override
    public void reportDownload(String tag, int versionCode, String versionName, String downloadPath, boolean isSuc) {
        reporters().reportDownload(tag, versionCode, versionName, downloadPath, isSuc);
    }

    @Override
    public void reportGetVersion() {
        reporters().reportGetVersion();
    }

    @Override
    public void reportInit() {
        reporters().reportInit();
    }

    @Override
    public void reportPrePay() {
        reporters().reportPrePay();
    }

    @Override
    public void reportPaySuccess() {
        reporters().reportPaySuccess();
    }

    @Override
    public void reportPayFailed() {
        reporters().reportPayFailed();
    }

    @Override
    public void reportTraceLog(String tag, int level, String msg) {
        // The second reporter argument is always passed as an empty string.
        reporters().reportTraceLog(tag, "", level, msg);
    }

    /**
     * The role becomes the current role of the user manager and is reported.
     */
    @Override
    public void reportRoleInfo(int type, Bundle data) {
        // A null bundle or a missing "roleInfo" entry ends the call before any state changes.
        RoleInfo roleInfo = data == null ? null : (RoleInfo) data.getSerializable("roleInfo");
        if (roleInfo == null) {
            return;
        }
        userManager().setCurrentRole(roleInfo);
        reporters().reportWithRoleInfo(roleInfo);
    }

    @Override
    public void log(String key, String content, Map<String, String> properties) {
        // A null map stays null; otherwise its entries become the fields of a JSON object.
        LLog.re(key, content, properties == null ? null : new JSONObject(properties));
    }

    @Override
    public void logException(long threadId, String threadName, Bundle data) {
        // A null bundle or a missing "ex" entry passes a null throwable to LLog.crash.
        Throwable throwable = data == null ? null : (Throwable) data.getSerializable("ex");
        LLog.crash(threadId, threadName, throwable);
    }

    // ---------------- game activity lifecycle ----------------

    private void keepLaunchUri(Bundle data) {
        // Takes the game activity's intent from the bundle's "intent" parcel. An intent without a
        // data URI leaves the stored launch URI unchanged.
        Intent intent = data == null ? null : (Intent) data.getParcelable("intent");
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null) {
            reporters().setLaunchUri(uri);
        }
    }

    @Override
    public void onActivityCreated(Bundle data) {
        keepLaunchUri(data);
    }

    @Override
    public void onNewIntent(Bundle data) {
        // Both creation and a new intent can carry a launch URI, so both go through keepLaunchUri.
        keepLaunchUri(data);
    }

    /**
     * Start and stop send no data to the reporters, while resume and pause pass the bundle on.
     */
    @Override
    public void onActivityStarted(Bundle data) {
        reporters().dispatchStart();
    }

    @Override
    public void onActivityResumed(Bundle data) {
        reporters().dispatchResume(data);
    }

    @Override
    public void onActivityPaused(Bundle data) {
        reporters().dispatchPause(data);
    }

    @Override
    public void onActivityStopped(Bundle data) {
        reporters().dispatchStop();
    }

    // ---------------- variant calls ----------------

    @Override
    public void unsupportedBundleCall(Bundle bundle, RemoteCallback callback) throws RemoteException {
        // Fails at once with success false, code 3 and "unsupported"; the bundle is ignored.
        callbackResult(callback, false, CODE_UNSUPPORTED, "unsupported", null);
    }

    @Override
    public void unsupportedArrayCall(String type, String[] items, RemoteCallback callback) {
        callbackResult(callback, false, CODE_UNSUPPORTED, "unsupported", null);
    }

    /**
     * There is no callback to answer, so the call does nothing.
     */
    @Override
    public void unsupportedArraysCall(String[] first, String[] second) {
    }

    @Override
    public void unsupportedStringIntCallB(String value, int number, RemoteCallback callback) {
        callbackResult(callback, false, CODE_UNSUPPORTED, "unsupported", null);
    }

    @Override
    public boolean unsupportedNoArg() {
        // The boolean variant queries answer false.
        return false;
    }

    @Override
    public boolean unsupportedStringQuery(String value) {
        return false;
    }

    @Override
    public void unsupportedCallbackC(RemoteCallback callback) {
        callbackResult(callback, false, CODE_UNSUPPORTED, "unsupported", null);
    }

    @Override
    public void unsupportedCallbackD(RemoteCallback callback) throws RemoteException {
        callbackResult(callback, false, CODE_UNSUPPORTED, "unsupported", null);
    }
}
