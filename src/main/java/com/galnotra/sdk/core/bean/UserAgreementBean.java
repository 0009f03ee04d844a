/*
 * Holds three URL strings from the "user_agreement" configuration section, mapped by Gson from
 * their snake_case JSON keys.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserAgreementBean implements Serializable {

    /**
     * No defaults are set, so each getter returns null when its key is absent from the parsed
     * JSON.
     */
    @SerializedName(value = "privacy_url")
    private String privacyUrl;
    @SerializedName(value = "term_url")
    private String termUrl;
    @SerializedName(value = "user_rule_url")
    private String userRuleUrl;

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getTermUrl() {
        return termUrl;
    }

    public String getUserRuleUrl() {
        return userRuleUrl;
    }


    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public void setTermUrl(String termUrl) {
        this.termUrl = termUrl;
    }

    public void setUserRuleUrl(String userRuleUrl) {
        this.userRuleUrl = userRuleUrl;
    }
}
