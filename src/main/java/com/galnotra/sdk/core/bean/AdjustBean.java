/*
 * Gson fills the two private fields through their @SerializedName keys. There are no setters, so
 * other code only reads them through the getters.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Adjust settings of the park way config ("adjust"). Fields missing from the JSON stay
 * unset.
 */
public class AdjustBean implements Serializable {

    @SerializedName("app_token")
    private String appToken;

    @SerializedName("app_secret")
    private String appSecret;

    public String getAppToken() {
        return appToken;
    }

    public String getAppSecret() {
        return appSecret;
    }
}
