/*
 * Collects the string keys for SDK configuration entries as constants, so all code that names an
 * entry shares one identifier. The class is final and holds no state and no methods.
 */
package com.galnotra.sdk;

/**
 * sdk 配置项 key 常量
 */
public final class ConfigKeys {
    public static final String HOST = "lilith_host";
    public static final String CAPTCHA_ID = "lilith_captcha_id";
    public static final String PACK_NAME = "lilith_pack_name";
    public static final String APP_ID = "lilith_app_id";
    public static final String GAME_ID = "lilith_game_id";
    public static final String VIP_VIEW_API = "lilith_sdk_vip_view_api";
    public static final String VIP_VIEW_URL = "lilith_sdk_vip_view_url";
    public static final String CHANNEL_ID = "lilith_channel_id";
    public static final String WEIBO_REDIRECT_URL = "lilith_sdk_weibo_redirect_url";
    public static final String WECHAT_APP_ID = "lilith_sdk_wechat_app_id";
}
