/*
 * Gson reads "qq_app_id" as is. getQqAppId returns it unchanged, so any prefix is not stripped
 * here.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * QQ settings of the park way config ("qq"). The id may carry a "tencent" prefix. Fields missing from the JSON stay
 * unset.
 */
public class QqBean implements Serializable {

    @SerializedName("qq_app_id")
    private String qqAppId;

    public String getQqAppId() {
        return qqAppId;
    }
}
