/*
 * Mutable bean for a third-party profile: fields start null and gender 0 until set, and any subset
 * may be filled.
 */
package com.galnotra.sdk.base.model;

import java.io.Serializable;

/**
 * A user's profile on a third-party platform (the Facebook user or one of their friends), handed
 * to the game in a Bundle under "ThirdPartyUserInfo". Gender is 1 male, 2 female, 0 unknown.
 */
public class ThirdPartyUserInfo implements Serializable {

    private String openId;
    /**
     * Serialized along with the rest whenever the object travels in a Bundle.
     */
    private String accessToken;
    private String name;
    private String email;
    private String avatarUrl;
    /**
     * A plain int; values other than 0, 1 and 2 are not rejected here.
     */
    private int gender;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    @Override
    public String toString() {
        // Leaves out accessToken, so the printed text does not contain it.
        return "ThirdPartyUserInfo{openId=" + openId + ", name=" + name + ", email=" + email
                + ", avatarUrl=" + avatarUrl + ", gender=" + gender + "}";
    }
}
