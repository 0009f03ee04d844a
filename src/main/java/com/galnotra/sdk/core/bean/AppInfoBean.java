/*
 * Gson model whose two string fields are filled from the app_id and game_id keys named in their
 * SerializedName annotations; a missing key leaves its field null.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppInfoBean implements Serializable {
    /**
     * 应用id
     */
    @SerializedName("app_id")
    private String appId;
    /**
     * 游戏id
     */
    @SerializedName("game_id")
    private String gameId;

    public String getAppId() {
        return appId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

}
