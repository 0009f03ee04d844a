/*
 * Holds the configuration document that Gson parses, with each top-level JSON section stored in
 * its own bean under a snake_case key. Every field starts as a fresh empty bean. When a key is
 * absent from the JSON, its getter still returns an object, so callers can read sub-fields without
 * a null check. Setters replace a whole section, null included, after which that getter returns
 * null. ParmsCallbackListener delivers instances of this type once parsing succeeds.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Java serialization of this object succeeds at runtime only if each nested bean held in a field
 * is itself Serializable.
 */
public class ParkWayInfo implements Serializable {

    /**
     * The annotation value, not the field name, decides which JSON key fills this field. Renaming
     * the field leaves parsing unchanged, but editing the string changes which key is read.
     */
    @SerializedName(value = "app_info")
    private AppInfoBean appInfo = new AppInfoBean();

    @SerializedName(value = "feature_switch")
    private FeatureSwitchBean featureSwitch = new FeatureSwitchBean();

    @SerializedName(value = "meta_info")
    private MetaInfoBean metaInfo = new MetaInfoBean();

    /**
     * The initializer runs in the implicit no-arg constructor, which Gson calls before filling
     * fields. The default therefore survives only when "adjust" is missing from the JSON. An
     * explicit JSON null makes Gson write null into this non-primitive field.
     */
    @SerializedName(value = "adjust")
    private AdjustBean adjust = new AdjustBean();
    @SerializedName(value = "appsflyer")
    private AppsflyerBean appsflyer = new AppsflyerBean();
    @SerializedName(value = "base_url")
    private BaseUrlBean baseUrl = new BaseUrlBean();
    @SerializedName(value = "captcha")
    private CaptchaBean captcha = new CaptchaBean();

    @SerializedName(value = "altenor")
    private AltenorBean altenor = new AltenorBean();

    @SerializedName(value = "facebook")
    private FacebookBean facebook = new FacebookBean();


    @SerializedName(value = "google")
    private GoogleBean google = new GoogleBean();

    @SerializedName(value = "google_adword")
    private GoogleAdwordBean googleAdword = new GoogleAdwordBean();


    @SerializedName(value = "guang_dian_tong")
    private GuangDianTongBean guangDianTong = new GuangDianTongBean();

    @SerializedName(value = "huawei")
    private HuaweiBean huawei = new HuaweiBean();

    @SerializedName(value = "pack_info")
    private PackInfoBean packInfo = new PackInfoBean();


    @SerializedName(value = "qq")
    private QqBean qq = new QqBean();


    @SerializedName(value = "report")
    private ReportBean report = new ReportBean();

    @SerializedName(value = "toutiao")
    private ToutiaoBean toutiao = new ToutiaoBean();

    /**
     * The JSON key is "twitter", while the field and its accessors are named twitterLogin.
     * Searching for the key will not find the accessor name.
     */
    @SerializedName(value = "twitter")
    private TwitterLoginBean twitterLogin = new TwitterLoginBean();

    /**
     * This is separate from the "twitter" section: the two arrive under different keys and fill
     * different bean types.
     */
    @SerializedName(value = "twitter_share")
    private TwitterShareBean twitterShare = new TwitterShareBean();
    @SerializedName(value = "user_agreement")
    private UserAgreementBean userAgreement = new UserAgreementBean();

    @SerializedName(value = "vip_service")
    private VipServiceBean vipService = new VipServiceBean();
    @SerializedName(value = "wechat")
    private WechatBean wechat = new WechatBean();

    @SerializedName(value = "weibo")
    private WeiboBean weibo = new WeiboBean();


    /**
     * Field order has no effect on parsing, because Gson matches by key name, so new sections can
     * be added anywhere in the class.
     */
    @SerializedName(value = "kuaishou")
    private KuaiShouBean kuaishou = new KuaiShouBean();

    @SerializedName(value = "face_id")
    private FaceIdBean faceId = new FaceIdBean();

    @SerializedName(value = "tiktok")
    private TikTokBean tiktok = new TikTokBean();

    /**
     * Each getter returns the held bean itself, so any change a caller makes through it is seen by
     * every other holder of this ParkWayInfo.
     */
    public AdjustBean getAdjust() {
        return adjust;
    }

    public AppInfoBean getAppInfo() {
        return appInfo;
    }

    public AppsflyerBean getAppsflyer() {
        return appsflyer;
    }

    public BaseUrlBean getBaseUrl() {
        return baseUrl;
    }

    public CaptchaBean getCaptcha() {
        return captcha;
    }

    public AltenorBean getAltenor() {
        return altenor;
    }

    public FaceIdBean getFaceId() {
        return faceId;
    }

    public FacebookBean getFacebook() {
        return facebook;
    }

    public FeatureSwitchBean getFeatureSwitch() {
        return featureSwitch;
    }

    public GoogleBean getGoogle() {
        return google;
    }

    public GoogleAdwordBean getGoogleAdword() {
        return googleAdword;
    }

    public GuangDianTongBean getGuangDianTong() {
        return guangDianTong;
    }

    public HuaweiBean getHuawei() {
        return huawei;
    }

    public KuaiShouBean getKuaishou() {
        return kuaishou;
    }

    public MetaInfoBean getMetaInfo() {
        return metaInfo;
    }

    public PackInfoBean getPackInfo() {
        return packInfo;
    }

    public QqBean getQq() {
        return qq;
    }

    public ReportBean getReport() {
        return report;
    }

    public TikTokBean getTiktok() {
        return tiktok;
    }

    public ToutiaoBean getToutiao() {
        return toutiao;
    }

    public TwitterLoginBean getTwitterLogin() {
        return twitterLogin;
    }

    public TwitterShareBean getTwitterShare() {
        return twitterShare;
    }

    public UserAgreementBean getUserAgreement() {
        return userAgreement;
    }

    public VipServiceBean getVipService() {
        return vipService;
    }

    public WechatBean getWechat() {
        return wechat;
    }

    public WeiboBean getWeibo() {
        return weibo;
    }

    /**
     * Setters store the argument as given with no null check, so passing null removes the non-null
     * default that the field initializer provides.
     */
    public void setAdjust(AdjustBean adjust) {
        this.adjust = adjust;
    }

    public void setAppInfo(AppInfoBean appInfo) {
        this.appInfo = appInfo;
    }

    public void setAppsflyer(AppsflyerBean appsflyer) {
        this.appsflyer = appsflyer;
    }

    public void setBaseUrl(BaseUrlBean baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setCaptcha(CaptchaBean captcha) {
        this.captcha = captcha;
    }

    public void setAltenor(AltenorBean altenor) {
        this.altenor = altenor;
    }

    public void setFaceId(FaceIdBean faceId) {
        this.faceId = faceId;
    }

    public void setFacebook(FacebookBean facebook) {
        this.facebook = facebook;
    }

    public void setFeatureSwitch(FeatureSwitchBean featureSwitch) {
        this.featureSwitch = featureSwitch;
    }

    public void setGoogle(GoogleBean google) {
        this.google = google;
    }

    public void setGoogleAdword(GoogleAdwordBean googleAdword) {
        this.googleAdword = googleAdword;
    }

    public void setGuangDianTong(GuangDianTongBean guangDianTong) {
        this.guangDianTong = guangDianTong;
    }

    public void setHuawei(HuaweiBean huawei) {
        this.huawei = huawei;
    }

    public void setKuaishou(KuaiShouBean kuaishou) {
        this.kuaishou = kuaishou;
    }

    public void setMetaInfo(MetaInfoBean metaInfo) {
        this.metaInfo = metaInfo;
    }

    public void setPackInfo(PackInfoBean packInfo) {
        this.packInfo = packInfo;
    }

    public void setQq(QqBean qq) {
        this.qq = qq;
    }

    public void setReport(ReportBean report) {
        this.report = report;
    }

    public void setTiktok(TikTokBean tiktok) {
        this.tiktok = tiktok;
    }

    public void setToutiao(ToutiaoBean toutiao) {
        this.toutiao = toutiao;
    }

    public void setTwitterLogin(TwitterLoginBean twitterLogin) {
        this.twitterLogin = twitterLogin;
    }

    public void setTwitterShare(TwitterShareBean twitterShare) {
        this.twitterShare = twitterShare;
    }

    public void setUserAgreement(UserAgreementBean userAgreement) {
        this.userAgreement = userAgreement;
    }

    public void setVipService(VipServiceBean vipService) {
        this.vipService = vipService;
    }

    public void setWechat(WechatBean wechat) {
        this.wechat = wechat;
    }

    public void setWeibo(WeiboBean weibo) {
        this.weibo = weibo;
    }

}
