/*
 * Carries three string values from the "twitter" configuration section, filled by Gson by key and
 * read back through plain getters.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TwitterLoginBean implements Serializable {

    /**
     * These strings have no initializer, so each getter returns null when its key is missing from
     * the JSON.
     */
    @SerializedName(value = "consumer_key")
    private String consumerKey;
    @SerializedName(value = "consumer_secret")
    private String consumerSecret;
    @SerializedName(value = "callback_url")
    private String callbackUrl;

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }
}
