/*
 * Carries configuration as independent fields: each setter stores its argument unchanged and each
 * getter returns it, with no checks, no defaults beyond Java's and no values derived from other
 * fields, so an empty string stays empty and is not the same as null. The object crosses processes
 * through Java serialization without a declared serialVersionUID. The runtime therefore derives
 * one from the class's members, and adding, removing or retyping a field makes copies written by
 * another build fail to read.
 */
package com.galnotra.sdk.base.model;

import java.io.Serializable;

/**
 * The SDK's settings, filled from the park way config by ConfigAssembler in the SDK process and
 * sent to the game's process (extra "park_way_info"). Values the config lacks stay null or false.
 */
public class ConfigParmsInfo implements Serializable {

    /**
     * App and game identifiers are kept as text, so "01" and "1" are different values, and no
     * number parsing happens here.
     */
    private String packName;
    private String appId;
    private String gameId;
    private String channelId;
    /**
     * Stored as given, with no check that it is a well-formed address or ends in a slash.
     */
    private String sdkHostUrl;
    private String captchaAppId;
    private boolean parkWayEnvState;
    private String diagnoseUrl;
    /**
     * Ad and attribution keys are plain strings, each set on its own, so any of them can be null
     * while others are filled.
     */
    private String appFlyerToken;
    private String adjustAppToken;
    /**
     * Its accessors are isSDKDebug and setSDKDebug, so JavaBeans introspection names the property
     * SDKDebug, not sdkDebug; a tool that maps by field name and one that maps by accessor will
     * disagree.
     */
    private boolean sdkDebug;
    private boolean showVip;
    /**
     * These three, the email address and its switch are set by separate setters and stored
     * separately, so any of them may be set without the others.
     */
    private String teldeVoId;
    private String alteNorSecret;
    private String alteNorToken;
    private String adjustAppSecret;
    private String toutiaoAppId;
    /**
     * Per-channel reporting switches, all false until their setter runs with true; a switch being
     * true says nothing about the matching key field, e.g. adjustReport can be true while
     * adjustAppToken is null.
     */
    private boolean adjustReport;
    private boolean adjustIndiaReport;
    private boolean gdtReport;
    private boolean touTiaoReport;
    private boolean appsFlyerReport;
    private boolean baiduReport;
    private boolean facebookReport;
    private boolean kuaishouReport;
    private boolean fireBaseReport;
    private boolean adwordsReport;
    private boolean playPhoneReport;
    /**
     * Accessors for this flag and for slsStopReport use capitals too: isSDKTraceLogReport,
     * isSLSStopReport and the matching setters.
     */
    private boolean sdkTraceLogReport;
    private boolean slsStopReport;
    /**
     * Each platform's values are independent fields, e.g. the Weibo app key and its redirect
     * address can be set apart.
     */
    private String googleClientId;
    private String facebookAppInviteUrl;
    private String huaweiAbroadAppId;
    private String twitterConsumerKey;
    private String twitterConsumerSecret;
    private String weiboAppKey;
    private String wechatAppId;
    private String weiboRedirectUrl;
    /**
     * Web addresses are stored as plain strings; none is resolved against sdkHostUrl here.
     */
    private String vipApi;
    private String vipWebViewUrl;
    private String termUrl;
    private String privacyUrl;
    private String userRuleUrl;
    private String faceOpenApiAppId;
    private String faceAppLicence;
    /**
     * The Kuaishou name and id, like the GDT pair, are stored exactly as given, without trimming.
     */
    private String kuaishouAppName;
    private String kuaishouAppId;
    private String gdtAppId;
    private String gdtAppKey;
    private boolean forceBindOrRealName;
    private String qqAppId;
    private String alteNorEmail;
    /**
     * Written by the boolean overload of setAlteNorEmail, while the String overload writes
     * alteNorEmail; only the argument type tells them apart.
     */
    private boolean alteNorEmailEnabled;
    /**
     * The conversion id and the three labels are independent; any label may be null while the id
     * is set.
     */
    private String googleConversionId;
    private String googleLabelInstall;
    private String googleLabelLaunch;
    private String googleLabelPurchase;
    private String paySsionApiKey;

    /**
     * Getters return the stored reference, so a String field reads back the same object that was
     * set.
     */
    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getSdkHostUrl() {
        return sdkHostUrl;
    }

    public void setSdkHostUrl(String sdkHostUrl) {
        this.sdkHostUrl = sdkHostUrl;
    }

    public String getCaptchaAppId() {
        return captchaAppId;
    }

    public void setCaptchaAppId(String captchaAppId) {
        this.captchaAppId = captchaAppId;
    }

    /**
     * Boolean getters use the is prefix, as JavaBeans expects for primitive boolean properties.
     */
    public boolean isParkWayEnvState() {
        return parkWayEnvState;
    }

    public void setParkWayEnvState(boolean parkWayEnvState) {
        this.parkWayEnvState = parkWayEnvState;
    }

    public String getDiagnoseUrl() {
        return diagnoseUrl;
    }

    public void setDiagnoseUrl(String diagnoseUrl) {
        this.diagnoseUrl = diagnoseUrl;
    }

    public String getAppFlyerToken() {
        return appFlyerToken;
    }

    /**
     * Token for the AppsFlyer channel; the field is appFlyerToken, without the s that
     * appsFlyerReport has.
     */
    public void setAppFlyerToken(String appFlyerToken) {
        this.appFlyerToken = appFlyerToken;
    }

    public String getAdjustAppToken() {
        return adjustAppToken;
    }

    public void setAdjustAppToken(String adjustAppToken) {
        this.adjustAppToken = adjustAppToken;
    }

    public boolean isSDKDebug() {
        return sdkDebug;
    }

    public void setSDKDebug(boolean sdkDebug) {
        this.sdkDebug = sdkDebug;
    }

    public void setShowVip(boolean showVip) {
        this.showVip = showVip;
    }

    public void setTeldeVoId(String teldeVoId) {
        this.teldeVoId = teldeVoId;
    }

    public void setAlteNorSecret(String alteNorSecret) {
        this.alteNorSecret = alteNorSecret;
    }

    public void setAlteNorToken(String alteNorToken) {
        this.alteNorToken = alteNorToken;
    }

    public void setAlteNorEmail(String alteNorEmail) {
        this.alteNorEmail = alteNorEmail;
    }

    /**
     * Whether the support kit's email channel is switched on; the address itself is set by the
     * String overload.
     */
    public void setAlteNorEmail(boolean alteNorEmailEnabled) {
        // The overload is fixed at compile time by the argument type: a boolean or Boolean lands
        // here, while null or a String goes to the other one, e.g. setAlteNorEmail(null) clears
        // the address and leaves this flag as it was.
        this.alteNorEmailEnabled = alteNorEmailEnabled;
    }

    public String getTeldeVoId() {
        return teldeVoId;
    }

    public String getAlteNorSecret() {
        return alteNorSecret;
    }

    public String getAlteNorToken() {
        return alteNorToken;
    }

    public String getAlteNorEmail() {
        return alteNorEmail;
    }

    public boolean isAlteNorEmailEnabled() {
        return alteNorEmailEnabled;
    }

    public String getAdjustAppSecret() {
        return adjustAppSecret;
    }

    /**
     * The Adjust secret and token have separate setters, and nothing ties either of them to
     * adjustReport.
     */
    public void setAdjustAppSecret(String adjustAppSecret) {
        this.adjustAppSecret = adjustAppSecret;
    }

    public void setToutiaoAppId(String toutiaoAppId) {
        this.toutiaoAppId = toutiaoAppId;
    }

    public void setAdjustReport(boolean adjustReport) {
        this.adjustReport = adjustReport;
    }

    /**
     * The India switch is separate from adjustReport; setting one leaves the other unchanged.
     */
    public boolean isAdjustIndiaReport() {
        return adjustIndiaReport;
    }

    public void setAdjustIndiaReport(boolean adjustIndiaReport) {
        this.adjustIndiaReport = adjustIndiaReport;
    }

    /**
     * GDT is in capitals here, but the app id and key setters use setGdtAppId and setGdtAppKey.
     */
    public void setGDTReport(boolean gdtReport) {
        this.gdtReport = gdtReport;
    }

    public void setTouTiaoReport(boolean touTiaoReport) {
        this.touTiaoReport = touTiaoReport;
    }

    public void setAppsFlyerReport(boolean appsFlyerReport) {
        this.appsFlyerReport = appsFlyerReport;
    }

    public void setBaiduReport(boolean baiduReport) {
        this.baiduReport = baiduReport;
    }

    public void setFacebookReport(boolean facebookReport) {
        this.facebookReport = facebookReport;
    }

    public void setKuaishouReport(boolean kuaishouReport) {
        this.kuaishouReport = kuaishouReport;
    }

    public void setFireBaseReport(boolean fireBaseReport) {
        this.fireBaseReport = fireBaseReport;
    }

    public void setAdwordsReport(boolean adwordsReport) {
        this.adwordsReport = adwordsReport;
    }

    public void setPlayPhoneReport(boolean playPhoneReport) {
        this.playPhoneReport = playPhoneReport;
    }

    public boolean isSDKTraceLogReport() {
        return sdkTraceLogReport;
    }

    public void setSDKTraceLogReport(boolean sdkTraceLogReport) {
        this.sdkTraceLogReport = sdkTraceLogReport;
    }

    public void setSLSStopReport(boolean slsStopReport) {
        this.slsStopReport = slsStopReport;
    }

    public String getGoogleClientId() {
        return googleClientId;
    }

    public void setGoogleClientId(String googleClientId) {
        this.googleClientId = googleClientId;
    }

    public String getFacebookAppInviteUrl() {
        return facebookAppInviteUrl;
    }

    public void setFacebookAppInviteUrl(String facebookAppInviteUrl) {
        this.facebookAppInviteUrl = facebookAppInviteUrl;
    }

    public String getHuaweiAbroadAppId() {
        return huaweiAbroadAppId;
    }

    public void setHuaweiAbroadAppId(String huaweiAbroadAppId) {
        this.huaweiAbroadAppId = huaweiAbroadAppId;
    }

    public void setTwitterConsumerKey(String twitterConsumerKey) {
        this.twitterConsumerKey = twitterConsumerKey;
    }

    public void setTwitterConsumerSecret(String twitterConsumerSecret) {
        this.twitterConsumerSecret = twitterConsumerSecret;
    }

    public String getWeiboAppKey() {
        return weiboAppKey;
    }

    public void setWeiboAppKey(String weiboAppKey) {
        this.weiboAppKey = weiboAppKey;
    }

    public String getWechatAppId() {
        return wechatAppId;
    }

    public void setWechatAppId(String wechatAppId) {
        this.wechatAppId = wechatAppId;
    }

    public String getWeiboRedirectUrl() {
        return weiboRedirectUrl;
    }

    public void setWeiboRedirectUrl(String weiboRedirectUrl) {
        this.weiboRedirectUrl = weiboRedirectUrl;
    }

    public String getVipApi() {
        return vipApi;
    }

    public void setVipApi(String vipApi) {
        this.vipApi = vipApi;
    }

    public void setVipWebViewUrl(String vipWebViewUrl) {
        this.vipWebViewUrl = vipWebViewUrl;
    }

    public String getTermUrl() {
        return termUrl;
    }

    public void setTermUrl(String termUrl) {
        this.termUrl = termUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getUserRuleUrl() {
        return userRuleUrl;
    }

    public void setUserRuleUrl(String userRuleUrl) {
        this.userRuleUrl = userRuleUrl;
    }

    public String getFaceOpenApiAppId() {
        return faceOpenApiAppId;
    }

    public void setFaceOpenApiAppId(String faceOpenApiAppId) {
        this.faceOpenApiAppId = faceOpenApiAppId;
    }

    public void setFaceAppLicence(String faceAppLicence) {
        this.faceAppLicence = faceAppLicence;
    }

    public void setKuaishouAppName(String kuaishouAppName) {
        this.kuaishouAppName = kuaishouAppName;
    }

    public void setKuaishouAppId(String kuaishouAppId) {
        this.kuaishouAppId = kuaishouAppId;
    }

    public void setGdtAppId(String gdtAppId) {
        this.gdtAppId = gdtAppId;
    }

    public void setGdtAppKey(String gdtAppKey) {
        this.gdtAppKey = gdtAppKey;
    }

    public void setForceBindOrRealName(boolean forceBindOrRealName) {
        this.forceBindOrRealName = forceBindOrRealName;
    }

    public String getQqAppId() {
        return qqAppId;
    }

    public void setQqAppId(String qqAppId) {
        this.qqAppId = qqAppId;
    }

    /*
     * The ad conversion id and labels come from the app's config strings (ConfigAssembler); the
     * Payssion key has no entry anywhere, so it stays null.
     */

    public void setGoogleConversionId(String googleConversionId) {
        // Like the other setters there is no check, so a null from a missing config string is
        // stored as null.
        this.googleConversionId = googleConversionId;
    }

    public void setGoogleLabelInstall(String googleLabelInstall) {
        this.googleLabelInstall = googleLabelInstall;
    }

    public void setGoogleLabelLaunch(String googleLabelLaunch) {
        this.googleLabelLaunch = googleLabelLaunch;
    }

    public void setGoogleLabelPurchase(String googleLabelPurchase) {
        this.googleLabelPurchase = googleLabelPurchase;
    }

    public String getGoogleConversionId() {
        return googleConversionId;
    }

    public String getGoogleLabelInstall() {
        return googleLabelInstall;
    }

    public String getGoogleLabelLaunch() {
        return googleLabelLaunch;
    }

    public String getGoogleLabelPurchase() {
        return googleLabelPurchase;
    }

    public String getPaySsionApiKey() {
        return paySsionApiKey;
    }

    /**
     * These report getters read the switches set earlier; each returns false until its setter is
     * called with true.
     */
    public boolean isAdjustReport() {
        return adjustReport;
    }

    public boolean isGDTReport() {
        return gdtReport;
    }

    public boolean isAppsFlyerReport() {
        return appsFlyerReport;
    }

    public boolean isBaiduReport() {
        return baiduReport;
    }

    public boolean isFacebookReport() {
        return facebookReport;
    }

    public boolean isFireBaseReport() {
        return fireBaseReport;
    }

    public boolean isAdwordsReport() {
        return adwordsReport;
    }

    public boolean isSLSStopReport() {
        return slsStopReport;
    }
}
