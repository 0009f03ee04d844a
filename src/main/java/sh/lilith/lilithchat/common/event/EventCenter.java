package sh.lilith.lilithchat.common.event;

import sh.lilith.lilithchat.common.message.MessageQueue;

/**
 * The name some callers use for the event bus; it is the one MessageQueue.
 */
public final class EventCenter {

    private EventCenter() {
    }

    public static MessageQueue getInstance() {
        return MessageQueue.getInstance();
    }
}
