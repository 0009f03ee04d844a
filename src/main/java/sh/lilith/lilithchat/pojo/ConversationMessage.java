/*
 * Maps a conversation-list row between its ActiveAndroid table and the JS bridge: fromMap copies
 * the fields JS sends onto this object, save (inherited from Model) stores it, and toWritableMap
 * sends the state back. The two directions are not symmetric: fromMap never touches available,
 * extSetting or the notify and unread-index fields, which keep their defaults or loaded values,
 * while toWritableMap sends those but leaves out uid and cacheTimestamp.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

/**
 * One row of the conversation list: the conversation (msgType, senderId), its last message and
 * unread state. One row per conversation; a second save of the same pair replaces it.
 */
@Table(name = "conversation_message")
public class ConversationMessage extends Model implements ReactConvertible {
    /**
     * msgType and senderId form a unique group with REPLACE, so saving an existing pair replaces
     * that conversation's row rather than adding a second one.
     */
    @Column(name = "msg_type", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"llc_unx_conversation_message"})
    public int msgType;
    @Column(name = "sender_id", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"llc_unx_conversation_message"})
    public long senderId;
    @Column(name = "sub_type")
    public int subType;
    @Column(name = "uid")
    public long uid;
    @Column(name = "sender_name")
    public String senderName;
    @Column(name = "avatar_url")
    public String avatarUrl;
    @Column(name = "content")
    public String content;
    @Column(name = "content_type")
    public int contentType;
    @Column(name = "timestamp")
    public long timestamp;
    @Column(name = "active_timestamp")
    public long activeTimestamp;
    @Column(name = "cache_timestamp")
    public long cacheTimestamp;
    @Column(name = "unread_count")
    public int unreadCount;
    @Column(name = "last_msg_id")
    public long lastMsgId;
    @Column(name = "last_read_msg_id")
    public long lastReadMsgId;
    @Column(name = "server_msg_id")
    public long serverMsgId;
    /**
     * A new object starts with available at 1 and recvMsgSetting, extSetting, notifyMeMsgIndex and
     * unreadIndex at -1; toWritableMap sends these defaults until something assigns the fields.
     */
    @Column(name = "available")
    public int available = 1;
    @Column(name = "recv_msg_setting")
    public int recvMsgSetting = -1;
    @Column(name = "ext_setting")
    public int extSetting = -1;
    @Column(name = "is_sticky")
    public boolean isSticky;
    @Column(name = "notify_me")
    public boolean notifyMe;
    @Column(name = "notify_me_msg_index")
    public long notifyMeMsgIndex = -1;
    @Column(name = "notify_me_content")
    public String notifyMeContent;
    @Column(name = "notify_msg_index_list")
    public String notifyMsgIndexList;
    @Column(name = "unread_index")
    public long unreadIndex = -1;

    /**
     * Returns this so the call can be chained, e.g. new ConversationMessage().fromMap(map).save().
     */
    public ConversationMessage fromMap(ReadableMap map) {
        msgType = ReactMapFactory.getInt(map, "msgType");
        subType = ReactMapFactory.getInt(map, "subType");
        senderId = ReactMapFactory.getLong(map, "senderId");
        senderName = ReactMapFactory.getString(map, "senderName");
        avatarUrl = ReactMapFactory.getString(map, "avatarUrl");
        content = ReactMapFactory.getString(map, "content");
        contentType = ReactMapFactory.getInt(map, "contentType");
        timestamp = ReactMapFactory.getLong(map, "timestamp");
        activeTimestamp = ReactMapFactory.getLong(map, "activeTimestamp");
        unreadCount = ReactMapFactory.getInt(map, "unreadCount");
        lastMsgId = ReactMapFactory.getLong(map, "lastMsgId");
        lastReadMsgId = ReactMapFactory.getLong(map, "lastReadMsgId");
        serverMsgId = ReactMapFactory.getLong(map, "serverMsgId");
        // recvMsgSetting is only overwritten when JS sends the key, so a map without it leaves the
        // previous value (by default -1) in place.
        if (map.hasKey("recvMsgSetting"))
            recvMsgSetting = ReactMapFactory.getInt(map, "recvMsgSetting");
        // A missing key and a null value both give false, so only a present true value marks the
        // conversation sticky.
        isSticky = map.hasKey("isSticky") && !map.isNull("isSticky") && map.getBoolean("isSticky");
        return this;
    }

    @Override
    public WritableMap toWritableMap() {
        // When the factory yields no map the method returns null at once, so callers must handle a
        // null result.
        WritableMap map = ReactMapFactory.createWritableMap();
        if (map == null)
            return null;
        map.putInt("msgType", msgType);
        map.putInt("subType", subType);
        // Long ids and timestamps go out as doubles because the bridge map has no long type;
        // values above 2^53 lose their low digits, e.g. 9007199254740993 arrives as
        // 9007199254740992.
        map.putDouble("senderId", senderId);
        map.putString("senderName", senderName);
        map.putString("avatarUrl", avatarUrl);
        map.putString("content", content);
        map.putInt("contentType", contentType);
        map.putDouble("timestamp", timestamp);
        map.putDouble("activeTimestamp", activeTimestamp);
        map.putInt("unreadCount", unreadCount);
        map.putDouble("lastMsgId", lastMsgId);
        map.putDouble("lastReadMsgId", lastReadMsgId);
        map.putDouble("serverMsgId", serverMsgId);
        map.putInt("available", available);
        map.putInt("recvMsgSetting", recvMsgSetting);
        map.putInt("extSetting", extSetting);
        map.putBoolean("isSticky", isSticky);
        map.putBoolean("notifyMe", notifyMe);
        map.putDouble("notifyMeMsgIndex", notifyMeMsgIndex);
        map.putString("notifyMeContent", notifyMeContent);
        map.putString("notifyMsgIndexList", notifyMsgIndexList);
        map.putDouble("unreadIndex", unreadIndex);
        return map;
    }
}
