/*
 * Runs login behind a zero-height window and turns most results of the inherited auto-login into
 * broadcasts on the action name from BroadcastActions, then closes. Failure codes choose the
 * recovery: verification through VerifyManager, whose ticket feeds a retry of auto or quick login
 * depending on isFirstLogin; a skip broadcast; a hand-off to UILessLoginActivity; or a fallback to
 * quick login. Successes read the current user from the user manager and broadcast uid, token and
 * login type. A protocol screen can be shown first, and its RESULT_OK starts quick login.
 * bindCallback is registered with SdkRuntime in onCreate and removed in onDestroy.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.UpdateEventListener;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.VerifyManager;
import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.CommonAutoLoginActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * AutoLoginActivity for the UI-less version.
 */

@NotifyLifeCycle
public class UILessAutoLoginActivity extends CommonAutoLoginActivity implements BaseLoginStrategy.LoginCallback {

    public static final String TAG = "UILessAutoLoginActivity";
    /**
     * Request code shared by both protocol launches, so onActivityResult treats a result from
     * either the same way.
     */
    public static final int REQUEST_PROTOCOL = 1003;

    /**
     * Reused across verification rounds: cleared and refilled with the latest ticket and random
     * string before each retry.
     */
    public HashMap<String, String> captchaParams = new HashMap<>();
    /**
     * True until startQuickLogin first runs; decides whether a passed verification retries auto
     * login or quick login.
     */
    public boolean isFirstLogin = true;

    public VerifyManager.VerifyListener captchaCallback = new VerifyManager.VerifyListener() {
        @Override
        public void onVerifySucceeded(String seqno, String ticket, String randStr) {
            LLog.d(TAG, "captcha onSuccess");
            // A success callback that lacks the ticket or the random string is treated like a
            // failure and restarts verification with the same arguments.
            if (TextUtils.isEmpty(ticket) || TextUtils.isEmpty(randStr)) {
                VerifyManager.getInstance().startVerifyByTypeWithFlag(
                        UILessAutoLoginActivity.this,
                        "qq",
                        "",
                        "",
                        "",
                        false,
                        captchaCallback
                );
                return;
            }
            captchaParams.clear();
            captchaParams.put("captcha_ticket", ticket);
            captchaParams.put("captcha_randstr", randStr);
            // Example: verification after the first auto-login failure retries doAutoLogin with
            // the ticket; once startQuickLogin has run, the ticket goes to quick login.
            if(isFirstLogin){
                doAutoLogin(captchaParams);
            }else{
                startQuickLogin(captchaParams);
            }
        }

        @Override
        public void onVerifyFailed(String errMsg) {
            LLog.d(TAG, "captcha onFail");
            // A failed verification starts verification again with the same arguments instead of
            // broadcasting a failure.
            VerifyManager.getInstance().startVerifyByTypeWithFlag(
                    UILessAutoLoginActivity.this,
                    "qq",
                    "",
                    "",
                    "",
                    false,
                    captchaCallback
            );
        }
    };

    /**
     * Live only between onCreate and onDestroy. A bind success re-sends the login-success
     * broadcast for the current user; a failure sends a cancelled login.
     */
    public final UpdateEventListener bindCallback = new UpdateEventListener() {

        @Override
        public void onSuccessWithData(int apiCode, Map<String, String> data, JSONObject extensionObj) {
            LLog.d(TAG, "Bind success...");
            broadcastLoginSuccess();
        }

        @Override
        public void onFailedWithData(int errorCode, Map<String, String> data, JSONObject extensionObj) {
            LLog.d(TAG,"Bind failed, errCode = "+errorCode);
            broadcastLoginCancel();
        }
    };

    /**
     * Hands this activity out as the login callback, so strategy results reach onLoginSucceeded
     * and onLoginFailed below.
     */
    @Override
    public BaseLoginStrategy.LoginCallback resetScreenOrientation() {
        return this;
    }

    /**
     * broadcastSessionInfo only finishes by itself when there is no user, so this finish closes
     * the screen on the success path.
     */
    private void finishWithSession() {
        broadcastSessionInfo();
        finish();
    }

    /**
     * Returns false only when the ban-logo switch is off and the protocol-before-register config,
     * default true, is on; in that case it also opens the protocol screen for REQUEST_PROTOCOL.
     */
    @Override
    public boolean isTranslucentOrFloating() {
        boolean switchValue = StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_SHOW_LILITH_BAN_LOGO);
        boolean ret = true;
        if (!switchValue) {
            boolean checkProtocolBeforeRegister = AppUtils.getConfigValue(UILessAutoLoginActivity.this,
                    "lilith_sdk_abroad_show_protocol_before_register", Boolean.class, true);
            if (checkProtocolBeforeRegister) {
                ret = false;
                Intent intent = new Intent(this, ProtocolV2Activity.class);
                intent.putExtra("protocol_style", 2);
                intent.putExtra("protocol_use_callback", false);
                startActivityForResult(intent, REQUEST_PROTOCOL);
            }
        }
        return ret;
    }

    /**
     * Type 24 carries no other extras. Unlike the success broadcasts, no package is set on this
     * intent, and the activity closes right after.
     */
    private void broadcastSkipEvent() {
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        intent.putExtra("type", 24);
        sendBroadcast(intent);
        finish();
    }

    /**
     * Type 4 with success false; also reached when a bind succeeds but no current user exists.
     */
    private void broadcastLoginCancel() {
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        intent.putExtra("type", 4);
        intent.putExtra("success", false);
        sendBroadcast(intent);
        finish();
    }

    /**
     * Reads the current user from manager 0 when the broadcast is built; with no user it sends a
     * cancel broadcast instead of empty credentials.
     */
    private void broadcastLoginSuccess() {
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null) {
            Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
            intent.putExtra("type", 4);
            intent.putExtra("success", true);
            intent.putExtra("uid", user.getAppUid());
            intent.putExtra("token", user.getAppToken());
            intent.putExtra("login_type", user.getLoginType());
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            finish();
        } else {
            broadcastLoginCancel();
        }
    }

    /**
     * Same extras as the login-success broadcast but type 6 and no success flag; a missing user
     * becomes a type 6 failure with TYPE_NONE and -1.
     */
    private void broadcastAltSession() {
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null) {
            Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
            intent.putExtra("type", 6);
            intent.putExtra("uid", user.getAppUid());
            intent.putExtra("token", user.getAppToken());
            intent.putExtra("login_type", user.getLoginType());
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            finish();
        } else {
            sendAltLoginFailure(LoginType.TYPE_NONE, -1);
        }
    }

    /**
     * Type 3 session broadcast limited to this app's package. It does not finish on success, which
     * leaves that step to finishWithSession.
     */
    private void broadcastSessionInfo() {
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user == null) {
            sendLoginFailure(LoginType.TYPE_NONE, -1);
            return;
        }
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        intent.putExtra("type", 3);
        intent.putExtra("uid", user.getAppUid());
        intent.putExtra("token", user.getAppToken());
        intent.putExtra("login_type", user.getLoginType());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sends type 3 with success false, the login type and the error code, then finishes; callers
     * pass -1 where they have no error code.
     */
    private void sendLoginFailure(LoginType loginType, int errCode) {
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        intent.putExtra("type", 3);
        intent.putExtra("success", false);
        intent.putExtra("login_type", loginType);
        intent.putExtra("", errCode);
        sendBroadcast(intent);
        finish();
    }

    /**
     * Type 6 counterpart of sendLoginFailure, used on the Google login path and when
     * broadcastAltSession finds no user.
     */
    private void sendAltLoginFailure(LoginType loginType, int errCode) {
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        intent.putExtra("type", 6);
        intent.putExtra("success", false);
        intent.putExtra("login_type", loginType);
        intent.putExtra("", errCode);
        sendBroadcast(intent);
        finish();
    }

    /**
     * Clears isFirstLogin first, so later verification successes route here. With null
     * captchaParams the strategy starts without a ticket.
     */
    private void startQuickLogin(HashMap<String, String> captchaParams){
        this.isFirstLogin = false;
        BaseLoginStrategy.LoginCallback callback = new BaseLoginStrategy.LoginCallback() {
            @Override
            public void onLoginSucceeded(int op, Map<String, String> loginData, BaseLoginStrategy strategy) {
                // ignore
            }

            @Override
            public void onLoginFailed(int errCode, Map<String, String> loginData, BaseLoginStrategy strategy) {
                sendLoginFailure(LoginType.TYPE_QUICK_LOGIN, -1);
            }
        };
        StrategyFactory factory = StrategyFactory.getInstance();
        // The local callback ignores success and turns a failure into a quick-login failure
        // broadcast with -1; a strategy that cannot be created does the same.
        BaseLoginStrategy strategy = factory.createLoginStrategy(this, LoginType.TYPE_QUICK_LOGIN, callback);
        if(strategy == null){
            sendLoginFailure(LoginType.TYPE_QUICK_LOGIN, -1);
        } else {
            // The quick login result comes back through loginCallback, like the auto login.
            addActivityListener(loginCallback, 0);
            strategy.startLogin(null, captchaParams);
        }
    }

    @Override
    public void onLoginSucceeded(int type, Map<String, String> loginParams, BaseLoginStrategy strategy) {
        // no-op
    }

    /**
     * Dismisses the inherited loading dialog before broadcasting; with a null strategy nothing is
     * broadcast and the activity stays open.
     */
    @Override
    public void onLoginFailed(int errCode, Map<String, String> loginParams, BaseLoginStrategy strategy) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (strategy != null) {
            sendLoginFailure(strategy.getType(), errCode);
        }
    }

    @Override
    public void onLoginFail(int errCode, Map<String, String> loginParams, JSONObject extensionObj) {
        // The superclass handles the failure first; the code checks below then choose the
        // recovery.
        super.onLoginFail(errCode, loginParams, extensionObj);
        LLog.d(TAG,"onLoginFail errCode = "+errCode+"request = "+loginParams);
        // 11027 and 11028 start verification, 11006 sends the skip broadcast, 139 opens
        // UILessLoginActivity with ACTION_TYPE 6 and closes this screen; other codes are settled
        // by the login type in loginParams.
        if(errCode == 11027 || errCode == 11028) {
            //调起人机验证
            VerifyManager.getInstance().startVerifyByTypeWithFlag(
                    this,
                    "qq",
                    "",
                    "",
                    "",
                    false,
                    captchaCallback
            );
        }else if(errCode == 11006) {
            broadcastSkipEvent();
        }else if(errCode == 139) {
            Intent intent = new Intent(UILessAutoLoginActivity.this, UILessLoginActivity.class);
            intent.putExtra("ACTION_TYPE", 6);
            startActivity(intent);
            finish();
        }else {
            if (loginParams != null) {
                int type = -1;
                int authType = -1;
                // A non-numeric value stops parsing at that point: type "x" leaves both values at
                // -1, while a bad auth_type keeps the type already parsed.
                try {
                    type = loginParams.containsKey("type") ?
                            Integer.parseInt(loginParams.get("type")) : -1;
                    authType = loginParams.containsKey("auth_type") ?
                            Integer.parseInt(loginParams.get("auth_type")) : -1;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // An unresolved type and auth type pair returns without any broadcast, so the
                // activity stays open.
                LoginType loginType = LoginType.parseValue(type, authType);
                if (loginType == null) {
                    LLog.e(TAG, "type is null");
                    return;
                }
                // Login types other than these three fall through with no broadcast and leave the
                // activity open.
                switch (loginType) {
                    case TYPE_AUTO_LOGIN:
                        // An auto-login failure falls back to quick login without a ticket.
                        startQuickLogin(null);
                        break;
                    case TYPE_QUICK_LOGIN:
                        // Only code 161 marks the device through DeviceUtils and retries quick
                        // login; any other quick-login failure is broadcast.
                        if (errCode == 161) {
                            DeviceUtils.setStatusToOddDevice(this);
                            startQuickLogin(null);
                        } else {
                            sendLoginFailure(loginType, errCode);
                        }
                        break;
                    case TYPE_GOOGLE_LOGIN:
                        sendAltLoginFailure(loginType, errCode); //谷歌登录失败
                        break;
                }
            } else {
                // Without loginParams the type cannot be read, so quick login is tried.
                startQuickLogin(null);
            }
        }
    }

    @Override
    public void onLoginSuccess(Map<String, String> loginParams) {
        super.onLoginSuccess(loginParams);
        // With null loginParams or an unresolved type nothing is broadcast and the activity stays
        // open; auto and quick login send the type 3 session broadcast, Google login the type 6
        // one.
        if (loginParams != null) {
            int type = -1;
            int authType = -1;
            try {
                type = loginParams.containsKey("type") ?
                        Integer.parseInt(loginParams.get("type")) : -1;
                authType = loginParams.containsKey("auth_type") ?
                        Integer.parseInt(loginParams.get("auth_type")) : -1;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            LoginType loginType = LoginType.parseValue(type, authType);
            if (loginType == null) {
                LLog.e(TAG, "type is null");
                return;
            }
            switch (loginType) {
                case TYPE_AUTO_LOGIN:
                case TYPE_QUICK_LOGIN:
                    finishWithSession(); //完成登陆
                    break;
                case TYPE_GOOGLE_LOGIN:
                    broadcastAltSession();
                    break;
            }
        }
    }

    @Override
    public boolean shouldShowTermView(long eulaVersion) {
        boolean ret = true;
        StrategyFactory factory = StrategyFactory.getInstance();
        boolean showTermViewByServer = factory.isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_SHOW_TERM_VIEW_BY_SERVER);
        if(showTermViewByServer) {
            ret = false;
            Intent intent = new Intent(this, ProtocolV2Activity.class);
            intent.putExtra("eula_version", eulaVersion);
            startActivityForResult(intent, REQUEST_PROTOCOL);
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to VerifyManager as well, before the protocol check.
        VerifyManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
        if(requestCode == REQUEST_PROTOCOL) {
            if(resultCode == RESULT_OK) {
                // Only RESULT_OK from the protocol screen goes on to quick login; any other result
                // leaves the activity open.
                startQuickLogin(null);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        if (window != null) {
            // Zero height at the top, not touch-modal and not focusable, so touches and key input
            // pass to the window underneath while login runs.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, 0);
            window.setGravity(Gravity.TOP);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with code 0 here and removed in onDestroy, so bind results reach this
        // activity only while it exists.
        SdkRuntime.getInstance().addCallbackWithCode(bindCallback, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SdkRuntime.getInstance().removeListener(bindCallback);
    }
}
