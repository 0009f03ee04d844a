/*
 * Registers an account and processes the server reply. register builds the request parameters and
 * a cookie, adds device info asynchronously, then sends request 2. onResult handles that reply: it
 * builds the User, stores it along with any platform login, runs the login and pay manager hooks,
 * notifies listeners and broadcasts the region. Error 150 with a live top activity instead asks
 * for a new activation code; other errors notify failure.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册流程
 */
public class RegisterHandler extends BaseProtoHandler
{
	public static final String TAG = "RegisterHandler";
	
	@Override
	public void onResult(int requestCode, Map<String, String> data, Bundle cookie,
			boolean success, int errorCode, JSONObject result) {
		switch (requestCode) {
		case 2: {
			if (success) {
				if (result == null || data == null) {
					notifyUpdate(requestCode, false, -1, data);
					return;
				}

				long uid = result.optLong("app_uid");
				String token = result.optString("app_token");

				long platUid = result.optLong("uid");
				String region = result.optString("region");
				String platToken = result.optString("access_token");

				// optLong and optString return 0 and "" for missing keys, so a reply without
				// app_uid or app_token fails here with -1.
				if (TextUtils.isEmpty(token) || uid <= 0) {
					notifyUpdate(requestCode, false, -1, data);
					return;
				}

				String userName = null;
				int type = -1;
				int authType = -1;

				if (cookie != null) {
					if (cookie.containsKey("user_name")) {
						userName = cookie.getString("user_name");
					}

					// register always writes type as a decimal string, so parseInt succeeds; a
					// non-numeric value would throw NumberFormatException.
					if (cookie.containsKey("type")) {
						type = Integer.parseInt(cookie.getString("type"));
					}
				}

				if (data.containsKey("auth_type")) {
					authType = Integer.parseInt(data.get("auth_type"));
				}
				
				boolean isSafe = true;
				int limitDeviceCount = 0;
				
				if (result.has("charge_limit")) {
				    // 充值限制
				    JSONObject chargeLimit = result.optJSONObject("charge_limit");
				    if (chargeLimit.has("is_safe")) {
				        // isSafe stays true unless charge_limit carries an is_safe value other
				        // than 0. limitDeviceCount stays 0 when limit_devices is absent.
				        isSafe = chargeLimit.optInt("is_safe", 0) == 0;
				    }
				    if (chargeLimit.has("limit_devices")) {
				        limitDeviceCount = chargeLimit.optInt("limit_devices");
				    }
				}
				
				LoginType loginType = LoginType.parseValue(type, authType);
				User user = new User(uid, token, loginType);
				user.setName(userName);
				user.setSafe(isSafe);
				user.setLimitDeviceCount(limitDeviceCount);
				user.userInfo.setNewReg(true);
				user.userInfo.setUserRegion(region);

				UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
				// The current user is set before the platform record, the saved ID and the manager
				// hooks run.
				userManager.setCurrentUser(user);
				
				// 保存该登录中记录
				AccountSQLiteHelper dbHelper = (AccountSQLiteHelper) SdkRuntime.getInstance().getDbHelper(0);
				// The platform record is kept only when a positive uid and a non-empty
				// access_token both came back.
				if(platUid > 0 && !TextUtils.isEmpty(platToken)){
					PlatformLoginInfo platLogin = new PlatformLoginInfo(user);
					platLogin.setPlatformId(platUid);
					platLogin.setPlatformToken(platToken);
					userManager.setPlatformLoginInfo(platLogin);
					dbHelper.saveAccount(platLogin);
				}
				// 保存该次登录ID
				SharedPreferences pref = SdkRuntime.getInstance().getSharedPreferences(BroadcastActions.PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
				if(pref != null){
					// commit writes synchronously, so the ID is stored before listeners are
					// notified.
					pref.edit().putLong("last_login_ID", uid).commit();
				}
								
				// 登录后续
				for (AbstractInvocable invocable : SdkRuntime.getInstance().getManagerCenter().getLoginManagers()) {
					if (invocable != null) {
						invocable.invoke("doAfterLogin");
					}
				}
				// 刷新补单
				for (AbstractInvocable invocable : SdkRuntime.getInstance().getManagerCenter().getPayManagers()) {
					if (invocable != null) {
						invocable.invoke("reConsumePurchased");
					}
				}
				
								
				// Listeners also receive the raw result. The region broadcast goes out only after
				// they are notified.
				notifyUpdate(requestCode, true, 0, data, result);
				// 更新地区
				launchRegionIntent(region);
			} else {
				handleRegisterError(requestCode, errorCode, data, cookie, result);
			}
		}
			break;
		}
	}
	
	/**
	 * 处理通信过程中的错误
	 */
	private void handleRegisterError(int requestCode, int errorCode, Map param, Bundle cookie, JSONObject result) {
		Activity activity = SdkRuntime.getInstance().getCallbackCenter().getTopActivity();
		// The do-while(false) acts as a breakable block: a missing or finishing activity skips the
		// retry path and falls through to the failure notice.
		do {
			if (activity == null || activity.isFinishing()) {
				break;
			}
			
			if (errorCode == 150) {
				// 激活码错误，重新输入后再注册
				Runnable runnable = new RegisterFailedRunnable(this, activity, param, requestCode, cookie);
				// Posting to the main looper runs the toast and dialog on the UI thread. Returning
				// here means no failure is reported for this attempt.
				new Handler(Looper.getMainLooper()).post(runnable);
				return;
			}
		} while (false);
		 
		LLog.re(TAG, "register failed, errCode = " + errorCode);
		notifyUpdate(requestCode, false, errorCode, param, result);
	}
	
	/**
	 * 更新地区
	 */
	private void launchRegionIntent(String region) {
		// An empty region sends no broadcast.
		if (TextUtils.isEmpty(region)) {
			return;
		}

		Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(SdkRuntime.getInstance().getContext()));
		intent.putExtra("type", 7);
		intent.putExtra("region", region);
		SdkRuntime.getInstance().sendBroadcastIntent(intent);
	}
	
	/**
	 * 注册账户
	 */
	public void register(String playerID, String pwd, final LoginType type) {
		// Empty input returns without sending a request or notifying anyone.
		if (TextUtils.isEmpty(playerID) || TextUtils.isEmpty(pwd)) {
			return;
		}

		final Map<String, String> params = new HashMap<String, String>();
		SdkRuntime.getInstance().putAppInfo(params);
		params.put("lang", "" + DeviceUtils.getLilithLanguageCode(AppUtils.getAppLocale(SdkRuntime.getInstance().getContext())));
		params.put("auth_type", (type == null ? -1 : type.getAuthType()) + "");
		params.put("player_id", playerID);
		// Only the encoded form of the password plus a fixed suffix goes into params.
		params.put("pass", PasswordEncoder.encode(pwd + "PassHandler"));

		// The cookie travels with the request back to onResult, which reads user_name and type
		// from it.
		final Bundle cookie = new Bundle();
		cookie.putString("user_name", playerID);
		cookie.putString("type", (type == null ? -1 : type.getLoginType()) + "");
		
		UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
		if (userManager.contains("activate_code")) {
			String activationCode = userManager.getString("activate_code");
			if (!TextUtils.isEmpty(activationCode)) {
				params.put("activation_code", activationCode);
			}
		}
		
		DeviceInfoCollector.addDeviceInfoAsync(params, SdkRuntime.getInstance().getContext(), 
				new Runnable() {
					@Override
					public void run() {
						// The request goes out only after device info collection finishes. Request
						// code 2 is the case onResult handles.
						sendRequestWithBundle(2, params, cookie);
					}
				});
	}
}
