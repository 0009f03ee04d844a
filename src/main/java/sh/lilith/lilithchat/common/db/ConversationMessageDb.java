/*
 * Static helpers over ActiveAndroid that read and write conversation rows by the key pair msg_type
 * and sender_id. Every method first checks Cache.isInitialized, and before the database is ready
 * it returns an empty list, null or false, or does nothing. Single-column changes go through the
 * private set helper as one SQL UPDATE. activateMessage, saveIfNew and mergeMessage first look the
 * row up with getConversationMessage, then either save cm as a new row or change the stored one.
 * The unread totals are summed over getVisibleMessages, so they follow its filtering.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.sdk.SdkSettings;

/**
 * The conversation list (conversation_message), one row per (msg_type, sender_id). A row with
 * available 0 is hidden; recv_msg_setting 1 mutes it (its unread messages are not counted).
 */
public final class ConversationMessageDb {

    /**
     * Bound with msgType first, then targetId; targetId is matched against the sender_id column.
     */
    private static final String BY_KEY = "msg_type=? AND sender_id=?";

    private ConversationMessageDb() {
    }

    /** The shown conversations: sticky ones first, then the most recently active; none with a player the game hid. */
    public static List<ConversationMessage> getVisibleMessages() {
        if (!Cache.isInitialized())
            return new ArrayList<>();
        List<ConversationMessage> list = new Select().from(ConversationMessage.class).where("available!=?", 0)
                .orderBy("is_sticky DESC, active_timestamp DESC, timestamp DESC").execute();
        // Rows of msgType 2 whose senderId is in SdkSettings' uids are dropped in memory after the
        // query. A null set keeps them all.
        Set<Long> hidden = SdkSettings.getInstance().uids;
        if (hidden != null)
            list.removeIf(cm -> cm.msgType == 2 && hidden.contains(cm.senderId));
        return list;
    }

    public static ConversationMessage getConversationMessage(int msgType, long targetId) {
        if (!Cache.isInitialized())
            return null;
        return new Select().from(ConversationMessage.class).where(BY_KEY, msgType, targetId).executeSingle();
    }

    /**
     * Runs one UPDATE: the set fragment's placeholders bind to args in order, then BY_KEY's bind
     * to msgType and targetId. A key with no row changes nothing, and no row is inserted.
     */
    private static void set(int msgType, long targetId, String set, Object... args) {
        if (!Cache.isInitialized())
            return;
        new Update(ConversationMessage.class).set(set, args).where(BY_KEY, msgType, targetId).execute();
    }

    public static void setSenderName(int msgType, long targetId, String name) {
        set(msgType, targetId, "sender_name=?", name);
    }

    public static void setSenderAndAvatar(int msgType, long targetId, String name, String avatarUrl) {
        set(msgType, targetId, "sender_name=?, avatar_url=?", name, avatarUrl);
    }

    public static void setAvatarUrl(int msgType, long targetId, String avatarUrl) {
        set(msgType, targetId, "avatar_url=?", avatarUrl);
    }

    public static void setSticky(int msgType, long targetId, boolean sticky) {
        set(msgType, targetId, "is_sticky=?", sticky ? 1 : 0);
    }

    /**
     * Unmuted is stored as -1, not 0; getTotalUnreadCount treats any value of 0 or below as
     * unmuted.
     */
    public static void setRecvMsgSetting(int msgType, long targetId, boolean muted) {
        set(msgType, targetId, "recv_msg_setting=?", muted ? 1 : -1);
    }

    public static void setTimestamp(int msgType, long targetId, long timestamp) {
        set(msgType, targetId, "timestamp=?", timestamp);
    }

    public static void setNotifyMsgIndexList(int msgType, long targetId, String indexList) {
        set(msgType, targetId, "notify_msg_index_list=?", indexList);
    }

    /**
     * last_read_msg_id is copied from the row's own last_msg_id column inside the SQL, so the row
     * does not have to be read first.
     */
    public static void clearUnread(int msgType, long targetId) {
        set(msgType, targetId, "unread_count=?, last_read_msg_id=last_msg_id", 0);
    }

    public static void hideConversationById(int msgType, long targetId) {
        set(msgType, targetId, "available=?", 0);
    }

    public static void hideConversation(ConversationMessage cm) {
        if (cm == null)
            return;
        // Also marks the caller's object, so it agrees with the row without a reload.
        cm.available = 0;
        hideConversationById(cm.msgType, cm.senderId);
    }

    /** Shows the conversation again and makes it the most recently active. */
    public static void activateMessage(ConversationMessage cm) {
        if (!Cache.isInitialized() || cm == null)
            return;
        cm.available = 1;
        cm.activeTimestamp = System.currentTimeMillis();
        // The lookup alone decides the branch: a missing row gets all of cm saved, while an
        // existing row gets only available and active_timestamp, so cm's other fields are not
        // written.
        ConversationMessage stored = getConversationMessage(cm.msgType, cm.senderId);
        if (stored == null) {
            cm.save();
        } else {
            set(cm.msgType, cm.senderId, "available=?, active_timestamp=?", 1, cm.activeTimestamp);
        }
    }

    /** Saves the conversation if it has no row yet; true when it was saved. */
    public static boolean saveIfNew(ConversationMessage cm) {
        if (!Cache.isInitialized() || cm == null)
            return false;
        if (getConversationMessage(cm.msgType, cm.senderId) != null)
            return false;
        cm.save();
        return true;
    }

    /**
     * Puts the conversation's new last message into its row (or saves it as a new row): content,
     * type, time and the unread count it carries (0 with clearCount). Name, avatar and settings
     * that cm leaves empty keep their stored values; with doNotOverrideMsgId the stored message
     * ids stay. A hidden row is shown again. True when a row was written.
     */
    public static boolean mergeMessage(ConversationMessage cm, boolean clearCount, boolean doNotOverrideMsgId) {
        if (!Cache.isInitialized() || cm == null)
            return false;
        ConversationMessage stored = getConversationMessage(cm.msgType, cm.senderId);
        // This also changes the caller's cm, before either branch uses it.
        if (clearCount) {
            cm.unreadCount = 0;
            cm.lastReadMsgId = cm.lastMsgId;
        }
        if (stored == null) {
            // A new row with no active time takes the message time, so the active_timestamp DESC
            // sort does not put it last.
            if (cm.activeTimestamp == 0)
                cm.activeTimestamp = cm.timestamp;
            cm.save();
            return true;
        }
        stored.content = cm.content;
        stored.contentType = cm.contentType;
        stored.subType = cm.subType;
        stored.timestamp = cm.timestamp;
        // Replaced, not added to the stored count.
        stored.unreadCount = cm.unreadCount;
        stored.available = 1;
        if (cm.uid != 0)
            stored.uid = cm.uid;
        // Active time only moves forward: a cm value of 0, or one older than the stored value,
        // keeps the stored value.
        if (cm.activeTimestamp > stored.activeTimestamp)
            stored.activeTimestamp = cm.activeTimestamp;
        if (cm.senderName != null && !cm.senderName.isEmpty())
            stored.senderName = cm.senderName;
        if (cm.avatarUrl != null && !cm.avatarUrl.isEmpty())
            stored.avatarUrl = cm.avatarUrl;
        // Example: the stored lastReadMsgId is 50, and cm has lastMsgId 60 and lastReadMsgId 40.
        // Without clearCount the read id stays max(50, 40) = 50; with clearCount both ids become
        // 60. With doNotOverrideMsgId and clearCount, the stored read id catches up to the stored
        // lastMsgId instead.
        if (!doNotOverrideMsgId) {
            stored.lastMsgId = cm.lastMsgId;
            stored.lastReadMsgId = clearCount ? cm.lastMsgId : Math.max(stored.lastReadMsgId, cm.lastReadMsgId);
            stored.serverMsgId = cm.serverMsgId;
        } else if (clearCount) {
            stored.lastReadMsgId = stored.lastMsgId;
        }
        stored.save();
        return true;
    }

    /** Unread messages of all shown, unmuted conversations. */
    public static int getTotalUnreadCount() {
        return getTotalUnreadCount(false);
    }

    /** Unread messages of all shown conversations; muted ones only with includeMute. */
    public static int getTotalUnreadCount(boolean includeMute) {
        int total = 0;
        for (ConversationMessage cm : getVisibleMessages()) {
            // Muted rows (recvMsgSetting above 0) are skipped unless includeMute is set, and
            // counts of 0 or below never add to the total.
            if ((includeMute || cm.recvMsgSetting <= 0) && cm.unreadCount > 0)
                total += cm.unreadCount;
        }
        return total;
    }
}
