package sh.lilith.lilithchat.common.official_inform;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiEndpoints;
import sh.lilith.lilithchat.common.api.HttpResponseCache;
import sh.lilith.lilithchat.common.db.ConversationMessageDb;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.common.event.QueueMessage;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.storage.MessageCursor;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.cache.ResponseCallback;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.MessageSync;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.sdk.ForumLoginReceiver;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.session.UserSession;

/**
 * Process-wide singleton that polls official informs on the main-thread handler, merges them into
 * informConfig and pushes conversation and list changes to JS and the database.
 */
public class OfficialInformManager {

    private static final Object lock = new Object();
    private static volatile OfficialInformManager instance;

    private MessageSync informConfig;
    private boolean stopped;
    private long userId;
    private Runnable pollingTask = new Runnable() {
        @Override
        public void run() {
            pollOfficialInform();
        }
    };

    /**
     * Tri-state: -1 means the switch config has not loaded yet, 0 off, 1 on; reset() returns it to
     * -1.
     */
    private int officialSwitchOn = -1;

    private OfficialInformManager() {

    }

    private long getPollIntervalMs() {
        if (informConfig != null && informConfig.getRefreshInterval() != 0) {
            // Refresh interval is in seconds, e.g. 30 gives 30000 ms; 0 or no config falls back to
            // one minute.
            return informConfig.getRefreshInterval() * 1000L;
        }
        return 1 * 60 * 1000L;
    }

    public boolean isStopped() {
        synchronized (lock) {
            return stopped;
        }
    }

    public static OfficialInformManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new OfficialInformManager();
                }
            }
        }
        return instance;
    }

    public void reset() {
        // Written without the lock, unlike isStopped() and initOfficialInform().
        stopped = true;
        officialSwitchOn = -1;
    }

    public void setOfficialSwitch(boolean on) {
        officialSwitchOn = on ? 1: 0;
        // Only restarts when stopped, so a switch change while polling is running does not start a
        // second poll chain.
        if (isStopped()) {
            Logger.info("init official after load official switch config");
            initOfficialInform(UserSession.getInstance().getUser().uid);
        }
    }

    public void initOfficialInform(final long uid) {
        synchronized (lock) {
            int forumVersion = ForumLoginReceiver.getForumVersion();
            // Too old or unknown forum versions, or a switch not yet loaded, mark the manager
            // stopped so setOfficialSwitch can retry later.
            if (forumVersion == -1 || forumVersion < 1008000 || officialSwitchOn == -1) {
                stopped = true;
                Logger.info("stop init official, forumVersionCode = %d, mOfficialSwitchOn = %b", forumVersion, officialSwitchOn);
                return;
            }
            // Switch off returns without touching stopped.
            if (officialSwitchOn == 0) {
                Logger.info("stop init official, mOfficialSwitchOn = sOfficialSwitchOff");
                return;
            }
        }
        Logger.info("start init official");
        stopped = false;
        // Drops any pending poll before starting so repeated init calls do not stack poll chains.
        ThreadHelper.removeFromMain(pollingTask);

        userId = uid;
        // The first request only seeds informConfig; the poll is scheduled even when it fails so
        // polling still starts.
        ApiEndpoints.requestOfficialInformList(uid, 1, "", false, new ResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject chatMessage, boolean isFromCache,
                                   int statusCode, int errCode, String errMsg) {
                if (chatMessage != null && errCode == 0) {
                    informConfig = new MessageSync(chatMessage);
                }
                // Fixed one-minute delay because the config interval may not be known yet.
                postPolling(1 * 60 * 1000L);
            }
        });
    }

    private void schedulePolling() {
        postPolling(getPollIntervalMs());
    }

    private void postPolling(long ms) {
        ThreadHelper.postOnMainDelayed(ms, pollingTask);
    }

    private boolean hasLocalMessage(int targetId) {
        // 10 is the message type used for official informs throughout this class.
        return ConversationMessageDb.getConversationMessage(10, targetId) != null;
    }

    private void pollOfficialInform() {
        Logger.info("start pollingOfficialInform");
        // Direction 1 always sends an empty since id, so every poll asks for the full list.
        fetchInformList(1, true, new ResponseCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject object, boolean isFromCache,
                                   int statusCode, final int errCode, String errMsg) {
                // Result is handled off the callback thread because it reads and writes the
                // database.
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.info("official polling result, errorCode = " + errCode);
                            if (errCode != 0 || object == null || object.length() == 0) {
                                Logger.info("official polling result is empty");
                                return;
                            }
                            MessageSync msgSync = new MessageSync(object);
                            List<MessageSync.Inform> resultMsgs = msgSync.getMessages();
                            if (msgSync.isEmpty()) {
                                return;
                            }
                            boolean noInformConfig = (informConfig == null);
                            boolean noInformInDb = !hasLocalMessage(msgSync.getChannelId());
                            // Without a config or a local conversation row, the whole result
                            // replaces local state instead of being merged.
                            boolean queryAllMsg = (noInformConfig || noInformInDb);

                            //是否有新的消息
                            boolean needHandleResult = true;
                            if (!queryAllMsg) {
                                String localHash = informConfig.getHash();
                                String remoteHash = msgSync.getHash();
                                // An empty local hash forces handling, so a missing hash never
                                // hides new messages.
                                needHandleResult = (TextUtils.isEmpty(localHash) || !localHash.equals(remoteHash));
                            }


                            //如果有新消息需要处理
                            if (needHandleResult) {
                                if (queryAllMsg) {
                                    Logger.info("official polling result, full amount refresh ");
                                    informConfig = msgSync;
                                    // With no local row every message counts as unread; otherwise
                                    // unread is counted back from the last read id.
                                    int unreadCount = noInformInDb ? resultMsgs.size() : countUnreadInforms();
                                    // The last element is taken as the latest, so the list is
                                    // expected in ascending creation order.
                                    MessageSync.Inform latestMsg = (resultMsgs.size() > 0) ? resultMsgs.get(resultMsgs.size() - 1): null;
                                    updateConversation(latestMsg, unreadCount, false);
                                    sendInformChanges(resultMsgs, null, null);
                                } else {
                                    Logger.info("official polling result, needHandle = true");
                                    //调用官方消息上报接口
                                    // 上报的response不需要处理
                                    ApiEndpoints.sendRequestByKeyWithBody(ApiEndpoints.OFFICIAL_FEED, object,
                                            new Object[]{userId, 1, ""});

                                    // Only hash, interval and channel are copied; the message list
                                    // is updated in place by mergeInformList.
                                    informConfig.setHash(msgSync.getHash());
                                    informConfig.setRefreshInterval(msgSync.getRefreshInterval());
                                    informConfig.setChannelId(msgSync.getChannelId());
                                    //将刷新下来的消息merge入已有消息队列
                                    mergeInformList(msgSync.getMessages());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Reschedules in finally so an error or empty result never ends the
                            // poll chain.
                            schedulePolling();
                        }
                    }
                });
            }
        });
    }

    /**
     * Package-private so the React wrapper shares the same userId and since id logic.
     */
    void fetchInformList(int direction, boolean autoRead, ResponseCallback<JSONObject> callback) {
        String sinceId = getSinceId(direction);
        ApiEndpoints.requestOfficialInformList(userId, direction, sinceId, autoRead, callback);
    }

    private String getSinceId(int direction) {
        return (direction == 1 || informConfig == null) ? "" : informConfig.getHash();
    }

    /**
     * Diffs remote informs against informConfig's list by id: adds new ones, replaces changed
     * ones, drops locals inside the remote time range that are gone, then notifies.
     */
    private void mergeInformList(List<MessageSync.Inform> informList) {
        if (informList == null || informList.isEmpty()) {
            return;
        }
        List<MessageSync.Inform> newInformList = new ArrayList<>();
        List<MessageSync.Inform> updateInformList = new ArrayList<>();
        List<MessageSync.Inform> delInformList = new ArrayList<>();
        List<MessageSync.Inform> localInformList = informConfig.getMessages();
        MessageSync.Inform latestRemoteMessage = informList.get(informList.size() - 1);
        MessageSync.Inform latestLocalMessage = null;

        int beforeSize = localInformList.size();
        boolean shouldSkipUpdateConv = false;
        if (beforeSize > 0) {
            latestLocalMessage = localInformList.get(localInformList.size() - 1);
            // A remote latest older than the local latest keeps the conversation's stored last
            // message id.
            if (latestRemoteMessage.getCreateTime() < latestLocalMessage.getCreateTime()) {
                shouldSkipUpdateConv = true;
            }
        }

        //先处理新增的消息和更新的消息
        Map<Long, MessageSync.Inform> localMap = new HashMap<>();
        for (MessageSync.Inform InformMessage : localInformList) {
            localMap.put(InformMessage.getId(), InformMessage);
        }
        for (MessageSync.Inform remoteMessage : informList) {
            if (!localMap.containsKey(remoteMessage.getId())) {
                localInformList.add(remoteMessage);
                // Ids added at or before the local latest time are merged but not counted as new
                // or unread.
                boolean isLocalLatest = latestLocalMessage != null && remoteMessage.getCreateTime() <= latestLocalMessage.getCreateTime();
                if (!isLocalLatest) {
                    newInformList.add(remoteMessage);
                }
            } else {
                //remote和local同样ID的消息不同，需要更新
                MessageSync.Inform localMessage = localMap.get(remoteMessage.getId());
                if (localMessage != null && !localMessage.equals(remoteMessage)) {
                    int k = localInformList.indexOf(localMessage);
                    if (k != -1) {
                        localInformList.set(k, remoteMessage);
                        updateInformList.add(remoteMessage);
                    }
                }
            }
        }

        Map<Long, MessageSync.Inform> remoteMap = new HashMap<>();
        for (MessageSync.Inform remoteMessage : informList) {
            remoteMap.put(remoteMessage.getId(), remoteMessage);
        }

        //处理删除的消息
        for (Iterator<MessageSync.Inform> iterator = localInformList.iterator(); iterator.hasNext();) {
            MessageSync.Inform localInform = iterator.next();
            if (!remoteMap.containsKey(localInform.getId())) {
                // Locals older than the first remote inform lie outside the returned window and
                // are kept, not deleted.
                boolean isLocalLatest = localInform.getCreateTime() < informList.get(0).getCreateTime();
                if (isLocalLatest) {
                    continue;
                }
                delInformList.add(localInform);
                iterator.remove();
            }
        }

        // Sorts after adds and removals so the list stays ordered for the last-element reads
        // elsewhere.
        Collections.sort(localInformList);

        //最新消息是否改变
        boolean latestMsgChanged = !shouldSkipUpdateConv;
        if (latestMsgChanged) {
            if (newInformList.size() > 0) {
                latestRemoteMessage = newInformList.get(newInformList.size() - 1);
            }
        }
        // The new informs are added to the row's stored unread count below, less the deleted unread ones.
        int newUnreadCount = Math.max(newInformList.size(), 0);

        int targetId = getTargetId();
        ConversationMessage msg = ConversationMessageDb.getConversationMessage(10, targetId);
        if (msg != null) {
            newUnreadCount += msg.unreadCount;
            for (int i = 0; i < delInformList.size(); ++i) {
                MessageSync.Inform delMsg = delInformList.get(i);
                // A deleted inform with an id above the last read id was counted unread and is
                // taken back.
                if (delMsg.getId() > msg.lastReadMsgId) {
                    newUnreadCount--;
                }
            }
        }

        updateConversation(latestRemoteMessage, newUnreadCount, shouldSkipUpdateConv);
        sendInformChanges(newInformList ,updateInformList, delInformList);
    }

    private void sendInformChanges(List<MessageSync.Inform> newInformList,
                                   List<MessageSync.Inform> updateInformList,
                                   List<MessageSync.Inform> delInformList) {
        WritableMap msg = ReactMapFactory.createMap();
        WritableMap params = ReactMapFactory.createMap();
        // Both maps are needed; if either cannot be created nothing is posted.
        if (msg == null || params == null) {
            return;
        }

        if (newInformList != null && !newInformList.isEmpty()) {
            params.putArray("newInformList", toWritableArray(newInformList));
        }
        if (updateInformList != null && !updateInformList.isEmpty()) {
            params.putArray("updatedInformList", toWritableArray(updateInformList));
        }
        if (delInformList != null && !delInformList.isEmpty()) {
            params.putArray("deletedInformList", toWritableArray(delInformList));
        }

        msg.putMap("officialMsgs", params);
        msg.putInt("msgType", 10);
        // Sent as a double because the React map has no long type.
        msg.putDouble("targetId", getTargetId());

        MessageQueue.getInstance().post(QueueMessage.MessageType.RECEIVE_OFFICIAL_MESSAGE_LIST, msg);
    }

    private WritableArray toWritableArray(List<MessageSync.Inform> msgList) {
        WritableArray array = ReactMapFactory.createArray();
        if (array != null) {
            for (ChatMessage chatMessage : buildInformMessages(msgList)) {
                array.pushMap(chatMessage.toWritableMap());
            }
        }
        return array;
    }

    private void updateConversation(final MessageSync.Inform lastMsg, final int unreadCount, final boolean doNotOverrideMsgId) {
        // No latest message means nothing to show in the conversation row, so the update is
        // skipped.
        if (lastMsg == null) {
            return;
        }
        ThreadHelper.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                ConversationMessage conv = buildConversationMessage(lastMsg, unreadCount);
                ConversationMessageDb.mergeMessage(conv, false, doNotOverrideMsgId);
                MessageQueue.getInstance().post(QueueMessage.MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE, conv);
                Logger.info("updateConvAndNotifyJS, size = " + unreadCount);
                // Native unread notification only when the conversation is not muted, something is
                // unread and its chat is not open.
                if (isNonPositive(conv.recvMsgSetting) && unreadCount > 0 && !isChatOpen()) {
                    NativeNotifier.notifyUnreadConversations(ConversationMessageDb.getTotalUnreadCount());
                }
            }
        });

    }

    private int countUnreadInforms() {
        if (informConfig == null) {
            return 0;
        }
        ConversationMessage msg = ConversationMessageDb.getConversationMessage(10, informConfig.getChannelId());
        if (msg == null) {
            return 0;
        }

        long lastReadMsgId = msg.lastReadMsgId;
        List<MessageSync.Inform> msgs = informConfig.getMessages();
        int cnt = 0;
        // Counts from the newest back until the last read id; if that id is absent, every message
        // counts.
        for (int i = msgs.size() - 1; i >= 0; --i) {
            MessageSync.Inform chatMessage = msgs.get(i);
            if (chatMessage.getId() == lastReadMsgId) {
                break;
            }
            ++cnt;
        }
        return cnt;
    }

    private int getTargetId() {
        return informConfig == null ? 0 : informConfig.getChannelId();
    }

    List<ChatMessage> buildInformMessages(List<MessageSync.Inform> informMessages) {
        List<ChatMessage> chatMessageList = new ArrayList<>();
        int targetId = getTargetId();

        if (informMessages == null) {
            return chatMessageList;
        }

        for (int i = 0; i < informMessages.size(); ++i) {
            MessageSync.Inform color = informMessages.get(i);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.targetId = targetId;
            chatMessage.msgType = 10;
            chatMessage.createTime = color.getCreateTimeMillis();
            chatMessage.setSelf(false);
            chatMessage.setCursor(new PackedInformId(color.getId()));
            // Profile comes from the HTTP cache; a missing entry would throw on optString and stop
            // the loop.
            JSONObject userInfo = getUserProfile(targetId);
            try {
                chatMessage.senderName = userInfo.optString("name");
                chatMessage.avatarUrl = userInfo.optString("avatar_url");
            } catch (Exception e) {
                e.printStackTrace();
            }
            chatMessage.rawJson = color.getRawJson();
            chatMessage.setContentType(color.getMsgType());
            chatMessageList.add(chatMessage);
        }
        return chatMessageList;
    }

    private JSONObject getUserProfile(int targetId) {
        HttpResponseCache httpCache = HttpResponseCache.getInstance();
        JSONObject userInfo = httpCache.get(ApiEndpoints.OFFICIAL_INFO, targetId);
        return userInfo;
    }

    private ConversationMessage buildConversationMessage(MessageSync.Inform color, int size) {
        if (color == null) {
            return null;
        }
        int targetId = getTargetId();
        ConversationMessage conv = new ConversationMessage();
        conv.msgType = 10;
        conv.contentType = color.getMsgType();
        conv.senderId = targetId;

        conv.uid = userId;
        conv.timestamp = color.getCreateTimeMillis();

        conv.lastMsgId = color.getId();
        conv.recvMsgSetting = -1;
        conv.extSetting = -1;
        // While the chat is open the new message is treated as read at once.
        if (isChatOpen()) {
            conv.lastReadMsgId = conv.lastMsgId;
            conv.unreadCount = 0;
        } else {
            conv.lastReadMsgId = 0;
            conv.unreadCount = size;
        }
        JSONObject js = getUserProfile(targetId);
        if (js != null) {
            try {
                conv.avatarUrl = js.optString("avatar_url");
                conv.senderName = js.optString("name");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        conv.notifyMe = false;
        conv.notifyMeMsgIndex = -1;
        conv.notifyMeContent = "";
        conv.notifyMsgIndexList = "";
        conv.content = color.getDisplayText();
        conv.unreadIndex = -1;
        return conv;
    }

    private boolean isChatOpen() {
        if (informConfig == null) {
            return false;
        }
        return ChatMessageBroker.getInstance().isActiveConversation(10, getTargetId());
    }

    public static boolean dispatchUrl(int category, String url) {
        if (category == 1) {
            return broadcastUrl(url);
        }
        return false;
    }

    private static boolean broadcastUrl(String url) {

        Context context = LilithChatInternal.getAppContext();
        if (context != null) {
            String packageName = context.getPackageName();
            // Action is the app package name plus ".lilithforum.action", e.g. "com.app" gives
            // "com.app.lilithforum.action".
            String action = String.format("%s%s", packageName, ".lilithforum.action");
            Intent broadcast = new Intent(action);
            broadcast.putExtra("type", 1000);
            broadcast.putExtra("url", url);
            context.sendBroadcast(broadcast);
            return true;
        }
        return false;
    }

    private boolean isNonPositive(int recvMsgSetting) {
        return recvMsgSetting <= 0;
    }

    /**
     * Cursor wrapping an inform id; the high bits above bit 49 are the type and the low 49 bits
     * the id.
     */
    static private class PackedInformId implements MessageCursor {
        private long packedId;

        private PackedInformId(Parcel source) {
            packedId = source.readLong();
        }

        private PackedInformId(long id) {
            packedId = id;
        }

        @Override
        public int getType() {
            // Unsigned shift keeps the type non-negative even if the top bit is set.
            return (int) (packedId >>> 49);
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public long getId() {
            // Mask of 49 one bits, e.g. a packed value of (1L << 49) + 5 gives id 5 and type 1.
            return packedId & 0x1ffffffffffffL;
        }

        @Override
        public int getStatus() {
            return 0;
        }

        @Override
        public long getPacked() {
            return packedId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public int getFlags() {
            return 0;
        }

        @Override
        public int compareCursor(MessageCursor that) {
            // All cursors compare equal, so ordering never comes from the cursor.
            return 0;
        }

        @Override
        public int hashCode() {
            return (int) packedId;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof PackedInformId)) {
                return false;
            }
            PackedInformId otherId = (PackedInformId) other;
            return otherId.packedId == this.packedId;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(packedId);
        }

        public static final Parcelable.Creator<PackedInformId> CREATOR = new Parcelable.Creator<PackedInformId>() {
            @Override
            public PackedInformId createFromParcel(Parcel source) {
                return new PackedInformId(source);
            }

            @Override
            public PackedInformId[] newArray(int size) {
                return new PackedInformId[size];
            }
        };
    }
}
