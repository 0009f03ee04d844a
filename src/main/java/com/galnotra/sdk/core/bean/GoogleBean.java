/*
 * A single "client_id" value filled by Gson and returned unchanged, or null when the JSON omits
 * it.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Google sign-in settings of the park way config ("google"). Fields missing from the JSON stay
 * unset.
 */
public class GoogleBean implements Serializable {

    @SerializedName("client_id")
    private String clientId;

    public String getClientId() {
        return clientId;
    }
}
