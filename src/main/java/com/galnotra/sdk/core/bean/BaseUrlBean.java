/*
 * Gson model for two base address strings read from the diagnose and sdk keys; either stays null
 * when its key is absent, and nothing here checks their form.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseUrlBean implements Serializable {

    /**
     * 对用户设置诊断的基础地址
     */
    @SerializedName("diagnose")
    private String diagnose;

    /**
     * sdk或基础业务相关接口基础地址
     */
    @SerializedName("sdk")
    private String sdk;

    public String getDiagnose() {
        return diagnose;
    }


    public String getSdk() {
        return sdk;
    }

    public void setDiagnose(String diagnose) {
        this.diagnose = diagnose;
    }


    public void setSdk(String sdk) {
        this.sdk = sdk;
    }
}
