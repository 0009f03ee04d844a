/*
 * Builds message ranges from a start cursor and count, optionally marked fade-in, or from a React
 * Native ReadableMap; the default createQuery and buildQuery methods only forward to the three
 * abstract ones.
 */
package sh.lilith.lilithchat.im.storage;

import com.facebook.react.bridge.ReadableMap;

public interface MessageRangeFactoryApi {

    MessageQuery createRange(MessageCursor start, int count);

    MessageQuery createRangeWithFlag(MessageCursor start, int count, boolean fadeIn);

    MessageQuery createRangeFromMap(ReadableMap map);

    default MessageQuery createQuery(MessageCursor start, int count, boolean fadeIn) {
        return createRangeWithFlag(start, count, fadeIn);
    }

    default MessageRange buildQuery(MessageCursor start, int count) {
        // The cast requires createRange to return a MessageRange, otherwise a ClassCastException
        // is thrown here.
        return (MessageRange) createRange(start, count);
    }

    default MessageQuery createQuery(ReadableMap map) {
        return createRangeFromMap(map);
    }
}
