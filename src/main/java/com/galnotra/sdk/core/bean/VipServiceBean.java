/*
 * Gson reads "api" and "web" independently. Each getter returns its own value, or null if that key
 * is missing.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * VIP service addresses of the park way config ("vip_service"). Fields missing from the JSON stay
 * unset.
 */
public class VipServiceBean implements Serializable {

    @SerializedName("api")
    private String api;

    @SerializedName("web")
    private String web;

    public String getApi() {
        return api;
    }

    public String getWeb() {
        return web;
    }
}
