/*
 * Registers each cached API under its path in a shared map and routes every request through
 * HttpResponseCache.load with the endpoint, two refresh flags and positional arguments. Arguments
 * go in the same order as the parameter names given at registration, e.g. PERSONAL_PAGE_BASIC
 * takes uid, then target_uid. Endpoints can also be added at run time by key, after which the
 * string overloads find them. An unknown key yields null, and those overloads then do nothing.
 */
package sh.lilith.lilithchat.common.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import sh.lilith.lilithchat.lib.cache.ApiEndpoint;
import sh.lilith.lilithchat.lib.cache.ResponseCallback;

/**
 * The cached chat APIs. Each endpoint is known by its path (the key callers use), keeps its
 * answers for a while and names the arguments it sends. The request methods load through the
 * response cache: forceRefresh skips a fresh cached answer, refreshOnExpired reloads an expired
 * one. Several methods are the same call under the names different callers use.
 */
public final class ApiEndpoints {

    /**
     * Declared before the constants below so it exists when their static initializers call
     * register; moved after them, it would still be null during that setup.
     */
    private static final Map<String, ApiEndpoint> endpoints = new HashMap<>();

    /**
     * Registering a path twice replaces the earlier endpoint, so later lookups see only the
     * newest; the lock keeps run-time registrations from racing with lookups.
     */
    private static ApiEndpoint register(String path, int cacheSeconds, String... params) {
        ApiEndpoint endpoint = new ApiEndpoint(path, cacheSeconds, params);
        synchronized (endpoints) {
            endpoints.put(path, endpoint);
        }
        return endpoint;
    }

    /**
     * Cache times are in seconds: 3600 is an hour, 600 ten minutes, 300 five minutes.
     */
    public static final ApiEndpoint USER_BASIC_INFO = register("/whmp/user.basicInfo", 3600, "uid");
    public static final ApiEndpoint MULTI_BASIC_INFO = register("/whmp/multiinfo.basicInfo", 3600, "guid_list", "channel_id_list", "uid_list");
    public static final ApiEndpoint FRIEND_LIST = register("/whmp/friend.list", 300, "uid");
    public static final ApiEndpoint BLACKLIST = register("/whmp/blacklist.list", 300, "uid");
    public static final ApiEndpoint BLACKLIST_IS_ADDED = register("/whmp/blacklist.isAdded", 300, "uid", "target_uid");
    public static final ApiEndpoint GROUP_INFO = register("/whmp/group.basicInfo", 600, "group_id");
    public static final ApiEndpoint GROUP_MEMBER_INFO = register("/whmp/group.memberInfo", 600, "group_id", "uid");
    public static final ApiEndpoint CHANNEL_INFO = register("/whmp/channel.info", 600, "channel_id");
    public static final ApiEndpoint CHANNEL_MEM_SETTING_LIST = register("/whmp/channel.memSettingList", 300, "channel_id", "uid");
    public static final ApiEndpoint CHANNEL_SETTING_LIST = register("/whmp/channel.settingList", 600, "channel_id");
    /**
     * The chat list and the official feed keep answers for only a minute.
     */
    public static final ApiEndpoint CHAT_LIST = register("/whmp/user.getChatList", 60, "uid");
    public static final ApiEndpoint USER_CONFIG = register("/whmp/user.getConfig", 600, "uid");
    public static final ApiEndpoint ROOM_CONFIG = register("/whmp/atall.config", 600, "uid");
    /**
     * Registered without parameter names, so fetchChatUiConfig passes no arguments.
     */
    public static final ApiEndpoint CHAT_UI_CONFIG = register("/whmp/config.get", 600);
    public static final ApiEndpoint PERSONAL_PAGE_BASIC = register("/whmp/personalPage.basicInfo", 300, "uid", "target_uid");
    public static final ApiEndpoint PERSONAL_PAGE_ROC = register("/whmp/user.personalPageRoc", 300, "uid", "target_uid");
    public static final ApiEndpoint FRIEND_SETTING = register("/whmp/user.friendSetting", 300, "uid", "friend_uid");
    public static final ApiEndpoint OFFICIAL_FEED = register("/whmp/official.feed", 60, "uid", "direction", "since_id", "auto_read");
    public static final ApiEndpoint OFFICIAL_INFO = register("/whmp/misc.paBasicInfo", 3600, "pa_id");
    public static final ApiEndpoint OFFICIAL_SETTING = register("/whmp/official.getSetting", 300, "channel_id", "uid");

    private ApiEndpoints() {
    }

    /**
     * Synchronized because registerEndpoint may add entries from any thread; returns null for an
     * unknown key.
     */
    public static ApiEndpoint findEndpoint(String key) {
        synchronized (endpoints) {
            return endpoints.get(key);
        }
    }

    /**
     * Takes minutes and stores seconds, e.g. 10 minutes becomes 600; null tags register an
     * endpoint with no parameters.
     */
    public static void registerEndpoint(String key, int cacheMinutes, String[] tags) {
        register(key, cacheMinutes * 60, tags == null ? new String[0] : tags);
    }

    /** Drops the cached answer of the endpoint for these arguments and asks the server, caching its answer. */
    public static void sendRequestByKey(ApiEndpoint endpoint, Object... tags) {
        // An unknown endpoint is ignored.
        if (endpoint != null) {
            // The reload that follows passes forceRefresh with no callback, so it only refreshes
            // the cache for later readers.
            HttpResponseCache.getCache().remove(endpoint.buildKey(tags), true);
            load(endpoint, true, false, null, tags);
        }
    }

    public static void sendRequestByKey(String key, Object... tags) {
        sendRequestByKey(findEndpoint(key), tags);
    }

    /** Stores body as the cached answer of the endpoint for these arguments. */
    public static void sendRequestByKeyWithBody(ApiEndpoint endpoint, JSONObject body, Object... tags) {
        // Nothing is stored for an unknown endpoint or a null body; the entry gets the endpoint's
        // own cache time.
        if (endpoint != null && body != null)
            HttpResponseCache.getCache().storeEntry(endpoint.buildKey(tags), body, endpoint.getCacheSeconds(), true);
    }

    public static void sendRequestByKeyWithBody(String key, JSONObject body, Object... tags) {
        sendRequestByKeyWithBody(findEndpoint(key), body, tags);
    }

    private static void load(ApiEndpoint endpoint, boolean forceRefresh, boolean refreshOnExpired, ResponseCallback<JSONObject> callback, Object... args) {
        // Every request method funnels here, so all cached calls share the same load settings
        // apart from the two flags.
        HttpResponseCache.getCache().load(endpoint, forceRefresh, refreshOnExpired, true, callback, args);
    }

    // ---- users ----

    public static void requestUserBasicInfoById(long uid, boolean forceRefresh, boolean refreshOnExpired, ResponseCallback<JSONObject> callback) {
        // uid is the only argument, matching the single "uid" name of USER_BASIC_INFO.
        load(USER_BASIC_INFO, forceRefresh, refreshOnExpired, callback, uid);
    }

    /**
     * fetchUserBasicInfo, requestUserInfo and requestUserProfile are all the same call as
     * requestUserBasicInfoById.
     */
    public static void fetchUserBasicInfo(long uid, boolean forceRefresh, boolean refreshOnExpired, ResponseCallback<JSONObject> callback) {
        requestUserBasicInfoById(uid, forceRefresh, refreshOnExpired, callback);
    }

    public static void requestUserInfo(long uid, boolean forceRefresh, boolean refreshOnExpired, ResponseCallback<JSONObject> callback) {
        requestUserBasicInfoById(uid, forceRefresh, refreshOnExpired, callback);
    }

    public static void requestUserProfile(long uid, boolean forceRefresh, boolean refreshOnExpired, ResponseCallback<JSONObject> callback) {
        requestUserBasicInfoById(uid, forceRefresh, refreshOnExpired, callback);
    }

    public static void requestUserBasicInfo(JSONArray guids, JSONArray channelIds, JSONArray uids, boolean forceRefresh, boolean refreshOnExpired, ResponseCallback<JSONObject> callback) {
        // The three lists go in registration order: guids, channel ids, uids.
        load(MULTI_BASIC_INFO, forceRefresh, refreshOnExpired, callback, guids, channelIds, uids);
    }

    public static void fetchMultiBasicInfo(JSONArray guids, JSONArray channelIds, JSONArray uids, boolean forceRefresh, boolean refreshOnExpired, ResponseCallback<JSONObject> callback) {
        requestUserBasicInfo(guids, channelIds, uids, forceRefresh, refreshOnExpired, callback);
    }

    public static void fetchUserConfig(long uid, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        // Most methods from here on fix refreshOnExpired to true, so an expired answer is always
        // reloaded and only forceRefresh is the caller's choice.
        load(USER_CONFIG, forceRefresh, true, callback, uid);
    }

    public static void requestRoomConfig(long uid, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        load(ROOM_CONFIG, forceRefresh, true, callback, uid);
    }

    public static void fetchChatList(long uid, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        load(CHAT_LIST, forceRefresh, true, callback, uid);
    }

    public static void fetchPersonalPageBasic(long uid, long targetUid, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        load(PERSONAL_PAGE_BASIC, forceRefresh, true, callback, uid, targetUid);
    }

    public static void fetchPersonalPageRoc(long uid, long targetUid, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        load(PERSONAL_PAGE_ROC, forceRefresh, true, callback, uid, targetUid);
    }

    public static void fetchFriendSetting(long uid, long friendUid, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        load(FRIEND_SETTING, forceRefresh, true, callback, uid, friendUid);
    }

    // ---- friends and blacklist ----

    public static void requestFriendList(long uid, boolean forceRefresh, boolean refreshOnExpired, ResponseCallback<JSONObject> callback) {
        load(FRIEND_LIST, forceRefresh, refreshOnExpired, callback, uid);
    }

    /**
     * fetchContactList is the same call as requestFriendList.
     */
    public static void fetchContactList(long uid, boolean forceRefresh, boolean refreshOnExpired, ResponseCallback<JSONObject> callback) {
        requestFriendList(uid, forceRefresh, refreshOnExpired, callback);
    }

    public static void fetchBlacklist(long uid, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        load(BLACKLIST, forceRefresh, true, callback, uid);
    }

    public static void fetchBlacklistIsAdded(long uid, long targetUid, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        load(BLACKLIST_IS_ADDED, forceRefresh, true, callback, uid, targetUid);
    }

    // ---- groups and channels ----

    public static void fetchGroupBasicInfo(long groupId, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        load(GROUP_INFO, forceRefresh, true, callback, groupId);
    }

    public static void requestGroupInfo(long groupId, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        // The same call as fetchGroupBasicInfo.
        fetchGroupBasicInfo(groupId, forceRefresh, callback);
    }

    public static void fetchGroupMemberInfo(long groupId, long uid, boolean forceRefresh, boolean refreshOnExpired, ResponseCallback<JSONObject> callback) {
        // Unlike the other group calls, this one lets the caller choose refreshOnExpired.
        load(GROUP_MEMBER_INFO, forceRefresh, refreshOnExpired, callback, groupId, uid);
    }

    public static void fetchChannelInfo(long channelId, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        load(CHANNEL_INFO, forceRefresh, true, callback, channelId);
    }

    public static void requestGroupMembers(long groupId, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        fetchChannelInfo(groupId, forceRefresh, callback);
    }

    public static void fetchChannelMemSettingList(long channelId, long uid, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        load(CHANNEL_MEM_SETTING_LIST, forceRefresh, true, callback, channelId, uid);
    }

    public static void fetchGroupConfig(long channelId, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        load(CHANNEL_SETTING_LIST, forceRefresh, true, callback, channelId);
    }

    public static void fetchChatUiConfig(boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        // No arguments follow the callback, since CHAT_UI_CONFIG has no parameter names.
        load(CHAT_UI_CONFIG, forceRefresh, true, callback);
    }

    public static void fetchConfigInfoUI(boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        // The same call as fetchChatUiConfig.
        fetchChatUiConfig(forceRefresh, callback);
    }

    // ---- official informs ----

    /** autoRead goes out only when set, so the usual answer shares its cache key with the one stored by polling. */
    public static void requestOfficialInformList(long uid, int direction, String sinceId, boolean autoRead, ResponseCallback<JSONObject> callback) {
        // Both branches force a reload whatever the cache holds; with autoRead, the extra 1 fills
        // the auto_read parameter, e.g. uid, direction, sinceId, 1.
        if (autoRead)
            load(OFFICIAL_FEED, true, true, callback, uid, direction, sinceId, 1);
        else
            load(OFFICIAL_FEED, true, true, callback, uid, direction, sinceId);
    }

    public static void fetchOfficialInformInfo(int id, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        // The int id fills the single pa_id parameter.
        load(OFFICIAL_INFO, forceRefresh, true, callback, id);
    }

    public static void fetchOfficialInformSetting(long channelId, long uid, boolean forceRefresh, ResponseCallback<JSONObject> callback) {
        // Argument order is channel_id, then uid, the reverse of the user-first calls above.
        load(OFFICIAL_SETTING, forceRefresh, true, callback, channelId, uid);
    }
}
