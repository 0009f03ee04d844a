/*
 * Loads each group's UI configuration (four position strings) from the group basic-info endpoint
 * and keeps it in a map keyed by group id. Each successful load also posts an
 * UPDATE_GROUP_UI_CONFIG message carrying the config as a React map. Writes in the response
 * callback, single lookups and the array export all lock the manager instance, so they never see
 * the map mid-update. The nested holder class creates the single manager on first getInstance.
 */
package sh.lilith.lilithchat.common.config;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiEndpoints;
import sh.lilith.lilithchat.common.message.Message2.MessageType;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.lib.cache.ResponseCallback;
import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

/**
 * 群组UI配置
 */
public class GroupConfigManager {

    public static final GroupConfigManager getInstance() {
        return GroupConfigManager.GroupConfigHolder.instance;
    }


    /**
     * 获取群组UI配置，成功后缓存并发送UPDATE_GROUP_UI_CONFIG事件
     */
    public void fetchGroupConfig(final long groupId, final GroupConfigCallback callback) {
        ApiEndpoints.fetchGroupBasicInfo(groupId, false, new ResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, boolean isOffline, int expires, int errCode, String errMsg) {
                GroupConfig config = null;
                // Only errCode 0 stores and posts a config; otherwise the earlier cached entry stays
                // and the callback gets null.
                if (errCode == 0) {
                    config = new GroupConfig();
                    // optString yields an empty string for a missing key, so the positions are
                    // never null after a successful load.
                    config.position1 = response.optString("position1");
                    config.position2 = response.optString("position2");
                    config.position3 = response.optString("position3");
                    config.position4 = response.optString("position4");
                    config.targetId = groupId;

                    // Posting inside the same lock as the store keeps the order of UPDATE messages
                    // the same as the order of map updates.
                    synchronized (GroupConfigManager.this) {
                        // A later successful load for the same group replaces the earlier entry.
                        groupConfigs.put(groupId, config);
                        MessageQueue.getInstance().post(MessageType.UPDATE_GROUP_UI_CONFIG, config.toWritableMap());
                    }
                }

                if (callback != null) {
                    callback.onGroupConfigLoaded(config);
                }
            }
        });
    }

    /**
     * Returns null for a group that has not had a successful load.
     */
    public GroupConfig getGroupConfig(long targetId) {
        synchronized (this) {
            return groupConfigs.get(targetId);
        }
    }

    /**
     * Returns null when the factory yields no array; otherwise entries come in HashMap iteration
     * order, not load order.
     */
    public WritableArray toWritableArray() {
        WritableArray array = ReactMapFactory.createArray();
        if (array != null) {
            synchronized (this) {
                for (Long targetId : groupConfigs.keySet()) {
                    GroupConfig entry = groupConfigs.get(targetId);
                    if (entry != null) {
                        array.pushMap(entry.toWritableMap());
                    }
                }
            }
        }
        return array;
    }

    /**
     * UiConfigManager reuses this type, and there targetId stays 0.
     */
    public static class GroupConfig implements ReactConvertible {
        public String position1;
        public String position2;
        public String position3;
        public String position4;
        public long targetId;

        @Override
        public WritableMap toWritableMap() {
            WritableMap map = ReactMapFactory.createMap();
            // With no map from the factory, null is returned, and that null is what gets posted or
            // pushed by callers.
            if (map == null) {
                return null;
            }

            // WritableMap has no long setter, so the id travels as a double, which holds integers
            // exactly only up to 2^53.
            map.putDouble("targetId", targetId);
            map.putString("position1", position1);
            map.putString("position2", position2);
            map.putString("position3", position3);
            map.putString("position4", position4);

            return map;
        }
    }

    public interface GroupConfigCallback {
        void onGroupConfigLoaded(GroupConfig config);
    }

    /**
     * The JVM initializes this holder on first access, so the manager is built once, without
     * explicit locking.
     */
    private static class GroupConfigHolder {
        private static final GroupConfigManager instance = new GroupConfigManager();
    }

    private Map<Long, GroupConfig> groupConfigs = new HashMap<>();
}
