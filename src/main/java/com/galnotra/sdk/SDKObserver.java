/*
 * Turns numbered update events into named callbacks. onUpdate switches on the code, casts the
 * positional args to the types the matching callback expects and calls it. Every callback has an
 * empty body, so subclasses override only the ones they need. A wrong type or too few args throws
 * a ClassCastException, a NullPointerException on unboxing, or an ArrayIndexOutOfBoundsException
 * out of onUpdate; only code 1006 catches these. Unknown codes are ignored.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

/**
 * SDK回调观察者，根据消息码把回调分发到对应的方法
 */
public abstract class SDKObserver extends ThreadedUpdateListener {

    /*
        SDK更新逻辑实现
     */

    @Override
    public void onUpdate(int updateCode, Object... args) {

        switch (updateCode) {
            case 3:
                // A Boolean false in args[0] selects the failure path, with a LoginType in args[1]
                // and an Integer error code in args[2]. Otherwise the args are a Long user id, a
                // String token, a LoginType and a String. Both onLoginFinish overloads are then
                // called, three-argument first, so an override of either one receives the event.
                if (args[0] instanceof Boolean && !(Boolean) args[0]) {
                    onLoginFailed((LoginType) args[1], (Integer) args[2]);
                } else {
                    onLoginFinish((Long) args[0], (String) args[1], (LoginType) args[2]);
                    onLoginFinish((Long) args[0], (String) args[1], (LoginType) args[2], (String) args[3]);
                }
                break;

            case 5:
                // The Boolean and Integer are unboxed, so a null in either position throws a
                // NullPointerException instead of calling onPayFinish.
                onPayFinish((Boolean) args[0], (Integer) args[1], (String) args[2], (PayType) args[3]);
                break;

            case 4:
                onBindFinish((Boolean) args[0], (Long) args[1], (String) args[2], (LoginType) args[3]);
                break;

            case 1006:
                try {
                    // This branch reads args[1], not args[0]. Any exception here, including one
                    // thrown by an override, is printed and goes no further, unlike every other
                    // code.
                    deviceScoreCall((String) args[1]);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                break;

            case 21:
                onGeeTestVarified((Boolean) args[0]);
                break;

            case 32:
                // Expects exactly five args in the order the parameters are declared; the Integer
                // in args[3] is unboxed to int.
                verifyServerCall((Boolean) args[0], (String) args[1],(String) args[2], (Integer)args[3], (String)args[4]);
                break;

            case 38:
                onVipGiftBagsUpdate((Integer) args[0]);
                break;

            case 7:
                onRegionNotified((String)args[0]);
                break;

            case 8:
                onIdentified();
                break;

            // 账号禁用状态检查
            case 24:
                // With no args an empty string is passed. Both userForbidden overloads always run,
                // the String one first.
                userForbidden(args.length!=0?(String)args[0]:"");
                userForbidden();
                break;

            case 43:
                onDiagnoseCompleteCallback((String) args[0], (String) args[1], (String) args[2]);
                break;

            case 42:
                onDiagnoseErrorCallback((String) args[0], (String) args[1]);
                break;

            case 44:
                onDiagnoseProgressCallback((Integer) args[0], (String) args[1]);
                break;
            case 45:
                onDiagnosePageFinishCallback((String)args[0]);
                break;
            case 25:
                generateQRCodeCall((Boolean) args[0], (String) args[1]);
                break;

            // 手机号绑定事件成功
            case 17:
                onMobileAssociated((String) args[0]);
                break;

            case 10:
                // Both values are unboxed before the sub-code switch, so args[1] and args[2] must
                // be Longs even when args[0] is outside 1 to 3 and is then ignored. For example,
                // args (2, 50L, 0L) calls onEarningCleared(50, 0).
                long changedEarning = (Long) args[1];
                long totalEarning = (Long) args[2];

                switch ((Integer) args[0]) {
                    case 1:
                        onEarningHalfed(changedEarning, totalEarning);
                        break;
                    case 2:
                        onEarningCleared(changedEarning, totalEarning);
                        break;
                    case 3:
                        onEarningReset(changedEarning, totalEarning);
                        break;
                    default:
                        break;
                }

                break;

            case 11:
                onVoucherUpdated((Integer) args[0]);
                break;

            case 12:
                // Same split as the login case: a Boolean false leads to the failure callback with
                // a status code and a description. Any other first argument is cast to Boolean and
                // passed on as isSigned.
                if (args[0] instanceof Boolean && !(Boolean) args[0]) {
                    onGoogleGamesConnectFailed((Boolean) args[0], (Integer) args[1], (String) args[2]);
                } else {
                    onGoogleGameConnectSucceed((Boolean) args[0]);
                }
                break;

            case 14:
                onLaunchUrlUpdated((String) args[0]);
                break;

            case 15:
                onAliAccountUpdated((String) args[0], (String) args[1]);
                break;

            case 35:
                onGooglePlayReviewFinish();
                break;
            case 16:
                onMaint();
                break;
            case 34:
                onBrowserActvitiyClosed();
                break;
            case 30:
                // Code 30 reports true, while codes 23 and 29 both report false through the same
                // callback.
                userDoInProtocolView(true);
                break;
            case 23:
            case 29:
                userDoInProtocolView(false);
                break;
            case 9:
                onUserForgetAccount();
                break;
            default:
                break;
        }
    }

    /*
        SDKObserver回调方法
    */

    public void onIdentified() {}

    /**
     * 玩家忘记账号时回调
     */
    public void onUserForgetAccount() {}
    /**
     * 登录成功回调
     *
     * @param userId 用户ID
     * @param token 认证Token
     * @param loginType 登录方式 见{@link com.galnotra.sdk.common.constant.LoginType}
     */
    public void onLoginFinish(long userId, String token, LoginType loginType) {}

    /**
     * 登录成功回调
     *
     * @param userId 用户ID
     * @param token 认证Token
     * @param loginType 登录方式 见{@link com.galnotra.sdk.common.constant.LoginType}
     */
    public void onLoginFinish(long userId, String token, LoginType loginType, String googleIdTokenIsNeedThis) {}

    /**
     * 获得登录失败回调
     *
     * @param currentLoginType 玩家当前尝试登录的方式
     * @param errorCode 错误码
     */
    public void onLoginFailed(LoginType currentLoginType, int errorCode) {}

    /**
     * 绑定完成回调
     *
     * @param isSuccess 是否成功绑定
     * @param userId 用户ID
     * @param token 认证Token
     * @param loginType 当前操作SDK的方式 见{@link com.galnotra.sdk.common.constant.LoginType}
     */
    public void onBindFinish(boolean isSuccess, long userId, String token, LoginType loginType) {}

    /**
     * 支付流程完成的结果回调
     *
     * @param cachedPayType 付款类型 见{@link com.galnotra.sdk.common.constant.PayType}
     */
    public void onPayFinish(final boolean isSuccess, final int code, final String result, PayType cachedPayType) {}

    /**
     * Receives args[1] of a 1006 update as a String; exceptions thrown from an override are caught
     * and printed in onUpdate.
     */
    public void deviceScoreCall(String rawJson) {}

    /**
     * 极验验证结果回调
     *
     * @param isPassed 验证是否通过
     */
    public void onGeeTestVarified(boolean isPassed) {}

    public void verifyServerCall(boolean isSuccess, String userId, String aid, int social, String token) {}

    public void onVipGiftBagsUpdate(int giftLevel) {}

    public void onRegionNotified(String notifyMsg) {}

    public void userForbidden(String errorCode) {}

    public void userForbidden() {}

    public void onMaint() { }

    public void onGoogleGameConnectSucceed(boolean isSigned) {}

    public void onLaunchUrlUpdated(String launchUrl) { }

    public void onGoogleGamesConnectFailed(boolean isSigned, int statusCode, String description) { }

    public void onGooglePlayReviewFinish() { }

    /**
     * Still dispatched from code 10 when args[0] is 1, despite the deprecation.
     */
    @Deprecated
    public void onEarningHalfed(long changedEarning, long totalEarning) { }

    @Deprecated
    public void onEarningCleared(long changedEarning, long totalEarning) { }

    @Deprecated
    public void onEarningReset(long changedEarning, long totalEarning) { }

    public void onMobileAssociated(String mobileNo) { }

    public void onVoucherUpdated(int i) { }

    public void onAliAccountUpdated(String isAttached, String status) { }

    public void generateQRCodeCall(boolean isSuccess, String qrCode) {}

    public void onDiagnoseCompleteCallback(String code, String message, String postData) {}

    public void onDiagnoseErrorCallback(String code, String errorMsg) {}

    public void onDiagnosePageFinishCallback(String jsCallBackString) {}

    public void onDiagnoseProgressCallback(int progress, String message) {}

    public void onBrowserActvitiyClosed() {}
    /**
     * 用户是否在协议页面进行操作
     * @param isIn  true：在协议页面
     *              false: 协议页面已关闭
     */
    public void userDoInProtocolView(boolean isIn){}


}
