/*
 * getEnvironment returns the string as parsed, with no check against expected values, and null if
 * the key is missing.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Environment info of the park way config ("meta_info"). environment is "prod" on the live config. Fields missing from the JSON stay
 * unset.
 */
public class MetaInfoBean implements Serializable {

    @SerializedName("environment")
    private String environment;

    public String getEnvironment() {
        return environment;
    }
}
