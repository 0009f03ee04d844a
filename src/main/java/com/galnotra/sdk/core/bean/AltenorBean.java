/*
 * Gson maps the JSON keys app_id, secret, token and email onto the four fields by reflection. The
 * class exposes only getters, so after parsing the values are read-only to callers, and absent
 * keys read as null.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Customer support kit settings of the park way config ("altenor"). Fields missing from the JSON stay
 * unset.
 */
public class AltenorBean implements Serializable {

    @SerializedName("app_id")
    private String appId;

    @SerializedName("secret")
    private String secret;

    @SerializedName("token")
    private String token;

    @SerializedName("email")
    private String email;

    public String getAppId() {
        return appId;
    }

    public String getSecret() {
        return secret;
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }
}
