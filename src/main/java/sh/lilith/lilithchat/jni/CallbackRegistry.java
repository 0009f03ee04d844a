/*
 * Hands out ids for callbacks and later runs the callback for an id once; one process-wide
 * instance holds the map, and both methods lock it.
 */
package sh.lilith.lilithchat.jni;

import android.util.SparseArray;

/**
 * Parks callbacks under ids handed to the native layer; the answer runs the callback once and
 * drops it.
 */
public class CallbackRegistry {
    private static final CallbackRegistry instance = new CallbackRegistry();

    private final SparseArray<NativeCallback> callbacks = new SparseArray<>();
    private int nextId = 1;

    public static CallbackRegistry getInstance() {
        return instance;
    }

    public synchronized int register(NativeCallback callback) {
        int id = nextId;
        // Ids wrap from Integer.MAX_VALUE back to 1, so 0 and negative ids are never handed out.
        nextId = nextId == Integer.MAX_VALUE ? 1 : nextId + 1;
        callbacks.put(id, callback);
        return id;
    }

    public void runCallback(int id, byte[] data) {
        NativeCallback callback;
        synchronized (this) {
            callback = callbacks.get(id);
            // Removing under the lock before running means a second answer for the same id, or an
            // unknown id, finds nothing and is ignored.
            callbacks.remove(id);
        }
        // The callback runs outside the lock, so a slow one doesn't block register on other
        // threads.
        if (callback != null) {
            callback.run(data);
        }
    }
}
