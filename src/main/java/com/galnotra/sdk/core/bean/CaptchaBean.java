/*
 * Holds a single value, read from "app_id" by Gson. getAppId gives null if the JSON lacked it.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Captcha settings of the park way config ("captcha"). Fields missing from the JSON stay
 * unset.
 */
public class CaptchaBean implements Serializable {

    @SerializedName("app_id")
    private String appId;

    public String getAppId() {
        return appId;
    }
}
