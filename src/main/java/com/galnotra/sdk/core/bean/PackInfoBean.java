/*
 * Gson model with channel_id and pack_name strings; each stays null when its key is absent, and
 * the setters store any value, null included, without checks.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PackInfoBean implements Serializable {


    /**
     * 渠道id
     */
    @SerializedName("channel_id")
    private String channelId;

    /**
     * 包名
     */
    @SerializedName("pack_name")
    private String packName;

    public String getChannelId() {
        return channelId;
    }

    public String getPackName() {
        return packName;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }
}
