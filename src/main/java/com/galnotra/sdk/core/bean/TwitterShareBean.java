/*
 * Gson maps "consumer_key" and "consumer_secret" onto the two fields. The getters return them as
 * parsed, so either can be null when its key is absent.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Twitter share credentials of the park way config ("twitter_share"). Fields missing from the JSON stay
 * unset.
 */
public class TwitterShareBean implements Serializable {

    @SerializedName("consumer_key")
    private String consumerKey;

    @SerializedName("consumer_secret")
    private String consumerSecret;

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }
}
