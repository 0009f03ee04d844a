/*
 * Supplies the CommonAutoLoginActivity hooks for overseas builds, and every dead end goes to
 * startChooser, which opens LoginActivity and finishes. A login failure of 11027 or 11028 starts a
 * captcha through VerifyManager. captchaCallback then retries doAutoLogin with the ticket and
 * random string, or opens the chooser if verification fails. When the server decides on the terms,
 * the protocol screen runs first and its result returns through onActivityResult. On success the
 * session goes out as broadcast type 3, and the activity finishes.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.VerifyManager;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.CommonAutoLoginActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Overseas login entry: logs the last user in again behind a loading dialog and reports the
 * session by broadcast; without a saved user, or when that login fails, it opens the login
 * chooser (LoginActivity) instead.
 */
@NotifyLifeCycle
public class AbroadAutoLoginActivity extends CommonAutoLoginActivity implements BaseLoginStrategy.LoginCallback {

    public static final String TAG = "AbroadAutoLoginActivity";
    /**
     * CommonAutoLoginActivity logs in again on RESULT_OK for this request and closes on
     * RESULT_CANCELED.
     */
    public static final int REQUEST_PROTOCOL = 1001;

    /**
     * Shared by every captcha run. An empty ticket or random string restarts the captcha instead
     * of sending an incomplete retry.
     */
    public VerifyManager.VerifyListener captchaCallback = new VerifyManager.VerifyListener() {
        @Override
        public void onVerifySucceeded(String seqno, String ticket, String randStr) {
            if (TextUtils.isEmpty(ticket) || TextUtils.isEmpty(randStr)) {
                startCaptcha();
                return;
            }
            // The retried login carries the captcha result as captcha_ticket and captcha_randstr.
            HashMap<String, String> captchaParams = new HashMap<>();
            captchaParams.put("captcha_ticket", ticket);
            captchaParams.put("captcha_randstr", randStr);
            doAutoLogin(captchaParams);
        }

        @Override
        public void onVerifyFailed(String errMsg) {
            LLog.d(TAG, "captcha failed: " + errMsg);
            startChooser();
        }
    };

    @Override
    public BaseLoginStrategy.LoginCallback resetScreenOrientation() {
        // Hands back this activity as the LoginCallback, so onLoginSucceeded and onLoginFailed
        // below receive the results.
        return this;
    }

    /**
     * Without a saved user there is nothing to log in again: the chooser is opened and no failure
     * is reported.
     */
    @Override
    public boolean isTranslucentOrFloating() {
        startChooser();
        return false;
    }

    @Override
    public boolean shouldShowTermView(long eulaVersion) {
        // A newer EULA from the server is shown first when the server decides on the terms; its
        // result comes back as REQUEST_PROTOCOL.
        if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_SHOW_TERM_VIEW_BY_SERVER)) {
            Intent intent = new Intent(this, ProtocolV2Activity.class);
            intent.putExtra("eula_version", eulaVersion);
            startActivityForResult(intent, REQUEST_PROTOCOL);
            // Returns false after launching the protocol screen itself, and true otherwise.
            return false;
        }
        return true;
    }

    @Override
    public void onLoginSucceeded(int errCode, Map<String, String> info, BaseLoginStrategy strategy) {
        // The server login goes on; its result arrives in onLoginSuccess/onLoginFail.
    }

    @Override
    public void onLoginFailed(int errCode, Map<String, String> info, BaseLoginStrategy strategy) {
        // Immersive mode is refreshed before the chooser opens and this activity finishes.
        refreshImmersiveMode();
        startChooser();
    }

    @Override
    public void onLoginSuccess(Map<String, String> previous) {
        // The base class handles the success first. The user is then read from manager 0, and
        // without one the chooser opens instead of sending an empty session.
        super.onLoginSuccess(previous);
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user == null) {
            startChooser();
            return;
        }
        Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        intent.putExtra("type", 3);
        intent.putExtra("uid", user.getAppUid());
        intent.putExtra("token", user.getAppToken());
        intent.putExtra("login_type", user.getLoginType());
        // Limited to this app's package, so only its own receivers get the uid and token.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // Releases the SDK callbacks and closes this activity; no other screen is started.
        BaseActivity.releaseSdkCallbacks();
        finish();
    }

    @Override
    public void onLoginFail(int errCode, Map<String, String> previous, JSONObject json) {
        // The base class sees the failure before the captcha or chooser path is chosen.
        super.onLoginFail(errCode, previous, json);
        LLog.d(TAG, "onLoginFail errCode = " + errCode);
        // 11027 and 11028 ask for a captcha; the verified ticket is sent with the next attempt.
        if (errCode == 11027 || errCode == 11028) {
            startCaptcha();
        } else {
            startChooser();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the base class first, which covers REQUEST_PROTOCOL, and then to
        // VerifyManager for a captcha screen's result.
        VerifyManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    private void startCaptcha() {
        // Each call starts a new captcha whose result arrives in captchaCallback.
        VerifyManager.getInstance().startVerifyByTypeWithFlag(this, "qq", "", "", "", false, captchaCallback);
    }

    private void startChooser() {
        Intent intent = new Intent(this, LoginActivity.class);
        Intent self = getIntent();
        // The loginInterface extra is forwarded only when this activity received one.
        if (self != null && self.hasExtra("loginInterface")) {
            intent.putExtra("loginInterface", self.getIntExtra("loginInterface", -1));
        }
        startActivity(intent);
        // Finishing keeps this activity out of the back stack once the chooser is shown.
        finish();
    }
}
