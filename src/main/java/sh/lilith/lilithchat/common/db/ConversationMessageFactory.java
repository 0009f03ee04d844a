/*
 * Builds ConversationMessage rows for one-to-one, group and multi-user chats from a MessageInfo
 * plus optional profile and settings JSON, asks the server for channel info on a batch of
 * conversations, and removes a conversation together with its stored images. The three builders
 * share copyMessageFields, which copies identity and content, derives the unread count and read
 * position, and treats the conversation ChatMessageBroker reports as active as fully read. Each
 * builder then fills the name and avatar from its own JSON shape, sets the receive-message setting
 * and the sticky flag, and stamps activeTimestamp with the current time.
 */
package sh.lilith.lilithchat.common.db;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiCallback;
import sh.lilith.lilithchat.common.api.ApiClient;
import sh.lilith.lilithchat.common.avatar2.AvatarUrls;
import sh.lilith.lilithchat.config.ConfigHolder;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.storage.ChatStorage;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.util.ClipboardUtils;
import sh.lilith.lilithchat.pojo.ChatImage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.MessageInfo;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.session.UserSession;

public class ConversationMessageFactory {
    /**
     * Receives the server's channel list and UI config, or two nulls when the request fails or the
     * response lacks either key.
     */
    public interface ChannelInfoCallback {
        void onChannelInfo(JSONArray channelInfoList, JSONObject configInfo);
    }

    /**
     * Does nothing for null; otherwise all cleanup runs in the Runnable passed to
     * ThreadHelper.execute, so this method returns before any row or file is touched.
     */
    public static void deleteMessage(final ConversationMessage msg) {
        if (msg == null) return;
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ConversationMessageDb.hideConversation(msg);
                // The session is both deleted and cleared under the same (msgType, senderId) key,
                // the same pair every other step here uses to find the conversation.
                ChatStorage.getInstance().deleteSession(ConversationKey.of(msg.msgType, msg.senderId));
                ChatStorage.getInstance().clearSession(ConversationKey.of(msg.msgType, msg.senderId));
                // The image rows are read before deleteImages below, because their urls are needed
                // to remove the files; reversing the order would leave the files behind.
                List<ChatImage> images = ChatImageDao.getImages(msg.msgType, msg.senderId);
                if (images != null) {
                    for (ChatImage image : images) {
                        if (image != null) {
                            ClipboardUtils.deleteFile(image.url);
                        }
                    }
                }
                ChatImageDao.deleteImages(msg.msgType, msg.senderId);
            }
        });
    }

    /**
     * Each key becomes a two-element array [msgType, senderId] in channel_id_list, so two keys
     * give [[1,7],[2,9]]; the callback is invoked from the ApiCallback, not before this method
     * returns.
     */
    public static void loadAllChannelInfo(List<ConversationKey> list, ChannelInfoCallback callback) {
        JSONObject json = new JSONObject();
        JSONArray channelList = new JSONArray();
        for (ConversationKey key : list) {
            JSONArray channel = new JSONArray();
            channel.put(key.msgType);
            channel.put(key.senderId);
            channelList.put(channel);
        }
        try {
            json.put("uid", UserSession.getInstance().getUser().uid);
            json.put("channel_id_list", channelList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.request("/whmp/multiinfo.allChannelInfo",
                json.toString(), false, new ApiCallback() {
                    @Override
                    public void onResponse(JSONObject response, int result, String errMessage) {
                        // A nonzero result or a null body reports (null, null), so the callback
                        // must handle nulls.
                        if ((result != 0) || response == null) {
                            callback.onChannelInfo(null, null);
                            return;
                        }
                        try {
                            // Both keys are required; getJSONArray and getJSONObject throw if
                            // either is missing, which leads to the (null, null) branch.
                            JSONArray channelInfoList = response.getJSONArray("channel_info_list");
                            JSONObject configInfoUi = response.getJSONObject("config_info_ui");
                            callback.onChannelInfo(channelInfoList, configInfoUi);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onChannelInfo(null, null);
                        }
                    }
                });

    }

    /**
     * @param msg          聊天总记录
     * @param userInfo     用户基本信息
     * @param settingsInfo 设置信息
     */
    public static ConversationMessage buildUserConversation(
            MessageInfo msg,
            UserBasicInfo userInfo,
            JSONObject settingsInfo,
            JSONObject prevConfig) {
        if (msg == null) return null;
        ConversationMessage cm = new ConversationMessage();
        copyMessageFields(cm, msg);
        if (userInfo != null) {
            cm.senderName = userInfo.nickname;
            cm.avatarUrl = userInfo.avatarUrl;
        }
        // -1 stands for "no setting known" when settingsInfo is null or lacks recv_msg_setting.
        cm.recvMsgSetting = ((settingsInfo != null) ? settingsInfo.optInt("recv_msg_setting", -1) : -1);
        // With the flag switch on, only msgType 1 is marked sticky; with it off, isSticky keeps
        // whatever ConversationMessage starts with.
        if (ConfigHolder.getInstance().getFlagSwitch().isEnabled()) {
            cm.isSticky = (cm.msgType == 1);
        }
        cm.activeTimestamp = System.currentTimeMillis();
        return cm;
    }

    /**
     * Same steps as buildUserConversation, except the name and avatar come from group_name and
     * group_avatar_url, and optString gives an empty string for a missing key.
     */
    public static ConversationMessage buildGroupConversation(
            MessageInfo msg,
            JSONObject groupInfo,
            JSONObject settingsInfo,
            JSONObject prevConfig) {
        if (msg == null) return null;
        ConversationMessage cm = new ConversationMessage();
        copyMessageFields(cm, msg);
        if (groupInfo != null) {
            cm.senderName = groupInfo.optString("group_name");
            cm.avatarUrl = groupInfo.optString("group_avatar_url");
        }
        cm.recvMsgSetting = ((settingsInfo != null) ? settingsInfo.optInt("recv_msg_setting", -1) : -1);
        if (ConfigHolder.getInstance().getFlagSwitch().isEnabled()) {
            cm.isSticky = (cm.msgType == 1);
        }
        cm.activeTimestamp = System.currentTimeMillis();
        return cm;
    }

    /**
     * The avatar is composed from member uids, and the receive setting comes from a settings array
     * instead of a single integer.
     */
    public static ConversationMessage buildMultiUserConversation(
            MessageInfo msg,
            JSONObject groupInfo,
            JSONObject settingsInfo,
            JSONObject prevConfig) {
        if (msg == null) return null;
        ConversationMessage cm = new ConversationMessage();
        copyMessageFields(cm, msg);
        if (groupInfo != null) {
            cm.senderName = groupInfo.optString("name");
            JSONArray members = groupInfo.optJSONArray("members");
            List<Long> idList = new ArrayList<>();
            if (members != null) {
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member = members.optJSONObject(i);
                    if (member != null) {
                        // A member without uid still contributes optLong's default of 0 to the
                        // list.
                        idList.add(member.optLong("uid"));
                    }
                }
            }
            cm.avatarUrl = AvatarUrls.buildAvatarUrls(idList);
        }

        // Any settings entry with type 1 gives 1; no match, no array or null settingsInfo leaves
        // -1, so this field only ever holds 1 or -1.
        int recvMsgSetting = -1;
        if (settingsInfo != null && settingsInfo.has("settings")) {
            JSONArray e = settingsInfo.optJSONArray("settings");
            if (e != null) {
                for (int i = 0; i < e.length(); i++) {
                    JSONObject opt = e.optJSONObject(i);
                    if (opt != null && opt.optInt("type") == 1) {
                        recvMsgSetting = 1;
                        break;
                    }
                }
            }
        }
        cm.recvMsgSetting = recvMsgSetting;
        if (ConfigHolder.getInstance().getFlagSwitch().isEnabled()) {
            cm.isSticky = (cm.msgType == 1);
        }
        cm.activeTimestamp = System.currentTimeMillis();
        return cm;
    }

    private static void copyMessageFields(ConversationMessage cm, MessageInfo msg) {
        if (msg == null) return;
        cm.msgType = msg.msgType;
        cm.senderId = msg.senderId;
        // Looked up once and used twice below: an active conversation shows no unread count and
        // its read position jumps to the latest message.
        boolean active = ChatMessageBroker.getInstance().isActiveConversation(cm.msgType, cm.senderId);
        cm.content = msg.content;
        cm.timestamp = msg.timestamp;
        // Example: serverMsgId 120 and lastReadMsgId 100 give 20 unread; lastReadMsgId 130 gives
        // -10, which becomes 0 unread.
        long unreadDiff = msg.serverMsgId - msg.lastReadMsgId;
        // Negative gaps and gaps too large for an int both become 0, so the cast below never
        // wraps.
        if (unreadDiff < 0 || unreadDiff > Integer.MAX_VALUE || active) {
            cm.unreadCount = 0;
        } else {
            cm.unreadCount = (int) unreadDiff;
        }
        // Only msgType 2 copies senderId into uid; for other types uid keeps its initial value.
        if (cm.msgType == 2) {
            cm.uid = msg.senderId;
        }
        cm.serverMsgId = msg.serverMsgId;
        if (active) {
            // 直接把当前会话设置为非未读状态
            cm.lastReadMsgId = msg.serverMsgId;
        } else {
            cm.lastReadMsgId = msg.lastReadMsgId;
        }
        // available is -1 exactly when the read position is ahead of the server id (the -10 case
        // above), otherwise 1, and the active flag does not change it.
        cm.available = (unreadDiff >= 0) ? 1 : -1;
        cm.contentType = msg.contentType;
    }
}
