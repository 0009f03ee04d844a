/*
 * Combines a server-issued identity (uid, token, login type) with state set after login: name, the
 * charge flag and the device limit. The four-argument constructor also seeds userInfo with the
 * login type as a bound type. Serializing the object carries userInfo with it.
 */
package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.constant.LoginType;

import java.io.Serializable;
import java.util.Map;

/**
 * A logged-in account: the app uid and app token the server issued, the way it logged in, and the
 * account details in {@link #userInfo}. Travels in Bundles and Intents, so it is Serializable.
 */
public class User implements Serializable {

    /**
     * Starts non-null, but it is public, so callers can replace it; toString prints whatever it
     * holds.
     */
    public UserInfo userInfo = new UserInfo();

    /**
     * Set only by the constructors, so the uid and login type stay fixed for this object, while
     * the token can be replaced through setAppToken.
     */
    private long appUid;
    private String appToken;
    private LoginType loginType;
    private String name;
    // Users start as safe; the server's charge_limit block can mark them unsafe (no payment).
    private boolean safe = true;
    private int limitDeviceCount;

    public User(long appUid, String appToken, LoginType loginType) {
        this.appUid = appUid;
        this.appToken = appToken;
        this.loginType = loginType;
    }

    /**
     * loginExtra describes the login type's own binding (e.g. "bound_id"), so the type is recorded
     * as bound with it.
     */
    public User(long appUid, String appToken, LoginType loginType, Map<String, String> loginExtra) {
        this(appUid, appToken, loginType);
        // A null login type skips the binding and userInfo stays with no bound types; otherwise
        // loginExtra is copied, e.g. {"bound_id":"42"} is stored under the login type.
        if (loginType != null) {
            userInfo.addBoundLoginType(loginType, loginExtra);
        }
    }

    public long getAppUid() {
        return appUid;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSafe() {
        return safe;
    }

    public void setSafe(boolean safe) {
        this.safe = safe;
    }

    public int getLimitDeviceCount() {
        return limitDeviceCount;
    }

    public void setLimitDeviceCount(int limitDeviceCount) {
        this.limitDeviceCount = limitDeviceCount;
    }

    @Override
    public String toString() {
        // Leaves out appToken.
        return "User{appUid=" + appUid + ", name=" + name + ", loginType=" + loginType
                + ", safe=" + safe + ", limitDeviceCount=" + limitDeviceCount + ", userInfo=" + userInfo + "}";
    }
}
