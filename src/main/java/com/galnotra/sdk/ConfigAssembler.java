/*
 * Turns a server-supplied ParkWayInfo into SDK settings. fillConfigParms copies ids, keys, URLs
 * and int feature flags into a ConfigParmsInfo, treating any nonzero flag as true, and calls three
 * private helpers for report switches, social keys and platform keys. putFeatureSwitches writes a
 * second set of flags into an Android Bundle. Both report filling and putFeatureSwitches take
 * their Context from the SdkRuntime singleton, so that runtime must hold a context before either
 * runs. installCrashHandler wraps the process-wide default uncaught-exception handler with one
 * that logs first, and registerStrategies fills the StrategyFactory singleton with login and pay
 * strategies for either the abroad or the domestic build.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.ConfigParmsInfo;
import com.galnotra.sdk.base.strategy.login.AutoLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.core.bean.ParkWayInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The only state kept is the saved crash handler; the fill methods change the objects passed in
 * and keep nothing between calls.
 */
public class ConfigAssembler {

    /**
     * Holds the handler that was the process default when installCrashHandler ran, or null if that
     * method has not run or there was no earlier handler. The wrapper reads this public field at
     * crash time, not at install time, so assigning it later changes where crashes are forwarded.
     */
    public Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public ConfigAssembler() {
    }

    /**
     * 通过int来判断boolean
     */
    private boolean intToBoolean(int varNum) {
        // Any nonzero value counts as true, not only 1: 2 or -1 both give true, and only 0 gives
        // false.
        return (0 != varNum);
    }

    /**
     * 是否是预上线环境
     */
    private boolean isNonProdEnvironment(String environment) {
        // Null or empty counts as production (false), as does the exact string prod. The compare
        // is case-sensitive, so Prod or staging both give true.
        return !TextUtils.isEmpty(environment)
                && !"prod".equals(environment);
    }

    /**
     * 填充ConfigParmsInfo
     */
    public ConfigParmsInfo fillConfigParms(ConfigParmsInfo params, ParkWayInfo parkWayInfo) {
        // Each nested section (pack, app, base URL, captcha and the rest) is dereferenced with no
        // null check. Every section must be present, or a NullPointerException is thrown partway
        // through and params is left half filled.
        params.setPackName(parkWayInfo.getPackInfo().getPackName());
        params.setAppId(parkWayInfo.getAppInfo().getAppId());
        params.setGameId(parkWayInfo.getAppInfo().getGameId());

        params.setChannelId(parkWayInfo.getPackInfo().getChannelId());
        params.setSdkHostUrl(parkWayInfo.getBaseUrl().getSdk());
        params.setCaptchaAppId(parkWayInfo.getCaptcha().getAppId());
        // Stores true only when the environment is non-empty and is not exactly prod.
        params.setParkWayEnvState(isNonProdEnvironment(parkWayInfo.getMetaInfo().getEnvironment()));
        params.setDiagnoseUrl(parkWayInfo.getBaseUrl().getDiagnose());
        params.setAppFlyerToken(parkWayInfo.getAppsflyer().getDevKey());
        params.setAdjustAppToken(parkWayInfo.getAdjust().getAppToken());
        params.setSDKDebug(intToBoolean(parkWayInfo.getFeatureSwitch().getIsDebug()));
        // The same debug switch also turns the logger's debug output on or off for the whole
        // process, so filling params has an effect beyond params itself.
        LLog.setDebug(intToBoolean(parkWayInfo.getFeatureSwitch().getIsDebug()));
        params.setShowVip(intToBoolean(parkWayInfo.getFeatureSwitch().getShowVip()));
        //altenor
        params.setTeldeVoId(parkWayInfo.getAltenor().getAppId());
        params.setAlteNorSecret(parkWayInfo.getAltenor().getSecret());
        params.setAlteNorToken(parkWayInfo.getAltenor().getToken());
        params.setAlteNorEmail(parkWayInfo.getAltenor().getEmail());
        params.setAlteNorEmail(parkWayInfo.getFeatureSwitch().getAltenorEmail() == 1);

        params.setAdjustAppSecret(parkWayInfo.getAdjust().getAppSecret());
        params.setToutiaoAppId(parkWayInfo.getToutiao().getAppId());

        // 上报开关
        fillReportConfig(params, parkWayInfo);
        // 社交
        fillSocialConfig(params, parkWayInfo);
        // 平台
        fillPlatformConfig(params, parkWayInfo);

        // Returns the same object that was passed in, now also holding the fields the three
        // helpers wrote. The helpers change params in place, which is why their return values can
        // be ignored above.
        return params;
    }

    /**
     * 上报开关
     */
    private ConfigParmsInfo fillReportConfig(ConfigParmsInfo params, ParkWayInfo parkWayInfo) {
        // Every report switch goes through intToBoolean, so any nonzero value from the server
        // enables that reporter.
        params.setAdjustReport(intToBoolean(parkWayInfo.getFeatureSwitch().getReportAdjust()));
        params.setAdjustIndiaReport(intToBoolean(parkWayInfo.getFeatureSwitch().getReportAdjustIndia()));
        params.setGDTReport(intToBoolean(parkWayInfo.getFeatureSwitch().getReportGdt()));
        params.setTouTiaoReport(intToBoolean(parkWayInfo.getFeatureSwitch().getReportToutiao()));
        params.setAppsFlyerReport(intToBoolean(parkWayInfo.getFeatureSwitch().getReportAppsFlyer()));
        params.setBaiduReport(intToBoolean(parkWayInfo.getFeatureSwitch().getReportBaidu()));
        params.setFacebookReport(intToBoolean(parkWayInfo.getFeatureSwitch().getReportFacebook()));
        params.setKuaishouReport(intToBoolean(parkWayInfo.getFeatureSwitch().getReportKuaishou()));
        params.setFireBaseReport(intToBoolean(parkWayInfo.getFeatureSwitch().getReportFirebase()));
        params.setAdwordsReport(intToBoolean(parkWayInfo.getFeatureSwitch().getReportAdwords()));
        params.setPlayPhoneReport(intToBoolean(parkWayInfo.getFeatureSwitch().getReportPlayPhone()));
        params.setSDKTraceLogReport(intToBoolean(parkWayInfo.getFeatureSwitch().getSdkSls()));
        params.setSLSStopReport(intToBoolean(parkWayInfo.getFeatureSwitch().getReportALiCP()));
        // The ad conversion id and labels are the app's config strings.
        Context context = SdkRuntime.getInstance().getContext();
        // The four conversion values are read through AppUtils with an empty-string default, so a
        // missing key yields "" rather than null. The context comes from SdkRuntime and is not
        // checked here.
        params.setGoogleConversionId(AppUtils.getConfigValue(context, BroadcastActions.ConfigKeys.ADWORDS_CONVERSION_ID, ""));
        params.setGoogleLabelInstall(AppUtils.getConfigValue(context, BroadcastActions.ConfigKeys.ADWORDS_INSTALL_LABEL, ""));
        params.setGoogleLabelLaunch(AppUtils.getConfigValue(context, BroadcastActions.ConfigKeys.ADWORDS_LAUNCH_LABEL, ""));
        params.setGoogleLabelPurchase(AppUtils.getConfigValue(context, BroadcastActions.ConfigKeys.ADWORDS_PURCHASE_LABEL, ""));
        return params;
    }

    /**
     * 社交
     */
    private ConfigParmsInfo fillSocialConfig(ConfigParmsInfo params, ParkWayInfo parkWayInfo) {
        // Sign-in, invite, store and share keys are copied exactly as the getters return them;
        // nothing is checked or trimmed on the way into params.
        params.setGoogleClientId(parkWayInfo.getGoogle().getClientId());
        params.setFacebookAppInviteUrl(parkWayInfo.getFacebook().getAppInviteUrl());
        params.setHuaweiAbroadAppId(parkWayInfo.getHuawei().getAbroadAppId());
        //推特
        params.setTwitterConsumerKey(parkWayInfo.getTwitterShare().getConsumerKey());
        params.setTwitterConsumerSecret(parkWayInfo.getTwitterShare().getConsumerSecret());

        return params;
    }

    /**
     * 平台
     */
    private ConfigParmsInfo fillPlatformConfig(ConfigParmsInfo params, ParkWayInfo parkWayInfo) {
        // The QQ id is read first but only applied at the end, after the prefix check, so params
        // keeps its earlier QQ value when the config gives none.
        String qqAppId = parkWayInfo.getQq().getQqAppId();

        // Login, VIP, agreement URL, face verification and ad platform values are copied
        // unchanged; only the QQ id below is reshaped.
        params.setWeiboAppKey(parkWayInfo.getWeibo().getAppKey());
        params.setWechatAppId(parkWayInfo.getWechat().getAppId());
        params.setWeiboRedirectUrl(parkWayInfo.getWeibo().getRedirectUrl());
        params.setVipApi(parkWayInfo.getVipService().getApi());
        params.setVipWebViewUrl(parkWayInfo.getVipService().getWeb());

        params.setTermUrl(parkWayInfo.getUserAgreement().getTermUrl());
        params.setPrivacyUrl(parkWayInfo.getUserAgreement().getPrivacyUrl());
        params.setUserRuleUrl(parkWayInfo.getUserAgreement().getUserRuleUrl());

        params.setFaceOpenApiAppId(parkWayInfo.getFaceId().getOpenApiAppid());
        params.setFaceAppLicence(parkWayInfo.getFaceId().getLicense());

        params.setKuaishouAppName(parkWayInfo.getKuaishou().getName());
        params.setKuaishouAppId(parkWayInfo.getKuaishou().getAppId());

        params.setGdtAppId(parkWayInfo.getGuangDianTong().getAppId());
        params.setGdtAppKey(parkWayInfo.getGuangDianTong().getAppKey());

        // The forced bind or real-name switch follows the same nonzero-is-true rule as the other
        // flags.
        params.setForceBindOrRealName(intToBoolean(parkWayInfo.getFeatureSwitch().getIsForceBindOrRealName()));

        //把以tencent开头的去掉
        if (!TextUtils.isEmpty(qqAppId)) {
            // Strips a leading "tencent" prefix: "tencent12345" gives "12345". An id without the
            // prefix, such as a bare "12345", is taken as it is.
            Matcher matcher = PAT_TENCENT.matcher(qqAppId);
            // The regex must match the whole string, and the prefix check is case-sensitive. A
            // bare "tencent" has nothing left for \S+, so it goes to the else branch and is stored
            // as it is. The same happens to Tencent123 and to an id with a space after the prefix.
            if (matcher.matches()) {
                String sub = matcher.group(1);
                if (!TextUtils.isEmpty(sub)) {
                    params.setQqAppId(sub);
                }
            } else {
                params.setQqAppId(qqAppId);
            }
        }
        return params;
    }

    /**
     * The pattern is compiled once and shared by every call. A Pattern is immutable, and each call
     * builds its own Matcher.
     */
    private static final String REG_TENCENT = "^tencent(\\S+)$";
    private static final Pattern PAT_TENCENT = Pattern.compile(REG_TENCENT);


    /**
     * Copies each feature-switch int into the given Bundle under a fixed key through
     * AppUtils.putBoolValueToConfig, then returns that same Bundle. The feature-switch and report
     * sections are dereferenced without null checks.
     */
    public Bundle putFeatureSwitches(Bundle config, ParkWayInfo parkWayInfo) {
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_diagnose_network", parkWayInfo.getFeatureSwitch().getDiagnoseNetwork());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_is_vest", parkWayInfo.getFeatureSwitch().getIsVest());

        AppUtils.putBoolValueToConfig(config, "lilith_sdk_is_vietnam", parkWayInfo.getFeatureSwitch().getIsVietnam());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_is_vietnam_pb", parkWayInfo.getFeatureSwitch().getIsVietnamPb());

        AppUtils.putBoolValueToConfig(config, "lilith_sdk_show_protocol_en", parkWayInfo.getFeatureSwitch().getShowProtocolEn());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_hide_logo", parkWayInfo.getFeatureSwitch().getHideLogo());

        AppUtils.putBoolValueToConfig(config, "lilith_sdk_show_ori_protocol", parkWayInfo.getFeatureSwitch().getShowOriProtocol());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_show_term_view_by_server", parkWayInfo.getFeatureSwitch().getShowTermViewByServer());

        // The debug switch is also read by fillConfigParms for params and the logger; this copy
        // only reaches the Bundle.
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_is_debug", parkWayInfo.getFeatureSwitch().getIsDebug());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_show_lilith", parkWayInfo.getFeatureSwitch().getShowBananaDog());

        //switcher
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switcher_login_quick", parkWayInfo.getFeatureSwitch().getLoginQuick());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switcher_login_auto", parkWayInfo.getFeatureSwitch().getLoginAuto());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switcher_hide_cancel_account", parkWayInfo.getFeatureSwitch().getHideCancelAccount());

        //支付宝 谷歌 华为
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switch_p_g", parkWayInfo.getFeatureSwitch().getPGoogle());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switch_p_ali", parkWayInfo.getFeatureSwitch().getPAli());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switch_p_hw", parkWayInfo.getFeatureSwitch().getPHuawei());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switch_p_my_card", parkWayInfo.getFeatureSwitch().getPMycard());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switch_p_wt", parkWayInfo.getFeatureSwitch().getPWechat());

        //登陆开关
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switcher_login_qq", parkWayInfo.getFeatureSwitch().getLoginQq());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switcher_login_weibo", parkWayInfo.getFeatureSwitch().getLoginWeibo());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switcher_login_wechat", parkWayInfo.getFeatureSwitch().getLoginWechat());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switcher_login_twitter", parkWayInfo.getFeatureSwitch().getLoginTwitter());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switcher_login_google", parkWayInfo.getFeatureSwitch().getLoginGoogle());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switcher_login_fb", parkWayInfo.getFeatureSwitch().getLoginFacebook());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switcher_login_mobile", parkWayInfo.getFeatureSwitch().getLoginMobile());
        AppUtils.putBoolValueToConfig(config, "lilith_sdk_switcher_login_lilith", parkWayInfo.getFeatureSwitch().getLoginLilith());


        // The report-trace value goes in through the int helper rather than the boolean one, so
        // its number is kept as the server sent it.
        AppUtils.putIntValueToConfig(config, "lilith_sdk_report_trac", parkWayInfo.getReport().getReportTrac());
        // Both metadata values are read from the SdkRuntime context with a null default and are
        // put only when found. A missing entry therefore leaves any value already in the Bundle
        // under that key untouched instead of clearing it.
        Integer googlePlay = AppUtils.getMetaValue(SdkRuntime.getInstance().getContext(), "com.google.android.gms.version", Integer.class, null);
        if (googlePlay != null) {
            config.putInt("com.google.android.gms.version", googlePlay);
        }
        String facebookAppId = AppUtils.getMetaValue(SdkRuntime.getInstance().getContext(), "com.facebook.sdk.ApplicationId", String.class, null);
        if (facebookAppId != null) {
            config.putString("com.facebook.sdk.ApplicationId", facebookAppId);
        }
        return config;
    }


    /**
     * 安装异常捕捉器
     */
    public void installCrashHandler() {
        // 注册 UncaughtExceptionHandler
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured before the new one is set, so the wrapper can forward
        // to it. Reversing these two steps would save the wrapper itself as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // A null thread is still logged, with id 0 and an empty name, which gives the tag
                // "=". For a thread named main with id 1, the call is crash(1, "main=", e).
                long id = 0;
                String name = "";
                if (t != null) {
                    id = t.getId();
                    name = t.getName();
                }
                LLog.crash(id, (name + "="), e);
                // Forwarding after logging keeps whatever behavior the earlier handler had. If
                // there was no earlier handler, the exception is only logged here.
                if (defaultExceptionHandler != null) {
                    defaultExceptionHandler.uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * 注册策略
     * 这里将会把所有可能需要的策略都进行注册。
     *
     * @param abroad 是否是海外版本
     */
    public void registerStrategies(boolean abroad) {
        /**
         * 注册登陆
         */
        StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_AUTO_LOGIN
                , AutoLoginStrategy.class);
        // Every strategy except auto-login is given as a fully qualified class name built from
        // this root. This class therefore holds no compile-time reference to those classes and
        // compiles without them.
        final String rootPkg = "com.galnotra.sdk";
        // Facebook login, like auto-login, is registered in both builds; every registration after
        // this depends on the abroad flag.
        StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_FACEBOOK_LOGIN
                , rootPkg + ".base.strategy.login.facebook.FacebookLoginStrategy");
        // Only one branch runs per call. The quick, account and mobile login types therefore get
        // either the abroad classes or the domestic ones from a given call, never a mix.
        if (abroad){// 国际版本
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_QUICK_LOGIN
                    , rootPkg + ".abroad.strategy.login.AbroadQuickLoginStrategy");
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_LILITH_LOGIN
                    , rootPkg + ".abroad.strategy.login.AbroadLilithLoginStrategy");
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_GOOGLE_LOGIN
                    , rootPkg + ".base.strategy.login.google.GoogleLoginStrategy");
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_LINE_LOGIN
                    , rootPkg + ".base.strategy.login.line.LineLoginStrategy");
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_TWITTER_LOGIN
                    , rootPkg + ".base.strategy.login.twitter.TwitterLoginStrategy");
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_GOOGLE_PLUS_OR_GAMES_LOGIN
                    , rootPkg + ".base.strategy.login.google_plus.GooglePlusLoginStrategy");
            //Mobile登陆
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_MOBILE_LOGIN
                    , rootPkg + ".base.strategy.login.MobileLoginStrategy");
            //注册支付
            StrategyFactory.getInstance()
                    .registerPayStrategy(PayType.TYPE_GOOGLE, rootPkg + ".base.strategy.pay.google.GooglePayStrategy");
            // The abroad branch registers four pay types in all, none of them shared with the
            // domestic branch.
            StrategyFactory.getInstance()
                    .registerPayStrategy(PayType.TYPE_PLAY_PHONE, rootPkg + ".base.strategy.pay.playphone.PlayPhonePayStrategy");
            StrategyFactory.getInstance()
                    .registerPayStrategy(PayType.TYPE_MY_CARD, rootPkg + ".base.strategy.pay.mycard.MyCardPayStrategy");
            StrategyFactory.getInstance()
                    .registerPayStrategy(PayType.TYPE_HUAWEI_ABROAD, rootPkg + ".base.strategy.pay.payhuawei.abroad.HuaweiAbroadPayStrategy");
        } else {// 国内版本
            // Domestic quick, account and mobile login use classes under the domestic package. The
            // mobile class registered here differs from the abroad one, although both use
            // TYPE_MOBILE_LOGIN.
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_QUICK_LOGIN
                    , rootPkg + ".domestic.strategy.login.DomesticQuickLoginStrategy");
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_LILITH_LOGIN
                    , rootPkg + ".domestic.strategy.login.DomesticLilithLoginStrategy");
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_MOBILE_LOGIN
                    , rootPkg + ".domestic.strategy.login.MobileLoginStrategy");
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_WECHAT_LOGIN
                    , rootPkg + ".base.strategy.login.wechat.WeChatLoginStrategy");
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_QQ_LOGIN
                    , rootPkg + ".base.strategy.login.qq.QQLoginStrategy");
            StrategyFactory.getInstance().registerLoginStrategy(LoginType.TYPE_WEIBO_LOGIN
                    , rootPkg + ".base.strategy.login.weibo.WeiboLoginStrategy");
            //注册支付
            StrategyFactory.getInstance()
                    .registerPayStrategy(PayType.TYPE_ALI, rootPkg + ".base.strategy.pay.ali.AliPayStrategy");
            StrategyFactory.getInstance()
                    .registerPayStrategy(PayType.TYPE_WECHAT, rootPkg + ".base.strategy.pay.wechat.WechatPayStrategy");
            StrategyFactory.getInstance()
                    .registerPayStrategy(PayType.TYPE_UNION, rootPkg + ".base.strategy.pay.union.UnionPayStrategy");
            StrategyFactory.getInstance()
                    .registerPayStrategy(PayType.TYPE_PAYSSION, rootPkg + ".base.strategy.pay.paypayssion.PayssionPayStrategy");
            StrategyFactory.getInstance()
                    .registerPayStrategy(PayType.TYPE_PAYPAL, rootPkg + ".base.strategy.pay.paypal.PaypalPayStrategy");
            // AliPayStrategy is registered for both TYPE_ALI and TYPE_ALI_ACL, so these two pay
            // types map to the same class name.
            StrategyFactory.getInstance()
                    .registerPayStrategy(PayType.TYPE_ALI_ACL, rootPkg + ".base.strategy.pay.ali.AliPayStrategy");

        }
    }
}
