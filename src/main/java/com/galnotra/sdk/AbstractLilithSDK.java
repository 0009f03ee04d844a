/*
 * Acts as the public SDK surface: when an Application is attached, it reads a config flag, picks
 * the abroad or domestic proxy class by name, creates it by reflection, and then forwards nearly
 * every call to it. attachApplication must run first, because it sets applicationRef, foreign and
 * proxy. Until proxy exists, forwarding methods do nothing, and query methods return false or an
 * empty string. Many forwarders report a trace log through LLog after the proxy call, and only
 * when a proxy is present. setLocale works without the proxy and rewrites the resource
 * configuration of the application context.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.view.KeyEvent;

import com.galnotra.sdk.base.model.WBSuperGroupObject;
import com.galnotra.sdk.base.model.WBWebObject;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 对外接口层：根据配置选择国内或国外的代理类，并把调用转发给该代理。
 */
public abstract class AbstractLilithSDK extends LilithSDKBase {
    /**
     * Log tag used when creating the proxy by reflection fails.
     */
    public static final String TAG = "AbstractLilithSDK";
    /**
     * Held weakly so the SDK does not keep the Application reachable. It is null before
     * attachApplication, and get() may return null later once the Application is collected.
     */
    public WeakReference<Application> applicationRef;
    /**
     * Overwritten from the "lilith_sdk_is_foreign" config entry each time initProxy runs. Before
     * that it keeps its initial false, and isForeign reports whatever is stored here.
     */
    public boolean foreign = false;
    public boolean ready = false;
	/**
	 * Region-specific delegate, null until initProxy succeeds. Every forwarding method checks it,
	 * so calls made before attach or after a failed creation are dropped silently.
	 */
	public LilithSDKProxy proxy;
    /**
     * Resolves through getApplication, so it returns null both before attachApplication and after
     * the weak reference has been cleared. getContext is the only path by which initProxy and
     * setLocale reach a Context.
     */
    public Context getContext() {
        Application application = getApplication();
        if (application != null) {
            return application.getApplicationContext();
        }
        return null;
    }

    private void clearState(){
    }


    /**
     * A null Application is ignored and leaves any earlier reference and proxy in place. Calling
     * this again replaces the reference and runs initProxy again, which builds a new proxy
     * instance and rereads the foreign flag.
     */
    public void attachApplication(Application application) {
        if (application != null) {
            this.applicationRef = new WeakReference<>(application);
            Context context = getContext();
            if (context != null) {
                initProxy(context);
            }
        }
    }

    /**
     * Guards the case where attachApplication was never called, since applicationRef starts out
     * null. After that it returns whatever the weak reference still holds.
     */
    public Application getApplication() {
        if (applicationRef == null) {
            return null;
        }
        return applicationRef.get();
    }

    /**
     * 获取远程Service
     */
    public abstract RemoteService getRemoteService();

    /**
     * 获取游戏ID
     */
    public abstract String getGameId();

    /**
     * 获取appId
     */
    @Override
    public abstract String getAppId();

    public void reset() {
        clearState();
    }


    /**
     * Chooses the proxy class from the config flag. For example, with "lilith_sdk_is_foreign" set
     * to true, foreign becomes true and the abroad proxy class name is loaded. Otherwise the
     * domestic one is loaded.
     */
    private void initProxy(Context context) {
        if (context == null){
            return;
        }
        String FlAG_CLASS;
        foreign = AppUtils.getConfigValue(context, "lilith_sdk_is_foreign", false);
        if (foreign) { // 国外的
            FlAG_CLASS = "com.galnotra.sdk.abroad.LilithSDKAbroadProxy";
        } else {
            FlAG_CLASS = "com.galnotra.sdk.domestic.LilithSDKDomesticProxy";
        }
        // The class is resolved only at runtime by its name, so a missing class, a failed
        // instantiation or an error during setCaller or initOAid is caught below and logged
        // instead of propagating out of attachApplication.
        try {
            Class<LilithSDKBase> base = LilithSDKBase.class;
            Class clazz = Class.forName(FlAG_CLASS);
            // proxy is assigned only when the loaded class derives from the shared base type.
            // Otherwise proxy keeps its previous value, which is null on the first attach.
            if (base.isAssignableFrom(clazz)) {
                // Class.newInstance needs an accessible no-argument constructor on the proxy
                // class.
                proxy = (LilithSDKProxy) clazz.newInstance();
                // The back-reference is set before initOAid runs. Without it, proxy methods that
                // go through getSdk, such as getRemoteService, would see null during
                // initialization.
                proxy.setCaller(this);
                proxy.initOAid(context);
            }
        } catch (Exception e) {
            // Failures are only logged, so callers learn of them only through the null checks on
            // proxy in every forwarder.
            LLog.w(TAG, "onProxysCreate:", e);
        }
    }


    /**
     * This and the forwarders that follow share one pattern: they delegate when proxy is set and
     * otherwise return without calling the supplied callback, so a caller waiting on the callback
     * gets no answer.
     */
    @Override
    public void acquireThirdPartyUserInfo(LoginType loginType, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.acquireThirdPartyUserInfo(loginType, callback);
        }
    }

    @Override
    public void associateEmail(String email, String verifyCode, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.associateEmail(email, verifyCode, callback);
        }
    }

    @Override
    public void associatePhoneNumber(String phoneNumber, String verifyCode, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.associatePhoneNumber(phoneNumber, verifyCode, callback);
        }
    }

    @Override
    public void bindLogin(Activity activity, LoginType type) {
        if (proxy != null) {
            proxy.bindLogin(activity, type);
        }
    }

    @Override
    public void dissociateEmail(String email, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.dissociateEmail(email, callback);
        }
    }

    @Override
    public void dissociatePhone(String phoneNumber, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.dissociatePhone(phoneNumber, callback);
        }
    }

    @Override
    public void facebookAppInvite(Activity activity, String appId, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookAppInvite(activity, appId, callback);
        }
    }

    @Override
    public void facebookGameRequest(Activity activity, String title, String message, String objectId, String actionType, int maxRecipients, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookGameRequest(activity, title, message, objectId, actionType, maxRecipients, callback);
        }
    }

    @Override
    public void facebookLike(Activity activity, String objectId) {
        if (proxy != null) {
            proxy.facebookLike(activity, objectId);
        }
    }

    @Override
    public void facebookLike(Activity activity, String objectId, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookLike(activity, objectId, callback);
        }
    }

    @Override
    public void facebookLikeWithBrowser(Activity activity, String objectId) {
        if (proxy != null) {
            proxy.facebookLikeWithBrowser(activity, objectId);
        }
    }

    @Override
    public void facebookPullGameRequests(String message, int maxRequestIDs, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookPullGameRequests(message, maxRequestIDs, callback);
        }
    }

    @Override
    public void facebookQueryFriends(Activity activity, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookQueryFriends(activity, callback);
        }
    }

    @Override
    public void facebookShareLink(Activity activity, String link, String caption, String name, String description) {
        if (proxy != null) {
            proxy.facebookShareLink(activity, link, caption, name, description);
        }
    }

    @Override
    public void facebookShareLink(Activity activity, String link, String caption, String name, String description, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookShareLink(activity, link, caption, name, description, callback);
        }
    }

    @Override
    public void facebookSharePhoto(Activity activity) {
        if (proxy != null) {
            proxy.facebookSharePhoto(activity);
        }
    }

    @Override
    public void facebookSharePhoto(Activity activity, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookSharePhoto(activity, callback);
        }
    }

    @Override
    public void facebookSharePhoto(Activity activity, String imageUrl) {
        if (proxy != null) {
            proxy.facebookSharePhoto(activity, imageUrl);
        }
    }

    @Override
    public void facebookSharePhoto(Activity activity, String imageUrl, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookSharePhoto(activity, imageUrl, callback);
        }
    }

    @Override
    public void facebookSharePhoto(Activity activity, String caption, String imageUrl, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookSharePhoto(activity, caption, imageUrl, callback);
        }
    }

    @Override
    public void facebookShareVideo(Activity activity, String videoUrl, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookShareVideo(activity, videoUrl, callback);
        }
    }

    @Override
    public void initWeibo(Activity activity) {
        if (proxy != null) {
            proxy.initWeibo(activity);
        }
    }

    /**
     * Reports the value read from config in initProxy. It does not depend on whether proxy
     * creation succeeded.
     */
    public boolean isForeign() {
        return foreign;
    }

    /**
     * Returns false when no proxy exists, so a caller cannot tell "not installed" apart from "SDK
     * not attached".
     */
    @Override
    public boolean isQQInstalled() {
        if (proxy != null) {
            return proxy.isQQInstalled();
        }
        return false;
    }

    @Override
    public boolean isWechatInstalled() {
        if (proxy != null) {
            return proxy.isWechatInstalled();
        }
        return false;
    }

    /**
     * Like the other boolean queries, this falls back to false without a proxy, and the key is
     * never used in that case.
     */
    @Override
    public boolean joinQQGroup(Activity activity, String key) {
        if (proxy != null) {
            return proxy.joinQQGroup(activity, key);
        }
        return false;
    }

    @Override
    public void qqShareApp(Activity activity, String title, String summary, String targetUrl, String backAppName, int flags, SDKRemoteCallback callback) {
        // The trace is reported only after the proxy call returns normally. If the proxy throws,
        // nothing is logged. A null title or summary is concatenated as the text "null".
        if (proxy != null) {
            proxy.qqShareApp(activity, title, summary, targetUrl, backAppName, flags, callback);
            LLog.reportTraceLog("share_qq_app", "share", "title=" + title + "back_app_name=" + backAppName + "," +
                    "ext_int=" + flags + "," +
                    "url=" + targetUrl + "," +
                    "summary=" + summary);
        }
    }

    @Override
    public void qqShareDefault(Activity activity, String targetUrl, String title, String summary, String imageUrl, String backAppName, int flags, SDKRemoteCallback callback) {
        // The log line is built after delegation by plain string concatenation, so null arguments
        // appear as "null" in the reported text.
        if (proxy != null) {
            proxy.qqShareDefault(activity, targetUrl, title, summary, imageUrl, backAppName, flags, callback);
            LLog.reportTraceLog("share_qq_def", "share", "target_url=" + targetUrl + "," +
                    "title=" + "," +
                    "summary=" + summary + "," +
                    "image_url=" + imageUrl + "," +
                    "back_app_name=" + backAppName + "," +
                    "ext_int=" + flags);
        }
    }

    @Override
    public void qqSharePhoto(Activity activity, String imageUrl, String backAppName, int flags, SDKRemoteCallback callback) {
        // imageUrl is reported under the "url" key of this share trace.
        if (proxy != null) {
            proxy.qqSharePhoto(activity, imageUrl, backAppName, flags, callback);
            LLog.reportTraceLog("share_qq_pho", "share", "back_appName=" + backAppName + "," +
                    "ext_int=" + flags + "," +
                    "url=" + imageUrl);
        }
    }

    @Override
    public void qqShareQZONE(Activity activity, String title, String summary, String targetUrl, ArrayList<String> imageLocalUrl, SDKRemoteCallback callback) {
        // imageLocalUrl is passed to the proxy but is not part of the reported trace text.
        if (proxy != null) {
            proxy.qqShareQZONE(activity, title, summary, targetUrl, imageLocalUrl, callback);
            LLog.reportTraceLog("share_qq_qz", "share", "title=" + title + "," +
                    "summary=" + summary + "," +
                    "url=" + targetUrl);
        }
    }

    /**
     * Both SKU queries pass the caller's array straight through. A null or empty array goes to the
     * proxy as-is.
     */
    @Override
    public void querySkuItemDetails(String[] skuID, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.querySkuItemDetails(skuID, callback);
        }
    }

    @Override
    public void querySkuItemDetailsSub(String[] payItemListString, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.querySkuItemDetailsSub(payItemListString, callback);
        }
    }

    /**
     * Without a proxy this does nothing, so the activity is not closed here.
     */
    @Override
    public void quit(Activity activity) {
        if (proxy != null) {
            proxy.quit(activity);
        }
    }

    /**
     * Lifecycle report hooks below forward only when a proxy exists. In the proxy base class they
     * are empty unless a subclass overrides them.
     */
    @Override
    public void reportKeyUpEvent(Activity activity, int keyCode, KeyEvent event) {
        if (proxy != null) {
            proxy.reportKeyUpEvent(activity, keyCode, event);
        }
    }

    @Override
    public void reportOnCreate(Activity activity) {
        if (proxy != null) {
            proxy.reportOnCreate(activity);
        }
    }

    @Override
    public void reportOnCreate(Activity activity, boolean full) {
        if (proxy != null) {
            proxy.reportOnCreate(activity);
        }
    }

    @Override
    public void reportOnNewIntent(Activity activity, Intent intent) {
        if (proxy != null) {
            proxy.reportOnNewIntent(activity, intent);
        }
    }

    @Override
    public void reportPause(Activity activity) {
        if (proxy != null) {
            proxy.reportPause(activity);
        }
    }

    @Override
    public void reportResume(Activity activity) {
        if (proxy != null) {
            proxy.reportResume(activity);
        }
    }

    @Override
    public void reportStart(Activity activity) {
        if (proxy != null) {
            proxy.reportStart(activity);
        }
    }

    @Override
    public void reportStop(Activity activity) {
        if (proxy != null) {
            proxy.reportStop(activity);
        }
    }

    @Override
    public void sendAssociateEmailVerifyCode(String email, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.sendAssociateEmailVerifyCode(email, callback);
        }
    }

    @Override
    public void sendAssociatePhoneNumberVerifyCode(String phoneNumber, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.sendAssociatePhoneNumberVerifyCode(phoneNumber, callback);
        }
    }

    @Override
    public void setDefaultLoginBackground(int defaultBgId) {
        if (proxy != null) {
            proxy.setDefaultLoginBackground(defaultBgId);
        }
    }

    /**
     * Works without the proxy. A null locale, or a missing context, Resources or Configuration,
     * ends the call before any change is made.
     */
    public void setLocale(Locale whichLocale) {
        if(null == whichLocale){
            return;
        }

        Context context = AbstractLilithSDK.this.getContext();
        if(null == context){
            return;
        }

        Resources res = context.getResources();
        if(null == res){
            return;
        }

        android.content.res.Configuration config = res.getConfiguration();
        if(null == config){
            return;
        }

        // On API 24 and above, the primary locale and the whole locale list are both replaced with
        // a one-element list. Older versions only have the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(whichLocale);
            LocaleList localeList = new LocaleList(whichLocale);
            config.setLocales(localeList);
        } else {
            config.locale = whichLocale;
        }
        // Writes the modified configuration back into the application context's Resources, so
        // strings resolved afterwards through that Resources object use the new locale.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    @Override
    public void setPayNotifyUrl(String url) {
        // The URL is reported in the trace as "notify_url=" followed by its value, and only after
        // the proxy has accepted it.
        if (proxy != null) {
            proxy.setPayNotifyUrl(url);
            LLog.reportTraceLog("pay_n_f_url_set", "pay", "notify_url=" + url);
        }
    }

    @Override
    public void startAssociatePhone(Activity activity) {
        if (proxy != null) {
            proxy.startAssociatePhone(activity);
        }
    }

    /**
     * Trace names like "acc_b" and "login_start" are reported with an empty detail string when the
     * call has no parameters to record.
     */
    @Override
    public void startBindAccount(Activity activity) {
        if (proxy != null) {
            proxy.startBindAccount(activity);
            LLog.reportTraceLog("acc_b", "bind", "");
        }
    }

    @Override
    public void startIdCertification(Activity activity) {
        if (proxy != null) {
            proxy.startIdCertification(activity);
            LLog.reportTraceLog("id_start", "IdCertification", "");
        }
    }

    @Override
    public void startLogin(Activity activity) {
        if (proxy != null) {
            proxy.startLogin(activity);
            LLog.reportTraceLog("login_start", "login", "");
        }
    }

    @Override
    public void startLogin(Activity activity, int mode) {
        if (proxy != null) {
            proxy.startLogin(activity, mode);
            LLog.reportTraceLog("login_start", "login", "");
        }
    }

    /**
     * This overload reports through LLog.tr rather than reportTraceLog, and puts loginType's
     * string form into the detail text.
     */
    @Override
    public void startLogin(Activity activity, LoginType loginType) {
        if (proxy != null) {
            proxy.startLogin(activity, loginType);
            LLog.tr("login_start", "login", "login_type=" + loginType);
        }
    }

    /**
     * After delegation, a trace line is built with no separators between fields. For example, 600
     * cents, "Gems", "r1" and "p1" give "pay_value=600payName=GemspayDesc=r1payContext=p1".
     */
    @Override
    public void startPay(Activity activity, int receivedFundsInCents, String productName, String role, String productId) {
        if (proxy != null) {
            proxy.startPay(activity, receivedFundsInCents, productName, role, productId);
            // Any exception while building or reporting the trace is swallowed, so logging cannot
            // affect the caller once the purchase has been handed to the proxy.
            try {
                LLog.reportTraceLog("pay_s", "pay", new StringBuffer().append("pay_value=").append(receivedFundsInCents).append("payName=").append(productName).append("payDesc=").append(role).append("payContext=").append(productId).toString());
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void startPay(Activity activity, int receivedFundsInCents, String productName, String role, String productId, String currencyType) {
        if (proxy != null) {
            proxy.startPay(activity, receivedFundsInCents, productName, role, productId, currencyType);
            try {
                LLog.reportTraceLog("pay_s", "pay", new StringBuffer().append("pay_value=").append(receivedFundsInCents)
                        .append("payName=").append(productName).append("payDesc=").append(role).append("payContext=").append(productId)
                        .append("currency=").append(currencyType).toString());
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void startPay(Activity activity, String productID, String productName) {
        // Product-id based payment. Its trace records productID as "payItemID" and productName as
        // "payContext", again with no separator between them.
        if (proxy != null) {
            proxy.startPay(activity, productID, productName);
            try {
                LLog.reportTraceLog("pay_s", "pay", new StringBuffer().append("payItemID=").append(productID).append("payContext=").append(productName).toString());
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void startPaySubscription(Activity activity, String productID, String productName) {
        // Subscription purchase uses its own trace name "pay_sub_s" but the same field layout as
        // the product-id payment above.
        if (proxy != null) {
            proxy.startPaySubscription(activity, productID, productName);
            try {
                LLog.reportTraceLog("pay_sub_s", "pay", new StringBuffer().append("payItemID=").append(productID).append("payContext=").append(productName).toString());
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void startPhoneVerify(Activity activity) {
        if (proxy != null) {
            proxy.startPhoneVerify(activity);
        }
    }

    @Override
    public void startProtocolView(Activity activity) {
        if (proxy != null) {
            proxy.startProtocolView(activity);
        }
    }

    /**
     * Both protocol view variants report a trace with an empty detail string after delegating.
     */
    @Override
    public void startProtocolViewV2Confirm(Activity activity) {
        if (proxy != null) {
            proxy.startProtocolViewV2Confirm(activity);
            LLog.reportTraceLog("pro_view_2_confirm_s", "protocol", "");
        }
    }

    @Override
    public void startProtocolViewV2Ok(Activity activity) {
        if (proxy != null) {
            proxy.startProtocolViewV2Ok(activity);
            LLog.reportTraceLog("pro_view_2_ok_s", "protocol", "");
        }
    }

    @Override
    public void startSwitchAccount(Activity activity) {
        // This overload reports under the "bind" category, while the LoginType overload below uses
        // "switch" and adds login_type.
        if (proxy != null) {
            proxy.startSwitchAccount(activity);
            LLog.reportTraceLog("acc_s", "bind", "");
        }
    }

    @Override
    public void startSwitchAccount(Activity activity, LoginType loginType) {
        if (proxy != null) {
            proxy.startSwitchAccount(activity, loginType);
            LLog.reportTraceLog("acc_s", "switch", "login_type=" + loginType);
        }
    }

    /**
     * Twitter, WeChat and Weibo forwarders below pass their arguments to the proxy unchanged. Only
     * some of them report a trace afterwards.
     */
    @Override
    public void twitterSharePhoto(Activity activity, String imagePath, String cacheSoDataRegion, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.twitterSharePhoto(activity, imagePath, cacheSoDataRegion, callback);
        }
    }

    @Override
    public void twitterShareText(Activity activity, String text, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.twitterShareText(activity, text, callback);
        }
    }

    @Override
    public void twitterShareVideo(Activity activity, String text, String videoPath, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.twitterShareVideo(activity, text, videoPath, callback);
        }
    }

    @Override
    public void unBind(Activity activity, LoginType type) {
        if (proxy != null) {
            proxy.unBind(activity, type);
        }
    }

    @Override
    public void updateAliAccountInfo(Activity activity) {
        if (proxy != null) {
            proxy.updateAliAccountInfo(activity);
        }
    }

    @Override
    public void wechatSharePhoto(Activity activity, int flag) {
        // flag is reported as "type". The overloads that take a callback or a path report
        // differently or not at all.
        if (proxy != null) {
            proxy.wechatSharePhoto(activity, flag);
            LLog.reportTraceLog("share_we_pho", "share", "type=" + flag);
        }
    }

    @Override
    public void wechatSharePhoto(Activity activity, int sendPhotoId, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.wechatSharePhoto(activity, sendPhotoId, callback);
            LLog.reportTraceLog("share_wb_pho", "share", "type=" + sendPhotoId);
        }
    }

    @Override
    public void wechatSharePhoto(Activity activity, int flag, String path) {
        if (proxy != null) {
            proxy.wechatSharePhoto(activity, flag, path);
            LLog.reportTraceLog("share_we_pho", "share", "type=" + flag + "," +
                    "file_path=" + path);
        }
    }

    @Override
    public void wechatSharePhoto(Activity activity, int flag, String path, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.wechatSharePhoto(activity, flag, path, callback);
        }
    }

    /**
     * The trace labels the second text argument as "desc" and the int as "type". recordId is
     * forwarded but not logged.
     */
    @Override
    public void wechatShareText(Activity activity, String text, String cacheSoDataRegion, String recordId, int flag) {
        if (proxy != null) {
            proxy.wechatShareText(activity, text, cacheSoDataRegion, recordId, flag);
            LLog.reportTraceLog("share_we_text", "share", "title=" + text + "," +
                    "desc=" + cacheSoDataRegion + "," +
                    "type=" + flag);
        }
    }

    /**
     * pathImg is reported under the "desc" key of the trace, next to the scene option as "type".
     */
    @Override
    public void wechatShareText(Activity activity, String text, String pathImg, String htmlUrl, int shareWechatSceneOption, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.wechatShareText(activity, text, pathImg, htmlUrl, shareWechatSceneOption, callback);
            LLog.reportTraceLog("share_we_text", "share", "title=" + text + "," +
                    "desc=" + pathImg + "," +
                    "type=" + shareWechatSceneOption);
        }
    }

    @Override
    public void wechatShareUrl(Activity activity, String title, String cacheSoDataRegion, String recordId, int flag) {
        // In the URL and video share traces, recordId is reported as the "url" or "video_url"
        // value.
        if (proxy != null) {
            proxy.wechatShareUrl(activity, title, cacheSoDataRegion, recordId, flag);
            LLog.reportTraceLog("share_wb_url", "share", "title=" + title + "," +
                    "desc=" + cacheSoDataRegion + "," +
                    "url=" + recordId + "," +
                    "type=" + flag);
        }
    }

    @Override
    public void wechatShareUrl(Activity activity, String title, String cacheSoDataRegion, String recordId, int flag, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.wechatShareUrl(activity, title, cacheSoDataRegion, recordId, flag, callback);
            LLog.reportTraceLog("share_we_url", "share", "title=" + title + "," +
                    "desc=" + cacheSoDataRegion + "," +
                    "url=" + recordId + "," +
                    "type=" + flag);
        }
    }

    @Override
    public void wechatShareVideo(Activity activity, String title, String cacheSoDataRegion, String recordId, int flag) {
        if (proxy != null) {
            proxy.wechatShareVideo(activity, title, cacheSoDataRegion, recordId, flag);
            LLog.reportTraceLog("share_wb_vi", "share", "title=" + title + "," +
                    "desc=" + cacheSoDataRegion + "," +
                    "video_url=" + recordId + "," +
                    "type=" + flag);
        }
    }

    @Override
    public void wechatShareVideo(Activity activity, String title, String cacheSoDataRegion, String recordId, int flag, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.wechatShareVideo(activity, title, cacheSoDataRegion, recordId, flag, callback);
            LLog.reportTraceLog("share_we_vid", "share", "title=" + title + "," +
                    "desc=" + cacheSoDataRegion + "," +
                    "video_url=" + recordId + "," +
                    "type=" + flag);
        }
    }

    /**
     * All Weibo share variants forward their objects and lists as given and report no trace.
     */
    @Override
    public void weiboShareDefault(Activity activity, String title, String description, String json, WBWebObject wbWebObject, WBSuperGroupObject wbSuperGroupObject, ArrayList<String> json1, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.weiboShareDefault(activity, title, description, json, wbWebObject, wbSuperGroupObject, json1, callback);
        }
    }

    @Override
    public void weiboShareMultiImage(Activity activity, ArrayList<String> json, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.weiboShareMultiImage(activity, json, callback);
        }
    }

    @Override
    public void weiboSharePhoto(Activity activity, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.weiboSharePhoto(activity, callback);
        }
    }

    @Override
    public void weiboSharePhoto(Activity activity, String url, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.weiboSharePhoto(activity, url, callback);
        }
    }

    @Override
    public void weiboShareSuperGroup(Activity activity, WBSuperGroupObject wbSuperGroupObject, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.weiboShareSuperGroup(activity, wbSuperGroupObject, callback);
        }
    }

    @Override
    public void weiboShareText(Activity activity, String text, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.weiboShareText(activity, text, callback);
        }
    }

    @Override
    public void weiboShareUrl(Activity activity, WBWebObject wbWebObject, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.weiboShareUrl(activity, wbWebObject, callback);
        }
    }

    @Override
    public void weiboShareVideo(Activity activity, String phoneNumberOrEmail, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.weiboShareVideo(activity, phoneNumberOrEmail, callback);
        }
    }

    /**
     * Returns an empty string rather than null when no proxy exists, so callers can test isEmpty()
     * without a null check.
     */
    @Override
    public String getFirebaseToken() {
        if (proxy != null) {
            return proxy.getFirebaseToken();
        }
        return "";
    }


    /**
     * Implemented by the proxy base class. initProxy calls it right after reflective creation to
     * hand the proxy its owning SDK.
     */
    public interface Caller {
        /**
         * 设置一个Sdk
         */
        void setCaller(AbstractLilithSDK sdk);
    }
}
