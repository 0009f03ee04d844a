/*
 * Keeps two class registries, one mapping login types and one mapping pay types to strategy
 * classes, and builds strategy objects from them when their type is switched on. Registration by
 * class name and both create methods consult the enabled checks, which read boolean switches from
 * the Bundle returned by copyWritableConfig on each call and, for some types, also need a
 * non-empty app id or key from the app config. A type is registered by class or class name, then
 * createLoginStrategy or createPayStrategy hands the stored class to the base strategy's
 * createStrategy.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.base.strategy.pay.BasePayStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

import java.util.HashMap;
import java.util.Map;

public class StrategyFactory {

	/**
	 * Static, so registrations are shared by every instance of the factory.
	 */
	public static final Map<LoginType, Class> loginStrategies;
	public static final Map<PayType, Class> payStrategies;

	static {
		loginStrategies = new HashMap<LoginType, Class>();
		payStrategies = new HashMap<PayType, Class>();
	}

	public static StrategyFactory instance;

	/**
	 * Creates the shared instance on the first call; later calls return the stored one.
	 */
	public static StrategyFactory getInstance() {
		if (instance == null) {
			synchronized (StrategyFactory.class) {
				if (instance == null) {
					instance = new StrategyFactory();
				}
			}
		}

		return instance;
	}

	private boolean isNotEmpty(String str) {
		return !TextUtils.isEmpty(str);
	}

	/**
	 * Returns null when activity or type is null, the type is switched off, no class is registered
	 * for it, or the class is not a BaseLoginStrategy. The enabled check runs again here, so a
	 * type registered earlier and switched off later yields null.
	 */
	public final BaseLoginStrategy createLoginStrategy(final Activity activity, final LoginType type,
			final BaseLoginStrategy.LoginCallback callback) {
		if (activity == null) {
			return null;
		}

		if (type == null) {
			return null;
		}

		if (!isLoginTypeEnabled(type)) {
			return null;
		}

		Class loginStrategy = loginStrategies.get(type);

		if (loginStrategy == null) {
			return null;
		}

		if (BaseLoginStrategy.class.isAssignableFrom(loginStrategy)) {
			return BaseLoginStrategy.createStrategy(activity, type, loginStrategy, callback);
		}

		return null;
	}

	/**
	 * Same checks and null results as createLoginStrategy, applied to pay types.
	 */
	public final BasePayStrategy createPayStrategy(final Activity activity, final PayType payType,
			final BasePayStrategy.PayCallback callback) {
		if (activity == null) {
			return null;
		}

		if (payType == null) {
			return null;
		}

		if (!isPayTypeEnabled(payType)) {
			return null;
		}

		Class payStrategy = payStrategies.get(payType);

		if (payStrategy == null) {
			return null;
		}

		if (BasePayStrategy.class.isAssignableFrom(payStrategy)) {
			return BasePayStrategy.createStrategy(activity, payType, payStrategy, callback);
		}

		return null;
	}

	/**
	 * No enabled check here, unlike the class-name overload; a null type or class, or a class not
	 * extending BaseLoginStrategy, is ignored, and a second registration for a type replaces the
	 * first.
	 */
	public final void registerLoginStrategy(LoginType type, Class<? extends BaseLoginStrategy> strategy) {
		if (type != null && strategy != null && BaseLoginStrategy.class.isAssignableFrom(strategy)) {
			loginStrategies.put(type, strategy);
		}
	}

	/**
	 * Nothing is registered when the type is switched off or the class cannot be found, and a
	 * missing class only prints a stack trace. A found class that is not a BaseLoginStrategy
	 * passes the cast and is then dropped by the class overload's check.
	 */
	public final void registerLoginStrategy(LoginType type, String strategyPath) {
		if (type != null && isLoginTypeEnabled(type)) {
			try {
				registerLoginStrategy(type, (Class<? extends BaseLoginStrategy>) Class.forName(strategyPath));
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public final void registerPayStrategy(PayType type, Class<? extends BasePayStrategy> strategy) {
		if (type != null && strategy != null && BasePayStrategy.class.isAssignableFrom(strategy)) {
			payStrategies.put(type, strategy);
		}
	}

	/**
	 * Same rules as registering a login strategy by name, applied to pay types.
	 */
	public final void registerPayStrategy(PayType payType, String strategyPath) {
		if (payType != null && isPayTypeEnabled(payType)) {
			try {
				registerPayStrategy(payType, (Class<? extends BasePayStrategy>) Class.forName(strategyPath));
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null type throws from the switch, which is why the create and register methods check for
	 * null first. Each login type maps to one switch, and a missing switch counts as off. Some
	 * types also need non-empty app settings, checked in order so the first failing check returns
	 * false; for example, a type whose switch is on but whose app id is empty returns false at the
	 * second check.
	 */
	public boolean isLoginTypeEnabled(final LoginType type) {
		final Bundle config = SdkRuntime.getInstance().copyWritableConfig();

		switch (type) {

			case TYPE_MOBILE_LOGIN:
				return config.getBoolean("lilith_sdk_switcher_login_mobile", false);

			case TYPE_QUICK_LOGIN:
				return config.getBoolean("lilith_sdk_switcher_login_quick", false);

			case TYPE_LILITH_LOGIN:
			// These two login types share one switch.
			case TYPE_EMAIL_LOGIN:
				return config.getBoolean("lilith_sdk_switcher_login_lilith", false);

			case TYPE_GOOGLE_LOGIN:
				if (!config.getBoolean("lilith_sdk_switcher_login_google", false)) {
					return false;
				}

				// This type also needs a specific key present in the config and a non-empty client
				// id.
				if (!config.containsKey("com.google.android.gms.version")) {
					return false;
				}

				if (!isNotEmpty(SdkRuntime.getInstance().getAppConfig().getGoogleClientId())) {
					return false;
				}

				return true;

			case TYPE_WECHAT_LOGIN:
				if (!config.getBoolean("lilith_sdk_switcher_login_wechat", false)) {
					return false;
				}

				if (!isNotEmpty(SdkRuntime.getInstance().getAppConfig().getWechatAppId())) {
					return false;
				}

				return true;

			case TYPE_QQ_LOGIN:
				if (!config.getBoolean("lilith_sdk_switcher_login_qq", false)) {
					return false;
				}

				if (!isNotEmpty(SdkRuntime.getInstance().getAppConfig().getQqAppId())) {
					return false;
				}

				return true;

			case TYPE_WEIBO_LOGIN:
				if (!config.getBoolean("lilith_sdk_switcher_login_weibo", false)) {
					return false;
				}

				if (!isNotEmpty(SdkRuntime.getInstance().getAppConfig().getWeiboAppKey())) {
					return false;
				}

				if (!isNotEmpty(SdkRuntime.getInstance().getAppConfig().getWeiboRedirectUrl())) {
					return false;
				}

				return true;

			case TYPE_FACEBOOK_LOGIN:
				// This type is always off below API level 15, regardless of its switch.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					return false;
				}

				if (!config.getBoolean("lilith_sdk_switcher_login_fb", false)) {
					return false;
				}

				if (!config.containsKey("com.facebook.sdk.ApplicationId")) {
					return false;
				}

				return true;

			case TYPE_AUTO_LOGIN:
				return config.getBoolean("lilith_sdk_switcher_login_auto", false);

			case TYPE_TWITTER_LOGIN:
				return config.getBoolean("lilith_sdk_switcher_login_twitter", false);
		}

		// Types without a case are reported as off.
		return false;
	}

	/**
	 * A missing switch counts as off; TYPE_PAYSSION has no switch and is on whenever its API key
	 * is non-empty.
	 */
	public boolean isPayTypeEnabled(final PayType payType) {
		final Bundle config = SdkRuntime.getInstance().copyWritableConfig();

		switch (payType) {

			case TYPE_ALI:
			// Both variants share one switch.
			case TYPE_ALI_ACL:
				return config.getBoolean("lilith_sdk_switch_p_ali", false);

			case TYPE_GOOGLE:
				return config.getBoolean("lilith_sdk_switch_p_g", false);

			case TYPE_UNION:
				return config.getBoolean("lilith_sdk_switcher_pay_union", false);

			case TYPE_WECHAT:
				if (!config.getBoolean("lilith_sdk_switch_p_wt", false)) {
					return false;
				}

				if (!isNotEmpty(SdkRuntime.getInstance().getAppConfig().getWechatAppId())) {
					return false;
				}

				return true;

			case TYPE_HUAWEI_ABROAD:
				if (!config.getBoolean("lilith_sdk_switch_p_hw", false)) {
					return false;
				}

				if (!isNotEmpty(SdkRuntime.getInstance().getAppConfig().getHuaweiAbroadAppId())) {
					return false;
				}

				return true;

			case TYPE_PAYPAL:
				return config.getBoolean("lilith_sdk_switcher_pay_paypal", false);

			case TYPE_PAYSSION:

				return isNotEmpty(SdkRuntime.getInstance().getAppConfig().getPaySsionApiKey());

			case TYPE_MY_CARD:
				return config.getBoolean("lilith_sdk_switch_p_my_card", false);
		}

		return false;
	}

	/**
	 * Two flags default to true when their key is absent, TYPE_LOGIN_INTERFACE_SDK_SHOW_PROTOCOL
	 * and TYPE_INFO_SDK_HIDE_LOGO; every other flag, listed or not, defaults to false.
	 */
	public boolean isSwitchEnabled(final SdkFlag flag) {

		final Bundle config = SdkRuntime.getInstance().copyWritableConfig();

		switch (flag) {

			case TYPE_DEBUG:
				return config.getBoolean("lilith_sdk_is_debug", false);

			case TYPE_IS_VIETNAM_PB:
				return config.getBoolean("lilith_sdk_is_vietnam_pb", false);

			case TYPE_IS_VIETNAM:
				return config.getBoolean("lilith_sdk_is_vietnam", false);

			case TYPE_SHOW_LILITH_BAN_LOGO:
				return config.getBoolean("lilith_sdk_show_lilith", false);

			case TYPE_LOGIN_INTERFACE_SDK_SHOW_PROTOCOL:
				return config.getBoolean("lilith_sdk_show_protocol", true);

			case TYPE_INFO_SDK_HIDE_LOGO:
				return config.getBoolean("lilith_sdk_hide_logo", true);

			case TYPE_INFO_SDK_SHOW_PROTOCOL_EN:
				return config.getBoolean("lilith_sdk_show_protocol_en", false);

			case TYPE_INFO_SDK_SHOW_ORI_PROTOCOL:
				return config.getBoolean("lilith_sdk_show_ori_protocol", false);

			case TYPE_INFO_SDK_SHOW_TERM_VIEW_BY_SERVER:
				return config.getBoolean("lilith_sdk_show_term_view_by_server", false);

			case TYPE_INFO_SDK_IS_VEST:
				return config.getBoolean("lilith_sdk_is_vest", false);

			case TYPE_SHOW_DIAGNOSE:
				return config.getBoolean("lilith_sdk_diagnose_network", false);

			case TYPE_HIDE_CANCEL_ACCOUNT:
				return config.getBoolean("lilith_sdk_switcher_hide_cancel_account", false);

			default:
				break;
		}

		return false;
	}

	/**
	 * After removal, create calls for this type return null until it is registered again.
	 */
	public final void unregisterLoginStrategy(LoginType type) {
		if (type != null) {
			loginStrategies.remove(type);
		}
	}

	public final void unregisterPayStrategy(PayType type) {
		if (type != null) {
			payStrategies.remove(type);
		}
	}
}
