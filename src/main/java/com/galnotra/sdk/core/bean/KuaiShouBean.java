/*
 * Gson fills "name" and "app_id" independently, so either one can be null while the other is set.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Kuaishou settings of the park way config ("kuaishou"). Fields missing from the JSON stay
 * unset.
 */
public class KuaiShouBean implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("app_id")
    private String appId;

    public String getName() {
        return name;
    }

    public String getAppId() {
        return appId;
    }
}
