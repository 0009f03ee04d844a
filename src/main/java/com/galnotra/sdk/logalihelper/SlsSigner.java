/*
 * Builds a request signature for a token service and holds that service's URL in a lazily created
 * singleton. buildSignature joins its parameters in a fixed key order with one of two embedded
 * keys, URL-encodes the whole string, then Base64-encodes it. setTokenUrl must run first, or
 * getTokenUrl returns an empty string.
 */
package com.galnotra.sdk.logalihelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SlsSigner {

    private static final char[] primaryKey = { 'P', 'R', 'I', 'M', 'A', 'R', 'Y', '_', 'K', 'E', 'Y' };
    private static final char[] secondaryKey = { 'S', 'E', 'C', 'O', 'N', 'D', 'A', 'R', 'Y', '_', 'K', 'E', 'Y' };

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * constructed object.
     */
    private static volatile SlsSigner instance = null;
    private String tokenUrl = "";

    private SlsSigner() {
    }

    public static SlsSigner getInstance() {
        if(instance == null) {
            synchronized (SlsSigner.class) {
                if(instance == null) {
                    instance = new SlsSigner();
                }
            }
        }
        return instance;
    }
    /***
     *@param appId        应用id
     *@param channelId    渠道id
     *@param lang         语言
     *@param nonceStr     随机字符串
     *@param osType       操作系统类型
     *@param versions     版本
     *@param isOverseas   是否海外, 为 true 时使用 primaryKey, 否则使用 secondaryKey
     */
    public String buildSignature(String appId, String channelId, String lang, String nonceStr, String osType, String versions, boolean isOverseas) {
        String mKey;
        // isOverseas chooses which embedded char array becomes the key text appended last.
        if (isOverseas) {
            mKey = new String(primaryKey);
        } else {
            mKey = new String(secondaryKey);
        }
        // Field names and their order are fixed, and a null argument is appended as the literal
        // text "null".
        StringBuffer plaintext = new StringBuffer()
                .append("app_id=").append(appId)
                .append("&channel_id=").append(channelId)
                .append("&lang=").append(lang)
                .append("&nonce_str=").append(nonceStr)
                .append("&os_type=").append(osType)
                .append("&version=").append(versions)
                .append("&key=").append(mKey);
        String encodePlaintext = "";
        try {
            // The whole string is encoded, including its = and & separators; for example,
            // "app_id=1&" becomes "app_id%3D1%26". If encoding throws, the empty string is what
            // gets Base64-encoded.
            encodePlaintext = URLEncoder.encode(plaintext.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // URLEncoder output is plain ASCII, so the default charset used by getBytes does not
        // change the bytes.
        String base64Encode = Base64Encoder.encode(encodePlaintext.getBytes());
        return base64Encode;
    }

    public void setTokenUrl(String tokenUrl) {
        if (tokenUrl.contains("https://") || tokenUrl.contains("http://")) {
            this.tokenUrl = tokenUrl + "/api/sdk/sls/token";
        } else {
            this.tokenUrl = "https://" + tokenUrl + "/api/sdk/sls/token";
        }
    }

    public String getTokenUrl() {
        return this.tokenUrl;
    }
}
