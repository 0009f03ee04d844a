/*
 * Drives an email-based login screen that can also start third-party login or bind, switch
 * accounts, register and password reset. On Next, the account is checked first; the answer
 * (has_app_uid, has_pass) decides between a switch-account dialog and the registration screen.
 * Once a password field is shown, Next switches to "login" and sends the email and encoded
 * password through the login handler. The shared fields requestParams and pendingStrategy keep the
 * last login request so that captcha retries and the switch-account dialog can send it again.
 * Result listeners are added in onResume and removed in onPause.
 */
package com.galnotra.sdk.special.uiless;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.activity.NetworkDiagnoseActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.AccountApiCallback;
import com.galnotra.sdk.AccountListProvider;
import com.galnotra.sdk.AuthResultListener;
import com.galnotra.sdk.CheckAccountHandler;
import com.galnotra.sdk.LoginAdapter;
import com.galnotra.sdk.LoginBroadcaster;
import com.galnotra.sdk.LoginHandler;
import com.galnotra.sdk.PasswordEncoder;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.StringValidator;
import com.galnotra.sdk.UpdateEventListener;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.ValidationUtils;
import com.galnotra.sdk.VerifyManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog activity whose on-screen state lives in the nextButton tag ("next" or
 * "login") and in hasPass and actionType. Clicks, list selections, strategy callbacks and the
 * three registered result listeners all go through this one instance.
 */
@NotifyLifeCycle
public class UILessLoginActivity extends BaseDialogActivity implements View.OnClickListener, AdapterView.OnItemClickListener, BaseLoginStrategy.LoginCallback {
    public static final String TAG = "UILessLoginActivity";

    /**
     * actionType is compared with these constants and also with the bare value 6. For value 6,
     * back navigation is blocked, the close-account layout is hidden, and list entries start a
     * login.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_LOGIN = 1;

    public static final int ACTION_BIND = 2;

    public static final int ACTION_SWITCH_ACCOUNT = 3;

    /**
     * Every assignment in this class sets 0. It is passed as the "type" extra to the register and
     * forget-password screens and as auth_type in the login request.
     */
    public int loginType = 0;
    /**
     * Read from the ACTION_TYPE intent extra in onCreate, and set to 3 when the switch dialog is
     * confirmed. Values 1, 3 and 6 make list entries log in; any other value makes them bind.
     */
    public int actionType = 0;

    /**
     * Strategy of the last login attempt, set by attemptEmailLogin and onLoginSucceeded. The
     * captcha retry and the switch dialog reuse it, so it must be set before either can resend.
     */
    public BaseLoginStrategy pendingStrategy;

    public User currentUser;
    public BaseLoginStrategy primaryLoginStrategy;

    public RelativeLayout passwordToggleLayout;
    public LinearLayout passwordLayout;
    public LinearLayout forgetPasswordLayout;
    public RelativeLayout closeAccountLayout;
    public TextView passwordVisibilityToggle;
    public EditText passwordEdit;
    public EditText emailEdit;
    public TextView codeLoginText;
    public TextView forgetPassText;
    public Button nextButton;
    public TextView networkDiagnoseText;

    /**
     * Starts from the current user's stored flag and is then overwritten by the has_pass value
     * from the account check. It decides whether refreshLoginViews shows the password field or
     * moves on to registration.
     */
    public boolean hasPass = false;

    public boolean passwordVisible = false;
    /**
     * Parameters of the last login request. The captcha listener copies them and adds ticket
     * fields, and the switch dialog sends them unchanged.
     */
    public Map<String, String> requestParams = new HashMap<>();

    public BaseLoginStrategy secondaryLoginStrategy;

    public BaseLoginStrategy tertiaryLoginStrategy;

    public BaseLoginStrategy quaternaryLoginStrategy;

    /**
     * Set from the list entry picked: 0 for type 2, 1 for type 9, 2 for type 10, 3 for type 11.
     */
    public int bindType = 0;
    /**
     * Only one dialog is kept, so opening a new one first dismisses any dialog still showing.
     */
    public AlertDialog switchAccountDialog;

    // Handles the has_app_uid / has_pass answer: either the switch dialog or registration
    public final AuthResultListener loginCallback = new AuthResultListener() {
        @Override
        public void onSuccess(int actionType, int statusCode, Map<String, String> params, JSONObject data) {
            // Each callback first calls updateScaleFromRoot.
            UILessLoginActivity.this.updateScaleFromRoot();
            try {
                boolean hasAppUid = false;
                // A missing has_app_uid counts as false and leads to registration. A missing
                // has_pass leaves the current hasPass unchanged.
                if (data.has("has_app_uid")) {
                    hasAppUid = data.getBoolean("has_app_uid");
                }
                if (data.has("has_pass")) {
                    UILessLoginActivity.this.hasPass = data.getBoolean("has_pass");
                }
                // Copied onto the cached user so that a later onCreate, which reads
                // userInfo.isHasPass(), sees the same value.
                if (UILessLoginActivity.this.currentUser != null) {
                    UILessLoginActivity.this.currentUser.userInfo.setHasPass(UILessLoginActivity.this.hasPass);
                }
                if (hasAppUid) {
                    openSwitchAccountDialog(false);
                } else {
                    goToRegister();
                }
            } catch (JSONException e) {
                // On a malformed body nothing is shown and no screen changes.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int actionType, int errorCode, Map<String, String> params, JSONObject data) {
            UILessLoginActivity.this.updateScaleFromRoot();
            if (data != null) {
                try {
                    // Only a response code of 903 clears hasPass and routes to registration; any
                    // other failure, a missing body included, shows a connection error toast.
                    if (data.getInt("code") == 903) {
                        if (UILessLoginActivity.this.currentUser != null) {
                            UILessLoginActivity.this.currentUser.userInfo.setHasPass(false);
                        }
                        UILessLoginActivity.this.hasPass = false;
                        goToRegister();
                    } else {
                        showToast(getResources().getString(R.string.lilith_sdk_err_connection, String.valueOf(errorCode)));
                    }
                } catch (JSONException e) {
                    // A body without an integer "code" lands here and gets the same connection
                    // toast as other failures.
                    UILessLoginActivity.this.showToast(UILessLoginActivity.this.getResources().getString(R.string.lilith_sdk_err_connection, new Object[]{String.valueOf(errorCode)}));
                    e.printStackTrace();
                }
            } else {
                showToast(getResources().getString(R.string.lilith_sdk_err_connection, String.valueOf(errorCode)));
            }
        }
    };

    // Login result; codes 11027 and 11028 ask for a captcha first
    public final AccountApiCallback accountCallback = new AccountApiCallback() {
        @Override
        public void onSuccess(int type, Map<String, String> params, JSONObject obj) {
            UILessLoginActivity.this.updateScaleFromRoot();
            // The broadcast sent depends on actionType; see sendSwitchAccountSuccessBroadcast.
            sendSwitchAccountSuccessBroadcast();
        }

        @Override
        public void onFailed(int errorCode, Map<String, String> params, JSONObject obj) {
            UILessLoginActivity.this.updateScaleFromRoot();
            // These two error codes open the captcha; any other failure is shown as a toast.
            if (errorCode == 11027 || errorCode == 11028) {
                VerifyManager.getInstance().startVerifyByTypeWithFlag(UILessLoginActivity.this, "qq", "", "", "", false, UILessLoginActivity.this.captchaListener);
            } else {
                showToast(getResources().getString(R.string.lilith_sdk_err_connection, String.valueOf(errorCode)));
            }
        }
    };

    /**
     * Keeps reopening the captcha until it returns both a ticket and a randstr. Failures and empty
     * results both start it again.
     */
    public VerifyManager.VerifyListener captchaListener = new VerifyManager.VerifyListener() {
        @Override
        public void onVerifySucceeded(String type, String ticket, String randstr) {
            LLog.d(UILessLoginActivity.TAG, "captcha onSuccess: ticket = " + ticket + ", randStr = " + randstr);
            if (!TextUtils.isEmpty(ticket) && !TextUtils.isEmpty(randstr)) {
                // A fresh map is built so that requestParams itself never gets the captcha fields.
                // A later resend from the switch dialog therefore sends the original request.
                Map<String, String> params = new HashMap<>();
                params.putAll(UILessLoginActivity.this.requestParams);
                params.put("captcha_ticket", ticket);
                params.put("captcha_randstr", randstr);
                ((LoginHandler) SdkRuntime.getInstance().getHandler(0)).startLogin(params, null, UILessLoginActivity.this.pendingStrategy);
                return;
            }
            VerifyManager.getInstance().startVerifyByTypeWithFlag(UILessLoginActivity.this, "qq", "", "", "", false, UILessLoginActivity.this.captchaListener);
        }

        @Override
        public void onVerifyFailed(String errorMsg) {
            LLog.d(UILessLoginActivity.TAG, "captcha onFail");
            VerifyManager.getInstance().startVerifyByTypeWithFlag(UILessLoginActivity.this, "qq", "", "", "", false, UILessLoginActivity.this.captchaListener);
        }
    };

    /**
     * On success, sends the login-success broadcast and moves on to the user-info screen, which
     * also finishes this activity.
     */
    public final UpdateEventListener verifyCallback = new UpdateEventListener() {
        @Override
        public void onSuccessWithData(int actionType, Map<String, String> params, JSONObject data) {
            UILessLoginActivity.this.updateScaleFromRoot();
            LoginBroadcaster.getInstance().broadcastLoginSuccess(UILessLoginActivity.this);
            UILessLoginActivity.this.goToUserInfo();
        }

        @Override
        public void onFailedWithData(int errorCode, Map<String, String> params, JSONObject data) {
            UILessLoginActivity.this.updateScaleFromRoot();
            // Error 12006 opens the switch dialog with show=true, so confirming resends the stored
            // login request. Every other error code is ignored here.
            if (errorCode == 12006) {
                UILessLoginActivity.this.openSwitchAccountDialog(true);
            }
        }
    };

    @Override
    public boolean isFullscreen() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to VerifyManager as well as handled by the base
        // class.
        VerifyManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean shouldShowTitleBar() {
        return true;
    }

    /**
     * Back handling for the title bar: action 3 only closes this screen, action 6 ignores it, and
     * any other action calls BaseActivity.releaseSdkCallbacks instead of finishing directly.
     */
    public void onBackAction(View view) {
        if (this.actionType == 3) {
            finish();
        } else if (this.actionType == 6) {
            LLog.d(TAG, "ActionUserDeviceUsed can not finish activity");
        } else {
            BaseActivity.releaseSdkCallbacks();
        }
    }

    @Override
    public void onBackPressed() {
        // With action type 6 the system back key does nothing.
        if (this.actionType != 6) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // The email must be non-empty and contain "@" before either branch runs. The button tag
        // then picks a login (tag "login") or an account check (any other tag).
        if (view == this.nextButton) {
            String account = emailEdit.getText().toString();
            if (TextUtils.isEmpty(account) || !account.contains("@")) {
                showToastResource(R.string.lilith_sdk_input_email_number_error);
                return;
            } else if ("login".equals(nextButton.getTag().toString())) {
                attemptEmailLogin();
            } else {
                requestEmailCode();
            }
        } else if (view == this.passwordToggleLayout) {
            setPasswordVisible(!passwordVisible);
        } else if (view == this.codeLoginText) {
            // Despite its name, showVersionInfo opens the registration screen.
            showVersionInfo();
        } else if (view == this.forgetPassText) {
            goToForgetPassword();
        } else if (view == this.networkDiagnoseText) {
            startActivity(
                    new Intent(this, NetworkDiagnoseActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            this.actionType = intent.getIntExtra("ACTION_TYPE", 0);
        }

        // The layout follows the current orientation, and observeNotch gets the same orientation
        // value.
        final int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setContentView(R.layout.lilith_sdk_sp_uiless_new_login_landscape);
            this.observeNotch(Configuration.ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setContentView(R.layout.lilith_sdk_sp_uiless_new_login_portrait);
            this.observeNotch(Configuration.ORIENTATION_PORTRAIT);
        }

        this.passwordToggleLayout = this.findViewById(R.id.rl_abroad_login_passwords);
        this.passwordLayout = this.findViewById(R.id.ll_abroad_login_passwords);
        this.forgetPasswordLayout = this.findViewById(R.id.ll_abroad_login_forget_passwords);
        this.passwordVisibilityToggle = this.findViewById(R.id.tv_abroad_login_view);
        this.passwordEdit = this.findViewById(R.id.et_abroad_login_passwords);
        // The password field starts hidden, matching passwordVisible = false.
        this.passwordEdit.setInputType(129);
        this.emailEdit = this.findViewById(R.id.et_abroad_email_or_phone_normal);
        this.codeLoginText = this.findViewById(R.id.tv_abroad_code_login);
        this.forgetPassText = this.findViewById(R.id.tv_abroad_forget_pass);
        this.nextButton = this.findViewById(R.id.bt_abroad_next);
        TextView loginTitle = this.findViewById(R.id.tv_abroad_login_title);
        this.networkDiagnoseText = this.findViewById(R.id.tv_buttom_network);
        TextView loginText = this.findViewById(R.id.tv_abroad_login_context);
        this.closeAccountLayout = this.findViewById(R.id.rl_abroad_account_close);
        // For action 3 the title reads as account switching. The body text has two variants,
        // chosen by the hide-logo switch.
        if (this.actionType == 3) {
            loginTitle.setText(R.string.lilith_sdk_new_switch_account);
            String loginContext = this.getResources().getString(R.string.lilith_sdk_new_login_lilith_account_to_more_function);
            if (!StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_HIDE_LOGO)) {
                loginText.setText(loginContext);
            } else {
                loginText.setText(this.getResources().getString(R.string.lilith_sdk_new_login_lilith_account_to_more_function_no_lilith));
            }
        }

        final ListView mListView = this.findViewById(R.id.lv_abroad_login);
        // Fills the list with the available account types, then sets its height so every row shows
        // without the list scrolling by itself.
        mListView.setAdapter(new LoginAdapter(this, AccountListProvider.getAvailableAccounts()));
        setListViewHeightBasedOnChildren(mListView);
        mListView.setOnItemClickListener(this);
        // Each clickable view is wrapped in a SingleClickListener that forwards to onClick.
        this.networkDiagnoseText.setOnClickListener(new SingleClickListener(this));
        this.nextButton.setOnClickListener(new SingleClickListener(this));
        this.passwordToggleLayout.setOnClickListener(new SingleClickListener(this));
        this.codeLoginText.setOnClickListener(new SingleClickListener(this));
        this.forgetPassText.setOnClickListener(new SingleClickListener(this));
        this.emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit to the email clears the password and resets the button to "next". The
                // next tap then checks the new account again instead of logging in with a password
                // meant for the old one. The button stays disabled while the email is empty.
                UILessLoginActivity.this.passwordEdit.setText("");
                UILessLoginActivity.this.nextButton.setText(R.string.lilith_sdk_new_next);
                UILessLoginActivity.this.nextButton.setTag("next");
                UILessLoginActivity.this.nextButton.setEnabled(!editable.toString().isEmpty());
            }
        });

        this.passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // In login mode the button is enabled only while the password is non-empty;
                // refreshLoginViews leaves it disabled until then.
                UILessLoginActivity.this.nextButton.setEnabled(!editable.toString().isEmpty());
            }
        });
        this.currentUser = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (this.currentUser != null) {
            this.hasPass = this.currentUser.userInfo.isHasPass();
        }
        // The four list types (2, 9, 11, 10) get one strategy each, created with this activity as
        // the callback. handleLoginTypeSelected uses these same numbers to pick a strategy.
        LoginType primaryLoginType = LoginType.parseValue(2, -1);
        this.primaryLoginStrategy = StrategyFactory.getInstance().createLoginStrategy(this, primaryLoginType, this);

        LoginType secondaryLoginType = LoginType.parseValue(9, -1);
        this.secondaryLoginStrategy = StrategyFactory.getInstance().createLoginStrategy(this, secondaryLoginType, this);

        LoginType tertiaryLoginType = LoginType.parseValue(11, -1);
        this.tertiaryLoginStrategy =  StrategyFactory.getInstance().createLoginStrategy(this, tertiaryLoginType, this);

        LoginType quaternaryLoginType = LoginType.parseValue(10, -1);
        this.quaternaryLoginStrategy = StrategyFactory.getInstance().createLoginStrategy(this, quaternaryLoginType, this);

        // The network-diagnose link is hidden unless the diagnose switch is on.
        if (!StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_SHOW_DIAGNOSE)) {
            networkDiagnoseText.setVisibility(View.GONE);
        }
        hideLogoIfNeeded((Context) this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listeners are removed while paused and added again in onResume, so they do not stack
        // up across resumes.
        removeActivityListener(this.loginCallback);
        removeActivityListener(this.accountCallback);
        removeActivityListener(this.verifyCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        addActivityListener(this.loginCallback, 0);
        addActivityListener(this.accountCallback, 0);
        addActivityListener(this.verifyCallback, 0);
        // Runs after the listeners are registered. refreshAccountView may leave at once for the
        // user-info screen when the current user is already bound.
        updateScaleFromRoot();
        refreshAccountView();
    }

    /**
     * show=false comes from the account check and show=true from error 12006. Back cannot cancel
     * the dialog, but a touch outside it can. Cancel only dismisses.
     */
    private void openSwitchAccountDialog(final boolean show) {
        if (this.switchAccountDialog != null && this.switchAccountDialog.isShowing()) {
            this.switchAccountDialog.dismiss();
        }
        this.switchAccountDialog = ValidationUtils.createAlertBuilder(this).setCancelable(false).setMessage(R.string.lilith_sdk_sp_uiless_switch_account_msg).setNegativeButton(R.string.lilith_sdk_abroad_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }).setPositiveButton(R.string.lilith_sdk_abroad_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Confirming always switches to action 3 before choosing the next step.
                UILessLoginActivity.this.actionType = 3;
                if (!show) {
                    // With action 3 set, refreshLoginViews shows the password field only if
                    // hasPass is true; otherwise it opens registration.
                    UILessLoginActivity.this.refreshLoginViews();
                } else if (!(UILessLoginActivity.this.requestParams == null || UILessLoginActivity.this.pendingStrategy == null)) {
                    ((LoginHandler) SdkRuntime.getInstance().getHandler(0)).startLogin(UILessLoginActivity.this.requestParams, null, UILessLoginActivity.this.pendingStrategy);
                }
            }
        }).create();
        this.switchAccountDialog.setCanceledOnTouchOutside(true);
        this.switchAccountDialog.show();
    }

    /**
     * The current text is read before the input type changes and written back afterwards, with the
     * cursor placed at the end. This keeps the entered password and cursor position when toggling.
     */
    private void setPasswordVisible(boolean flag) {
        String password = this.passwordEdit.getText().toString();
        this.passwordVisibilityToggle.setBackground(flag ?
                this.getResources().getDrawable(R.drawable.lilith_sdk_sp_uiless_new_visible_passwords) :
                this.getResources().getDrawable(R.drawable.lilith_sdk_sp_uiless_new_invisible_passwords));
        // 145: visible password text, 129: hidden password text
        this.passwordEdit.setInputType(flag ? 145 : 129);
        this.passwordVisible = flag;
        if (!password.isEmpty()) {
            this.passwordEdit.setText(password);
            this.passwordEdit.setSelection(password.length());
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        // Each row's tag holds its login-type number, which handleLoginTypeSelected casts to int.
        Object loginType = view.getTag();
        this.handleLoginTypeSelected(loginType);
    }

    @Override
    public void onLoginSucceeded(int loginType, Map<String, String> params, BaseLoginStrategy strategy) {
        // Stores the strategy's request so later retries (captcha or switch dialog) resend exactly
        // these parameters.
        this.pendingStrategy = strategy;
        this.requestParams = params;
    }

    @Override
    public void onLoginFailed(int loginType, Map<String, String> params, BaseLoginStrategy strategy) {
    }

    private void refreshLoginViews() {
        // The password form is shown when the account has a password or when this is not an
        // account switch. The code-login link appears only when hasPass is true.
        if (this.hasPass || this.actionType != 3) {
            if (this.hasPass) {
                this.codeLoginText.setVisibility(View.VISIBLE);
            }
            this.passwordLayout.setVisibility(View.VISIBLE);
            this.forgetPasswordLayout.setVisibility(View.VISIBLE);
            this.nextButton.setText(R.string.lilith_sdk_new_login);
            this.nextButton.setTag("login");
            this.nextButton.setEnabled(false);
            return;
        }

        // Switching to an account without a password goes straight to registration.
        this.showVersionInfo();
    }

    /**
     * Measures each row with unspecified width and height and adds up the heights, plus one
     * divider between each pair of rows. Example: three rows of 50px with a 2px divider give 150 +
     * 2 × 2 = 154px.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Each case records bindType and then does nothing if its strategy is null. Otherwise it logs
     * in for actions 3, 1 and 6 and binds for any other action.
     */
    private void handleLoginTypeSelected(Object tagObj) {
        int type = (int) tagObj;
        switch (type) {
            case 2:
                this.bindType = 0;
                if (this.primaryLoginStrategy == null) {
                    break;
                } else if (this.actionType == ACTION_SWITCH_ACCOUNT || this.actionType == ACTION_LOGIN || this.actionType == 6) {
                    this.primaryLoginStrategy.startLogin();
                    break;
                } else {
                    this.primaryLoginStrategy.startBind();
                    break;
                }
            case 9:
                this.bindType = 1;
                if (this.secondaryLoginStrategy == null) {
                    break;
                } else if (this.actionType == ACTION_SWITCH_ACCOUNT || this.actionType == ACTION_LOGIN || this.actionType == 6) {
                    this.secondaryLoginStrategy.startLogin();
                    break;
                } else {
                    this.secondaryLoginStrategy.startBind();
                    break;
                }
            case 10:
                this.bindType = 2;
                if (this.quaternaryLoginStrategy == null) {
                    break;
                } else if (this.actionType == ACTION_SWITCH_ACCOUNT || this.actionType == ACTION_LOGIN || this.actionType == 6) {
                    this.quaternaryLoginStrategy.startLogin();
                    break;
                } else {
                    this.quaternaryLoginStrategy.startBind();
                    break;
                }
            case 11:
                this.bindType = 3;
                if (this.tertiaryLoginStrategy == null) {
                    break;
                } else if (this.actionType == ACTION_SWITCH_ACCOUNT || this.actionType == ACTION_LOGIN || this.actionType == 6) {
                    this.tertiaryLoginStrategy.startLogin();
                    break;
                } else {
                    this.tertiaryLoginStrategy.startBind();
                    break;
                }
            default:
                LLog.d("UILessUserInfoActivity", "type wrong");
                break;
        }
    }

    /**
     * Opens registration with FROM_TYPE 1 and the email text prefixed with "_" in the "phone"
     * extra.
     */
    private void showVersionInfo() {
        Intent intent = new Intent(this, UILessRegisterActivity.class);
        intent.putExtra("FROM_TYPE", 1);
        intent.putExtra("type", this.loginType);
        intent.putExtra("phone", "_" + this.emailEdit.getText());
        this.startActivity(intent);
    }

    private void goToForgetPassword() {
        Intent intent = new Intent(this, UILessForgetPassActivity.class);
        // Same extras as showVersionInfo, except FROM_TYPE 2.
        intent.putExtra("FROM_TYPE", 2);
        intent.putExtra("type", this.loginType);
        intent.putExtra("phone", "_" + this.emailEdit.getText());
        this.startActivity(intent);
    }

    private void goToRegister() {
        Intent intent = new Intent(this, UILessRegisterActivity.class);
        intent.putExtra("type", this.loginType);
        LLog.d(TAG, "goToRegister: " + this.actionType);
        // Actions 3 and 6 are passed on unchanged; any other action opens registration as a bind
        // (ACTION_BIND).
        if (this.actionType == ACTION_SWITCH_ACCOUNT) {
            intent.putExtra("ACTION_TYPE", ACTION_SWITCH_ACCOUNT);
        } else if (this.actionType == 6) {
            intent.putExtra("ACTION_TYPE", 6);
        } else {
            intent.putExtra("ACTION_TYPE", ACTION_BIND);
        }
        intent.putExtra("phone", "_" + this.emailEdit.getText());
        intent.putExtra("has_pass", this.hasPass);
        this.startActivity(intent);
        // Only verifyCallback is removed here. onResume adds it back when this screen returns to
        // the front.
        this.removeActivityListener(this.verifyCallback);
    }

    private void goToUserInfo() {
        Intent intent = new Intent(this, UILessUserInfoActivity.class);
        this.startActivity(intent);
        // Finishing here means returning from the user-info screen does not come back to this
        // login screen.
        this.finish();
    }

    private void refreshAccountView() {
        // The close-account layout is hidden only for action type 6.
        if (this.actionType == 6) {
            closeAccountLayout.setVisibility(View.GONE);
        } else {
            closeAccountLayout.setVisibility(View.VISIBLE);
        }

        // Actions 3 and 6 always stay on this screen. Any other action jumps to user info if the
        // current user already has a binding.
        if (this.actionType == ACTION_SWITCH_ACCOUNT || this.actionType == 6) {
            return;
        }
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null && user.userInfo.aboradHasBindAnyOne()) {
            this.goToUserInfo();
        }
    }

    private void requestEmailCode() {
        String emailCheckResult = emailEdit.getText().toString();
        if (TextUtils.isEmpty(emailCheckResult) || !emailCheckResult.contains("@")) {
            showToastResource(R.string.lilith_sdk_input_email_number_error);
            return;
        }
        // The trimmed email is checked with loginType 0, and a loading indicator stays up while
        // the check runs. The has_app_uid / has_pass answer is handled by loginCallback.
        this.loginType = 0;
        String phoneNumber = emailCheckResult.trim();
        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        ((CheckAccountHandler) SdkRuntime.getInstance().getHandler(20)).checkAccount(phoneNumber, this.loginType);
    }

    private void attemptEmailLogin() {
        Map<String, String> mParams = new HashMap<>();
        String phone = emailEdit.getText().toString();
        // The email strategy is created before validation but stored in pendingStrategy only when
        // the email passes the "@" check.
        BaseLoginStrategy emailLoginStrategy = StrategyFactory.getInstance().createLoginStrategy(this, LoginType.TYPE_EMAIL_LOGIN, this);
        if (!TextUtils.isEmpty(phone) && phone.contains("@")) {
            this.pendingStrategy = emailLoginStrategy;
            this.loginType = 0;
            mParams.put("type", String.valueOf(LoginType.TYPE_EMAIL_LOGIN.getLoginType()));
            phone = phone.trim();
            String pass = passwordEdit.getText().toString();
            // A password that fails isAlphanumericPassword stops the login with a format toast,
            // before any parameters are stored.
            if (!StringValidator.isAlphanumericPassword(pass)) {
                this.showToastResource(R.string.lilith_sdk_password_format_error);
                return;
            } else {
                mParams.put("player_id", phone);
                // The fixed suffix "PassHandler" is appended before encoding, and only the encoded
                // value goes into "pass". The trimmed email is sent as both player_id and account.
                pass = PasswordEncoder.encode(pass + "PassHandler");
                mParams.put("pass", pass);
                mParams.put("auth_type", String.valueOf(this.loginType));
                mParams.put("account", phone);
                // Stored before sending so that a captcha retry or the switch dialog can rebuild
                // or resend this exact request.
                this.requestParams = mParams;
                showLoading(getString(R.string.lilith_sdk_abroad_connecting));
                ((LoginHandler) SdkRuntime.getInstance().getHandler(0)).startLogin(mParams, null, emailLoginStrategy);
            }
        } else {
            this.showToastResource(R.string.lilith_sdk_input_email_number_error);
        }
    }

    private void sendSwitchAccountSuccessBroadcast() {
        // Action 3 sends the bind-success broadcast; every other action sends the account-success
        // broadcast.
        if (this.actionType == ACTION_SWITCH_ACCOUNT) {
            LLog.d(TAG, "sendSwitchAccountSuccessBroadcast: switch");
            LoginBroadcaster.getInstance().broadcastBindSuccess(this);
        } else {
            LLog.d(TAG, "sendSwitchAccountSuccessBroadcast: login");
            LoginBroadcaster.getInstance().broadcastAccountSuccess(this);
        }
    }
}
