/*
 * Declares the SDK's public surface as concrete methods: event and revenue reporting, login and
 * account switching, payment, social sharing, achievements and leaderboards, phone and email
 * binding, and diagnostics. Every method except executeCommand throws LilithSDKException. A call
 * therefore does real work only through a subclass that overrides that exact method. The class
 * declares no abstract methods, so a subclass that misses one still compiles and fails only when
 * that method is called. Each overload is a separate method, so overriding one form leaves its
 * siblings throwing.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.base.model.WBSuperGroupObject;
import com.galnotra.sdk.base.model.WBWebObject;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.exception.LilithSDKException;

import java.util.ArrayList;

public abstract class LilithSDKBase {
    /**
     * Has no default here; unless a subclass overrides it, every caller gets LilithSDKException
     * instead of an app id.
     */
    public String getAppId() {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Both report overloads take trailing custom attributes as varargs, so callers may pass none.
     * The second form puts an int report type and a badge string ahead of the event id.
     */
    public boolean report(String eventId, String eventDuration, String... customAttr) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public boolean report(int reportType, String eventId, String badge, String... customerAttr) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * reportToLilith and reportToLilithImmediate take identical arguments, so an override of one
     * does not cover the other. reportJsonToLilithImmediate further down takes one JSON string in
     * place of the varargs.
     */
    public boolean reportToLilith(String event, String... customAttr) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public boolean reportToLilithImmediate(String event, String... customAttr) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * The revenue overloads carry the amount as a double alongside a currency and an order id. The
     * second adds the same leading int report type as report(int, ...).
     */
    public boolean reportWithRevenue(String eventId, String currency, String orderID, double revenue, String... customerAttr) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public boolean reportWithRevenue(int reportType, String eventId, String currency, String orderID, double revenue, String... customerAttr) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public boolean reportJsonToLilithImmediate(String event, String json) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * The three startLogin overloads differ only in their second argument: none, a LoginType, or
     * an int screen orientation. Each must be overridden on its own.
     */
    public void startLogin(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void startLogin(Activity activity, LoginType loginType) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void startLogin(Activity activity, int screenOrientation) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void quit(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * The first two startPay forms take an int amount with a product name and id, and the second
     * adds a productListInfo string. The three-argument form keeps only attachInfo and productId.
     */
    public void startPay(Activity activity, int amount, String attachInfo, String productName, String productId) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void startPay(Activity activity, int amount, String attachInfo, String productName,
                         String productId, String productListInfo) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void startPay(Activity activity, String attachInfo, String productId) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * startSwitchAccount mirrors the first two startLogin overloads, with and without a LoginType.
     */
    public void startSwitchAccount(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void startSwitchAccount(Activity activity, LoginType loginType) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * All four service arguments are plain strings, and the base class checks none of them before
     * throwing.
     */
    public void startVerifyService(Activity activity, String serviceType, String token, String productId, String transactionId) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * The entry points from startIdCertification to startAssociatePhone each take only an
     * Activity. The exception is startCodeTest, which also passes an attachInfo string.
     */
    public void startIdCertification(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void startProtocolView(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void startBindAccount(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void startCodeTest(Activity activity, String attachInfo) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void startProtocolViewV2Ok(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void startProtocolViewV2Confirm(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void startAssociatePhone(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Takes the same attachInfo and productId pair as the three-argument startPay.
     */
    public void startPaySubscription(Activity activity, String attachInfo, String productId) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Takes a raw int orientation; the base class keeps no field for it, so nothing is stored
     * unless a subclass stores it.
     */
    public void setCustomerOrientation(int orientation) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * The four wechatSharePhoto overloads cover each mix of an explicit file path and an
     * SDKRemoteCallback. share2Friend is an int, not a boolean.
     */
    public void wechatSharePhoto(Activity activity, int share2Friend) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void wechatSharePhoto(Activity activity, int share2Friend, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void wechatSharePhoto(Activity activity, int share2Friend, String path) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void wechatSharePhoto(Activity activity, int share2Friend, String path, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * wechatShareUrl, wechatShareText and wechatShareVideo each come in pairs, the second adding
     * an SDKRemoteCallback. The text and video forms take a path as their second argument, where
     * the URL form takes a url.
     */
    public void wechatShareUrl(Activity activity, String url, String title, String content, int share2Friend) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void wechatShareUrl(Activity activity, String url, String title, String content, int share2Friend, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void wechatShareText(Activity activity, String path, String title, String content, int share2Friend) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void wechatShareText(Activity activity, String path, String title, String content, int share2Friend, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void wechatShareVideo(Activity activity, String path, String title, String content, int share2Friend) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void wechatShareVideo(Activity activity, String path, String title, String content, int share2Friend, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Both installation checks throw instead of answering false, so they cannot serve as a probe
     * on the base class.
     */
    public boolean isWechatInstalled() {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public boolean isQQInstalled() {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * qqShareDefault takes the same fields as qqShareApp plus a path. qqSharePhoto uses an int
     * type where the other two take share2Qzone.
     */
    public void qqShareApp(Activity activity, String title, String description, String targetUrl, String imageUrl, int share2Qzone, SDKRemoteCallback callBack) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void qqShareDefault(Activity activity, String title, String description, String targetUrl, String imageUrl,String path, int share2Qzone, SDKRemoteCallback callBack) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void qqSharePhoto(Activity activity, String photoPath, String desc, int type, SDKRemoteCallback callBack) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * isDebugMode and getFirebaseToken have no fallback value; on the base class they throw rather
     * than return false or null.
     */
    public boolean isDebugMode() {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public String getFirebaseToken() {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void setPayNotifyUrl(String url) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void openVipMode(boolean isCustomerVipMode) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Takes an application Context rather than the Activity most entry points here expect.
     */
    public void initOAid(Context applicationContext) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * roleInfoType is an int tag passed next to the RoleInfo. The final modifier on activity only
     * stops reassignment inside the body.
     */
    public void reportRoleInfo(final Activity activity, int roleInfoType, RoleInfo roleInfo) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * The lifecycle hooks reportOnCreate, reportOnNewIntent, reportStart, reportPause,
     * reportResume and reportStop, plus reportKeyUpEvent, each take the Activity whose callback
     * they mirror. Any one not overridden throws when that callback fires.
     */
    public void reportOnCreate(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void reportOnNewIntent(Activity activity, Intent intent) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void reportStart(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void reportPause(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void reportResume(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void reportStop(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Adds an isMainActivity flag. The one-argument reportOnCreate is a separate method, so
     * overriding this one leaves that one throwing.
     */
    public void reportOnCreate(Activity activity, boolean isMainActivity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void reportKeyUpEvent(Activity activity, int keyCode, KeyEvent event) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Both ids are ints and the method returns void, so nothing comes back to the caller directly.
     */
    public void generateQRCode(int uid, int zoneId) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * initWeibo takes only the Activity. Each weibo share method after it takes an
     * SDKRemoteCallback last.
     */
    public void initWeibo(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void weiboSharePhoto(Activity activity, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void weiboSharePhoto(Activity activity, String imagePath, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * weiboShareDefault accepts text, image path, title, web object, super group and image list in
     * one call. The single-purpose weibo methods below each take one of these.
     */
    public void weiboShareDefault(Activity activity, String textContent, String imagePath, String title,
                                  WBWebObject weiboMedia, WBSuperGroupObject superGroup, ArrayList<String> imagePathList, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void weiboShareUrl(Activity activity, WBWebObject weiboMedia, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void weiboShareText(Activity activity, String text, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void weiboShareMultiImage(Activity activity, ArrayList<String> imagePathList, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void weiboShareSuperGroup(Activity activity, WBSuperGroupObject superGroup, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void weiboShareVideo(Activity activity, String video, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Takes image URLs as an ArrayList plus title, summary and target strings.
     */
    public void qqShareQZONE(Activity activity, String title, String summary, String target, ArrayList<String> imageUrlArray, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * bindLogin and unBind are keyed by LoginType, the same type that startLogin and
     * startSwitchAccount accept.
     */
    public void bindLogin(Activity activity, LoginType loginType) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void unBind(Activity activity, LoginType loginType) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Takes the requestCode, resultCode and Intent that the host Activity receives in its own
     * onActivityResult. The final modifiers only stop reassignment inside the body.
     */
    public void onActivityResult(Activity activity, final int requestCode, final int resultCode, Intent data) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Google Sign In
     *
     * @param activity
     */
    public void googleSignIn(final Activity activity){
        throw new LilithSDKException("Invalid method invocation...");
    }
    
    /**
     * 设置是否启用Google登录自动登录
     * @param value
     */
    public void setIsGoogleAutoSignIn(final boolean value){
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Google Sign Out
     *
     * @param callback
     */
    public void googleSignOut(GoogleSignOutCallback callback){
        // Reports through GoogleSignOutCallback rather than the SDKRemoteCallback used by most
        // asynchronous methods here.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     *  查询Sku的商品描述信息跟价格。
     *  @param skuId sku列表
     */
    public void querySkuItemDetailsSub(String[]skuId, SDKRemoteCallback skuItemDetailsCallback){
        // querySkuItemDetailsSub and querySkuItemDetails share one signature; both return void, so
        // details can only arrive through the callback.
        throw new LilithSDKException("Invalid method invocation...");
    }
    /**
     *  查询Sku的商品描述信息跟价格。
     *  @param skuId sku列表
     */
    public void querySkuItemDetails(String[]skuId, SDKRemoteCallback skuItemDetailsCallback){
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Google成就显示(谷歌默认界面方式)
     */
    public void showGoogleAchievements(){
        throw new LilithSDKException("Invalid method invocation...");
    }
    
    /**
     * Google成就(直接调用接口)
     *
     * @param achievements_id 成就ID
     */
    public void googleAchievements(String achievements_id){
        // Achievement and leaderboard ids are strings, while step and score are int, so values
        // above Integer.MAX_VALUE cannot be passed.
        throw new LilithSDKException("Invalid method invocation...");
    }
    
    /**
     * Google成就增量
     *
     * @param achievements_id 成就ID
     * @param step            增量
     */
    public void googleAchievementsIncrement(String achievements_id, int step) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Google提交排行榜
     *
     * @param leaderboard_id 排行ID
     * @param score          分数
     */
    public void googleLeaderBoard(String leaderboard_id, int score) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 显示Google排行榜
     *
     * @param leaderboard_id 排行ID
     */
    public void showGoogleLeaderBoard(String leaderboard_id){
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Twitter分享
     */
    public void twitterShareText(Activity activity, String textContent, SDKRemoteCallback callBack) {
        // The three twitterShare methods all take a callback last; the video and photo forms put
        // the file path before the text.
        throw new LilithSDKException("Invalid method invocation...");
    }
    
    /**
     * Twitter分享
     */
    public void twitterShareVideo(Activity activity, String videoFilePath, String textContent, SDKRemoteCallback callBack) {
        throw new LilithSDKException("Invalid method invocation...");
    }
    
    /**
     * Twitter分享
     */
    public void twitterSharePhoto(Activity activity, String imageFilePath, String textContent, SDKRemoteCallback callBack) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Facebook分享, 链接分享
     *
     * @param activity
     * @param title
     * @param subTitle
     * @param contentUrl
     * @param imageUrl
     */
    public void facebookShareLink(Activity activity, final String title, final String subTitle, final String contentUrl, final String imageUrl) {
        // This overload passes no callback; the next one adds an SDKRemoteCallback with otherwise
        // identical arguments.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Facebook分享, 链接分享
     *
     * @param activity
     * @param title
     * @param subTitle
     * @param contentUrl
     * @param imageUrl
     * @param callback
     */
    public void facebookShareLink(Activity activity, final String title, final String subTitle, final String contentUrl, final String imageUrl, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Facebook分享, 视频分享
     *
     * @param activity
     * @param path
     * @param callBack
     */
    public void facebookShareVideo(Activity activity, String path, SDKRemoteCallback callBack) {
        // Takes a file path and a callback, and no caption.
        throw new LilithSDKException("Invalid method invocation...");
    }
    
    /**
     * 重载方法，分享照片到Facebook
     *
     * @param activity
     * @param photoPath
     */
    public void facebookSharePhoto(Activity activity, String photoPath) {
        // Five facebookSharePhoto overloads exist, ranging from the Activity alone to path,
        // caption and callback. The forms without a path leave the image source to the overriding
        // implementation.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 重载方法，分享照片到Facebook
     *
     * @param activity
     * @param callback
     */
    public void facebookSharePhoto(Activity activity, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 重载方法，分享照片到Facebook
     *
     * @param activity
     */
    public void facebookSharePhoto(Activity activity) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 重载方法，分享照片到Facebook
     *
     * @param activity
     * @param photoPath
     * @param imageCaption
     * @param callback
     */
    public void facebookSharePhoto(Activity activity, String photoPath, String imageCaption, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 重载方法，分享照片到Facebook
     *
     * @param activity
     * @param photoPath
     * @param callback
     */
    public void facebookSharePhoto(Activity activity, String photoPath, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Facebook赞(SDK范围)
     **/
    public void facebookLike(final Activity activity, final String ObjectId) {
        // Two overloads exist, without and with a callback; facebookLikeWithBrowser below is a
        // separate method taking the same ObjectId.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Facebook赞(SDK范围)
     *
     * @param activity
     * @param ObjectId
     * @param callback
     */
    public void facebookLike(Activity activity, String ObjectId, SDKRemoteCallback callback) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Facebook赞(跳转到浏览器页面)
     *
     * @param activity
     * @param ObjectId
     */
    public void facebookLikeWithBrowser(final Activity activity, final String ObjectId) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Facebook App Invite
     */
    public void facebookAppInvite(Activity activity, String appInviteContent, SDKRemoteCallback callBack) {
        // The invite content is a single string rather than separate fields.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Facebook query friends
     *
     */
    public void facebookQueryFriends(Activity activity, SDKRemoteCallback callback){
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Facebook拉取request游戏的信息
     *
     * @param dstActionValues
     * @param remoteCallback
     */
    public void facebookPullGameRequests(String dstActionValues, int request_type, SDKRemoteCallback remoteCallback) {
        // Needs no Activity, unlike facebookGameRequest, and both carry the same int request_type.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Facebook唤起request发起地面板
     *
     * @param activity
     * @param dstActionValue   过滤条件
     * @param request_tip_text 通知文案
     * @param tip_extra 通知附件
     * @param tip_orderID 通知订单ID
     * @param callback
     */
    public void facebookGameRequest(final Activity activity, final String dstActionValue, final String request_tip_text, final String tip_extra,
                                    final String tip_orderID, final int request_type, SDKRemoteCallback callback) {
        // The three tip strings and the order id are passed as separate arguments, ahead of the
        // int request_type and the callback.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Takes an Android drawable resource id, not a Drawable object.
     */
    public void setDefaultLoginBackground(int drawableResId) {
       throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Declared to return a boolean, yet on the base class it always throws.
     */
    public boolean clearAutoLogin() {
       throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     *  查询当前用户的用户信息
     *  @return User
     *
     */
    public User queryCurrentUser() {
       // The base class offers no null result for a logged-out state; it throws.
       throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 查询当前用户的个人信息(包括手机、邮箱信息、是否实名、是否成年人信息等)
     *
     * @return UserInfo
     */
    public UserInfo queryCurrentUserInfo() {
      // Throws rather than returning a UserInfo.
      throw new LilithSDKException("Invalid method invocation...");
    }



    /**
     *  发送手机绑定验证码
     *  @param Phonenumber  要绑定的手机号码(中国为例, +86xxxxxxxxxxx)
     *  @param callback     回调处理
     *
     */
    public void sendAssociatePhoneNumberVerifyCode(String Phonenumber, SDKRemoteCallback callback) {
       throw new LilithSDKException("Invalid method invocation...");
    }


    /**
     * 绑定手机号码到当前用户账号下
     *
     * @param verifyCode     手机号码对应的验证码(sendAssociatePhoneNumberVerifyCode)
     * @param PhonenumberWithRegion  当前绑定的手机号码(附带区号)
     * @param callback       绑定结果回调
     *
     */
    public void associatePhoneNumber(String verifyCode, String PhonenumberWithRegion, SDKRemoteCallback callback) {
      throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 从当前用户帐号上解绑手机号码
     *
     * @param PhonenumberWithRegion  需要解绑的手机号码(附带区号)
     * @param callback               解绑结果回调
     *
     */
    public void dissociatePhone(String PhonenumberWithRegion, SDKRemoteCallback callback) {
       // Unlike binding, unbinding takes no verification code, only the number with its region
       // prefix.
       throw new LilithSDKException("Invalid method invocation...");
    }
    

    /**
     * 发送邮箱绑定验证码
     *
     * @param emailAddress  要绑定的邮箱
     * @param callback      回调处理
     */
    public void sendAssociateEmailVerifyCode(String emailAddress, SDKRemoteCallback callback) {
       // Email follows the same send-code-then-associate order as the phone methods.
       throw new LilithSDKException("Invalid method invocation...");
    }


    /**
     *  在当前用户账号下，将邮箱账号和用户账号进行绑定
     *
     *  @param verifyCode    邮箱对应的验证码
     *  @param emailAddress  邮箱地址
     *  @param callback      回调处理
     */
    public void associateEmail(String verifyCode, String emailAddress, SDKRemoteCallback callback) {
       throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     *  在当前用户账号下，解除与邮箱之间的绑定关系
     *
     *  @param emailAddress  邮箱地址
     *  @param callback      回调处理(解绑结果回调)
     */
    public void dissociateEmail(String emailAddress, SDKRemoteCallback callback) {
       // Like dissociatePhone, this needs no verification code.
       throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 获取第三方账号信息
     *
     * @param loginType     第三方账号类型，参见LoginType
     * @param callback      回调处理
     */
    public void acquireThirdPartyUserInfo(LoginType loginType, SDKRemoteCallback callback) {
       // Returns void, so the third-party info can only arrive through the callback.
       throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 当前进入账号是否是新注册的账号
     *
     *@return 当前账号是否新注册
     *true: 是新注册的
     * false: 是老账号
     */
    public boolean isCurrentUserNewReg() {
       // Throws on the base class rather than answering false.
       throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 设置审核状态(审核服接入)
     * @param isSet 是否是审核服
     */
    public void setAudit(boolean isSet){
        // Takes only the flag, and the base class stores nothing.
        throw new LilithSDKException("Invalid method invocation...");
    }

    public void startPhoneVerify(Activity activity){
        // Takes only an Activity, like the other Activity-only start* entry points.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 启动网络诊断
     *
     * @param activity
     * @param page      跳转页面
     */
    public void startNetworkDiagnoseWithPage(Activity activity, String page){
        // The WithPage form takes only a page; the WithConfig form adds a domain ahead of the
        // page.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 启动网络诊断
     *
     * @param activity
     * @param domain    诊断网域
     * @param page      跳转页面
     */
    public void startNetworkDiagnoseWithConfig(Activity activity, String domain, String page){
        throw new LilithSDKException("Invalid method invocation...");
    }
    
    /**
     * 更新阿里账号信息
     *
     * @param activity
     */
    public void updateAliAccountInfo(Activity activity){
        // Takes only the Activity, and the base class reads no account data.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 加入qq群
     *
     * @param activity
     * @param groupKey 群KEY
     * @return
     */
    public boolean joinQQGroup(Activity activity, String groupKey){
        // Declared to return a boolean, yet on the base class it throws rather than reporting
        // failure.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 执行命令
     *
     * @param cmd
     * @param arg
     * @param executeCommandCallback
     * @return
     */
    @Deprecated
    public String executeCommand(Activity activity, String cmd, String arg, LilithSDK.CommandExecuteCallback executeCommandCallback) {
        // The only member that does not throw: it returns an empty string and ignores the
        // activity, command, argument and callback, so a base-class caller sees no error.
        return "";
    }
}
