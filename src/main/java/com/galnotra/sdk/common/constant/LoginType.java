/*
 * Login methods, each identified by a pair of codes: a loginType and an authType. parseValue maps
 * a received pair back to its constant, and isPlatformLogin tests the loginType alone.
 */
package com.galnotra.sdk.common.constant;

import java.io.Serializable;

/**
 * 登录类型
 */
public enum LoginType implements Serializable {
    TYPE_NONE(-1, -1),
    TYPE_QUICK_LOGIN(0, -1),
    TYPE_COMMON_PLATFORM_LOGIN(1, -1),
    /**
     * TYPE_LILITH_LOGIN and TYPE_EMAIL_LOGIN both use the pair (1, 0). Because parseValue scans in
     * declaration order, it returns TYPE_LILITH_LOGIN for that pair.
     */
    TYPE_LILITH_LOGIN(1, 0),
    TYPE_MOBILE_LOGIN(1, 1), // 手机号登录
    TYPE_EMAIL_LOGIN(1, 0),
    TYPE_FACEBOOK_LOGIN(2, -1),
    TYPE_GOOGLE_PLUS_OR_GAMES_LOGIN(4, -1),
    TYPE_WECHAT_LOGIN(5, -1),
    TYPE_WEIBO_LOGIN(13, -1),
    TYPE_QQ_LOGIN(6, -1),
    TYPE_AUTO_LOGIN(7, -1),
    TYPE_VK_LOGIN(8, -1),
    TYPE_GOOGLE_LOGIN(9, -1),
    TYPE_LINE_LOGIN(10, -1),
    TYPE_TWITTER_LOGIN(11, -1)
    ;

    public int loginType;
    public int authType;

    LoginType(int loginType, int authType) {
        this.loginType = loginType;
        this.authType = authType;
    }

    /**
     * Returns the first constant whose two codes both match, or null when none does. For example,
     * (2, -1) gives TYPE_FACEBOOK_LOGIN, while (2, 0) gives null.
     */
    public static LoginType parseValue(int value, int authType) {
        LoginType[] typeValues = LoginType.values();
        if (typeValues == null) {
            return null;
        }

        for (LoginType typeItem : typeValues) {
            if (typeItem.getLoginType() == value && typeItem.getAuthType() == authType) {
                return typeItem;
            }
        }

        return null;
    }

    public int getLoginType() {
        return this.loginType;
    }

    /**
     * True for the four constants with loginType 1, whatever their authType.
     */
    public boolean isPlatformLogin() {
        return this.loginType == 1;
    }

    public int getAuthType() {
        return this.authType;
    }
}
