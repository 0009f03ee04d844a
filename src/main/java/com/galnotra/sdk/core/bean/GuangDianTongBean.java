/*
 * Gson maps "app_id" and "app_key" onto the two fields. Each getter returns its value as parsed,
 * and null for an absent key.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * GDT settings of the park way config ("guang_dian_tong"). Fields missing from the JSON stay
 * unset.
 */
public class GuangDianTongBean implements Serializable {

    @SerializedName("app_id")
    private String appId;

    @SerializedName("app_key")
    private String appKey;

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }
}
