/*
 * Adds nothing to Message2: its one constructor passes type, obj, arg1 and arg2 straight to super.
 */
package sh.lilith.lilithchat.common.event;

import sh.lilith.lilithchat.common.message.Message2;

/**
 * The name some callers use for a bus message; its MessageType is Message2's.
 */
public class QueueMessage extends Message2 {

    public QueueMessage(MessageType type, Object obj, int arg1, Object arg2) {
        super(type, obj, arg1, arg2);
    }
}
