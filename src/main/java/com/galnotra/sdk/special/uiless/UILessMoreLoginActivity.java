/*
 * Lists extra login types on a dialog screen and runs the bind flow for the one tapped, with
 * captcha retries and an account-switch confirmation. A row tap builds a login strategy with this
 * activity as its LoginCallback and starts binding, and onLoginSucceeded then keeps that strategy
 * and the login info in the strategy and params fields. Results arrive through verifyCallback and
 * loginCallback, which are registered in onResume and removed in onPause. Certain error codes
 * start captcha verification or show the switch dialog, and both paths call startLogin again with
 * the stored params and strategy. onActivityResult hands results to VerifyManager so the captcha
 * flow can finish.
 */
package com.galnotra.sdk.special.uiless;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galnotra.sdk.AccountApiCallback;
import com.galnotra.sdk.AccountListProvider;
import com.galnotra.sdk.LoginBroadcaster;
import com.galnotra.sdk.LoginHandler;
import com.galnotra.sdk.OrderInfo;
import com.galnotra.sdk.LoginListAdapter;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.UpdateEventListener;
import com.galnotra.sdk.ValidationUtils;
import com.galnotra.sdk.VerifyManager;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@NotifyLifeCycle
public class UILessMoreLoginActivity extends BaseDialogActivity implements
		AdapterView.OnItemClickListener, BaseLoginStrategy.LoginCallback {

	public static final String TAG = "UILessMoreLoginActivity";
	/**
	 * Null until onLoginSucceeded stores the strategy passed to it; read by the captcha success
	 * path and by the switch-account confirmation.
	 */
	public BaseLoginStrategy strategy;
	/**
	 * Starts as an empty map and is replaced by the login info from onLoginSucceeded; later
	 * retries pass it back to startLogin.
	 */
	public Map<String, String> params = new HashMap<>();

	public final UpdateEventListener verifyCallback = new UpdateEventListener() {
		@Override
		public void onFailedWithData(int code, Map<String, String> params,
				JSONObject resultData) {
			// Code 12006 opens the switch-account confirmation; any other failure only shows the
			// verify-fail toast.
			if(code == 12006){
				UILessMoreLoginActivity.openSwitchAccountDialog(UILessMoreLoginActivity.this);
			}else{
				UILessMoreLoginActivity.showErrorCode(UILessMoreLoginActivity.this, R.string.lilith_sdk_verify_fail);
			}
		}

		@Override
		public void onSuccessWithData(int code, Map<String, String> params,
				JSONObject resultData) {
			LoginBroadcaster.getInstance().broadcastLoginSuccess(UILessMoreLoginActivity.this);
		}
	};
	
	public VerifyManager.VerifyListener captchaCallback = new VerifyManager.VerifyListener() {
		@Override
		public void onVerifyFailed(String errorMessage) {
			// A failed verification starts a new one with the same arguments, so each failure
			// brings up another captcha.
			LLog.d(TAG, "captcha onFail");
			VerifyManager.getInstance().startVerifyByTypeWithFlag(
					UILessMoreLoginActivity.this,
					"qq", "",
					"", "",
					false, captchaCallback);
		}

		@Override
		public void onVerifySucceeded(String verifyResult, String ticket,
				String randomStr) {
			LLog.d(TAG, "captcha onSuccess");
			// Both ticket and random string must be non-empty; otherwise verification restarts
			// exactly as on failure.
			if (!TextUtils.isEmpty(ticket) && !TextUtils.isEmpty(randomStr)) {
				// The stored params are copied into a new map so the captcha keys are added
				// without changing the params field: the stored login info plus captcha_ticket and
				// captcha_randstr.
				Map<String, String> params = new HashMap<String, String>();
				params.putAll(UILessMoreLoginActivity.getParams(UILessMoreLoginActivity.this));
				params.put("captcha_ticket", ticket);
				params.put("captcha_randstr", randomStr);
				LoginHandler loginHandler = ((LoginHandler) SdkRuntime
						.getInstance().getHandler(0));
				loginHandler.startLogin(params, null, UILessMoreLoginActivity.getStrategy(UILessMoreLoginActivity.this));
			} else {
				VerifyManager.getInstance().startVerifyByTypeWithFlag(
						UILessMoreLoginActivity.this,
						"qq", "",
						"", "",
						false, captchaCallback);
			}
		}
	};

	/**
	 * These static helpers take the activity explicitly; the anonymous callbacks reach private
	 * members through them. Here the confirmation dialog built by hideLogoIfNeeded() is shown.
	 */
	private static void openSwitchAccountDialog(UILessMoreLoginActivity uiLessMoreLoginActivity) {
		uiLessMoreLoginActivity.hideLogoIfNeeded();
	}

	private static void showErrorCode(UILessMoreLoginActivity uiLessMoreLoginActivity, int lilith_sdk_verify_fail) {
		uiLessMoreLoginActivity.showToastResource(lilith_sdk_verify_fail);
	}

	private static void showErrorMessage(UILessMoreLoginActivity uiLessMoreLoginActivity, String s) {
		uiLessMoreLoginActivity.showToast(s);
	}

	public static Map getParams(UILessMoreLoginActivity uiLessMoreLoginActivity) {
		return uiLessMoreLoginActivity.params;
	}

    public static BaseLoginStrategy getStrategy(UILessMoreLoginActivity uiLessMoreLoginActivity) {
        return uiLessMoreLoginActivity.strategy;
    }

    public static VerifyManager.VerifyListener getCaptchaCallback(UILessMoreLoginActivity uiLessMoreLoginActivity) {
        return uiLessMoreLoginActivity.captchaCallback;
    }


    public final AccountApiCallback loginCallback = new AccountApiCallback() {
		@Override
		public void onSuccess(int reqCode, Map<String, String> params, JSONObject resultData) {
			LoginBroadcaster.getInstance().broadcastBindSuccess(UILessMoreLoginActivity.this);
		}

		@Override
		public void onFailure(int err_code, Map<String, String> params,
				JSONObject error_data) {
			// Codes 11027 and 11028 start captcha verification, whose success path retries the
			// login. Any other code is shown as a toast of the raw number, e.g. "11030".
			if(err_code == 11027 || err_code == 11028){
				VerifyManager.getInstance().startVerifyByTypeWithFlag(
						UILessMoreLoginActivity.this,
						"qq", "",
						"", "",
						false, captchaCallback);
			} else {
			   showErrorMessage(UILessMoreLoginActivity.this, String.valueOf(err_code));
			}
		}
	};

    /**
     * Builds and shows the switch-account confirmation. Cancel only dismisses it; confirm
     * dismisses it and then calls startLogin again with the stored params and strategy.
     */
    private void hideLogoIfNeeded() {
        AlertDialog alertDialog = ValidationUtils.createAlertBuilder(this)
                .setCancelable(false)
                .setMessage(R.string.lilith_sdk_sp_uiless_switch_account_msg)
                .setNegativeButton(R.string.lilith_sdk_abroad_common_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.lilith_sdk_abroad_common_confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (dialog != null)
                                    dialog.dismiss();
                                // strategy is null until onLoginSucceeded has run, so confirming
                                // before any successful login starts nothing.
                                if (UILessMoreLoginActivity.getParams(UILessMoreLoginActivity.this) != null && UILessMoreLoginActivity.getStrategy(UILessMoreLoginActivity.this) != null) {
                                    LoginHandler loginHandler = ((LoginHandler) SdkRuntime
                                            .getInstance().getHandler(0));
                                    loginHandler
                                            .startLogin(UILessMoreLoginActivity.getParams(UILessMoreLoginActivity.this), null, UILessMoreLoginActivity.getStrategy(UILessMoreLoginActivity.this));
                                }
                            }
                        }).create();
        // Called after create, so a touch outside the dialog closes it.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

	@Override
	public void onLoginFailed(int errorId, Map<String, String> loginInfo,
			BaseLoginStrategy strategy) {

	}

	@Override
	public void onLoginSucceeded(int errorId, Map<String, String> loginInfo,
			BaseLoginStrategy strategy) {
		// These two fields feed the captcha retry and the switch-account confirmation.
		this.strategy = strategy;
		this.params = loginInfo;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result also goes to VerifyManager in addition to the base handling.
		VerifyManager.getInstance().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	public boolean shouldShowTitleBar() {
		return true;
	}

	@Override
	public boolean isFullscreen() {
		return true;
	}

    public void onBackAction(View v) {
        finish();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation = this.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.lilith_sdk_sp_uiless_new_more_login_landscape);
			observeNotch(2);
		}
		else if(orientation == Configuration.ORIENTATION_PORTRAIT){
			setContentView(R.layout.lilith_sdk_sp_uiless_new_more_login_portrait);
			observeNotch(1);
		}

		ListView loginListView = (ListView) findViewById(R.id.rl_abroad_more_login_list);
		ArrayList<OrderInfo> accountList = AccountListProvider.getAvailableAccounts();
		// The adapter and item listener are attached only when more than three accounts are
		// available, e.g. 4 or more; with 3 or fewer the list has no adapter and no tap handling.
		if(3 < accountList.size()){
			LoginListAdapter adapter = new LoginListAdapter(this, accountList);
			loginListView.setAdapter(adapter);
			loginListView.setOnItemClickListener(this);
		}

		hideLogoIfNeeded(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {

		// Rows whose view is disabled are skipped. Otherwise the view's tag must be an Integer,
		// which is parsed to a LoginType with -1 as the default.
		if (!v.isEnabled()) {
			return;
		}

		Object tag = v.getTag();
		LoginType loginType = LoginType.parseValue((Integer) tag, -1);
		BaseLoginStrategy bindStrategy = StrategyFactory.getInstance()
				.createLoginStrategy(UILessMoreLoginActivity.this, loginType, this);
		// When createLoginStrategy gives null the tap has no effect.
		if (bindStrategy != null) {
			bindStrategy.startBind();
		}
	}

	@Override
	public void handleBackPressed() {
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removal here pairs with addActivityListener in onResume, which limits registration of
		// both callbacks to the resumed period.
		removeActivityListener(verifyCallback);
		removeActivityListener(loginCallback);
	}

	@Override
	public void onResume() {
		super.onResume();
		addActivityListener(verifyCallback, 0);
		addActivityListener(loginCallback, 0);
		updateScaleFromRoot();
	}
}
