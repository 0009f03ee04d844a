/*
 * A single "app_id" value filled by Gson, returned unchanged or as null when missing.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Toutiao settings of the park way config ("toutiao"). Fields missing from the JSON stay
 * unset.
 */
public class ToutiaoBean implements Serializable {

    @SerializedName("app_id")
    private String appId;

    public String getAppId() {
        return appId;
    }
}
