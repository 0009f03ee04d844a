/*
 * Moves one message between four forms: these fields, a padded JSON body in extension for the file
 * store, a React bridge map, and an Android Parcel. packBody writes the body on a copy and
 * unpackBody reads the same keys back. toWritableMap and fromReadableMap share the bridge keys,
 * including the index map for the cursor. Every builder, copy and reader ends with syncAliases so
 * the alias fields match. Sorting goes through compareWith, and ownership tests go through isSelf,
 * which can fall back to the signed-in user held by UserSession.
 */
package sh.lilith.lilithchat.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageCursor;
import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactJsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.session.UserSession;

/**
 * One chat message. msgType is the conversation type (the key's type), contentType the kind of
 * content (1 text, ...). Content and sub type travel inside the flags so the database tables,
 * which have a flags column but no type column, keep them. senderUid/senderId are the names some
 * callers read uid under and extData the name of extContent; every builder here fills them together.
 */
public class ChatMessage implements Parcelable, ReactConvertible {

    /**
     * Bits 0 to 3 of flags. The content type uses bits 8 to 15 and the sub type bits 16 to 23, so
     * the booleans and both types never overlap.
     */
    public static final int FLAG_FLAGGED = 1;
    public static final int FLAG_MARKED = 2;
    public static final int FLAG_SELF = 4;
    public static final int FLAG_LIGHTWEIGHT = 8;
    /**
     * Content type 10 is stored as 10 << 8 = 0xA00 inside flags.
     */
    private static final int CONTENT_SHIFT = 8;
    private static final int SUB_SHIFT = 16;

    /** Content type of the extContent-carrying custom (system/share) messages. */
    public static final int CONTENT_TYPE_CUSTOM = 10;

    public int msgType;
    public long targetId;
    /**
     * The source value for senderUid and senderId; syncAliases overwrites both from it, so setting
     * them directly does not last.
     */
    public long uid;
    public long senderUid;
    public long senderId;
    public long ownerUid;

    /**
     * Server id. compareWith uses it to break ties between equal timestamps, and packBody reserves
     * room for its widest value.
     */
    public long msgId;

    /**
     * Sort key; toWritableMap falls back to createTime when it is 0.
     */
    public long timestamp;
    public long createTime;
    public long clientTime;
    public long serverTime;

    public String nickname;
    public String title;
    public String content;
    public String senderName;
    public String avatarUrl;
    public String rawJson;
    public String url;
    public String markdown;
    public String analysis;
    public String extension;

    public JSONObject extContent;
    public JSONObject extData;
    public String extJson;
    public JSONObject json;
    public boolean showOrigin;

    private long flags;
    /**
     * head, tail and the three cursors live only in memory, copies and parcels; packBody does not
     * write them.
     */
    private boolean head;
    private boolean tail;
    private MessageCursor cursor;
    private MessageCursor originalCursor;
    private MessageCursor localCursor;

    public ChatMessage() {
    }

    /**
     * Builds an outgoing message, and key must be non-null. The sender becomes both uid and
     * ownerUid, the self bit is set, and timestamp, createTime and clientTime all take the same
     * clock reading. ext is stored by reference, not copied.
     */
    public static ChatMessage create(ConversationKey key, long senderUid, int contentType, String content, JSONObject ext) {
        ChatMessage m = new ChatMessage();
        m.msgType = key.msgType;
        m.targetId = key.targetId;
        m.uid = senderUid;
        m.ownerUid = senderUid;
        m.setContentType(contentType);
        m.setSelf(true);
        m.content = content;
        m.extContent = ext;
        long now = System.currentTimeMillis();
        m.timestamp = now;
        m.createTime = now;
        m.clientTime = now;
        // Must run after uid and extContent are set, or the alias fields keep their defaults.
        m.syncAliases();
        return m;
    }

    /** Copies uid and extContent into the names other callers read them under. */
    public ChatMessage syncAliases() {
        senderUid = uid;
        senderId = uid;
        extData = extContent;
        return this;
    }

    public long getTime() {
        return timestamp;
    }

    public void setTime(long time) {
        this.timestamp = time;
    }

    public MessageCursor getCursor() {
        return cursor;
    }

    public void setCursor(MessageCursor cursor) {
        this.cursor = cursor;
    }

    public MessageCursor getOriginalCursor() {
        return originalCursor;
    }

    public void setOriginalCursor(MessageCursor cursor) {
        this.originalCursor = cursor;
    }

    public MessageCursor getLocalCursor() {
        return localCursor;
    }

    public void setLocalCursor(MessageCursor cursor) {
        this.localCursor = cursor;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    /**
     * Only sets bits; use the setters below to clear one.
     */
    public void addFlag(int flag) {
        flags |= flag;
    }

    /**
     * Sets or clears one bit and leaves every other bit as it was, including both type fields.
     */
    private void setBit(long bit, boolean on) {
        flags = on ? (flags | bit) : (flags & ~bit);
    }

    public boolean isFlagged() {
        return (flags & FLAG_FLAGGED) != 0;
    }

    public void setFlagged(boolean flagged) {
        setBit(FLAG_FLAGGED, flagged);
    }

    public boolean isMarked() {
        return (flags & FLAG_MARKED) != 0;
    }

    public void setMarked(boolean marked) {
        setBit(FLAG_MARKED, marked);
    }

    public void setSelf(boolean self) {
        setBit(FLAG_SELF, self);
    }

    /**
     * True when the self bit is set. Otherwise true only when uid matches the signed-in user's
     * uid. A uid of 0 never matches, and with no user the answer is false.
     */
    public boolean isSelf() {
        if ((flags & FLAG_SELF) != 0)
            return true;
        UserSession session = UserSession.getInstance();
        return uid != 0 && session.getUser() != null && session.getUser().uid == uid;
    }

    public boolean isSelfMessage() {
        return isSelf();
    }

    public boolean isLightweight() {
        return (flags & FLAG_LIGHTWEIGHT) != 0;
    }

    /**
     * Shifts the content byte down and masks it: flags 0x0A04 give content type 10 (custom), with
     * the self bit set.
     */
    public int getContentType() {
        return (int) ((flags >>> CONTENT_SHIFT) & 0xff);
    }

    public void setContentType(int type) {
        // Clears bits 8 to 15 before writing and keeps only the low 8 bits of type, so 266 is
        // stored as 10.
        flags = (flags & ~(0xffL << CONTENT_SHIFT)) | ((long) (type & 0xff) << CONTENT_SHIFT);
    }

    /**
     * Returns the content type from flags, not the msgType field.
     */
    public int getMsgType() {
        return getContentType();
    }

    public int getType() {
        return getContentType();
    }

    /**
     * Sub type from bits 16 to 23: flags 0x30A00 give sub type 3 and content type 10.
     */
    public int getMsgSubType() {
        return (int) ((flags >>> SUB_SHIFT) & 0xff);
    }

    public void setMsgSubType(int type) {
        flags = (flags & ~(0xffL << SUB_SHIFT)) | ((long) (type & 0xff) << SUB_SHIFT);
    }

    public boolean isCustomMessage() {
        return getContentType() == CONTENT_TYPE_CUSTOM;
    }

    public boolean isHead() {
        return head;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    public boolean isTail() {
        return tail;
    }

    public void setTail(boolean tail) {
        this.tail = tail;
    }

    public boolean reachesHead() {
        return head;
    }

    /** The file store always writes the extension section: it carries the message body. */
    public boolean hasExtension() {
        return true;
    }

    /** The json rides inside the body, so the file store writes no separate json section. */
    public boolean hasJson() {
        return false;
    }

    public String getNickname() {
        return nickname != null ? nickname : senderName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /** Orders by timestamp, then by server id: -1, 0 or 1. */
    public int compareWith(ChatMessage other) {
        if (timestamp != other.timestamp)
            return timestamp < other.timestamp ? -1 : 1;
        if (msgId != other.msgId)
            return msgId < other.msgId ? -1 : 1;
        return 0;
    }

    public int compareOrder(ChatMessage other) {
        return compareWith(other);
    }

    /**
     * Shallow copy: JSON objects and cursors are shared with the original, so changing one in
     * place changes both. The alias fields are rebuilt from uid and extContent rather than copied.
     */
    public ChatMessage copy() {
        ChatMessage m = new ChatMessage();
        m.msgType = msgType;
        m.targetId = targetId;
        m.uid = uid;
        m.ownerUid = ownerUid;
        m.msgId = msgId;
        m.timestamp = timestamp;
        m.createTime = createTime;
        m.clientTime = clientTime;
        m.serverTime = serverTime;
        m.nickname = nickname;
        m.title = title;
        m.content = content;
        m.senderName = senderName;
        m.avatarUrl = avatarUrl;
        m.rawJson = rawJson;
        m.url = url;
        m.markdown = markdown;
        m.analysis = analysis;
        m.extension = extension;
        m.extContent = extContent;
        m.extJson = extJson;
        m.json = json;
        m.showOrigin = showOrigin;
        m.flags = flags;
        m.head = head;
        m.tail = tail;
        m.cursor = cursor;
        m.originalCursor = originalCursor;
        m.localCursor = localCursor;
        return m.syncAliases();
    }

    /** Pads the extension with spaces to at least size bytes (UTF-8). */
    public static void padExtension(ChatMessage m, int size) {
        String ext = m.extension == null ? "" : m.extension;
        int len = ext.getBytes(StandardCharsets.UTF_8).length;
        if (len >= size)
            return;
        StringBuilder sb = new StringBuilder(ext);
        for (int i = len; i < size; i++)
            sb.append(' ');
        m.extension = sb.toString();
    }

    /** Undoes padExtension. */
    public static void trimExtension(ChatMessage m) {
        if (m.extension == null)
            return;
        int end = m.extension.length();
        while (end > 0 && m.extension.charAt(end - 1) == ' ')
            end--;
        m.extension = m.extension.substring(0, end);
    }

    /** A copy whose extension holds the body the file store writes. */
    public ChatMessage packBody() {
        // Works on a copy, so this message's own extension is unchanged.
        ChatMessage m = copy();
        JSONObject o = new JSONObject();
        try {
            // Android's org.json drops a key when put gets null, so null fields are absent from
            // the body and unpackBody's optString reads them back as null. msgType, targetId,
            // ownerUid, clientTime, serverTime, markdown, analysis, head, tail and the cursors are
            // not written.
            o.put("msg_id", msgId);
            o.put("uid", uid);
            // flags carries the boolean bits together with the content type and sub type.
            o.put("flags", flags);
            o.put("nickname", nickname);
            o.put("title", title);
            o.put("content", content);
            o.put("sender_name", senderName);
            o.put("avatar_url", avatarUrl);
            o.put("url", url);
            o.put("raw_json", rawJson);
            o.put("ext_content", extContent);
            o.put("ext_json", extJson);
            o.put("json", json);
            o.put("show_origin", showOrigin);
            o.put("create_time", createTime);
            o.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Taken before the worst-case values below are put into o, so the body keeps the real
        // ones.
        m.extension = o.toString();
        // padded as voice and picture bodies are, to at least 500 bytes and with room for the widest
        // server id, flags and time, so a rewrite with the send's outcome keeps the length
        int size = 500;
        try {
            // Each Long.MIN_VALUE prints as 20 characters, the longest a long can print. The
            // measured length therefore bounds any body whose other fields stay the same, and it
            // becomes the size when it exceeds 500.
            o.put("msg_id", Long.MIN_VALUE).put("flags", Long.MIN_VALUE).put("timestamp", Long.MIN_VALUE);
            size = Math.max(size, o.toString().getBytes(StandardCharsets.UTF_8).length);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        padExtension(m, size);
        return m;
    }

    /** Fills the fields from a body read back by the file store. */
    public void unpackBody() {
        // A null or blank extension leaves every field as it is.
        if (extension == null || extension.trim().isEmpty())
            return;
        try {
            // A parse failure is thrown here before any field is set, so a malformed body changes
            // nothing.
            JSONObject o = new JSONObject(extension);
            // Keys missing from the body reset their fields to 0, null or false, except timestamp,
            // which keeps its current value.
            msgId = o.optLong("msg_id");
            uid = o.optLong("uid");
            flags = o.optLong("flags");
            nickname = optString(o, "nickname");
            title = optString(o, "title");
            content = optString(o, "content");
            senderName = optString(o, "sender_name");
            avatarUrl = optString(o, "avatar_url");
            url = optString(o, "url");
            rawJson = optString(o, "raw_json");
            extContent = o.optJSONObject("ext_content");
            extJson = optString(o, "ext_json");
            json = o.optJSONObject("json");
            showOrigin = o.optBoolean("show_origin");
            createTime = o.optLong("create_time");
            timestamp = o.optLong("timestamp", timestamp);
            syncAliases();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives null for an absent key or a JSON null, instead of the "" or "null" text that optString
     * would return.
     */
    private static String optString(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = ReactMapFactory.createWritableMap();
        if (map == null)
            return null;
        map.putInt("msgType", msgType);
        map.putDouble("targetId", targetId);
        map.putDouble("uid", uid);
        map.putDouble("msgId", msgId);
        // A message with no timestamp reports its createTime.
        map.putDouble("timestamp", timestamp != 0 ? timestamp : createTime);
        map.putDouble("flags", flags);
        map.putInt("contentType", getContentType());
        map.putInt("subType", getMsgSubType());
        // May consult the signed-in user; see isSelf.
        map.putBoolean("isSelf", isSelf());
        map.putString("nickname", getNickname());
        map.putString("title", title);
        // Falls back to rawJson when content is null.
        map.putString("content", content != null ? content : rawJson);
        map.putString("avatarUrl", avatarUrl);
        map.putString("url", url);
        map.putString("extJson", extJson);
        map.putBoolean("showOrigin", showOrigin);
        // An extContent that fails to convert is logged and left out.
        if (extContent != null) {
            try {
                map.putMap("extContent", ReactJsonConverter.convert(extContent));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Writes the cursor under index, the key fromReadableMap turns back into a cursor.
        // originalCursor and localCursor are not sent.
        if (cursor != null) {
            WritableMap c = ReactMapFactory.createWritableMap();
            if (c != null) {
                c.putInt("flag", cursor.getSegment());
                c.putDouble("indexValue", cursor.getPacked());
                c.putInt("offset", cursor.getOffset());
                map.putMap("index", c);
            }
        }
        return map;
    }

    /** Fills this message from a bridge map with the keys toWritableMap writes. */
    public ChatMessage fromReadableMap(ReadableMap map) {
        // A null map changes nothing. Fields this method does not read, such as senderName,
        // rawJson and ownerUid, keep their values, and so do extContent and the cursors when their
        // keys are missing.
        if (map == null)
            return this;
        msgType = ReactMapFactory.getInt(map, "msgType");
        targetId = ReactMapFactory.getLong(map, "targetId");
        uid = ReactMapFactory.getLong(map, "uid");
        msgId = ReactMapFactory.getLong(map, "msgId");
        timestamp = ReactMapFactory.getLong(map, "timestamp");
        flags = ReactMapFactory.getLong(map, "flags");
        // flags is read before contentType and subType, so those keys, when present, override the
        // type bits that flags carried.
        if (map.hasKey("contentType"))
            setContentType(ReactMapFactory.getInt(map, "contentType"));
        if (map.hasKey("subType"))
            setMsgSubType(ReactMapFactory.getInt(map, "subType"));
        nickname = ReactMapFactory.getString(map, "nickname");
        title = ReactMapFactory.getString(map, "title");
        content = ReactMapFactory.getString(map, "content");
        avatarUrl = ReactMapFactory.getString(map, "avatarUrl");
        url = ReactMapFactory.getString(map, "url");
        extJson = ReactMapFactory.getString(map, "extJson");
        // A missing or null showOrigin reads as false.
        showOrigin = map.hasKey("showOrigin") && !map.isNull("showOrigin") && map.getBoolean("showOrigin");
        ReadableMap ext = ReactMapFactory.getMap(map, "extContent");
        if (ext != null) {
            try {
                extContent = ReactJsonConverter.toJsonObject(ext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ReadableMap idx = ReactMapFactory.getMap(map, "index");
        if (idx != null) {
            // cursor and originalCursor end up as the same object.
            cursor = sh.lilith.lilithchat.im.storage.ChatStorage.getInstance().getIndexFactory().createIndexFromMap(idx);
            originalCursor = cursor;
        }
        // createTime is always overwritten with the incoming timestamp.
        createTime = timestamp;
        syncAliases();
        return this;
    }

    public ChatMessage fromMap(ReadableMap map) {
        return fromReadableMap(map);
    }

    public ChatMessage parse(ReadableMap map) {
        return fromReadableMap(map);
    }

    // ---- Parcelable: every field, in this order ----

    protected ChatMessage(Parcel in) {
        // Reads in exactly the order writeToParcel writes. A field added to one must be added to
        // the other at the same position.
        msgType = in.readInt();
        targetId = in.readLong();
        uid = in.readLong();
        ownerUid = in.readLong();
        msgId = in.readLong();
        timestamp = in.readLong();
        createTime = in.readLong();
        clientTime = in.readLong();
        serverTime = in.readLong();
        nickname = in.readString();
        title = in.readString();
        content = in.readString();
        senderName = in.readString();
        avatarUrl = in.readString();
        rawJson = in.readString();
        url = in.readString();
        markdown = in.readString();
        analysis = in.readString();
        extension = in.readString();
        // JSON objects travel as strings, and a string that no longer parses comes back as null.
        extContent = readJson(in.readString());
        extJson = in.readString();
        json = readJson(in.readString());
        showOrigin = in.readInt() == 1;
        flags = in.readLong();
        head = in.readInt() == 1;
        tail = in.readInt() == 1;
        // This class's loader lets the Parcel find the cursor class.
        ClassLoader cl = ChatMessage.class.getClassLoader();
        cursor = in.readParcelable(cl);
        originalCursor = in.readParcelable(cl);
        localCursor = in.readParcelable(cl);
        // The alias fields are not parceled; they are rebuilt here.
        syncAliases();
    }

    private static JSONObject readJson(String s) {
        if (s == null)
            return null;
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeInt(msgType);
        dest.writeLong(targetId);
        dest.writeLong(uid);
        dest.writeLong(ownerUid);
        dest.writeLong(msgId);
        dest.writeLong(timestamp);
        dest.writeLong(createTime);
        dest.writeLong(clientTime);
        dest.writeLong(serverTime);
        dest.writeString(nickname);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(senderName);
        dest.writeString(avatarUrl);
        dest.writeString(rawJson);
        dest.writeString(url);
        dest.writeString(markdown);
        dest.writeString(analysis);
        dest.writeString(extension);
        // null stays null, because writeString accepts it and readJson maps it back.
        dest.writeString(extContent == null ? null : extContent.toString());
        dest.writeString(extJson);
        dest.writeString(json == null ? null : json.toString());
        // Booleans are written as ints, 1 for true.
        dest.writeInt(showOrigin ? 1 : 0);
        dest.writeLong(flags);
        dest.writeInt(head ? 1 : 0);
        dest.writeInt(tail ? 1 : 0);
        dest.writeParcelable(cursor, f);
        dest.writeParcelable(originalCursor, f);
        dest.writeParcelable(localCursor, f);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
