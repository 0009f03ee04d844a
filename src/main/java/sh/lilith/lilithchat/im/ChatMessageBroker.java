package sh.lilith.lilithchat.im;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.common.db.ConversationMessageDb;
import sh.lilith.lilithchat.common.db.MultiUserConfigStore;
import sh.lilith.lilithchat.common.db.ShareMessageStore;
import sh.lilith.lilithchat.common.db.UnreadCountDao;
import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.common.task.ActionManager;
import sh.lilith.lilithchat.common.task.RetryAction;
import sh.lilith.lilithchat.common.task.TimedAction;
import sh.lilith.lilithchat.common.verify.VerifyServiceManager;
import sh.lilith.lilithchat.im.storage.ChatStorage;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageCache;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.pojo.CaptchaResult;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.NewFriendReq;
import sh.lilith.lilithchat.pojo.UnreadCount;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.session.UserSession;

/**
 * The IM broker. It sends chat messages, read marks, pulls and captcha answers through the
 * native IM layer (each as an action: a seq from the native layer, then a JSON packet; the answer
 * comes back through ActionManager), takes the messages the server pushes or the pulls return,
 * stores them (ChatStorage), keeps the conversation list and its unread counts
 * (ConversationMessageDb) and tells the UI and the game (MessageQueue, NativeNotifier).
 * <p>
 * Messages on the wire are JSON objects with msg_id, msg_type (conversation type), target_id,
 * uid (sender), name, avatar_url, content_type, content, ext_content and timestamp.
 */
public class ChatMessageBroker {

    /** Action ids of the requests the broker sends, and of the pushes it handles (seq 0). */
    public static final int ACTION_SEND_CHAT_MESSAGE = 1;
    public static final int ACTION_PULL_CHAT_MESSAGE = 2;
    public static final int ACTION_PULL_COMMON_MESSAGE = 3;
    public static final int ACTION_PULL_LAST_MSG_ID = 4;
    public static final int ACTION_MARK_READ = 5;
    public static final int ACTION_CAPTCHA_ACTIVE = 6;
    public static final int ACTION_CAPTCHA_SUBMIT = 7;
    public static final int PUSH_CHAT_MESSAGE = 101;
    public static final int PUSH_COMMON_MESSAGE = 102;
    public static final int PUSH_CAPTCHA_TRIGGER = 103;
    public static final int PUSH_CAPTCHA_SUBMIT = 104;
    public static final int PUSH_CAPTCHA_DISPOSE = 105;
    public static final int PUSH_NEW_FRIEND_REQUEST = 106;

    private static final int TIMEOUT_MS = 15000;
    private static final int SEND_RETRIES = 2;
    private static final int PULL_COUNT = 20;

    public interface PullChatMessageListener {
        void onChatMessagePullFinished(boolean isSuccess, int errorCode, String msg, List<ConversationKey> conversations);
    }

    private static volatile ChatMessageBroker instance;

    private volatile ConversationKey activeConversation;

    public static ChatMessageBroker getInstance() {
        if (instance == null) {
            synchronized (ChatMessageBroker.class) {
                if (instance == null) {
                    instance = new ChatMessageBroker();
                }
            }
        }
        return instance;
    }

    /** Forgets the state of the previous user; the next getInstance starts afresh. */
    public static void reset() {
        synchronized (ChatMessageBroker.class) {
            instance = null;
        }
    }

    private ChatMessageBroker() {
    }

    private static long currentUid() {
        return UserSession.getInstance().getUser() == null ? 0 : UserSession.getInstance().getUser().uid;
    }

    // ---------------- active conversation and unread counts ----------------

    /** The conversation the user has open (null: none); opening one clears its unread count. */
    public void setActiveConversation(ConversationKey key) {
        activeConversation = key;
        if (key != null) {
            ConversationMessageDb.clearUnread(key.msgType, key.targetId);
            notifyUnreadCount();
        }
    }

    public boolean isActiveConversation(int msgType, long targetId) {
        ConversationKey key = activeConversation;
        return key != null && key.msgType == msgType && key.targetId == targetId;
    }

    /** Unread messages of the shown conversations; muted ones only with includeMute. */
    public int getTotalUnreadCount(boolean includeMute) {
        return ConversationMessageDb.getTotalUnreadCount(includeMute);
    }

    public void notifyUnreadCount() {
        int count = getTotalUnreadCount(false);
        MessageQueue.getInstance().post(Message2.MessageType.SET_MESSAGE_UNREAD_COUNT, count);
        NativeNotifier.notifyUnreadConversations(count);
    }

    // ---------------- sending ----------------

    /**
     * Stores the message, sends it, and on the answer stores its server id and time. The two
     * strings go out with the message (sender name and avatar for the game's calls, resend id and
     * callback id for the UI's); the success and failure events carry them back.
     */
    public void sendMessage(final ChatMessage message, final String extra1, final String extra2) {
        message.setSelf(true);
        if (message.uid == 0) {
            message.uid = currentUid();
        }
        message.ownerUid = currentUid();
        if (message.timestamp == 0) {
            message.timestamp = System.currentTimeMillis();
        }
        message.clientTime = message.timestamp;
        message.syncAliases();
        ChatStorage.getInstance().saveMessage(message, new MessageCache.MessageCallback() {
            @Override
            public void onMessage(ChatMessage stored) {
                send(stored != null ? stored : message, extra1, extra2);
            }
        });
        updateConversation(Collections.singletonList(message), ConversationKey.of(message.msgType, message.targetId));
    }

    /** Sends a message that failed before, keeping its place in the store. */
    public void resendMessage(ChatMessage message) {
        MessageQueue.getInstance().post(Message2.MessageType.SEND_CHAT_MSG_START_RESENDING, toMap(message, null, null));
        send(message, null, null);
    }

    private void send(final ChatMessage message, final String extra1, final String extra2) {
        JSONObject packet = toJson(message);
        try {
            packet.put("extra1", extra1);
            packet.put("extra2", extra2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ActionManager.getInstance().send(new RetryAction(ACTION_SEND_CHAT_MESSAGE, packet, TIMEOUT_MS, SEND_RETRIES) {
            @Override
            public void execute() {
                LilithChatInternal.sendChatMessage(seq, bytes(params));
            }

            @Override
            public void onSuccess(JSONObject data) {
                if (data != null) {
                    message.msgId = data.optLong("msg_id", message.msgId);
                    message.serverTime = data.optLong("timestamp", 0);
                    if (message.serverTime > 0) {
                        message.timestamp = message.serverTime;
                    }
                }
                message.setFlagged(false);
                if (message.getCursor() != null) {
                    ChatStorage.getInstance().insertMessage(message);
                }
                updateConversation(Collections.singletonList(message), ConversationKey.of(message.msgType, message.targetId));
                MessageQueue.getInstance().post(Message2.MessageType.SEND_CHAT_MSG_SUCCEED, toMap(message, extra1, extra2));
            }

            @Override
            public void onFinalFailure(int errorCode, String errorMessage) {
                failed(message, extra1, extra2);
            }

            @Override
            public void onFinish() {
                failed(message, extra1, extra2);
            }
        });
    }

    private void failed(ChatMessage message, String extra1, String extra2) {
        message.setFlagged(true);
        if (message.getCursor() != null) {
            ChatStorage.getInstance().insertMessage(message);
        }
        MessageQueue.getInstance().post(Message2.MessageType.SEND_CHAT_MSG_FAILED, toMap(message, extra1, extra2));
    }

    // ---------------- incoming messages ----------------

    /** Messages the server pushed (heartbeat answer or push). */
    public void handleArray(JSONArray messages) {
        List<ChatMessage> list = new ArrayList<>();
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject o = messages.optJSONObject(i);
            if (o != null) {
                list.add(fromJson(o));
            }
        }
        receive(list, null);
    }

    /**
     * Common messages the server pushed: commands for the client, each with its id. The last id
     * is remembered per user so the next pull starts after it.
     */
    public void handleSyncMessage(JSONObject commonMessages) {
        if (commonMessages == null) {
            return;
        }
        JSONArray list = commonMessages.optJSONArray("messages");
        long lastId = commonMessages.optLong("last_msg_id", 0);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) {
                continue;
            }
            lastId = Math.max(lastId, o.optLong("msg_id", 0));
            handleCommand(o.optInt("action_id"), o.optJSONObject("data"));
        }
        if (lastId > 0 && currentUid() != 0) {
            MultiUserConfigStore.saveLastCommonMsgId(currentUid(), lastId);
        }
    }

    /** A push from the server (an answer without a seq), by its action id. */
    public void handleCommand(int actionId, JSONObject data) {
        Logger.debug("im command %d", actionId);
        switch (actionId) {
            case PUSH_CHAT_MESSAGE:
                if (data != null) {
                    handleArray(data.optJSONArray("messages"));
                }
                break;
            case PUSH_COMMON_MESSAGE:
                handleSyncMessage(data);
                break;
            case PUSH_CAPTCHA_TRIGGER:
                VerifyServiceManager.getInstance().handleTriggerResponse(data);
                break;
            case PUSH_CAPTCHA_SUBMIT:
                VerifyServiceManager.getInstance().handleSubmitResponse(data);
                break;
            case PUSH_CAPTCHA_DISPOSE:
                VerifyServiceManager.getInstance().handleDispose(data);
                break;
            case PUSH_NEW_FRIEND_REQUEST:
                receiveFriendRequest(data);
                break;
            default:
                break;
        }
    }

    /** A friend request another user sent: stored (one per sender), counted unread and posted to the UI. */
    private void receiveFriendRequest(JSONObject data) {
        if (data == null) {
            return;
        }
        NewFriendReq req = new NewFriendReq();
        req.uid = data.optLong("uid");
        req.nickname = data.optString("nickname");
        req.avatarUrl = data.optString("avatar_url");
        req.requestId = data.optLong("request_id");
        req.requestMsg = data.optString("request_msg");
        req.requestSource = data.optInt("request_source");
        req.timestamp = data.optLong("timestamp", System.currentTimeMillis());
        req.save();
        UnreadCountDao.saveUnreadCount(UnreadCount.UnreadCountType.NEW_FRIEND_REQUEST, req.uid, 1);
        MessageQueue.getInstance().post(Message2.MessageType.RECEIVED_NEW_FRIEND_REQUEST, req.toWritableMap());
    }

    /**
     * Stores received messages and puts each conversation's newest one into the conversation
     * list; messages from others raise the unread count unless their conversation is open.
     */
    private void receive(List<ChatMessage> messages, final PullChatMessageListener listener) {
        if (messages.isEmpty()) {
            if (listener != null) {
                listener.onChatMessagePullFinished(true, 0, null, new ArrayList<ConversationKey>());
            }
            return;
        }
        ChatStorage.getInstance().loadMessages(messages, new MessageCache.MessageGroupCallback() {
            @Override
            public void onMessagesGrouped(Map<ConversationKey, List<ChatMessage>> grouped) {
                WritableArray array = ReactMapFactory.createWritableArray();
                for (Map.Entry<ConversationKey, List<ChatMessage>> e : grouped.entrySet()) {
                    updateConversation(e.getValue(), e.getKey());
                    for (ChatMessage m : e.getValue()) {
                        if (array != null) {
                            array.pushMap(m.toWritableMap());
                        }
                    }
                }
                MessageQueue.getInstance().post(Message2.MessageType.RECEIVE_NEW_MESSAGE_LIST, array);
                MessageQueue.getInstance().post(Message2.MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE);
                notifyUnreadCount();
                if (listener != null) {
                    listener.onChatMessagePullFinished(true, 0, null, new ArrayList<>(grouped.keySet()));
                }
            }
        });
    }

    private void updateConversation(List<ChatMessage> messages, ConversationKey key) {
        if (messages.isEmpty()) {
            return;
        }
        ChatMessage latest = messages.get(0);
        ConversationMessage stored = ConversationMessageDb.getConversationMessage(key.msgType, key.targetId);
        int fromOthers = 0;
        for (ChatMessage m : messages) {
            if (m.compareWith(latest) > 0) {
                latest = m;
            }
            // a message the row has already counted (received again) is not unread twice
            if (!m.isSelf() && (stored == null || m.msgId > stored.lastMsgId)) {
                fromOthers++;
            }
            // a share card's state row (0: not yet reported read by the game), kept if already stored
            if (m.extContent != null && m.extContent.has("chat_ext_share_id")) {
                ShareMessageStore.insertShareMessage(m.extContent.optLong("chat_ext_share_id"),
                        m.extContent.optInt("chat_ext_share_type"), 0, key.targetId, key.msgType);
            }
        }
        boolean active = isActiveConversation(key.msgType, key.targetId);
        ConversationMessage cm = new ConversationMessage();
        cm.msgType = key.msgType;
        cm.senderId = key.targetId;
        cm.uid = currentUid();
        cm.content = latest.content;
        cm.contentType = latest.getContentType();
        cm.timestamp = latest.timestamp;
        cm.activeTimestamp = latest.timestamp;
        cm.lastMsgId = latest.msgId;
        cm.serverMsgId = latest.msgId;
        if (stored == null || stored.senderName == null || stored.senderName.isEmpty()) {
            cm.senderName = key.msgType == 2 && !latest.isSelf() ? latest.getNickname() : null;
            cm.avatarUrl = key.msgType == 2 && !latest.isSelf() ? latest.avatarUrl : null;
        }
        cm.unreadCount = (stored == null ? 0 : stored.unreadCount) + fromOthers;
        // a message not yet sent has no server id: the row keeps the last one, which the next pull starts from
        ConversationMessageDb.mergeMessage(cm, active, stored != null && latest.msgId == 0);
    }

    // ---------------- pulls ----------------

    /** Asks for the common messages after the last one this user got. */
    public void pullCommonMessagesFromLast() {
        JSONObject params = new JSONObject();
        try {
            params.put("uid", currentUid());
            params.put("from_msg_id", currentUid() == 0 ? 0 : MultiUserConfigStore.getLastCommonMsgId(currentUid()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ActionManager.getInstance().send(new TimedAction(ACTION_PULL_COMMON_MESSAGE, params, TIMEOUT_MS) {
            @Override
            public void execute() {
                LilithChatInternal.pullCommonMessage(seq, bytes(params));
            }

            @Override
            public void onSuccess(JSONObject data) {
                handleSyncMessage(data);
            }
        });
    }

    /**
     * Asks for the newest message id of every conversation, then pulls the conversations whose
     * newest message is newer than the one stored.
     */
    public void pullLastMsgIds() {
        ActionManager.getInstance().send(new TimedAction(ACTION_PULL_LAST_MSG_ID, new JSONObject(), TIMEOUT_MS) {
            @Override
            public void execute() {
                LilithChatInternal.pullLastMsgId(seq);
            }

            @Override
            public void onSuccess(JSONObject data) {
                JSONArray list = data == null ? null : data.optJSONArray("last_msg_ids");
                Map<ConversationKey, Long> lastIds = new HashMap<>();
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject o = list.optJSONObject(i);
                    if (o != null) {
                        lastIds.put(ConversationKey.of(o.optInt("msg_type"), o.optLong("target_id")), o.optLong("msg_id"));
                    }
                }
                pullChatMessagesIfNeeded(lastIds, null, false);
            }
        });
    }

    /**
     * Pulls each conversation whose server id is newer than the stored last id (all of them with
     * force), from the stored last id on.
     */
    public void pullChatMessagesIfNeeded(Map<ConversationKey, Long> lastIds, PullChatMessageListener listener, boolean force) {
        Iterator<Map.Entry<ConversationKey, Long>> it = lastIds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ConversationKey, Long> e = it.next();
            ConversationKey key = e.getKey();
            ConversationMessage stored = ConversationMessageDb.getConversationMessage(key.msgType, key.targetId);
            long localLast = stored == null ? 0 : stored.lastMsgId;
            if (force || e.getValue() == null || e.getValue() > localLast) {
                pullConversationMessages(key, localLast, listener);
            }
        }
    }

    /** Pulls the messages of a conversation newer than the server id from. */
    public void pullConversationMessages(ConversationKey key, long from, PullChatMessageListener listener) {
        pull(key, from, false, listener);
    }

    /** Pulls the messages of a conversation older than the given one (the newest with null). */
    public void pullConversationMessagesFrom(ConversationKey key, ChatMessage from, PullChatMessageListener listener) {
        pull(key, from == null ? 0 : from.msgId, true, listener);
    }

    private void pull(final ConversationKey key, long fromMsgId, boolean older, final PullChatMessageListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("msg_type", key.msgType);
            params.put("target_id", key.targetId);
            params.put("from_msg_id", fromMsgId);
            params.put("older", older);
            params.put("count", PULL_COUNT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ActionManager.getInstance().send(new TimedAction(ACTION_PULL_CHAT_MESSAGE, params, TIMEOUT_MS) {
            @Override
            public void execute() {
                LilithChatInternal.pullChatMessage(seq, bytes(params));
            }

            @Override
            public void onSuccess(JSONObject data) {
                List<ChatMessage> list = new ArrayList<>();
                JSONArray messages = data == null ? null : data.optJSONArray("messages");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    JSONObject o = messages.optJSONObject(i);
                    if (o != null) {
                        ChatMessage m = fromJson(o);
                        m.msgType = key.msgType;
                        m.targetId = key.targetId;
                        list.add(m);
                    }
                }
                receive(list, listener);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                super.onError(errorCode, errorMessage);
                if (listener != null) {
                    listener.onChatMessagePullFinished(false, errorCode, errorMessage, Collections.singletonList(key));
                }
            }
        });
    }

    // ---------------- read marks ----------------

    /** Tells the server the conversation is read up to lastReadMsgId. */
    public void sendMarkRead(int msgType, long targetId, long lastReadMsgId) {
        JSONObject params = new JSONObject();
        try {
            params.put("msg_type", msgType);
            params.put("target_id", targetId);
            params.put("msg_id", lastReadMsgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ActionManager.getInstance().send(new TimedAction(ACTION_MARK_READ, params, TIMEOUT_MS) {
            @Override
            public void execute() {
                LilithChatInternal.sendMarkReadMessage(seq, bytes(params));
            }

            @Override
            public void onSuccess(JSONObject data) {
            }
        });
    }

    public void markConversationsRead(List<ConversationKey> keys) {
        for (ConversationKey key : keys) {
            ConversationMessage cm = ConversationMessageDb.getConversationMessage(key.msgType, key.targetId);
            ConversationMessageDb.clearUnread(key.msgType, key.targetId);
            if (cm != null) {
                sendMarkRead(key.msgType, key.targetId, cm.lastMsgId);
            }
        }
        MessageQueue.getInstance().post(Message2.MessageType.ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT);
        notifyUnreadCount();
    }

    public void markAllRead() {
        List<ConversationKey> keys = new ArrayList<>();
        for (ConversationMessage cm : ConversationMessageDb.getVisibleMessages()) {
            if (cm.unreadCount > 0) {
                keys.add(ConversationKey.of(cm.msgType, cm.senderId));
            }
        }
        markConversationsRead(keys);
    }

    // ---------------- captcha ----------------

    /** Tells the server the captcha window opened (code 0) or why it could not. */
    public void sendCaptchaMessage(int code, String extraInfo) {
        JSONObject params = new JSONObject();
        try {
            params.put("code", code);
            params.put("extra", extraInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ActionManager.getInstance().send(new TimedAction(ACTION_CAPTCHA_ACTIVE, params, TIMEOUT_MS) {
            @Override
            public void execute() {
                LilithChatInternal.sendActivedCaptchaMessage(seq, bytes(params));
            }

            @Override
            public void onSuccess(JSONObject data) {
            }
        });
    }

    /** Hands the captcha result to the server; its answer decides whether the captcha is done. */
    public void sendCaptchaResult(CaptchaResult result) {
        JSONObject params = new JSONObject();
        try {
            params.put("success", result.success);
            params.put("token", result.token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ActionManager.getInstance().send(new TimedAction(ACTION_CAPTCHA_SUBMIT, params, TIMEOUT_MS) {
            @Override
            public void execute() {
                LilithChatInternal.sendSubmitCaptchaMessage(seq, bytes(params));
            }

            @Override
            public void onSuccess(JSONObject data) {
                VerifyServiceManager.getInstance().handleSubmitResponse(data);
            }
        });
    }

    // ---------------- wire format ----------------

    private static byte[] bytes(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    static JSONObject toJson(ChatMessage m) {
        JSONObject o = new JSONObject();
        try {
            o.put("msg_id", m.msgId);
            o.put("msg_type", m.msgType);
            o.put("target_id", m.targetId);
            o.put("uid", m.uid);
            o.put("name", m.getNickname());
            o.put("avatar_url", m.avatarUrl);
            o.put("content_type", m.getContentType());
            o.put("content", m.content);
            o.put("ext_content", m.extContent);
            o.put("timestamp", m.timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    static ChatMessage fromJson(JSONObject o) {
        ChatMessage m = new ChatMessage();
        m.msgId = o.optLong("msg_id");
        m.msgType = o.optInt("msg_type");
        m.targetId = o.optLong("target_id");
        m.uid = o.optLong("uid");
        m.ownerUid = currentUid();
        m.nickname = o.isNull("name") ? null : o.optString("name");
        m.avatarUrl = o.isNull("avatar_url") ? null : o.optString("avatar_url");
        m.setContentType(o.optInt("content_type"));
        m.content = o.isNull("content") ? null : o.optString("content");
        m.extContent = o.optJSONObject("ext_content");
        m.timestamp = o.optLong("timestamp", System.currentTimeMillis());
        m.serverTime = m.timestamp;
        m.createTime = m.timestamp;
        m.rawJson = o.toString();
        m.setSelf(m.uid != 0 && m.uid == currentUid());
        return m.syncAliases();
    }

    private static WritableMap toMap(ChatMessage message, String extra1, String extra2) {
        WritableMap map = ReactMapFactory.createWritableMap();
        if (map == null) {
            return null;
        }
        map.putMap("message", message.toWritableMap());
        map.putString("resendMessageUuid", extra1);
        map.putString("callbackId", extra2);
        return map;
    }
}
