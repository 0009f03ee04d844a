/*
 * Reusable event objects with a shared pool. obtain takes a recycled instance from a lock-free
 * queue or allocates a new one, then fills type, owner and data. recycle clears the references and
 * puts the instance back while the pool holds fewer than 15. Because instances are reused, a
 * caller must not touch an event after recycling it, since a later obtain may refill it.
 */
package sh.lilith.lilithforum.common.msgqueue;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Event carried by MsgQueue: a type, the object it belongs to (owner) and its data.
 */
public class PermissionEvent {

    /**
     * Event types; each is a 1-based index into MsgQueue's listener slots.
     */
    public static final class EventType {

        public static final int EXIT = 1;

        public static final int REQUEST_PERMISSIONS = 2;

        public static final int ACTIVITY_RESULT = 3;

        private static final int[] ALL = { EXIT, REQUEST_PERMISSIONS, ACTIVITY_RESULT, };

        public static int[] values() {
            // A copy is returned, so callers cannot change the shared array.
            return ALL.clone();
        }
    }

    /** Lower values are delivered first. */
    public int priority;

    /** Listener slot the event goes to. */
    public int type;

    /** Listeners still to run before the event is recycled. */
    public int pendingCount;

    public int eventType;

    public Object owner;

    public Object data;

    private static ConcurrentLinkedQueue<PermissionEvent> pool = new ConcurrentLinkedQueue<>();

    public static PermissionEvent obtain(int type, Object key, Object params) {
        PermissionEvent event = pool.poll();
        if (event == null) {
            event = new PermissionEvent();
        }
        // Every obtained event starts with priority 1 and no pending listeners, whatever the
        // reused instance held. type and eventType both get the same value.
        event.priority = 1;
        event.type = type;
        event.eventType = type;
        event.owner = key;
        event.data = params;
        event.pendingCount = 0;
        return event;
    }

    public void recycle() {
        // With 15 or more pooled events the instance is not pooled and is left to the garbage
        // collector. priority and pendingCount are not cleared here because obtain resets them.
        if (pool.size() < 15) {
            type = 0;
            eventType = 0;
            owner = null;
            data = null;
            pool.add(this);
        }
    }
}
