/*
 * Holds one SDK user's open id and access token for a single third-party login type. Every field
 * is final and set once by the constructor, with no null checks, and the class is Serializable so
 * it can be put into a Bundle or Intent.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.LoginType;

import java.io.Serializable;

/**
 * 第三方账号信息：某个 SDK 用户在一种第三方登录方式下的 open id 与凭证。
 */
public class ThirdPartyInfo implements Serializable {

    private final long appUid;
    private final LoginType loginType;
    private final String openId;
    private final String accessToken;

    public ThirdPartyInfo(long appUid, LoginType loginType, String openId, String accessToken) {
        this.appUid = appUid;
        this.loginType = loginType;
        this.openId = openId;
        this.accessToken = accessToken;
    }

    public long getAppUid() {
        return appUid;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
