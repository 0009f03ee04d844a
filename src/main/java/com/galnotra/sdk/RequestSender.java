/*
 * Builds parameter maps for account and player association, unbinding, captcha submission and
 * phone verification, sends each with sendRequest under its own request code, and turns results
 * back into observer updates in onResult. Every builder except sendPhoneVerification returns
 * without sending or notifying when a required string argument is empty. The two that need the
 * current user report a missing user by calling onResult themselves with a failure, so observers
 * see it like a server error. Ids and the phone number are passed through
 * RequestSigner.encryptWithKey in some requests and sent as given in others.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 账号关联相关的网络请求
 */
public class RequestSender extends BaseProtoHandler {

	@Override
	public void onResult(final int req, final Map<String, String> params, Bundle srcData,
			final boolean onOff, final int errcode, final JSONObject data) {

		boolean onoff;
		int errnum;

		switch (req) {

			// Codes 20 to 24 and 314 share one path in which a success always carries error code
			// 0, whatever errcode the caller passed.
			case 20:
			case 24:
			case 21:
			case 22:
			case 23:

			case 314:
				if (onOff) {
					onoff = true;
					errnum = 0;
				}
				else {
					onoff = false;
					errnum = errcode;
				}

				// Arguments go out as success flag, error code, params, the order
				// ResultObserver.onUpdate reads from argv.
				notifyUpdate(req, onoff, errnum, params);

				break;

			case 304:

				if (onOff) {
					// A success on 304 adds the response JSON as a fourth element after params; a
					// failure sends only the three elements the other codes use.
					notifyUpdate(req, new Object[]{true, 0, params, data});
				}
				else {
					notifyUpdate(req, false, errcode, params);
				}
				break;


			// Any other request code produces no update.
			default:

				break;
		}
	}

	/**
	 * 服务器关联接口
	 *
	 * @param accountId 关联的账号 id
	 */
	public void requestAssociation(final String accountId) {

		if (TextUtils.isEmpty(accountId)) {
			return;
		}

		// 生成参数列表
		Map<String, String> params =
				new HashMap<String, String>();

		// 用户信息
		final User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();

		if (user != null) {
			params.put("app_uid", user.getAppUid() + "");

			params.put("app_token", user.getAppToken());

			// Entries written after putAppInfo replace any value it put under the same key.
			SdkRuntime.getInstance().putAppInfo(params);

			params.put("id", accountId);

			params.put("assoc_type", "0");

			sendRequest(22, params);
		}
		else {
			// With no current user nothing is sent; the failure goes through the normal result
			// path with code 11025 and a still-empty params map.
			onResult(22, params, null, false,
					11025, null);
		}
	}

	/**
	 * 网络请求：玩家id关联
	 *
	 * @param playerId 玩家id
	 */
	public void requestPlayerAssociation(final String playerId, int assocType) {

		if (TextUtils.isEmpty(playerId)) {
			return;
		}

		// 生成参数列表
		Map<String, String> params =
				new HashMap<String, String>();

		SdkRuntime.getInstance().putAppInfo(params);

		// The player id is encrypted here but sent as given by requestPlayerDisassociation;
		// assocType goes out as its decimal string, so 2 becomes "2".
		params.put("player_id", RequestSigner.encryptWithKey(SdkRuntime.getInstance().getContext(), playerId));

		params.put("assoc_type", assocType + "");

		sendRequest(21, params);
	}


	/**
	 * 网络请求：服务器关联解除接口
	 *
	 * @param accountId 关联的账号 id
	 */
	public void requestDisassociation(final String accountId) {

		if (TextUtils.isEmpty(accountId)) {
			return;
		}

		// 生成参数列表
		Map<String, String> params =
				new HashMap<String, String>();

		// 用户信息
		final User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();

		if (user != null) {
			params.put("app_uid", user.getAppUid() + "");

			params.put("app_token", user.getAppToken());

			SdkRuntime.getInstance().putAppInfo(params);

			// The account id is encrypted here, while requestAssociation sends it as given.
			params.put("id", RequestSigner.encryptWithKey(SdkRuntime.getInstance().getContext(), accountId));

			sendRequest(23, params);
		}
		else {
			onResult(23, params, null, false,
					11025, null);
		}
	}

	/**
	 * 网络请求：玩家id解除关联
	 *
	 * @param playerId 玩家id
	 */
	public void requestPlayerDisassociation(final String playerId) {

		if (TextUtils.isEmpty(playerId)) {
			return;
		}

		// 生成参数列表
		Map<String, String> params =
				new HashMap<String, String>();

		SdkRuntime.getInstance().putAppInfo(params);

		params.put("player_id", playerId);

		sendRequest(24, params);
	}

	/**
	 * 网络请求：服务器关联解除
	 *
	 * @param accountId 账号id
	 */
	public void requestUnbind(final String accountId) {
		if (TextUtils.isEmpty(accountId)) {
			return;
		}

		Map<String, String> params = new HashMap<String, String>();

		SdkRuntime.getInstance().putAppInfo(params);

		params.put("id", RequestSigner.encryptWithKey(SdkRuntime.getInstance().getContext(), accountId));

		sendRequest(20, params);
	}

	public void submitCaptcha(String type, String ticket, String randstr, String ext, String notifyUrl)
	{
		// Only ticket and randstr are required; type, ext and notifyUrl reach putIfValid even when
		// empty or null.
		if (TextUtils.isEmpty(ticket) || TextUtils.isEmpty(randstr))
		{
			return;
		}

		HashMap<String, String> params = new HashMap();

		User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();

		if (user != null)
		{
			putIfValid(params, "app_uid", user.getAppUid() + "");

			putIfValid(params, "app_token", user.getAppToken());
		}
		else
		{
			// Without a user, app_uid and app_token are still passed, as empty strings.
			putIfValid(params, "app_uid", "");

			putIfValid(params, "app_token", "");
		}

		SdkRuntime.getInstance().putAppInfo(params);

		putIfValid(params, "captcha_type", type);

		putIfValid(params, "captcha_ticket", ticket);

		putIfValid(params, "captcha_randstr", randstr);

		putIfValid(params, "ext", ext);

		putIfValid(params, "notify_url", notifyUrl);

		// Its result reaches onResult under 304, the only code whose success update carries the
		// response JSON.
		sendRequest(304, params);
	}

	public void sendPhoneVerification(String phone)
	{
		HashMap<String, String> params = new HashMap<String, String>();

		// Phone has no empty check, and only app_uid is taken from the user; no app_token is sent.
		User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();

		if (user != null)
		{
			params.put("app_uid", user.getAppUid() + "");
		}

		params.put("phone", RequestSigner.encryptWithKey(SdkRuntime.getInstance().getContext(), phone));

		sendRequest(314, params);
	}
}
