package sh.lilith.lilithchat.lib.disk;

import android.util.LruCache;

/** Android's {@link LruCache} under the name the chat code uses. */
public class LruCache2<K, V> extends LruCache<K, V> {
    public LruCache2(int maxSize) {
        super(maxSize);
    }
}
