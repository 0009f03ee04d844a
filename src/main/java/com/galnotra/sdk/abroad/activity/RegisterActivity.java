/*
 * Shows the sign-in screen for the SDK's own account type, with an optional register button.
 * onCreate prefills the player id from the first stored account of that type. Two text watchers
 * switch each field's left icon between dim and normal as the input fails or passes validation.
 * Login goes through a login strategy and registration through the register handler. Their results
 * come back through loginCallback and registerCallback, which are attached only between onResume
 * and onPause, and on success the current user is broadcast with type 3.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnotra.sdk.AccountApiCallback;
import com.galnotra.sdk.AccountSQLiteHelper;
import com.galnotra.sdk.ApiCallback;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.CustomToast;
import com.galnotra.sdk.ErrorToastHelper;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.MaintenanceHandler;
import com.galnotra.sdk.MaintenanceNotifier;
import com.galnotra.sdk.R;
import com.galnotra.sdk.RegisterHandler;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.TextDrawable;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.ValidationUtils;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.activity.CommonTitleActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.widget.DrawableEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends CommonTitleActivity implements View.OnClickListener, DrawableEditText.DrawableClickListener,
		BaseLoginStrategy.LoginCallback{

	public static final String TAG = "RegisterActivity";

    /**
     * Intent calls for RegisterActivity should have this flag to indicate whether
     * show a register button or not.
     */
	public static final String KEY_SHOW_REGISTER = "show_register";
	
	public static final int DEFAULT_TYPE = 1;
	
	/**
	 * Read from KEY_SHOW_REGISTER in onCreate; controls the register button's visibility, its
	 * click handling and whether registerCallback is attached.
	 */
	public boolean showRegister = true;
	
    public EditText accountEdit;
    public DrawableEditText passwordEdit;
    public Button registerButton;
    public Button loginButton;
	public ImageView showPasswordIcon;

	/**
	 * Replaced on each request after any showing dialog is dismissed, so two never stack; the
	 * callbacks and onLoginFailed close it.
	 */
	public LoadingDialog loadingDialog;
	
	public BaseLoginStrategy loginStrategy;

    public static final String KEY_ACCOUNT_NAME = "account_name";

    /**
     * All three buttons route their clicks through this wrapper to onClick rather than using this
     * directly.
     */
    public final SingleClickListener singleClickListener = new SingleClickListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			showRegister = intent.getBooleanExtra(KEY_SHOW_REGISTER, true);
		}
		// set content view
		setContentView(R.layout.lilith_sdk_abroad_activity_register);
        // init widgets
        this.accountEdit = (EditText) findViewById(R.id.player_id);
        this.passwordEdit = (DrawableEditText) findViewById(R.id.pass_word);
        this.registerButton = (Button) findViewById(R.id.btn_register);
        this.loginButton = (Button) findViewById(R.id.btn_main);
		this.showPasswordIcon = (ImageView) findViewById(R.id.btn_show_password);

		// The two numbers are format arguments filled into the hint strings.
		accountEdit.setHint(getResources().getString(R.string.lilith_sdk_abroad_register_player_id_hint, "6", "32"));
		passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
		passwordEdit.setHint(getResources().getString(R.string.lilith_sdk_abroad_register_password_hint, "6", "16"));

		// 预填账号
        SdkRuntime sdkRuntime = SdkRuntime.getInstance();
		// Database helper 0 is cast to AccountSQLiteHelper; with no stored account the field
		// starts empty.
		AccountSQLiteHelper db = (AccountSQLiteHelper) sdkRuntime.getDbHelper(0);
        User user = db.getFirstAccount(LoginType.TYPE_LILITH_LOGIN);
		String account = "";
		if (user != null) {
			account = user.getName();
		}
        accountEdit.setText(account);
        Editable editable = accountEdit.getText();
        if (!TextUtils.isEmpty(editable)) {
            // Puts the cursor after the prefilled text.
            accountEdit.setSelection(editable.length());
        }
        // The icon is set once here for the prefilled text, because the watcher below fires only
        // on later edits.
        if (!ErrorToastHelper.validatePlayerId(null, editable)) {
            ValidationUtils.setLeftDrawableRes(accountEdit, R.drawable.lilith_sdk_abroad_login_player_id_left_icon_dim);
        } else {
            ValidationUtils.setLeftDrawableRes(accountEdit, R.drawable.lilith_sdk_abroad_login_player_id_left_icon);
        }
        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!ErrorToastHelper.validatePlayerId(null, s)) {
					ValidationUtils.setLeftDrawableRes(accountEdit, R.drawable.lilith_sdk_abroad_login_player_id_left_icon_dim);
				} else {
					ValidationUtils.setLeftDrawableRes(accountEdit, R.drawable.lilith_sdk_abroad_login_player_id_left_icon);
				}
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!ErrorToastHelper.validatePassword(null, s)) {
					ValidationUtils.setLeftDrawableRes(passwordEdit, R.drawable.lilith_sdk_abroad_login_password_left_icon_dim);
				} else {
					ValidationUtils.setLeftDrawableRes(passwordEdit, R.drawable.lilith_sdk_abroad_login_password_left_icon);
				}

            }
        });
		// A text drawable on the right of the password field; setDirectionEnable(2) and
		// onDrawableClick both use direction 2 for it.
		ValidationUtils.setRightDrawable(passwordEdit, new TextDrawable(getString(R.string.lilith_sdk_abroad_register_forget_passwd),
				getResources().getDimensionPixelSize(R.dimen.lilith_sdk_abroad_font_input), getResources().getColor(R.color.lilith_sdk_font_content_blue)));
		if (showRegister) {
			registerButton.setVisibility(View.VISIBLE);
            registerButton.setOnClickListener(singleClickListener);
		} else {
			registerButton.setVisibility(View.GONE);
		}

        loginButton.setOnClickListener(singleClickListener);
		showPasswordIcon.setOnClickListener(singleClickListener);

		passwordEdit.setDirectionEnable(2);
		passwordEdit.setDrawableClickListener(this);

	}

    @Override
    public void onPause() {
        super.onPause();
        // Removal mirrors onResume, so registerCallback is removed only when it was added.
        if (showRegister) {
            this.removeActivityListener(registerCallback);
        }
        this.removeActivityListener(loginCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (showRegister) {
            this.addActivityListener(registerCallback, 0);
        }
        this.addActivityListener(loginCallback, 0);
    }

    /**
     * Attached only while resumed; on success it dismisses the dialog and broadcasts the current
     * user through updateScaleFromRoot.
     */
    public final AccountApiCallback loginCallback = new MaintenanceNotifier(this){
        @Override
        public void onFailureHandled(int code, Map<String, String> extraFields, JSONObject data) {
			// Codes 113 and 903 get a login-verify message and every other code goes to
			// showLoginError.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			 LLog.d(TAG, "Login failed, errCode = " + code);
				String toastMsg = null;
				switch (code) {
					case 113:
					case 903:
						toastMsg = RegisterActivity.this.getString(R.string.lilith_sdk_abroad_err_verify_login);
						break;
					default:
						ErrorToastHelper.showLoginError(RegisterActivity.this, code);
				}

				// Only the 113/903 case sets toastMsg; the default branch reports through
				// showLoginError and leaves it null, so no second toast appears.
				if (!TextUtils.isEmpty(toastMsg)) {
					CustomToast.makeText(RegisterActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
				}
        }

        @Override
        public void onSuccessHandled(int code, Map<String, String> extraFields, JSONObject data) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
            // The logged-in user is broadcast to the host.
            updateScaleFromRoot();
        }
    };

	@Override
	public void onLoginFailed(int errCode, Map<String, String> extraFields, BaseLoginStrategy strategy) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onLoginSucceeded(int type, final Map<String, String> data, final BaseLoginStrategy strategy) {

	}

	/**
	 * Add for registering
	 */
    public final ApiCallback registerCallback = new MaintenanceHandler(this) {

        // The register failure path: code 103 shows the already-registered message, and any other
        // code goes to showLoginError.
        @Override
        public void onNoMaintenance(int code, Map<String, String> extraData, JSONObject data) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			 LLog.d(TAG, "Register failed, errCode = " + code);
				String toastMsg = null;
				switch (code) {
					case 103:
						toastMsg = RegisterActivity.this.getString(R.string.lilith_sdk_abroad_err_user_registered);
						break;
					default:
						ErrorToastHelper.showLoginError(RegisterActivity.this, code);
				}

				if (!TextUtils.isEmpty(toastMsg)) {
					CustomToast.makeText(RegisterActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
				}
        }

        @Override
        public void onNoMaintenanceFallback(int code, Map<String, String> extraData, JSONObject data) {
			// The register success path dismisses the dialog and broadcasts the user the same way
			// login success does.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
            updateScaleFromRoot();
        }
    };

	/**
	 * Manager 0 is cast to UserManager; with no current user nothing is sent and the callbacks are
	 * kept.
	 */
	private void updateScaleFromRoot() {
		// broadcast the logged-in user.
		UserManager userManager = (UserManager) SdkRuntime
				.getInstance().getManager(0);
		User user = userManager.getCurrentUser();
		if (user != null) {

			Intent intent = new Intent(
					BroadcastActions.StorageNames.getSdkDirName(this));
			intent.putExtra("type", 3);
			intent.putExtra("uid", user.getAppUid());
			intent.putExtra("token", user.getAppToken());
			intent.putExtra("login_type", user.getLoginType());
			// setPackage limits delivery to receivers in this app's own package.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
			// Callbacks are released only after a user was broadcast.
			BaseActivity.releaseSdkCallbacks();
		}
	}

	@Override
	public boolean onDrawableClick(View v, int direction, Drawable drawable) {
		// Direction 2 matches the side enabled in onCreate; true marks the tap as handled, and any
		// other tap returns false.
		if (v == passwordEdit && direction == 2) {
			CustomToast.makeTextFromResource(this, R.string.lilith_sdk_abroad_notice_find_pass, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == registerButton) {
			// The button is GONE when showRegister is false, so this check is a second guard.
			if (showRegister) {
				String account = accountEdit.getText().toString();
				String password = passwordEdit.getText().toString();

				// Either failed check returns before any dialog or request starts.
				if (!ErrorToastHelper.validatePlayerId(RegisterActivity.this, account)){
					return;
				}
				else if(!ErrorToastHelper.validatePassword(RegisterActivity.this, password)){
					return;
				}

				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				loadingDialog = new LoadingDialog(this).setMessage(R.string.lilith_sdk_abroad_connecting);
				loadingDialog.show();
				RegisterHandler registerHandler = (RegisterHandler) SdkRuntime
						.getInstance().getHandler(1);

				// The result arrives later in registerCallback, which dismisses this dialog.
				registerHandler.register(account, password, LoginType.TYPE_LILITH_LOGIN);
			}
		} else if (v == loginButton) {
			String account = accountEdit.getText().toString();
			String password = passwordEdit.getText().toString();

			if (!ErrorToastHelper.validatePlayerId(RegisterActivity.this, account)){
				return;
			}
			else if(!ErrorToastHelper.validatePassword(RegisterActivity.this, password)){
				return;
			}
			// Credentials go to the strategy under the keys player_id and pass.
			Map<String, String> map = new HashMap<>();
			map.put("player_id", account);
			map.put("pass", password);

			// 创建账户登陆策略
            loginStrategy = StrategyFactory.getInstance().createLoginStrategy(this, LoginType.TYPE_LILITH_LOGIN, this);

            if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = new LoadingDialog(this).setMessage(R.string.lilith_sdk_abroad_connecting);
			loadingDialog.show();
			loginStrategy.setLoginInfo(map).startLogin();
		} else if (v == showPasswordIcon) {
			Editable text = passwordEdit.getText();
			// With an empty field nothing happens, so the icon never toggles without text.
			if (text != null && text.length() > 0) {
				// The selection is read before the transformation changes and set again
				// afterwards, so the caret stays where it was.
				int start = passwordEdit.getSelectionStart();
				int end = passwordEdit.getSelectionEnd();
				// Masked text becomes plain with the bright icon; plain text is masked again with
				// the dim icon.
				if (passwordEdit.getTransformationMethod() instanceof PasswordTransformationMethod) {
					passwordEdit.setTransformationMethod(null);
					showPasswordIcon.setImageDrawable(getResources().getDrawable(R.drawable.lilith_sdk_abroad_show_password));
				} else {
					passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
					showPasswordIcon.setImageDrawable(getResources().getDrawable(R.drawable.lilith_sdk_abroad_show_password_dim));
				}
				passwordEdit.setSelection(start, end);
			}
		}
	}
}
