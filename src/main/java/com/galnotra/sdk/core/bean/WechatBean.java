/*
 * Holds only "app_id", filled by Gson, and returns null when the key is absent.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * WeChat settings of the park way config ("wechat"). Fields missing from the JSON stay
 * unset.
 */
public class WechatBean implements Serializable {

    @SerializedName("app_id")
    private String appId;

    public String getAppId() {
        return appId;
    }
}
