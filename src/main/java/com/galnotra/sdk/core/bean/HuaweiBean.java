/*
 * Holds only "abroad_app_id", filled by Gson. The getter returns null when the key is absent.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Huawei settings of the park way config ("huawei"). Fields missing from the JSON stay
 * unset.
 */
public class HuaweiBean implements Serializable {

    @SerializedName("abroad_app_id")
    private String abroadAppId;

    public String getAbroadAppId() {
        return abroadAppId;
    }
}
