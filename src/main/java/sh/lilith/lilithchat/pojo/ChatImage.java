/*
 * Stored as a row of the chat_image table through ActiveAndroid's Model, and turned into a React
 * bridge map by toWritableMap.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.facebook.react.bridge.WritableMap;

import sh.lilith.lilithchat.im.storage.MessageCursor;
import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

/** An image sent or received in a conversation, found again by the message index. */
@Table(name = "chat_image")
public class ChatImage extends Model implements ReactConvertible {
    @Column(name = "msg_type")
    public int msgType;
    @Column(name = "target_id")
    public long targetId;
    @Column(name = "msg_index")
    public long msgIndex;
    @Column(name = "timestamp")
    public long timestamp;
    @Column(name = "url")
    public String url;
    @Column(name = "show_origin")
    public int showOrigin;

    /**
     * A null cursor stores -1 as the message index.
     */
    public void setCursor(MessageCursor cursor) {
        msgIndex = cursor == null ? -1 : cursor.getMsgIndex();
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = ReactMapFactory.createWritableMap();
        if (map == null)
            return null;
        map.putInt("msgType", msgType);
        // The long fields go out as doubles, which hold them exactly only up to 2^53.
        map.putDouble("targetId", targetId);
        map.putDouble("msgIndex", msgIndex);
        map.putDouble("timestamp", timestamp);
        map.putString("url", url);
        // showOrigin is kept as an int column, and only 1 reads as true.
        map.putBoolean("showOrigin", showOrigin == 1);
        return map;
    }
}
