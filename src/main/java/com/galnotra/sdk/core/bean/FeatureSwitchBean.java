/*
 * Holds server feature switches that Gson parses from one JSON object, with each key mapped to an
 * int field through SerializedName. Every switch is 0 when its key is absent, so a missing key and
 * an explicit 0 look the same. The getters and setters only copy values; nothing here interprets a
 * switch or checks its range.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson reads and writes the key named in each SerializedName, so renaming a Java field leaves the
 * JSON unchanged. Java serialization of this Serializable class, by contrast, uses the field names
 * themselves, so a rename changes that serialized form.
 */
public class FeatureSwitchBean implements Serializable {

    /**
     * 是否关闭网络诊断功能
     */
    @SerializedName("diagnose_network")
    private int diagnoseNetwork;

    /**
     * 注册/登陆 是否只支持 邮箱 注册/登陆
     */
    @SerializedName("login_lilith")
    private int loginLilith;

    /**
     * 注册/登陆 是否只支持 游客 注册/登陆
     */
    @SerializedName("login_quick")
    private int loginQuick;

    /**
     * 是否展示 banana 狗图logo
     */
    @SerializedName("show_banana_dog")
    private int showBananaDog;

    /**
     * 是否隐藏logo
     */
    @SerializedName("hide_logo")
    private int hideLogo;

    /**
     * 登录/注册 是否开启facebook登录
     */
    @SerializedName("login_facebook")
    private int loginFacebook;

    /**
     * 登录/注册 是否开启google登录
     */
    @SerializedName("login_google")
    private int loginGoogle;

    /**
     * 是否qq登录
     */
    @SerializedName("login_qq")
    private int loginQq;

    /**
     * 登录/注册 是否开启谷歌游戏登录
     */
    @SerializedName("login_google_play_games_services")
    private int loginGooglePalyGamesServices;


    /**
     * 登录/注册 是否开启微信登录
     */
    @SerializedName("login_wechat")
    private int loginWechat;

    /**
     * 登录/注册 是否开启twitter登录
     */
    @SerializedName("login_twitter")
    private int loginTwitter;

    /**
     * 登录/注册 是否开启手机号登录
     */
    @SerializedName("login_mobile")
    private int loginMobile;

    /**
     * 登录/注册 是否开启微博登录
     */
    @SerializedName("login_weibo")
    private int loginWeibo;


    /**
     * 登录/注册 是否开启auto登录
     */
    @SerializedName("login_auto")
    private int loginAuto;

    /**
     * 是否展示账号注销tab
     */
    @SerializedName("hide_cancel_account")
    private int hideCancelAccount;

    /**
     * 是否展示成人保护
     */
    @SerializedName("is_vietnam_pb")
    private int isVietnamPb;


    /**
     * 登录/注册 抖音登录
     */
    @SerializedName("login_tiktok")
    private int loginTikTok;

    /**
     * 所有第三方充值渠道激活是否显示内购订单
     */
    @SerializedName("show_vip")
    private int showVip;


    /**
     * 第三方渠道-谷歌钱包
     */
    @SerializedName("p_google")
    private int pGoogle;

    /**
     * 第三方渠道-微信
     */
    @SerializedName("p_wechat")
    private int pWechat;

    /**
     * 第三方渠道-支付宝
     */
    @SerializedName("p_ali")
    private int pAli;

    /**
     * 第三方渠道-华为
     */
    @SerializedName("p_huawei")
    private int pHuawei;

    /**
     * 第三方渠道-mycard
     */
    @SerializedName("p_mycard")
    private int pMycard;

    /**
     * 是否强制绑定 realname/uuid
     */
    @SerializedName("is_force_bind_or_realname")
    private int isForceBindOrRealName;


    /**
     * cp 上传日志 是否上传阿里云
     */
    @SerializedName("sdk_sls")
    private int sdkSls;

    /**
     * 是否上传facebook打点log
     */
    @SerializedName("report_facebook")
    private int reportFacebook;

    /**
     * 是否上传apps flyer打点log
     */
    @SerializedName("report_apps_flyer")
    private int reportAppsFlyer;

    /**
     * 是否上传adjust打点log
     */
    @SerializedName("report_adjust")
    private int reportAdjust;


    /**
     * 是否上传firebase打点
     */
    @SerializedName("report_firebase")
    private int reportFirebase;

    /**
     * 是否上传play phone log log
     */
    @SerializedName("report_play_phone")
    private int reportPlayPhone;

    /***
     * 穿山甲（api）发送事件
     */
    @SerializedName("report_toutiao")
    private int reportToutiao;

    /**
     * 广点通发送事件
     */
    @SerializedName("report_gdt")
    private int reportGdt;

    /**
     * 百度事件上报
     */
    @SerializedName("report_baidu")
    private int reportBaidu;

    /**
     * 快手发送事件
     */
    @SerializedName("report_kuaishou")
    private int reportKuaishou;

    /**
     * 是否上传adjustindia打点log
     */
    @SerializedName("report_adjust_india")
    private int reportAdjustIndia;

    /**
     * 是否上传adwords打点log
     */
    @SerializedName("report_adwords")
    private int reportAdwords;

    /**
     * 谷歌和阿里cp关闭日志上传
     */
    @SerializedName("is_stop_report_sls_cp")
    private int reportALiCP;

    /**
     * 服务器远程配置是否展示注册/登陆页面隐私协议
     */
    @SerializedName("show_term_view_by_server")
    private int showTermViewByServer;

    /**
     * 是否在注册之前展示协议
     */
    @SerializedName("show_protocol_before_register")
    private int showProtocolBeforeRegister;

    /**
     * 是否强制使用原始协议
     */
    @SerializedName("show_ori_protocol")
    private int showOriProtocol;

    /**
     * 是否在海外强制使用英文协议
     */
    @SerializedName("show_protocol_en")
    private int showProtocolEn;


    /***
     * 不能显示外部打码邮箱
     */
    @SerializedName("altenor_email")
    private int altenorEmail;

    /***
     * 是否展示提交审核版
     */
    @SerializedName("is_audit")
    private int isAudit;

    /***
     * 是否debug设备
     */
    @SerializedName("is_debug")
    private int isDebug;



    /**
     * vest可以展示sdk所有功能，其他用户展示关闭的功能后亩服务器端控制，菜单入口不显示
     */
    @SerializedName("is_vest")
    private int isVest;

    /**
     * 越南渠道功能总控开关
     */
    @SerializedName("is_vietnam")
    private int isVietnam;


    /**
     * Backed by diagnose_network. Like every getter here, it returns the stored int as is, 0 when
     * the key was missing, and leaves its meaning to the caller.
     */
    public int getDiagnoseNetwork() {
        return diagnoseNetwork;
    }

    /**
     * Backed by login_lilith; each getLogin getter reads the login_ key that matches its field
     * name.
     */
    public int getLoginLilith() {
        return loginLilith;
    }

    public int getLoginQuick() {
        return loginQuick;
    }

    public int getShowBananaDog() {
        return showBananaDog;
    }

    public int getHideLogo() {
        return hideLogo;
    }

    public int getLoginFacebook() {
        return loginFacebook;
    }

    public int getLoginGoogle() {
        return loginGoogle;
    }

    /**
     * Backed by the key login_google_play_games_services.
     */
    public int getLoginGooglePalyGamesServices() {
        return loginGooglePalyGamesServices;
    }

    public int getLoginWechat() {
        return loginWechat;
    }

    public int getLoginTwitter() {
        return loginTwitter;
    }

    public int getLoginMobile() {
        return loginMobile;
    }

    public int getLoginWeibo() {
        return loginWeibo;
    }


    public int getLoginQq() {
        return loginQq;
    }

    public int getLoginAuto() {
        return loginAuto;
    }

    /**
     * Backed by hide_cancel_account; 0 is also what an absent key gives.
     */
    public int getHideCancelAccount() {
        return hideCancelAccount;
    }

    public int getLoginTikTok() {
        return loginTikTok;
    }

    /**
     * Backed by is_vietnam_pb, a key separate from the is_vietnam key read by getIsVietnam.
     */
    public int getIsVietnamPb() {
        return isVietnamPb;
    }

    /**
     * Backed by show_vip.
     */
    public int getShowVip() {
        return showVip;
    }

    /**
     * Each getP getter reads the p_ key with the same suffix, for example p_ali for getPAli; the
     * capital P comes from the field's leading p.
     */
    public int getPGoogle() {
        return pGoogle;
    }

    public int getPWechat() {
        return pWechat;
    }

    public int getPAli() {
        return pAli;
    }

    public int getPHuawei() {
        return pHuawei;
    }

    public int getPMycard() {
        return pMycard;
    }

    /**
     * Backed by is_force_bind_or_realname.
     */
    public int getIsForceBindOrRealName() {
        return isForceBindOrRealName;
    }

    /**
     * Backed by sdk_sls.
     */
    public int getSdkSls() {
        return sdkSls;
    }

    /**
     * Each getReport getter from here to getReportAdwords reads the report_ key with the same
     * suffix, for example report_adjust_india for getReportAdjustIndia.
     */
    public int getReportFacebook() {
        return reportFacebook;
    }

    public int getReportAppsFlyer() {
        return reportAppsFlyer;
    }

    public int getReportAdjust() {
        return reportAdjust;
    }

    public int getReportFirebase() {
        return reportFirebase;
    }

    public int getReportPlayPhone() {
        return reportPlayPhone;
    }

    public int getReportToutiao() {
        return reportToutiao;
    }

    public int getReportGdt() {
        return reportGdt;
    }

    public int getReportBaidu() {
        return reportBaidu;
    }

    public int getReportKuaishou() {
        return reportKuaishou;
    }

    public int getReportAdjustIndia() {
        return reportAdjustIndia;
    }

    public int getReportAdwords() {
        return reportAdwords;
    }

    /**
     * Backed by is_stop_report_sls_cp, not by a report_ key, so this getter's name does not follow
     * its key.
     */
    public int getReportALiCP() {
        return reportALiCP;
    }

    /**
     * Backed by show_term_view_by_server.
     */
    public int getShowTermViewByServer() {
        return showTermViewByServer;
    }

    /**
     * Backed by show_protocol_before_register; the next two getters read show_ori_protocol and
     * show_protocol_en.
     */
    public int getShowProtocolBeforeRegister() {
        return showProtocolBeforeRegister;
    }

    public int getShowOriProtocol() {
        return showOriProtocol;
    }

    public int getShowProtocolEn() {
        return showProtocolEn;
    }

    /**
     * Backed by altenor_email.
     */
    public int getAltenorEmail() {
        return altenorEmail;
    }


    /**
     * Backed by is_audit; getIsDebug, getIsVest and getIsVietnam below read is_debug, is_vest and
     * is_vietnam in the same way.
     */
    public int getIsAudit() {
        return isAudit;
    }


    public int getIsDebug() {
        return isDebug;
    }

    public int getIsVest() {
        return isVest;
    }


    public int getIsVietnam() {
        return isVietnam;
    }


    /**
     * Setters overwrite the field without validation. A value set here is what Gson writes under
     * the same key if this object is serialized again.
     */
    public void setDiagnoseNetwork(int diagnoseNetwork) {
        this.diagnoseNetwork = diagnoseNetwork;
    }

    public void setLoginLilith(int loginLilith) {
        this.loginLilith = loginLilith;
    }

    public void setLoginQuick(int loginQuick) {
        this.loginQuick = loginQuick;
    }

    public void setShowBananaDog(int showBananaDog) {
        this.showBananaDog = showBananaDog;
    }

    public void setHideLogo(int hideLogo) {
        this.hideLogo = hideLogo;
    }

    public void setLoginFacebook(int loginFacebook) {
        this.loginFacebook = loginFacebook;
    }

    public void setLoginGoogle(int loginGoogle) {
        this.loginGoogle = loginGoogle;
    }

    public void setLoginGooglePalyGamesServices(int loginGooglePalyGamesServices) {
        this.loginGooglePalyGamesServices = loginGooglePalyGamesServices;
    }

    /**
     * setShowVip sits among the login setters but writes the field that getShowVip returns.
     */
    public void setShowVip(int showVip) {
        this.showVip = showVip;
    }


    public void setLoginWechat(int loginWechat) {
        this.loginWechat = loginWechat;
    }

    public void setLoginTwitter(int loginTwitter) {
        this.loginTwitter = loginTwitter;
    }

    public void setLoginMobile(int loginMobile) {
        this.loginMobile = loginMobile;
    }

    public void setLoginWeibo(int loginWeibo) {
        this.loginWeibo = loginWeibo;
    }

    public void setLoginAuto(int loginAuto) {
        this.loginAuto = loginAuto;
    }

    public void setHideCancelAccount(int hideCancelAccount) {
        this.hideCancelAccount = hideCancelAccount;
    }

    public void setLoginQq(int loginQq) {
        this.loginQq = loginQq;
    }

    /**
     * Writes the is_vietnam_pb switch, independent of setIsVietnam.
     */
    public void setIsVietnamPb(int isVietnamPb) {
        this.isVietnamPb = isVietnamPb;
    }

    public void setLoginTikTok(int loginTikTok) {
        this.loginTikTok = loginTikTok;
    }

    /**
     * The setP setters write the same lowercase-p fields their getters read; for example setPAli
     * writes pAli.
     */
    public void setPGoogle(int pGoogle) {
        this.pGoogle = pGoogle;
    }

    public void setPWechat(int pWechat) {
        this.pWechat = pWechat;
    }

    public void setPAli(int pAli) {
        this.pAli = pAli;
    }

    public void setPHuawei(int pHuawei) {
        this.pHuawei = pHuawei;
    }

    public void setPMycard(int pMycard) {
        this.pMycard = pMycard;
    }

    public void setIsForceBindOrRealName(int isForceBindOrRealName) {
        this.isForceBindOrRealName = isForceBindOrRealName;
    }

    public void setSdkSls(int sdkSls) {
        this.sdkSls = sdkSls;
    }

    public void setReportFacebook(int reportFacebook) {
        this.reportFacebook = reportFacebook;
    }

    public void setReportAppsFlyer(int reportAppsFlyer) {
        this.reportAppsFlyer = reportAppsFlyer;
    }

    public void setReportAdjust(int reportAdjust) {
        this.reportAdjust = reportAdjust;
    }

    public void setReportPlayPhone(int reportPlayPhone) {
        this.reportPlayPhone = reportPlayPhone;
    }

    public void setReportFirebase(int reportFirebase) {
        this.reportFirebase = reportFirebase;
    }

    public void setReportToutiao(int reportToutiao) {
        this.reportToutiao = reportToutiao;
    }

    public void setReportGdt(int reportGdt) {
        this.reportGdt = reportGdt;
    }

    public void setReportBaidu(int reportBaidu) {
        this.reportBaidu = reportBaidu;
    }

    public void setReportKuaishou(int reportKuaishou) {
        this.reportKuaishou = reportKuaishou;
    }

    public void setReportAdjustIndia(int reportAdjustIndia) {
        this.reportAdjustIndia = reportAdjustIndia;
    }

    public void setReportAdwords(int reportAdwords) {
        this.reportAdwords = reportAdwords;
    }

    /**
     * Writes the field that is read from and written to the is_stop_report_sls_cp key.
     */
    public void setReportALiCP(int reportALiCP) {
        this.reportALiCP = reportALiCP;
    }

    public void setShowTermViewByServer(int showTermViewByServer) {
        this.showTermViewByServer = showTermViewByServer;
    }

    public void setShowProtocolBeforeRegister(int showProtocolBeforeRegister) {
        this.showProtocolBeforeRegister = showProtocolBeforeRegister;
    }

    public void setShowOriProtocol(int showOriProtocol) {
        this.showOriProtocol = showOriProtocol;
    }

    public void setShowProtocolEn(int showProtocolEn) {
        this.showProtocolEn = showProtocolEn;
    }

    public void setAltenorEmail(int altenorEmail) {
        this.altenorEmail = altenorEmail;
    }

    public void setIsAudit(int isAudit) {
        this.isAudit = isAudit;
    }

    public void setIsDebug(int isDebug) {
        this.isDebug = isDebug;
    }

    public void setIsVest(int isVest) {
        this.isVest = isVest;
    }

    public void setIsVietnam(int isVietnam) {
        this.isVietnam = isVietnam;
    }
}
