/*
 * Gson reads "app_invite_url" into the only field. The getter returns it unchanged, or null when
 * missing.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Facebook settings of the park way config ("facebook"). Fields missing from the JSON stay
 * unset.
 */
public class FacebookBean implements Serializable {

    @SerializedName("app_invite_url")
    private String appInviteUrl;

    public String getAppInviteUrl() {
        return appInviteUrl;
    }
}
