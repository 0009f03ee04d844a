package sh.lilith.lilithchat.common.message;

/**
 * The name some callers use for a bus message; its MessageType is Message2's.
 */
public class Message extends Message2 {

    public Message(MessageType type, Object obj, int arg1, Object arg2) {
        super(type, obj, arg1, arg2);
    }
}
