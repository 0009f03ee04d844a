/*
 * Synchronizes the local conversation list and the signed-in user's profile with the server.
 * fetchChatList posts the uid and turns the returned user, group and room lists into
 * ConversationMessage rows on a worker thread. It then prunes local rows the server no longer
 * reports, hides duplicate rows, and posts a list refresh. fetchUserInfo applies any cached
 * profile at once, requests a fresh one and retries every two minutes on failure. Its results go
 * to updateUserInfo, which copies fields onto the session's UserInfo2 and broadcasts
 * UPDATE_USER_INFO through MessageQueue.
 */
package sh.lilith.lilithchat.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiCallback;
import sh.lilith.lilithchat.common.api.ApiClient;
import sh.lilith.lilithchat.common.api.ApiEndpoints;
import sh.lilith.lilithchat.common.api.HttpResponseCache;
import sh.lilith.lilithchat.common.config.UiConfigManager;
import sh.lilith.lilithchat.common.db.ConversationMessageDb;
import sh.lilith.lilithchat.common.db.ConversationMessageFactory;
import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.common.util.SdkPrefs;
import sh.lilith.lilithchat.config.ConfigHolder;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.cache.ResponseCallback;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.pojo.BubbleConfig;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.GuildInfo;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.session.UserSession;

public class ConversationSync {
    /**
     * The HTTP call posts {"uid": userId}, and all parsing and database work happens later on a
     * worker thread inside the callback, so this method returns before anything changes.
     */
    public static void fetchChatList(final long userId) {
        JSONObject json = new JSONObject();
        try {
            // put only throws for a null key, so with this literal key the catch is not reached in
            // practice and the request is sent either way.
            json.put("uid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/whmp/user.getChatList", json.toString(), new ApiCallback() {
            @Override
            public void onResponse(final JSONObject json, int err, String msg) {
                // A failed call or an empty body changes nothing: no rows are touched and no
                // refresh message is posted.
                if (err != 0 || json == null) {
                    return;
                }

                // The list is rebuilt off the callback thread because buildConversation writes
                // each entry to the database.
                ThreadHelper.runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        List<ConversationMessage> conversationMessages = new ArrayList<>();
                        JSONArray userList = json.optJSONArray("user_list");
                        if (userList != null) {
                            for (int i = 0; i < userList.length(); ++i) {
                                JSONObject cur = userList.optJSONObject(i);
                                // User-list entries get conversation type 2, group-list entries
                                // type 1 and room-list entries type 4; the pruning below relies on
                                // these same numbers.
                                ConversationMessage msg = buildConversation(2, cur);
                                conversationMessages.add(msg);
                            }
                        }
                        JSONArray groupList = json.optJSONArray("group_list");
                        if (groupList != null) {
                            for (int i = 0; i < groupList.length(); ++i) {
                                JSONObject cur = groupList.optJSONObject(i);
                                ConversationMessage msg = buildConversation(1, cur);
                                conversationMessages.add(msg);
                            }
                        }
                        JSONArray roomList = json.optJSONArray("room_list");
                        if (roomList != null) {
                            for (int i = 0; i < roomList.length(); ++i) {
                                JSONObject cur = roomList.optJSONObject(i);
                                ConversationMessage msg = buildConversation(4, cur);
                                conversationMessages.add(msg);
                            }
                        }

                        // A non-empty server list is authoritative for types 1 and 4: a local type
                        // 1 or 4 row whose (type, senderId) pair the server did not return is
                        // deleted, while type 2 rows are never pruned here. Example: local rows
                        // [type1 id7, type2 id5, type2 id5] and a server list of [type1 id9]
                        // delete the id7 row and hide the second id5 row.
                        if (conversationMessages.size() > 0) {
                            // Read only after the loops above, which have already called
                            // activateMessage for every server entry.
                            List<ConversationMessage> dbConversations = ConversationMessageDb.getVisibleMessages();
                            List<ConversationMessage> removeConversations = new ArrayList<ConversationMessage>();
                            List<ConversationMessage> hideConversations = new ArrayList<ConversationMessage>();
                            List<ConversationMessage> dbFilteredConversations = new ArrayList<ConversationMessage>();
                            // The removal check and the duplicate check are independent, so one
                            // row can land in both removeConversations and hideConversations.
                            for (ConversationMessage msg : dbConversations) {
                                if (msg.msgType == 1 || msg.msgType == 4) {
                                    if (!containsMessage(msg, conversationMessages)) {
                                        removeConversations.add(msg);
                                    }
                                }
                                // Duplicate entries in db get hidden
                                if (!containsMessage(msg, dbFilteredConversations)) {
                                    dbFilteredConversations.add(msg);
                                } else {
                                    hideConversations.add(msg);
                                }
                            }
                            // Deletions and hides are only collected during the scan and are
                            // applied after it finishes.
                            for (ConversationMessage msg : removeConversations) {
                                ConversationMessageFactory.deleteMessage(msg);
                            }
                            for (ConversationMessage msg : hideConversations) {
                                ConversationMessageDb.hideConversation(msg);
                            }
                        } else if (ConfigHolder.getInstance().getFlagSwitch().isEnabled()) {
                            List<ConversationMessage> dbConversations2 = ConversationMessageDb.getVisibleMessages();
                            if (dbConversations2.size() > 0) {
                                for (ConversationMessage msg : dbConversations2) {
                                    if (msg.msgType == 1) {
                                        ConversationMessageDb.hideConversation(msg);
                                    }
                                }
                            }
                        }
                        // Posted on every successful response, even when no row changed, so
                        // listeners always re-read the list.
                        MessageQueue.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                    }
                });
            }
        });
    }

    /**
     * Asked for by JS: the chat list of the given id is loaded again from the server.
     */
    public static void loadChatMessage(long chatId) {
        // The id is sent as the request's uid, exactly like fetchChatList's userId parameter.
        fetchChatList(chatId);
    }

    /**
     * Matches on conversation type plus senderId only, ignoring name and content; the scan is
     * linear, so the nested use in fetchChatList grows quadratically with list size.
     */
    private static boolean containsMessage(ConversationMessage msg, List<ConversationMessage> conversationMessages) {
        for (ConversationMessage curMsg : conversationMessages) {
            if (curMsg.msgType == msg.msgType && curMsg.senderId == msg.senderId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing fields fall back to the opt defaults, e.g. an entry without "id" gets senderId 0.
     * activeTimestamp is the local time of the sync, not a server time.
     */
    private static ConversationMessage buildConversation(int conversationType, JSONObject json) {
        ConversationMessage cm = new ConversationMessage();
        cm.msgType = conversationType;
        cm.subType = json.optInt("group_sub_type");
        cm.senderId = json.optLong("id");
        cm.senderName =  json.optString("name");
        cm.avatarUrl = json.optString("avatar");
        cm.contentType = 1;
        cm.content = json.optString("content");
        cm.activeTimestamp = System.currentTimeMillis();
        // isSticky is set only while the flag switch is on (true for type 1, false otherwise);
        // with the switch off the new object's own value is kept.
        if (ConfigHolder.getInstance().getFlagSwitch().isEnabled()) {
            cm.isSticky = cm.msgType == 1 ? true : false;
        }
        // Each entry goes to activateMessage as it is built, so the database has it before
        // fetchChatList reads the visible rows.
        ConversationMessageDb.activateMessage(cm);
        return cm;
    }

    /**
     * The cached profile is applied synchronously on the caller's thread first, so the UI can
     * update before the network answers; a fresh response later overwrites it.
     */
    public static void fetchUserInfo(final long userId) {
        JSONObject cacheJson = HttpResponseCache.getInstance().get(ApiEndpoints.USER_BASIC_INFO, userId);
        if (cacheJson != null) {
            updateUserInfo(cacheJson);
        }

        ApiEndpoints.requestUserInfo(userId, true, true, new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(final JSONObject json, boolean isCache, int cacheType, int err, String errMsg) {
                if (err != 0 || json == null) {
                    // fetch failed, do a retry after 2min
                    ThreadHelper.schedule(2 * 60 * 1000, new Runnable() {
                        @Override
                        public void run() {
                            UserInfo2 user = UserSession.getInstance().getUser();
                            // The retry uses the session's current uid, not the userId argument,
                            // and is skipped when no user is loaded or the uid is not positive.
                            // Each failed retry schedules another, so attempts repeat every two
                            // minutes until one succeeds or no user is loaded.
                            if (user != null && user.uid > 0) {
                                fetchUserInfo(user.uid);
                            }
                        }
                    });
                    return;
                }
                // Successful results are applied on a background executor, not on the callback
                // thread.
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateUserInfo(json);
                    }
                });
            }
        });

        // Runs right after the request is issued, without waiting for its result.
        UiConfigManager.getInstance().refresh();
    }

    /**
     * Mutates the session's UserInfo2 in place and does nothing when no user is loaded. Plain
     * fields are always overwritten, so a missing key resets them to the opt defaults. Bubble
     * configs, guild, badge and sub-titles are replaced only when their keys are present and
     * otherwise keep their old values.
     */
    public static void updateUserInfo(JSONObject json) {
        UserInfo2 user = UserSession.getInstance().getUser();
        if (user == null) {
            return;
        }
        user.nickname = json.optString("nickname");
        user.avatarUrl = json.optString("avatar_url");
        // The server value is in seconds and is stored in milliseconds; without it the current
        // time in seconds is used. Example: last_fetch_time 1234 gives lastTimeStamp 1234000.
        user.lastTimeStamp = 1000 * json.optLong("last_fetch_time",
                System.currentTimeMillis() / 1000);
        user.gameExtra = json.optString("game_extra");
        user.emblem = json.optString("emblem");
        JSONObject bubbleConfigsJson = json.optJSONObject("bubble_configs");
        if (bubbleConfigsJson != null) {
            BubbleConfig bubbleConfigs = new BubbleConfig();
            bubbleConfigs.leftNormal = BubbleConfig.parse(bubbleConfigsJson.optJSONObject("left_normal"));
            bubbleConfigs.leftPressed = BubbleConfig.parse(bubbleConfigsJson.optJSONObject("left_pressed"));
            bubbleConfigs.rightNormal = BubbleConfig.parse(bubbleConfigsJson.optJSONObject("right_normal"));
            bubbleConfigs.rightPressed = BubbleConfig.parse(bubbleConfigsJson.optJSONObject("right_pressed"));
            UserSession.getInstance().getUser().bubbleConfigs = bubbleConfigs;
        }
        user.vipLevel = json.optInt("vip_level");
        JSONObject guildJson = json.optJSONObject("guild");
        if (guildJson != null) {
            user.guild = new GuildInfo(guildJson);
        }
        user.avatarFrameUrl = json.optString("avatar_frame_url");
        JSONObject kingdomJson = json.optJSONObject("kingdom");
        if (kingdomJson != null) {
            user.badgeUrl = kingdomJson.optString("avatar_url");
        }
        JSONArray subTitleArray = json.optJSONArray("sub_title_list");
        if (subTitleArray != null) {
            // Stored as the array's JSON text, not as parsed items.
            user.subTitleList = subTitleArray.toString();
        }
        Context ctx = LilithChatInternal.getAppContext();
        if (ctx != null) {
            // Text size comes from local preferences with default 1, and is only refreshed when
            // the app context is available.
            user.textSize = SdkPrefs.getPrefs(ctx).getInt("llc_text_size", 1);
        }
        // The session's own UserInfo2 object is broadcast, so listeners receive the mutated
        // instance itself.
        MessageQueue.getInstance().post(Message2.MessageType.UPDATE_USER_INFO, user);
    }
}
