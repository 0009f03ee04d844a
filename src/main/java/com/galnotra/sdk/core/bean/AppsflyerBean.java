/*
 * A one-key holder that Gson fills from "dev_key". getDevKey returns null when that key was
 * absent.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * AppsFlyer settings of the park way config ("appsflyer"). Fields missing from the JSON stay
 * unset.
 */
public class AppsflyerBean implements Serializable {

    @SerializedName("dev_key")
    private String devKey;

    public String getDevKey() {
        return devKey;
    }
}
