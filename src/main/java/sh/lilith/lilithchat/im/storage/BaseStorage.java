/*
 * A single init call gives a store its Context and ownerId.
 */
package sh.lilith.lilithchat.im.storage;

import android.content.Context;

public interface BaseStorage {
    void init(Context context, long ownerId);
}
