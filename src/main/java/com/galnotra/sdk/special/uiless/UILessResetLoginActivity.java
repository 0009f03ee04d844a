/*
 * Lets the signed-in user set a new password for the email bound to their account and then log in
 * with it. onCreate picks a layout by orientation and, when the current user has a bound email,
 * fills in and locks the account field. A first press of the next button checks the typed address
 * against that bound email and reveals the password section; a second press asks for confirmation
 * and then submits an email login with the encoded password. Results arrive through apiCallback:
 * two error codes start a captcha, whose ticket and randstr are added to the saved requestParams
 * before the login is retried with the saved loginStrategy.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.AccountApiCallback;
import com.galnotra.sdk.AccountSQLiteHelper;
import com.galnotra.sdk.LoginBroadcaster;
import com.galnotra.sdk.LoginHandler;
import com.galnotra.sdk.PasswordEncoder;
import com.galnotra.sdk.PlatformLoginInfo;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.ValidationUtils;
import com.galnotra.sdk.VerifyManager;
import com.galnotra.sdk.StringValidator;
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
public class UILessResetLoginActivity extends BaseDialogActivity implements View.OnClickListener, BaseLoginStrategy.LoginCallback {

    public static final String TAG = "UILessResetLoginActivity";

    public EditText accountInput;
    public EditText passwordInput;
    public Button nextButton;
    public LinearLayout resetPassLayout;
    public TextView codeLoginView;
    public TextView passwordToggle;
    public User currentUser;

    /**
     * Starts false to match the hidden-password input type set in onCreate; only
     * togglePasswordVisibility changes it, and onClick passes its negation to flip the state.
     */
    public boolean passwordVisible = false;

    /**
     * 0 => 邮箱
     */
    public int selectedType = 0;
    /**
     * Holds the parameters of the last submitted reset login, so the captcha callback can resend
     * them with the ticket fields added; submitPasswordReset clears and refills it on each
     * attempt.
     */
    public final Map<String, String> requestParams = new HashMap<>();

    /**
     * Stays null until submitPasswordReset sends a request; the captcha retry reuses whatever
     * strategy was stored there.
     */
    public BaseLoginStrategy loginStrategy = null;

    /**
     * Captcha results for the retry path; it is started from apiCallback.onFailed and restarts
     * itself whenever it cannot produce usable values.
     */
    public VerifyManager.VerifyListener captchaCallback = new VerifyManager.VerifyListener() {

        @Override
        public void onVerifySucceeded(String result, String ticket, String randstr) {
            LLog.d(TAG, "captcha onSuccess: ticket = " + ticket + ", randStr = " + randstr);
            // Both ticket and randstr must be non-empty before the login is resent; if either is
            // empty, verification is started again with the same arguments instead.
            if (!TextUtils.isEmpty(ticket) && !TextUtils.isEmpty(randstr)) {
                requestParams.put("captcha_ticket", ticket);
                requestParams.put("captcha_randstr", randstr);
                ((LoginHandler) SdkRuntime.getInstance().getHandler(0))
                        .startLogin(requestParams, null, loginStrategy);
            } else {
                VerifyManager.getInstance().startVerifyByTypeWithFlag(UILessResetLoginActivity.this, "qq", "", "", "", false, captchaCallback);
            }
        }

        @Override
        public void onVerifyFailed(String msg) {
            LLog.d(TAG, "captcha onFail");
            // A failed verification does not give up; it starts the same verification again.
            VerifyManager.getInstance().startVerifyByTypeWithFlag(UILessResetLoginActivity.this, "qq", "", "", "", false, captchaCallback);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VerifyManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean isFullscreen() {
        return true;
    }

    @Override
    public boolean shouldShowTitleBar() {
        return true;
    }

    public void onBackAction(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // The next button has two phases chosen by the reset section's visibility: while hidden it
        // validates the account, and once shown it opens the confirmation dialog.
        if (v == passwordToggle) {
            togglePasswordVisibility(!passwordVisible);
        } else if (nextButton == v) {
            if (resetPassLayout.getVisibility() == View.VISIBLE) {
                showOtherMobileDialog();
            } else {
                checkAccountAndNext();
            }
        } else if (v == codeLoginView) {
            openRegisterPage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and notch handling both follow the orientation at creation time, so each
        // orientation gets its own layout file.
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.lilith_sdk_sp_uiless_new_reset_login_landscape);
            observeNotch(Configuration.ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.lilith_sdk_sp_uiless_new_reset_login_portrait);
            observeNotch(Configuration.ORIENTATION_PORTRAIT);
        }

        accountInput = (EditText) findViewById(R.id.et_abroad_email_or_phone_normal);
        passwordInput = (EditText) findViewById(R.id.et_abroad_login_passwords);
        // The password starts masked, in line with passwordVisible being false.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordToggle = (TextView) findViewById(R.id.tv_abroad_login_view);
        nextButton = (Button) findViewById(R.id.bt_abroad_next);
        resetPassLayout = (LinearLayout) findViewById(R.id.ll_abroad_reset_pass);
        codeLoginView = (TextView) findViewById(R.id.tv_abroad_code_login);

        // All three clickable views route back to this activity's onClick, which tells them apart
        // by identity.
        nextButton.setOnClickListener(new SingleClickListener(this));

        passwordToggle.setOnClickListener(new SingleClickListener(this));

        codeLoginView.setOnClickListener(new SingleClickListener(this));


        final UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
        currentUser = userManager.getCurrentUser();

        if (currentUser != null) {
            try {
                // With a bound email, the field is locked and next is enabled, so the user only
                // confirms the address; any exception here, including one from a missing userInfo,
                // is caught so setup continues.
                if (!TextUtils.isEmpty(currentUser.userInfo.getBindEmail())) {
                    accountInput.setText(currentUser.userInfo.getBindEmail());
                    accountInput.setEnabled(false);
                    nextButton.setEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        accountInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Any edit hides the password section and register link again, so the address must
                // pass checkAccountAndNext once more before a reset can be submitted.
                resetPassLayout.setVisibility(View.GONE);
                codeLoginView.setVisibility(View.GONE);
                if (!s.toString().isEmpty()) {
                    // Next is enabled on non-empty text but is not disabled again when the field
                    // is emptied.
                    nextButton.setEnabled(true);
                }
            }
        });

        hideLogoIfNeeded((Context) UILessResetLoginActivity.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        updateScaleFromRoot();
        // apiCallback is attached in onResume and detached here, so it stays registered only
        // between those two calls.
        removeActivityListener(apiCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        addActivityListener(apiCallback, 0);
    }

    /**
     * Switches between masked and visible input types and swaps the toggle icon to match. Existing
     * text is set again and the cursor moved to its end, so "abc123" leaves the selection at 6.
     */
    private void togglePasswordVisibility(boolean show) {
        String content = passwordInput.getText().toString();
        final Resources resources = getResources();
        if (show) {
            passwordToggle.setBackground(resources.getDrawable(R.drawable.lilith_sdk_sp_uiless_new_visible_passwords));
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordToggle.setBackground(resources.getDrawable(R.drawable.lilith_sdk_sp_uiless_new_invisible_passwords));
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        passwordVisible = show;
        if (!TextUtils.isEmpty(content)) {
            passwordInput.setText(content);
            passwordInput.setSelection(content.length());
        }
    }

    /**
     * Confirmation is wired to the negative button and cancel to the positive one; only the
     * confirm choice calls submitPasswordReset.
     */
    private void showOtherMobileDialog() {
        ValidationUtils.createAlertBuilder(this).setMessage(R.string.lilith_sdk_new_reset_pass_for_other_mobile)
                .setNegativeButton(R.string.lilith_sdk_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitPasswordReset();
                    }
                })
                .setPositiveButton(R.string.lilith_sdk_hint_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void checkAccountAndNext() {
        String account = accountInput.getText().toString();
        if (!TextUtils.isEmpty(account) && account.contains("@")) {
            selectedType = 0;
            // currentUser may be null, as onCreate allows, and then no address can match.
            // The typed address must exactly equal the bound email to move on.
            if (currentUser == null || !account.equals(currentUser.userInfo.getBindEmail())) {
                showToastResource(R.string.lilith_sdk_reset_token_verify_tips);
                return;
            }
            // Showing the reset section also changes what the next press of the next button does
            // in onClick.
            resetPassLayout.setVisibility(View.VISIBLE);
            codeLoginView.setVisibility(View.VISIBLE);
        } else {
            showToastResource(R.string.lilith_sdk_input_email_number_error);
        }
    }

    private void openRegisterPage() {
        android.content.Intent mIntent = new android.content.Intent(UILessResetLoginActivity.this, UILessRegisterActivity.class);
        mIntent.putExtra("FROM_TYPE", 4);
        mIntent.putExtra("type", selectedType);
        mIntent.putExtra("phone", "_" + accountInput.getText());
        startActivity(mIntent);
    }

    private void submitPasswordReset() {
        String account = accountInput.getText().toString();
        String pwd = passwordInput.getText().toString();

        // A password that fails StringValidator.isAlphanumericPassword stops here with a toast,
        // before any strategy is created or request sent.
        if (!StringValidator.isAlphanumericPassword(pwd)) {
            showToastResource(R.string.lilith_sdk_password_format_error);
            return;
        }
        Map<String, String> mParamsMap = new HashMap<>();
        StrategyFactory strategyFactory = StrategyFactory.getInstance();
        // The strategy is created before the address check, but it is stored in loginStrategy only
        // when the request actually goes out.
        BaseLoginStrategy mStrategy = strategyFactory.createLoginStrategy(this, LoginType.TYPE_EMAIL_LOGIN, this);

        if (!TextUtils.isEmpty(account) && account.contains("@")) {
            mParamsMap.put("type", String.valueOf(LoginType.TYPE_EMAIL_LOGIN.getLoginType()));
            showLoading(getString(R.string.lilith_sdk_abroad_connecting));
            mParamsMap.put("player_id", account);
            // The literal "PassHandler" is appended to the password before PasswordEncoder.encode,
            // so the stored parameter is the encoding of the combined string.
            mParamsMap.put("pass", PasswordEncoder.encode(pwd + "PassHandler"));
            mParamsMap.put("auth_type", String.valueOf(0));
            mParamsMap.put("account", account);
            // Clearing first drops captcha_ticket and captcha_randstr left from an earlier
            // attempt; the copy lets the captcha retry resend the same player_id, pass, auth_type
            // and account.
            requestParams.clear();
            requestParams.putAll(mParamsMap);
            loginStrategy = mStrategy;
            ((LoginHandler) SdkRuntime.getInstance().getHandler(0)).startLogin(mParamsMap, null, loginStrategy);
        } else {
            showToastResource(R.string.lilith_sdk_input_email_number_error);
        }
    }

    /* --- BaseLoginStrategy.LoginCallback --- */
    @Override
    public void onLoginSucceeded(int loginType, Map<String, String> loginParams, BaseLoginStrategy strategy) {

    }

    /**
     * Both LoginCallback methods are empty; this screen reacts to results only through
     * apiCallback.
     */
    @Override
    public void onLoginFailed(int errorType, Map<String, String> loginParams, BaseLoginStrategy strategy) {

    }

    /* --- BaseLoginStrategy.LoginCallback --- */


    public final AccountApiCallback apiCallback = new AccountApiCallback() {

        @Override
        public void onFailed(int eCode, Map<String, String> params, JSONObject result) {
            updateScaleFromRoot();
            // Only 11027 and 11028 lead to a captcha; every other failure code ends in the default
            // branch.
            switch (eCode) {
                case 11027:
                case 11028:
                    // these error codes require a captcha before retrying
                    VerifyManager.getInstance().startVerifyByTypeWithFlag(UILessResetLoginActivity.this, "qq", "", "", "", false, captchaCallback);
                    break;
                default:
                    // Other failures show the numeric code itself as the toast text, so 10001 is
                    // shown as "10001".
                    showToast(String.valueOf(eCode));
                    break;
            }
        }

        @Override
        public void onConnectionError(int eCode, Map<String, String> params, JSONObject result) {
            // A connection error only shows a toast; nothing is retried.
            showToastResource(R.string.lilith_sdk_err_connection);
        }

        @Override
        public void onSucceeded(int eCode, Map<String, String> params, JSONObject result) {
            // Reads "app_token" from the result and stores it on the current user. It then builds
            // a new PlatformLoginInfo for that user, copying platform id and token from the
            // previous info, and saves it to the account database before making it current.
            AccountSQLiteHelper accountSQLiteHelper = (AccountSQLiteHelper) SdkRuntime.getInstance().getDbHelper(0);
            final UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
            final User user = userManager.getCurrentUser();
            try {
                String newAppToken = result.getString("app_token");
                user.setAppToken(newAppToken);
                userManager.setCurrentUser(user);
                PlatformLoginInfo info0 = userManager.getPlatformLoginInfo();
                PlatformLoginInfo loginInfo = new PlatformLoginInfo(user);
                loginInfo.setPlatformId(info0.getPlatformId());
                loginInfo.setPlatformToken(info0.getPlatformToken());
                accountSQLiteHelper.saveAccount(loginInfo);
                userManager.setPlatformLoginInfo(loginInfo);
                // the game gets the new token, as after a switch from the account screen
                LoginBroadcaster.getInstance().broadcastBindSuccess(UILessResetLoginActivity.this);
            } catch (JSONException e) {
                // If "app_token" is missing, the JSONException skips the token update, saving and
                // broadcast, but the toast and callback release below still run.
                e.printStackTrace();
            }

            showToastResource(R.string.lilith_sdk_new_reset_account);
            // Runs after the toast whether or not the token update succeeded.
            BaseActivity.releaseSdkCallbacks();
        }

        @Override
        public void onAppTokenInvalid(int eCode, Map<String, String> params, JSONObject result) {
            updateScaleFromRoot();
            LoginHandler handler = (LoginHandler) SdkRuntime.getInstance().getHandler(0);
            // An invalid app token only triggers a refresh through the login handler; the reset
            // request itself is not resent here.
            handler.refreshAppToken();
        }
    };
}
