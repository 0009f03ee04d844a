/*
 * Shows a dialog-style password screen and, depending on launch extras, logs the user in or binds
 * an extra account through SDK handlers, then follows up with a password or auto login request.
 * onCreate copies the intent extras (type, token, phone, activation code, action and from types)
 * into fields. The send button, the captcha listener and three event listeners registered between
 * onResume and onPause all read and update those fields. Each listener branches on fromType and
 * actionType to broadcast a result, chain a further request, or submit the password by token.
 * captchaParams keeps the latest login parameters so a solved captcha can resend the same request
 * with its ticket added.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotra.sdk.AccountApi;
import com.galnotra.sdk.AccountApiCallback;
import com.galnotra.sdk.BindHandler;
import com.galnotra.sdk.EventResultHandler;
import com.galnotra.sdk.LoginBroadcaster;
import com.galnotra.sdk.LoginHandler;
import com.galnotra.sdk.PasswordEncoder;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.StringValidator;
import com.galnotra.sdk.UpdateEventListener;
import com.galnotra.sdk.UserManager;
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

import org.json.JSONObject;

/**
 * The activity is its own click listener, text watcher and login-strategy callback; the strategy
 * callbacks are empty, so login outcomes are acted on through the listener fields below.
 */
@NotifyLifeCycle
public class UILessSetPasswordsActivity extends BaseDialogActivity implements View.OnClickListener, TextWatcher, BaseLoginStrategy.LoginCallback {

    public static final String TAG = "UILessSetPasswords";

    /**
     * Read from the "ACTION_TYPE" extra; values 2, 3, 4 and 6 pick branches in onClick,
     * showVersionInfo and the listeners, and any other value falls to the token-login path on
     * send.
     */
    public int actionType = 0;
    /**
     * Read from the "from" extra; the listeners handle 0, 2 and 3, and other values make
     * loginObserver return without broadcasting.
     */
    public int fromType = 0;
    public EditText passwordInput;
    public ImageView closeButton;
    public Button sendButton;
    public TextView passwordToggleView;
    /**
     * Starts true to match the visible-password input type set in onCreate; setPasswordVisible
     * keeps it in step with the toggle.
     */
    public boolean passwordVisible = true;

    /**
     * Taken from the "has_pass" extra, then overwritten by the current user's flag when a user
     * exists; it decides whether bind sends the activation code or the encoded password, and
     * whether loginObserver broadcasts or submits the typed password.
     */
    public boolean hasPass = false;

    /**
     * Set from phoneNumber only when that contains "@"; otherwise it keeps its previous value,
     * null on first use.
     */
    public String account;
    /**
     * Passed to loginByToken as the account type; sendPasswordRequest resets it to 0 when account
     * contains "@", which affects a later submitPassword call.
     */
    public int type = 0;
    public String token;
    /**
     * Latest text read from the input by onClick or checkAndSubmit; bind and email login encode it
     * with a fixed suffix.
     */
    public String password;
    public String phoneNumber;
    public String activationCode;
    /**
     * Final map refilled before each login so a captcha success can add ticket and randstr and
     * resend. Example: after loginAccount it holds type, auth_type, token, account, player_id and
     * pass; a solved captcha adds captcha_ticket and captcha_randstr and calls startLogin again
     * with the saved loginStrategy.
     */
    public final Map<String, String> captchaParams = new HashMap<>();
    /**
     * Strategy of the most recent login request, reused for the captcha retry; null until
     * loginAccount or sendPasswordRequest runs.
     */
    public BaseLoginStrategy loginStrategy = null;

    /**
     * playerId and appToken are filled by loginListener from "app_uid" and "app_token" and feed
     * the auto-login branch of sendPasswordRequest.
     */
    public int playerId;
    public String appToken;

    /**
     * A result with both ticket and randStr non-empty resends the saved login; a failed or
     * incomplete result restarts the same verification with this listener, so the challenge is
     * shown again.
     */
    public VerifyManager.VerifyListener captchaListener = new VerifyManager.VerifyListener() {
        @Override
        public void onVerifySucceeded(String uuid, String ticket, String randStr) {
            LLog.d(TAG, "captcha onSuccess: ticket = " + ticket + ", randStr = " + randStr);
            if (!TextUtils.isEmpty(ticket) && !TextUtils.isEmpty(randStr)) {
                captchaParams.put("captcha_ticket", ticket);
                captchaParams.put("captcha_randstr", randStr);
                LoginHandler loginHandler = (LoginHandler) SdkRuntime.getInstance().getHandler(0);
                loginHandler.startLogin(captchaParams, null, loginStrategy);
            } else {
                VerifyManager.getInstance().startVerifyByTypeWithFlag(UILessSetPasswordsActivity.this, "qq", "", "", "", false, captchaListener);
            }
        }

        @Override
        public void onVerifyFailed(String uuid) {
            LLog.d(TAG, "captcha onFail");
            VerifyManager.getInstance().startVerifyByTypeWithFlag(UILessSetPasswordsActivity.this, "qq", "", "", "", false, captchaListener);
        }
    };


    @Override
    public boolean isFullscreen() {
        return true;
    }

    @Override
    public boolean isImmersive() {
        return true;
    }

    /**
     * Every activity result goes to VerifyManager as well as to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VerifyManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            LLog.d(TAG, "mHasPass = " + hasPass + ", mActionType = " + actionType + ", mFromType = " + fromType);
            // Types 2, 3 and 6 validate locally and go through showVersionInfo (3 and 6 log in
            // with the activation code, 2 binds); all other types use checkAndSubmit for token
            // login.
            if (actionType == 2 || actionType == 3 || actionType == 6) {
                // Read here because this path does not pass through checkAndSubmit; a password
                // failing the alphanumeric check stops with a toast before any request.
                password = passwordInput.getText().toString();
                if (!StringValidator.isAlphanumericPassword(password)) {
                    showToastResource(R.string.lilith_sdk_password_format_error);
                    return;
                }
                showVersionInfo();
            } else {
                checkAndSubmit();
            }
        } else if (v == passwordToggleView) {
            setPasswordVisible(!passwordVisible);
        } else if (v == closeButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while reading extras or the user is printed and onCreate goes on with the
        // defaults, so the layout is still inflated.
        try {
            Intent intent = getIntent();
            if (intent != null) {
                type = intent.getIntExtra("type", 0);//获取Type
                hasPass = intent.getBooleanExtra("has_pass", false);
                //账号
                if (!TextUtils.isEmpty(intent.getStringExtra("phone"))) {
                    phoneNumber = intent.getStringExtra("phone").substring(1).trim();
                }
                token = intent.getStringExtra("token");
                actionType = intent.getIntExtra("ACTION_TYPE", 0);
                fromType = intent.getIntExtra("from", 0);
                if (!TextUtils.isEmpty(intent.getStringExtra("activation_code"))) {
                    activationCode = intent.getStringExtra("activation_code").substring(1).trim();//激活码
                }
            }

            // The current user's password flag takes precedence over the "has_pass" extra.
            UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
            if (userManager != null) {
                User user = userManager.getCurrentUser();
                if (user != null) {
                    hasPass = user.userInfo.isHasPass();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LLog.d(TAG, "mHasPass = " + hasPass + ", mActionType = " + actionType + ", mFromType = " + fromType);

        // Layout and notch handling both follow the current orientation.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.lilith_sdk_sp_uiless_new_set_password_landscape);
            observeNotch(Configuration.ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.lilith_sdk_sp_uiless_new_set_password_portrait);
            observeNotch(Configuration.ORIENTATION_PORTRAIT);
        }

        final TextView emailView = findViewById(R.id.tv_abroad_set_password_account);
        passwordToggleView = findViewById(R.id.tv_abroad_set_password_view);
        final TextView contentView = findViewById(R.id.tv_abroad_set_password_content);
        final TextView tipsView = findViewById(R.id.tv_abroad_set_password_content_ex);
        passwordInput = findViewById(R.id.et_abroad_set_passwords);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        closeButton = findViewById(R.id.iv_abroad_account_close);
        sendButton = findViewById(R.id.bt_abroad_set_password_send);

        // All three views share this activity as handler through SingleClickListener; onClick
        // tells them apart by view identity.
        sendButton.setOnClickListener(new SingleClickListener(this));
        passwordToggleView.setOnClickListener(new SingleClickListener(this));
        closeButton.setOnClickListener(new SingleClickListener(this));
        passwordInput.addTextChangedListener(this);
        emailView.setText(getString(R.string.lilith_sdk_new_verification_code_ok, phoneNumber));
        // When opened from 0 or 3 for an account that already has a password, the request starts
        // at once via showVersionInfo without waiting for input.
        if ((fromType == 3 || fromType == 0) && hasPass) {
            showVersionInfo();
        }

        // Tips text is set for every fromType; fromType 2 also replaces the main content text.
        tipsView.setText(R.string.lilith_sdk_password_format_tips);
        if (fromType == 2) {
            contentView.setText(R.string.lilith_sdk_set_password_succ_tip);
            tipsView.setText(R.string.lilith_sdk_password_format_tips);
        }
        hideLogoIfNeeded(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration lasts from onResume to onPause, so these three listeners act only while the
        // activity is in the foreground.
        removeActivityListener(loginListener);
        removeActivityListener(loginObserver);
        removeActivityListener(verifyListener);
    }


    @Override
    public void onResume() {
        super.onResume();
        addActivityListener(loginListener, 0);
        addActivityListener(loginObserver, 0);
        addActivityListener(verifyListener, 0);
    }


    /**
     * && binds tighter than ||, so the first branch is fromType 2, or fromType 3 with actionType
     * 4; that branch chains into sendPasswordRequest and keeps the SDK callbacks, while every
     * other case releases them after any broadcast.
     */
    public final EventResultHandler verifyListener = new EventResultHandler() {
        @Override
        public void onSuccess(int errCode, int reqId, Map<String, String> packet) {
            if (fromType == 2 || fromType == 3 && actionType == 4) {
                sendPasswordRequest();
                return;
            } else if (fromType == 0 && actionType == 6) {
                LoginBroadcaster.getInstance().broadcastAccountSuccess(UILessSetPasswordsActivity.this);
            } else if (fromType == 0 && actionType == 3) {
                LoginBroadcaster.getInstance().broadcastBindSuccess(UILessSetPasswordsActivity.this);
            }
            BaseActivity.releaseSdkCallbacks();
        }

        @Override
        public void onFailure(int errCode, int reqId, Map<String, String> packets) {
            showToastResource(R.string.lilith_sdk_verify_fail);
        }
    };

    /**
     * Success stores uid and token only when both keys are present; a missing key or a null
     * response, whose exception is caught, leaves earlier values, and sendPasswordRequest still
     * runs.
     */
    public final UpdateEventListener loginListener = new UpdateEventListener() {
        @Override
        public void onSuccessWithData(final int eventCode, final Map<String, String> requestData, final JSONObject responseJson) {
            updateScaleFromRoot();
            try {
                if (responseJson.has("app_uid") && responseJson.has("app_token")) {
                    playerId = responseJson.getInt("app_uid");
                    appToken = responseJson.getString("app_token");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendPasswordRequest();
        }

        @Override
        public void onFailedWithData(final int eventCode, final Map<String, String> requestData, final JSONObject responseJson) {
            updateScaleFromRoot();
            showToastResource(R.string.lilith_sdk_verify_fail);
        }

    };

    public final AccountApiCallback loginObserver = new AccountApiCallback() {
        @Override
        public void onRequestSucceeded(final int reqCode, final Map<String, String> packet, final JSONObject result) {
            // Decision table: from 2 broadcasts bind; from 3 with action 4 only releases; from 0
            // with action 2, or from 3 with action 2, broadcasts login; from 0 with action 6 or 3
            // broadcasts account or bind when hasPass, otherwise submits the typed password and
            // keeps callbacks; any other pair returns without releasing.
            LLog.d(TAG, "mLoginObserver: mActionType:" + actionType + ",from:" + fromType + ", mHasPass :" + hasPass);
            if (fromType == 2) {
                LoginBroadcaster.getInstance().broadcastBindSuccess(UILessSetPasswordsActivity.this);
            } else if (fromType == 3 && actionType == 4) {
                // nothing to broadcast, only the callbacks are released
            } else if (fromType == 0 && actionType == 2) {
                LoginBroadcaster.getInstance().broadcastLoginSuccess(UILessSetPasswordsActivity.this);
            } else if (fromType == 0 && actionType == 6) {
                if (hasPass) {
                    LoginBroadcaster.getInstance().broadcastAccountSuccess(UILessSetPasswordsActivity.this);
                } else {
                    checkAndSubmit();
                    return;
                }

            } else if (fromType == 0 && actionType == 3) {

                if (hasPass) {
                    LoginBroadcaster.getInstance().broadcastBindSuccess(UILessSetPasswordsActivity.this);
                } else {
                    checkAndSubmit();
                    return;
                }
            } else if (fromType == 3 && actionType == 2) {
                LoginBroadcaster.getInstance().broadcastLoginSuccess(UILessSetPasswordsActivity.this);
            } else {
                return;
            }
            BaseActivity.releaseSdkCallbacks();
        }

        @Override
        public void onRequestFailed(final int reqCode, final Map<String, String> packet, final JSONObject result) {
            // These two request codes start the captcha flow, whose success resends captchaParams;
            // every other failure code only shows a toast.
            if (reqCode == 11027 || reqCode == 11028) {
                VerifyManager.getInstance().startVerifyByTypeWithFlag(UILessSetPasswordsActivity.this, "qq", "", "", "", false, captchaListener);
            } else {
                showToastResource(R.string.lilith_sdk_verify_fail);
            }
        }
    };

    /**
     * The local password shadows the field and leaves it unchanged. Re-setting the text and moving
     * the selection to its end keeps the cursor after the last character once the input type
     * changes.
     */
    private void setPasswordVisible(boolean visible) {
        String password = passwordInput.getText().toString();
        if (visible) {
            passwordToggleView.setBackground(getResources().getDrawable(R.drawable.lilith_sdk_sp_uiless_new_visible_passwords));
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordToggleView.setBackground(getResources().getDrawable(R.drawable.lilith_sdk_sp_uiless_new_invisible_passwords));
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        passwordVisible = visible;

        if (!TextUtils.isEmpty(password)) {
            passwordInput.setText(password);
            passwordInput.setSelection(password.length());
        }

    }


    /**
     * Action types 3 and 6 log in with the activation code; any other type binds for the current
     * user, and nothing is sent when there is no user manager or current user.
     */
    private void showVersionInfo() {
        if (actionType == 3 || actionType == 6) {
            LLog.d(TAG, "loginAccount: ");
            loginAccount();
        } else {
            UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
            if (userManager != null) {
                User user = userManager.getCurrentUser();
                if (user != null) {
                    LLog.d(TAG, "bindAccount: ");
                    bindAccountPassword(user);
                }
            }
        }
    }

    /**
     * Two request shapes: from 2, or from 3 with action 4, sends an email login with account as
     * player_id and the encoded password; everything else sends an auto login. Example: playerId
     * 123 gives player_id "123" with appToken as pass.
     */
    private void sendPasswordRequest() {
        String passwordNew = null;
        Map<String, String> params = new HashMap<>();
        StrategyFactory.getInstance().createLoginStrategy(this, LoginType.TYPE_EMAIL_LOGIN, this);

        // type is not read in this method; the reset matters for a later submitPassword call.
        if (!TextUtils.isEmpty(account) && account.contains("@")) {
            type = 0;
        }
        BaseLoginStrategy loginStrategy;
        if (this.fromType == 2
                || (this.fromType == 3 && this.actionType == 4)) {
            loginStrategy = StrategyFactory.getInstance().createLoginStrategy(this, LoginType.TYPE_EMAIL_LOGIN, this);
            params.put("type", String.valueOf(LoginType.TYPE_EMAIL_LOGIN.getLoginType()));
            params.put("auth_type", String.valueOf(LoginType.TYPE_EMAIL_LOGIN.getAuthType()));
            params.put("player_id", account);
            // The typed password gets the same fixed suffix before encoding as in
            // bindAccountPassword.
            passwordNew = PasswordEncoder.encode(password + "PassHandler");

        } else {
            loginStrategy = StrategyFactory.getInstance().createLoginStrategy(this, LoginType.TYPE_AUTO_LOGIN, this);
            params.put("type", String.valueOf(LoginType.TYPE_AUTO_LOGIN.getLoginType()));
            params.put("player_id", String.valueOf(playerId));
            passwordNew = appToken;
        }

        params.put("pass", passwordNew);
        // Saved after building so a captcha retry resends exactly these parameters with the same
        // strategy.
        captchaParams.clear();
        captchaParams.putAll(params);
        this.loginStrategy = loginStrategy;
        final LoginHandler loginHandler = (LoginHandler) SdkRuntime.getInstance().getHandler(0);
        loginHandler.startLogin(params, null, loginStrategy);
    }

    /**
     * account is copied from phoneNumber only when that contains "@"; an invalid password shows a
     * toast and sends nothing.
     */
    private void checkAndSubmit() {
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.contains("@")) {
            account = phoneNumber;
        }
        password = passwordInput.getText().toString();
        if (!StringValidator.isAlphanumericPassword(password)) {
            showToastResource(R.string.lilith_sdk_password_format_error);
            return;
        }
        submitPassword(password);
    }

    /**
     * Handler 6 is used as AccountApi; the password goes to loginByToken as typed, not in the
     * encoded form used by bind and email login.
     */
    private void submitPassword(String password) {
        final AccountApi accountApi = (AccountApi) SdkRuntime.getInstance().getHandler(6);
        accountApi.loginByToken(account, type, token, password);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Keeps the send button disabled while the input is empty.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (editable.toString().isEmpty()) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }
    }

    /**
     * The strategies created here report back through these two methods, which do nothing; results
     * are handled by the listeners registered in onResume.
     */
    @Override
    public void onLoginSucceeded(int channelType, Map<String, String> requestData, BaseLoginStrategy strategy) {
    }

    @Override
    public void onLoginFailed(int channelType, Map<String, String> requestData, BaseLoginStrategy strategy) {
    }

    /**
     * 绑定账号
     */
    public void bindAccountPassword(User user) {
        // A null user is logged and no bind request is sent.
        if (user == null) {
            LLog.e(TAG, "user is null");
            return;
        }
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.contains("@")) {
            account = phoneNumber;
        }
        // The "pass" value is the activation code when hasPass is set, otherwise the encoded typed
        // password. A null account is sent as the text "null" because String.valueOf turns null
        // into that string. The loading indicator is shown before the bind call.
        final BindHandler bindHandler = (BindHandler) SdkRuntime.getInstance().getHandler(2);
        final Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(0));
        params.put("auth_type", String.valueOf(LoginType.TYPE_EMAIL_LOGIN.getAuthType()));
        params.put("app_uid", String.valueOf(user.getAppUid()));
        params.put("account", String.valueOf(account));
        params.put("pass", activationCode);
        if (hasPass) {
            params.put("pass", activationCode);
        } else {
            params.put("pass", PasswordEncoder.encode(password + "PassHandler"));
        }
        params.put("token", token);
        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        params.put("lilith_id", user.userInfo.getLilithId());
        params.put("app_token", user.getAppToken());
        bindHandler.bindExtraAccount(params, null);
    }

    /**
     * Sends an email-type login with auth_type 0, using account as both account and player_id and
     * the activation code as pass; the parameters and strategy are saved for a captcha retry
     * before the loading indicator and the request.
     */
    public void loginAccount() {
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.contains("@")) {
            account = phoneNumber;
        }
        BaseLoginStrategy loginStrategy = StrategyFactory.getInstance().createLoginStrategy(this, LoginType.TYPE_EMAIL_LOGIN, this);
        final LoginHandler loginHandler = (LoginHandler) SdkRuntime.getInstance().getHandler(0);
        final Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(LoginType.TYPE_EMAIL_LOGIN.getLoginType()));
        params.put("auth_type", String.valueOf(0));
        params.put("token", token);
        params.put("account", account);
        params.put("player_id", account);
        params.put("pass", activationCode);
        captchaParams.clear();
        captchaParams.putAll(params);
        this.loginStrategy = loginStrategy;
        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        loginHandler.startLogin(params, null, loginStrategy);

    }
}
