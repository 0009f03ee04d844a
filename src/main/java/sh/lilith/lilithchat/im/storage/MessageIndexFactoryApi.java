/*
 * Five abstract cursor factories, plus defaults that are other names passing their arguments
 * straight through, so implementers provide only the five.
 */
package sh.lilith.lilithchat.im.storage;

import com.facebook.react.bridge.ReadableMap;

public interface MessageIndexFactoryApi {

    MessageCursor createIndex(long offset, int impressions, int type);

    MessageCursor createIndexWithSegment(int segment, long value, int impressions, int type);

    MessageCursor createZeroIndex(int impressions, int segment, int type);

    MessageCursor createTailIndex(long offset, int impressions, int type);

    MessageCursor createIndexFromMap(ReadableMap map);

    /**
     * The int offset widens to long; its value is unchanged.
     */
    default MessageCursor createCursor(int offset, int impressions, int type) {
        return createIndex(offset, impressions, type);
    }

    default MessageCursor queryIndex(long offset, int impressions, int type) {
        return createIndex(offset, impressions, type);
    }

    /**
     * Chosen over the three-argument queryIndex by argument count; this overload carries a
     * segment.
     */
    default MessageCursor queryIndex(int segment, long value, int impressions, int type) {
        return createIndexWithSegment(segment, value, impressions, type);
    }
}
