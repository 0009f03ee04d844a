/*
 * Gson maps "app_key" and "redirect_url" onto the fields. The getters return them unchanged, or
 * null for a missing key.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Weibo settings of the park way config ("weibo"). Fields missing from the JSON stay
 * unset.
 */
public class WeiboBean implements Serializable {

    @SerializedName("app_key")
    private String appKey;

    @SerializedName("redirect_url")
    private String redirectUrl;

    public String getAppKey() {
        return appKey;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
