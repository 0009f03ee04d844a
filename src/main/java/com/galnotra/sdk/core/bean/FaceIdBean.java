/*
 * Both values come from Gson through @SerializedName and are returned exactly as stored, or null
 * when their key is absent.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Face verification settings of the park way config ("face_id"). Fields missing from the JSON stay
 * unset.
 */
public class FaceIdBean implements Serializable {

    @SerializedName("open_api_appid")
    private String openApiAppid;

    @SerializedName("license")
    private String license;

    public String getOpenApiAppid() {
        return openApiAppid;
    }

    public String getLicense() {
        return license;
    }
}
