/*
 * Runs an automatic login for the user whose id was last stored in shared preferences. onCreate
 * loads that user, shows a non-cancelable loading dialog and registers versionCallback with the
 * version-check manager. A version result is handled on the main thread: an upgrade or notice is
 * confirmed first, then the EULA versions are compared before checkEulaAndLogin and doAutoLogin
 * start the login strategy. The shared loginCallback is added as an activity listener just before
 * the login starts and removed again in both of its outcomes. Subclasses shape the flow through
 * the overridable hooks: beforeLogin, onLoginFail, onLoginSuccess, shouldShowTermView,
 * isTranslucentOrFloating and resetScreenOrientation.
 */
package com.galnotra.sdk.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.AccountApiCallback;
import com.galnotra.sdk.AccountSQLiteHelper;
import com.galnotra.sdk.ActivateCodeDialog;
import com.galnotra.sdk.CommonDialog;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.logalihelper.PreferenceStore;
import com.galnotra.sdk.MaintenanceNotifier;
import com.galnotra.sdk.R;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.ThreadedUpdateListener;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.ValidationUtils;
import com.galnotra.sdk.VersionCheckManager;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.callback.DialogCallback;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows a loading dialog, checks the EULA version reported by the server and then
 * performs an auto login with the last logged-in user.
 */
public abstract class CommonAutoLoginActivity extends BaseActivity {
    public final String logTag = CommonAutoLoginActivity.class.getSimpleName();
    /**
     * Set to this activity in onCreate; checkEulaVersion uses it to read PreferenceStore.
     */
    public Context appContext;
    /**
     * 自动登录
     */
    public BaseLoginStrategy loginStrategy;
    /**
     * Created in onCreate and dismissed by the error path, by checkEulaVersion and by
     * refreshImmersiveMode.
     */
    public LoadingDialog loadingDialog;
    /**
     * The account loaded from the stored last login id. It stays null when no id is stored, which
     * sends doAutoLogin to its failure path and lets checkEulaAndLogin show the activation-code
     * dialog.
     */
    public User currentUser = null;

    /**
     * 版本检查回调
     */
    public final VersionCheckManager.VersionCheckListener versionCallback = new VersionCheckManager.VersionCheckListener() {
        @Override
        public void onResult(final VersionCheckManager.VersionCheckResult result) {
            // The listener may be called off the UI thread, so the dialogs and the login are
            // posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleVersionResult(CommonAutoLoginActivity.this, result);
                }
            });
        }

        @Override
        public void onError(final int errCode, final String errString) {
            // This dismiss runs on the calling thread, before the posted work, so the dialog
            // closes even for the ignored processing state.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // An error code of -1 with the text STATE_PROCESSING is only logged. No retry
                    // is started for it.
                    if (-1 == errCode && "STATE_PROCESSING".equals(errString)) {
                        LLog.e(logTag, "check STATE_PROCESSING");
                        return;
                    }
                    handleLoginError(CommonAutoLoginActivity.this, errCode, errString);
                }
            });
        }
    };

    /**
     * 登录回调
     */
    public final AccountApiCallback loginCallback = new MaintenanceNotifier(this) {
        @Override
        public void onFailureHandled(int errCode, Map<String, String> previous, JSONObject json) {
            // The listener is removed before the subclass hook runs, so a later doAutoLogin can
            // register it again without a duplicate.
            handleLoginResult(CommonAutoLoginActivity.this, CommonAutoLoginActivity.this.loginCallback);
            //登录失败
            onLoginFail(errCode, previous, json);
        }

        @Override
        public void onSuccessHandled(int errCode, Map<String, String> previous, JSONObject json) {
            // The success path removes the listener in the same way before onLoginSuccess is
            // called.
            onLoginStatus(CommonAutoLoginActivity.this, CommonAutoLoginActivity.this.loginCallback);
            //登录成功
            CommonAutoLoginActivity.this.onLoginSuccess(previous);
        }
    };

    /**
     * Handle the version check error by retrying the auto login.
     * @param instance The activity to retry the login in.
     * @param errCode An error code which represents the check result.
     * @param errMsg A message which represents the check result.
     */
    public static void handleLoginError(CommonAutoLoginActivity instance, int errCode, String errMsg)
    {
        // The code and message are passed on, but the retry always calls doAutoLogin with no extra
        // parameters.
        instance.retryAutoLogin(errCode, errMsg);
    }

    /**
     * Remove the given login callback from the activity.
     * @param callback The given login callback.
     */
    public static void onLoginStatus(CommonAutoLoginActivity instance,
                                      ThreadedUpdateListener callback)
    {
        // Does the same as handleLoginResult: it unregisters the listener that doAutoLogin added
        // with addActivityListener.
        instance.removeActivityListener(callback);
    }

    /**
     * Start the auto login again.
     * @param errCode last error code
     * @param errMsg last error message
     */
    private void retryAutoLogin(int errCode, String errMsg)
    {
        doAutoLogin(null);
    }

    /**
     * Do nothing when the back key is pressed.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle InstanceState) {
        // Translucency is set before the base class's onCreate runs.
        this.setTranslucent(true);
        super.onCreate(InstanceState);
        appContext = CommonAutoLoginActivity.this;
        SharedPreferences sharedPrefs = SdkRuntime.getInstance().getSharedPreferences(
                BroadcastActions.PrefKeys.PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("last_login_ID")) {
            // Stored ids of 0 are passed to the lookup as they are; the result may be null, which
            // leaves currentUser null.
            long lastId = sharedPrefs.getLong("last_login_ID", 0);
            currentUser = ((AccountSQLiteHelper) SdkRuntime.getInstance().
                    getDbHelper(0)).getAccount(lastId);
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Any dialog from an earlier instance is dismissed first, so only one loading dialog is
        // tracked.
        loadingDialog = new LoadingDialog(this, true);
        String loadingMessage = ValidationUtils.getStringResource(SdkRuntime.getInstance().getContext(),
                SdkRuntime.getInstance().isForeign(),
                "lilith_sdk_abroad_connecting",
                "lilith_sdk_domestic_loading");
        // When the lookup returns an empty string, the text view is hidden and not left blank.
        if (!TextUtils.isEmpty(loadingMessage)) {
            loadingDialog.setMessage(loadingMessage);
        }else{
            loadingDialog.setMessageVisibility(View.GONE);
        }
        loadingDialog.setCancelable(false);
        // The dialog is not shown while the activity is finishing, because showing a window then
        // can fail.
        if (!isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        ((VersionCheckManager) SdkRuntime.getInstance().getManager(2)).registerListener(versionCallback);
    }

    /**
     * 处理版本检查结果
     * @param result 版本检查结果
     */
    public static void handleVersionResult(final CommonAutoLoginActivity instance, final VersionCheckManager.VersionCheckResult result) {
        // An upgrade or notice from the server asks the player first: agree opens its URL; either
        // answer goes on with the login.
        if (result != null && (result.isUpgrade() || result.isNotify())) {
            ValidationUtils.showConfirmDialog(instance, instance.getString(R.string.lilith_sdk_abroad_common_confirm),
                    instance.getString(R.string.lilith_sdk_abroad_common_cancel), result.getMsg(), new DialogCallback() {
                @Override
                public void agree() {
                    // The result URL opens in an outside app. The login continues in both
                    // branches, so declining does not block it.
                    instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.getUrl())));
                    instance.checkEulaVersion(result);
                }

                @Override
                public void cancel() {
                    instance.checkEulaVersion(result);
                }
            });
            // Returns so that checkEulaVersion runs only from the dialog buttons and not twice.
            return;
        }
        instance.checkEulaVersion(result);
    }

    /**
     *登录结束后移除Callback
     * @param callback 登录后通用回调
     */
    public static void handleLoginResult(CommonAutoLoginActivity instance, ThreadedUpdateListener callback) {
        instance.removeActivityListener(callback);
    }


    /**
     * Callback when activity returns.
     *
     * @param requestCode Integer identifier for this request. Generally indicates which
     *                    sub activity was called.
     * @param resultCode  See {@link android.app.Activity#RESULT_OK} and
     *                    {@link android.app.Activity#RESULT_CANCELED}.
     * @param data        Intent object which is associated with this activity result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handled. OK restarts the auto login, cancel closes the
        // activity, and other codes are ignored.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // 重新发起自动登录
            doAutoLogin(null);
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_CANCELED) {
            // 关闭界面
            finish();
        }
    }

    /**
     * 根据证明书版本决定是否继续登录
     *
     * @param versionCheckResult 用于得到证明书版本和其它信息
     */
    private void checkEulaVersion(VersionCheckManager.VersionCheckResult versionCheckResult) {
        // A null result dismisses the dialog and retries the login instead of checking EULA
        // versions.
        if (versionCheckResult != null) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            LLog.reportTraceLog("report_get_version", "", versionCheckResult.toString());
            SharedPreferences pref = SdkRuntime.getInstance().
                    getSharedPreferences(BroadcastActions.PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
            // -1 means no EULA version has been stored yet.
            long localVersion = pref.getLong("eula_version", -1);

            PreferenceStore.getInstance(appContext).getLong("IS_SHOWED_PROTOCOL_TIME", 0);
            // A locally stored protocol tag. A server version at or below it counts as already
            // accepted.
            long preloadTag = PreferenceStore.getInstance(appContext).getLong("IS_SHOWED_PROTOCOL_TAG", 0);
            LLog.e(logTag,"=== getEulaVersion() " + versionCheckResult.getEulaVersion() +
                            "localVersionTag " + preloadTag);
            // 1.判标签2.判版本3.判上次版本
            if (versionCheckResult.getEulaVersion() <= preloadTag
                    || versionCheckResult.getEulaVersion().longValue() == -1L
                    || versionCheckResult.getEulaVersion() <= localVersion
                    || shouldShowTermView(versionCheckResult.getEulaVersion().longValue())
            ) {
                // Login continues when the server version is at or below the tag, equals -1, is at
                // or below the stored version, or when shouldShowTermView allows it. For example,
                // server 5, tag 3 and stored 4 fail the first three tests, so
                // shouldShowTermView(5) decides; the default returns true. If a subclass returns
                // false, nothing more happens here and the loading dialog is already gone.
                checkEulaAndLogin(versionCheckResult);
            }
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            retryAutoLogin(-1, null);
        }
    }

    /**
     * The activation-code dialog appears only when there is no last user and the server result
     * asks for an activation code; otherwise the login starts at once.
     */
    private void checkEulaAndLogin(VersionCheckManager.VersionCheckResult versionCheckResult) {
        if (currentUser == null
                && versionCheckResult != null
                && versionCheckResult.isActivateCode()) {
            String queryActivateCodeUrl = versionCheckResult.getQueryActivateCodeUrl();
            UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
            if (!TextUtils.isEmpty(queryActivateCodeUrl)) {
                // The query URL is stored under activate_url for the dialog, and a stale one is
                // removed when the server sends none.
                userManager.putString("activate_url", queryActivateCodeUrl);
            } else {
                userManager.remove("activate_url");
            }
            new ActivateCodeDialog(this, new CommonDialog.ButtonClickListener() {
                @Override
                public void onButtonClick(CommonDialog dialog, int which) {
                    dialog.dismiss();
                    // Since currentUser is still null, this call ends in onLoginFail when
                    // isTranslucentOrFloating returns true.
                    doAutoLogin(null);
                }
            }).show();
        } else {
            doAutoLogin(null);
        }
    }

    /**
     * 服务器证明书版本高于本地版本时调用，决定是否继续登录
     * @param memVersion 服务器证明书版本
     * @return true为继续登录，false为不继续
     */
    public boolean shouldShowTermView(long memVersion) {
        // Subclasses override this to block or allow the login when the server EULA is newer. The
        // base version always allows it.
        LLog.d(logTag, "svrCallVersionShouldShowTermView");
        return true;
    }

    /**
     * 可由子类重写的登录方法
     * @param paramMap 当前登录携带的额外参数
     */
    public void doAutoLogin(HashMap<String, String> paramMap) {
        // Without a stored user no credentials exist. The method then either returns quietly or
        // reports failure, depending on isTranslucentOrFloating.
        if (currentUser != null) {
            try {
                Map<String, String> loginInfoMap = new HashMap<String, String>();
                loginInfoMap.put("player_id", "" + currentUser.getAppUid());
                loginInfoMap.put("pass", currentUser.getAppToken());
                Bundle loginExtraData = new Bundle();
                LoginType loginType = currentUser.getLoginType();
                if (loginType != null) {
                    if (loginType.getLoginType() != -1) {
                        // Type and auth type are added only when they are not -1, so unset values
                        // are left out of the extras.
                        loginExtraData.putString("type", "" + loginType.getLoginType());
                    }
                    if (loginType.getAuthType() != -1) {
                        loginExtraData.putString("auth_type", "" + loginType.getAuthType());
                    }
                }
                loginExtraData.putString("user_name", currentUser.getName());
                loginExtraData.putString("player_id", "" + currentUser.getAppUid());

                /**
                 * Merge the extra login parameters.
                 */
                if (paramMap != null) {
                    // Caller entries overwrite matching keys, so a player_id in paramMap replaces
                    // the stored one.
                    loginInfoMap.putAll(paramMap);
                }

                /**
                 * Start login process.
                 */
                this.loginStrategy = StrategyFactory.getInstance().createLoginStrategy(
                        this,
                        LoginType.TYPE_AUTO_LOGIN,
                        resetScreenOrientation());
                // A missing strategy reports the generic -1 failure, and the listener is never
                // registered.
                if (this.loginStrategy == null) {
                    onLoginFail( -1, null, null);
                    return;
                }
                beforeLogin(currentUser);
                // Registered before startLogin so that a result from the strategy reaches
                // loginCallback, which removes it again.
                addActivityListener(loginCallback, 0);
                this.loginStrategy.setLoginInfo(loginInfoMap).startLogin(loginExtraData);
                return;
            } catch (NumberFormatException nfe) {
                // After this log, control falls through to the generic -1 failure below.
                LLog.w(logTag, "doAutoLogin:", nfe);
            }
        }else if(!isTranslucentOrFloating()){
            return;
        }
        // Reached after a NumberFormatException, or when there is no user and
        // isTranslucentOrFloating returns true.
        onLoginFail( -1, null, null);
    }

    /**
     * 登录前调用，可由子类重写
     * @param user 当前登录用户
     */
    public void beforeLogin(User user) {
        LLog.d(logTag, "beforeLogin...");
    }

    /**
     * 登录失败
     * @param errCode 报错编码
     * @param previous 请求参数
     * @param json 请求返回信息
     */
    public void onLoginFail(int errCode, Map<String, String> previous, JSONObject json) {
        LLog.d(logTag, "onLoginFail, errCode =" + errCode);
        // The base behaviour only closes the loading dialog; subclasses add their own failure
        // handling.
        refreshImmersiveMode();
    }

    /**
     * 登录成功后需要处理的公共逻辑
     * @param previous  请求参数
     */
    public void onLoginSuccess(Map<String, String> previous) {
        LLog.d(logTag, "onLoginSuccess...");
        refreshImmersiveMode();
    }

    /**
     * 没有上次登录的用户时是否报告登录失败
     * @return true 报告登录失败
     */
    public boolean isTranslucentOrFloating() {
        // Returning false makes doAutoLogin return quietly when no last user exists.
        return true;
    }


    /**
     * 关闭加载对话框
     */
    public void refreshImmersiveMode() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 传给自动登录策略的回调，可由子类重写
     * @return 默认为null
     */
    public BaseLoginStrategy.LoginCallback resetScreenOrientation() {
        // Passed as the third argument to createLoginStrategy; null is the default.
        return null;
    }

}
