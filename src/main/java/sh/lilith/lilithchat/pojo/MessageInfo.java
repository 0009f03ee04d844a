/*
 * Plain carrier of a conversation's last-message fields with no behaviour; every field is public
 * and defaults to zero or null.
 */
package sh.lilith.lilithchat.pojo;

/** The last message of a conversation as the server lists it. */
public class MessageInfo {
    public int msgType;
    public long senderId;
    public String content;
    public int contentType;
    public long timestamp;
    public long serverMsgId;
    public long lastReadMsgId;
}
