/*
 * Holds the single chat-page UI configuration, reusing GroupConfig with targetId left at 0.
 * fetchConfig loads it from the chat UI config endpoint, stores it, and announces it with
 * UPDATE_CHAT_UI_CONFIG. getConfig reads it back, and refresh is the same fetch with no callback.
 */
package sh.lilith.lilithchat.common.config;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiEndpoints;
import sh.lilith.lilithchat.common.message.Message2.MessageType;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.lib.cache.ResponseCallback;

public class UiConfigManager {

    public static final UiConfigManager getInstance() {
        return UiConfigManager.UiConfigHolder.instance;
    }

    /**
     * 获取聊天页面配置，成功后发送UPDATE_CHAT_UI_CONFIG事件
     */
    public void fetchConfig(final UiConfigCallback ccallback) {
        // The callback treats errCode 0 as success; on any other errCode the stored config is kept and the
        // callback receives null.
        ApiEndpoints.fetchChatUiConfig(false, new ResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, boolean isOffline, int expires, int errCode, String errMsg) {
                GroupConfigManager.GroupConfig config = null;
                if (errCode == 0) {
                    config = new GroupConfigManager.GroupConfig();
                    config.position1 = response.optString("position1");
                    config.position2 = response.optString("position2");
                    config.position3 = response.optString("position3");
                    config.position4 = response.optString("position4");
                    // Each success replaces the whole stored object; getConfig returns null until
                    // the first successful fetch.
                    UiConfigManager.this.config = config;

                    MessageQueue.getInstance().post(MessageType.UPDATE_CHAT_UI_CONFIG, config.toWritableMap());
                }

                if (ccallback != null) {
                    ccallback.onConfigLoaded(config);
                }
            }
        });
    }

    /**
     * Used when only the stored config and the posted message matter and no caller waits for the
     * result.
     */
    public void refresh() {
        fetchConfig(null);
    }

    public GroupConfigManager.GroupConfig getConfig() {
        return config;
    }

    public interface UiConfigCallback {
        void onConfigLoaded(GroupConfigManager.GroupConfig config);
    }

    private static class UiConfigHolder {
        private static final UiConfigManager instance = new UiConfigManager();
    }

    private GroupConfigManager.GroupConfig config;
}
