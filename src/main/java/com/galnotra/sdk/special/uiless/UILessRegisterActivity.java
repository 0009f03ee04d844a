/*
 * Collects a verification code sent to an email account and uses it either to check the code or to
 * log in. onCreate reads the account and mode from the intent, picks a layout by orientation and
 * asks VerifyCodeHandler for a code right away. sendCodeCallback then takes a throttle window,
 * which refreshCountDown shows as a countdown redrawn every second. The next button either submits
 * the code for checking, where a token reply opens UILessSetPasswordsActivity, or starts an email
 * login through LoginHandler. Login errors 11027 and 11028 start a captcha whose ticket is added
 * to the saved requestParams before the saved strategy retries the login, and the finished login
 * is broadcast to the app's own package.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnotra.sdk.AccountApiCallback;
import com.galnotra.sdk.AccountSQLiteHelper;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.LoginHandler;
import com.galnotra.sdk.PlatformLoginInfo;
import com.galnotra.sdk.R;
import com.galnotra.sdk.RequestThrottle;
import com.galnotra.sdk.ResultUpdateListener;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.StringValidator;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.VerifyCodeHandler;
import com.galnotra.sdk.VerifyManager;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@NotifyLifeCycle
public class UILessRegisterActivity extends com.galnotra.sdk.base.activity.BaseDialogActivity implements View.OnClickListener {
    public static final String TAG = "UILessRegisterActivity";
    /**
     * Bound to the main looper so the delayed countdown ticks posted by refreshCountDown run on
     * the UI thread and may update countDownView.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public TextView countDownView;
    public Button nextButton;
    public EditText codeInput;
    public TextView resendLinkView;

    /**
     * Sent as auth_type and to VerifyCodeHandler; only the value 0 sets the send-code text and
     * lets the resend link request a new code.
     */
    public int registerType = 0;
    /**
     * Taken from the "phone" extra with its first character removed; the email checks below only
     * require that it contains "@".
     */
    public String account;
    public boolean hasPassword = false;
    public String email;
    public String activationCode;
    public int actionType;
    public String token;
    /**
     * Entry mode from FROM_TYPE that picks the title, the next button's action and whether
     * onFinish refreshes the app token before the result is broadcast.
     */
    public int fromType;

    /**
     * The last login's parameters, kept together with loginStrategy so captchaCallback can add the
     * captcha fields and resend the same login.
     */
    public final Map<String, String> requestParams = new HashMap();
    public BaseLoginStrategy loginStrategy = null;

    /**
     * A failure, or a success with an empty ticket or randstr, restarts verification, so the
     * captcha repeats until both values arrive.
     */
    public VerifyManager.VerifyListener captchaCallback = new VerifyManager.VerifyListener() {
        @Override
        public void onVerifyFailed(String data) {
            LLog.d(TAG, "captcha onFail");
            VerifyManager.getInstance().startVerifyByTypeWithFlag(UILessRegisterActivity.this, "qq", "", "", "", false, captchaCallback);
        }

        @Override
        public void onVerifySucceeded(String params, String ticket, String randstr) {
            LLog.d(TAG, "captcha onSuccess: ticket = " + ticket + ", randStr = " + randstr);
            if (!TextUtils.isEmpty(ticket) && !TextUtils.isEmpty(randstr)) {
                requestParams.put("captcha_ticket", ticket);
                requestParams.put("captcha_randstr", randstr);
                // Retries the login with the parameters and strategy saved by
                // submitEmailRegistration, now also carrying captcha_ticket and captcha_randstr.
                LoginHandler loginHandler = (LoginHandler) SdkRuntime.getInstance().getHandler(0);
                loginHandler.startLogin(requestParams, null, loginStrategy);
            } else {
                VerifyManager.getInstance().startVerifyByTypeWithFlag(UILessRegisterActivity.this, "qq", "", "", "", false, captchaCallback);
            }
        }
    };


    public final AccountApiCallback loginCallback = new AccountApiCallback() {
        @Override
        public void onSuccess(int actionType, Map<String, String> params, JSONObject obj) {
            // Stores the returned app token on the current user, then saves a new
            // PlatformLoginInfo for that user that keeps the platform id and token of the current
            // one, so the saved account matches the session.
            AccountSQLiteHelper helper = (AccountSQLiteHelper) SdkRuntime.getInstance().getDbHelper(0);
            UserManager um = (UserManager) SdkRuntime.getInstance().getManager(0);
            User user = um.getCurrentUser();
            try {
                user.setAppToken(obj.getString("app_token"));
                um.setCurrentUser(user);
                PlatformLoginInfo curPlatformInfo = um.getPlatformLoginInfo();
                PlatformLoginInfo info = new PlatformLoginInfo(user);
                info.setPlatformId(curPlatformInfo.getPlatformId());
                info.setPlatformToken(curPlatformInfo.getPlatformToken());
                helper.saveAccount(info);

                um.setPlatformLoginInfo(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showToastResource(R.string.lilith_sdk_new_reset_account);
            BaseActivity.releaseSdkCallbacks();
        }

        @Override
        public void onError(int actionType, Map<String, String> params, JSONObject obj) {
            updateScaleFromRoot();
            // These two action types ask for a captcha; captchaCallback then resends the same
            // login with its ticket.
            if (actionType == 11027 || actionType == 11028) {
                VerifyManager.getInstance().startVerifyByTypeWithFlag(UILessRegisterActivity.this, "qq", "", "", "", false, captchaCallback);
            }

        }

        @Override
        public void onCancel(int actionType, Map<String, String> params, JSONObject obj) {
        }

        @Override
        public void onFinish(int actionType, Map<String, String> params, JSONObject obj) {
            updateScaleFromRoot();
            // fromType 4 refreshes the app token after the login; the refresh's answer, as every
            // other entry's, broadcasts the login result.
            if (4 == fromType && actionType == TYPE_LOGIN) {
                //刷新appToken
                LoginHandler loginHandler = (LoginHandler) SdkRuntime.getInstance().getHandler(0);
                loginHandler.refreshAppToken();

            } else {
                finishWithLoginResult();
            }
        }
    };

    public final ResultUpdateListener sendCodeCallback = new ResultUpdateListener() {

        @Override
        public void onSuccess(int actionType, int subType, Map<String, String> params, JSONObject obj) {
            try {
                // 308 takes the long throttle window and any other type but 309 the short one; 309
                // reads the token and opens the password screen without taking a window, though
                // the countdown is still redrawn.
                if (actionType == 308) {
                    RequestThrottle.getInstance().tryAcquireLong();
                } else if (actionType == 309) {
                    token = obj.getString("token");
                    showVersionInfo();
                } else {
                    RequestThrottle.getInstance().tryAcquireShort();
                }
                refreshCountDown();
            } catch (JSONException e) {
                showToastResource(R.string.lilith_sdk_send_captcha_fail);
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int actionType, int subType, Map<String, String> params, JSONObject obj) {
            // Every failure takes the short throttle window and redraws the countdown before the
            // toast is chosen by action type.
            RequestThrottle.getInstance().tryAcquireShort();
            refreshCountDown();
            if (actionType == 308) {
                showToastResource(R.string.lilith_sdk_send_captcha_fail);
            } else if (actionType == 309) {
                showToastResource(R.string.lilith_sdk_verify_fail);
            } else {
                showToastResource(R.string.lilith_sdk_abroad_err_connection);
            }
        }
    };

    @Override
    public boolean shouldShowTitleBar() {
        return true;
    }

    @Override
    public boolean isFullscreen() {
        return true;
    }

    /**
     * Activity results also go to VerifyManager, the same object captchaCallback uses to start
     * verification with this activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VerifyManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            registerType = intent.getIntExtra("type", 0);
            hasPassword = intent.getBooleanExtra("has_pass", false);
            if (!TextUtils.isEmpty(intent.getStringExtra("phone"))) {
                // Drops one leading character, the same kind of prefix that showVersionInfo adds
                // when it passes the account on.
                account = intent.getStringExtra("phone").substring(1).trim();
            }
            actionType = intent.getIntExtra("ACTION_TYPE", 0);
            fromType = intent.getIntExtra("FROM_TYPE", 0);
        }
        // Layout and notch handling follow the current orientation; only landscape and portrait
        // are handled.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.lilith_sdk_sp_uiless_new_register_landscape);
            observeNotch(Configuration.ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.lilith_sdk_sp_uiless_new_register_portrait);
            observeNotch(Configuration.ORIENTATION_PORTRAIT);
        }

        TextView titleView = findViewById(R.id.tv_abroad_register_account_title);

        TextView nameView = findViewById(R.id.tv_abroad_register_account_content);
        resendLinkView = findViewById(R.id.tv_abroad_register_account_link);
        TextView userNameView = findViewById(R.id.tv_abroad_register_account);
        codeInput = findViewById(R.id.et_abroad_register_code);
        nextButton = findViewById(R.id.bt_abroad_register_next);
        countDownView = findViewById(R.id.tv_abroad_register_count_down);
        // Stays disabled until refreshCountDown finds the throttle window over.
        countDownView.setEnabled(false);
        countDownView.setOnClickListener(new SingleClickListener(this));
        nextButton.setOnClickListener(new SingleClickListener(this));
        // onClick reads this tag: "next" checks the code, and any other tag, such as the "login"
        // set for fromType 1, logs in.
        nextButton.setTag("next");
        resendLinkView.setOnClickListener(new SingleClickListener(this));

        if (registerType == 0) {
            userNameView.setText(getString(R.string.lilith_sdk_new_send_verification_code, String.valueOf(account)));
            nameView.setVisibility(View.GONE);
            resendLinkView.setText(R.string.lilith_sdk_new_send_again);
        }

        if (1 == fromType) {
            //登录入口
            nextButton.setText(R.string.lilith_sdk_new_login);
            nextButton.setTag("login");
            titleView.setText(R.string.lilith_sdk_new_login_account);
        } else if (2 == fromType) {
            //重置密码
            titleView.setText(R.string.lilith_sdk_new_forget_pass);

        } else if (3 == fromType) {
            titleView.setText(R.string.lilith_sdk_new_input_verification_code);

        } else if (4 == fromType) {
            //重置邮箱/手机号
            titleView.setText(R.string.lilith_sdk_new_reset_account);
        }

        // A code is requested as soon as the screen opens, unless the throttle still has time
        // left.
        requestEmailCode();
        hideLogoIfNeeded((Context) this);
    }

    /**
     * Closes the screen without broadcasting any login result.
     */
    public void onBackAction(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == countDownView) {
            requestEmailCode();
        } else if (v == resendLinkView) {
            if (registerType == 0) {
                requestEmailCode();
            }
        } else if (v == nextButton) {
            // fromType 4 always logs in with the code, whatever the button's tag.
            if (4 == fromType) {
                submitEmailRegistration();
                return;
            }

            if ("next".equals(nextButton.getTag())) {
                verifyEmailCode();
            } else {
                submitEmailRegistration();
            }
        }
    }

    private void submitEmailRegistration() {
        // The empty branch is the accepted case; only an account containing "@" goes on.
        if (!TextUtils.isEmpty(account) && account.contains("@")) {

        } else {
            showToastResource(R.string.lilith_sdk_input_email_number_error);
            return;
        }
        email = account;
        String passcode = codeInput.getText().toString();
        // Validation runs on the untrimmed text, and the code is trimmed only when put into the
        // parameters.
        if (!StringValidator.isVerificationCode(passcode)) {
            showToastResource(R.string.lilith_sdk_input_captcha_number_error);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("player_id", email);
        params.put("pass", passcode.trim());
        params.put("auth_type", String.valueOf(registerType));
        params.put("type", String.valueOf(LoginType.TYPE_EMAIL_LOGIN.getLoginType()));
        BaseLoginStrategy loginStrategy = StrategyFactory.getInstance().createLoginStrategy(this, LoginType.TYPE_EMAIL_LOGIN, null);

        // Saved before the request so a captcha asked for by the reply can resend this exact
        // login.
        requestParams.clear();
        requestParams.putAll(params);
        this.loginStrategy = loginStrategy;

        LoginHandler loginHandler = (LoginHandler) SdkRuntime.getInstance().getHandler(0);
        loginHandler.startLogin(params, null, loginStrategy);
    }

    private void verifyEmailCode() {
        if (!TextUtils.isEmpty(account) && account.contains("@")) {

        } else {
            showToastResource(R.string.lilith_sdk_input_email_number_error);
            return;
        }
        email = account;
        activationCode = codeInput.getText().toString();
        // As in submitEmailRegistration, the check sees the raw text and only the sent code is
        // trimmed.
        if (!StringValidator.isVerificationCode(activationCode)) {
            showToastResource(R.string.lilith_sdk_input_captcha_number_error);
            return;
        }
        VerifyCodeHandler verifyCodeHandler = (VerifyCodeHandler) SdkRuntime.getInstance().getHandler(21);
        verifyCodeHandler.submitVerifyCode(email, registerType, activationCode.trim());
    }

    private void requestEmailCode() {
        // Disabled first; when the throttle blocks the request, refreshCountDown decides when to
        // enable it again.
        countDownView.setEnabled(false);
        // Integer division floors the seconds: 59,500 ms left gives 59, and less than 1,000 ms
        // gives 0, which lets the request go out.
        long countDownInSecs = RequestThrottle.getInstance().getRemainingMillis() / 1000;
        if (countDownInSecs > 0) {
            refreshCountDown();
            LLog.e(TAG, "countDownInSecs is over 0");
            // While the window runs no request is sent; the countdown is redrawn instead.
            return;
        }
        if (!TextUtils.isEmpty(account) && account.contains("@")) {

        } else {
            showToastResource(R.string.lilith_sdk_input_email_number_error);
            return;
        }
        // The stored email is trimmed here, unlike in the two submit paths, which use the account
        // as it is.
        email = account.trim();
        VerifyCodeHandler verifyCodeHandler = (VerifyCodeHandler) SdkRuntime.getInstance().getHandler(21);
        verifyCodeHandler.sendVerifyCodeRequest(email, registerType);
    }

    /**
     * For example, 12,300 ms left shows 12" with the view disabled and posts this method again
     * after 1,000 ms. Once less than a second remains, the view is enabled with the resend text
     * and no further tick is posted.
     */
    private void refreshCountDown() {
        long countDownInSecs = RequestThrottle.getInstance().getRemainingMillis() / 1000;

        if (countDownInSecs <= 0) {
            countDownView.setEnabled(true);
            countDownView.setText(R.string.lilith_sdk_new_resend_verification_code);
        } else {
            countDownView.setEnabled(false);
            countDownView.setText(countDownInSecs + "\"");
            // re-run every second until the throttle expires
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshCountDown();
                }
            }, 1000);
        }
    }

    /**
     * With a current user it broadcasts type 6 with that user's uid, token and login type, limited
     * to this app's package, and releases the SDK callbacks; without one it reports failure with
     * TYPE_NONE and -1.
     */
    private void finishWithLoginResult() {
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null) {
            final Intent resultIntent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
            resultIntent.putExtra("type", 6);
            resultIntent.putExtra("uid", user.getAppUid());
            resultIntent.putExtra("token", user.getAppToken());
            resultIntent.putExtra("login_type", user.getLoginType());
            resultIntent.setPackage(getPackageName());
            sendBroadcast(resultIntent);
            BaseActivity.releaseSdkCallbacks();
        } else {
            finishWithFailure(LoginType.TYPE_NONE, -1);
        }
    }

    /**
     * Broadcasts type 6 with success false and the given login type, then, unlike the success
     * path, also closes the screen.
     */
    private void finishWithFailure(final LoginType loginType, int errCode) {
        final Intent resultIntent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        resultIntent.putExtra("type", 6);
        resultIntent.putExtra("success", false);
        resultIntent.putExtra("login_type", loginType);
        resultIntent.putExtra("", errCode);
        resultIntent.setPackage(getPackageName());
        sendBroadcast(resultIntent);
        finish();
    }

    private void showVersionInfo() {
        // The account and activation code go out with a "_" prefix, the one-character prefix
        // onCreate strips from "phone".
        Intent intent = new Intent(UILessRegisterActivity.this, UILessSetPasswordsActivity.class);
        intent.putExtra("ACTION_TYPE", actionType);
        intent.putExtra("from", fromType);
        intent.putExtra("type", registerType);
        intent.putExtra("phone", "_" + account);
        intent.putExtra("token", token);
        intent.putExtra("activation_code", "_" + activationCode);
        intent.putExtra("has_pass", hasPassword);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both listeners are added here and removed in onPause, using the same objects, so they
        // are attached only while the screen is resumed.
        addActivityListener(sendCodeCallback, 0);
        addActivityListener(loginCallback, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        removeActivityListener(sendCodeCallback);
        removeActivityListener(loginCallback);
    }
}
