/*
 * getCursorFactory and getQueryFactory only rename the two abstract getters, and getCursorCache
 * builds a new stateless CursorCache on each call.
 */
package sh.lilith.lilithchat.im.storage;

/**
 * What the stores ask of their owner: the cursor and range factories, under the names each store
 * uses.
 */
public interface DbHelper {

    MessageIndexFactoryApi getIndexFactory();

    MessageRangeFactoryApi getRangeFactory();

    default MessageIndexFactoryApi getCursorFactory() {
        return getIndexFactory();
    }

    default MessageRangeFactoryApi getQueryFactory() {
        return getRangeFactory();
    }

    default CursorCache getCursorCache() {
        return new CursorCache() {
            @Override
            public MessageCursor obtain(long packed, int flags, int offset) {
                // Arguments pass through by position: packed becomes the offset, flags the
                // impressions and offset the type.
                return getIndexFactory().createTailIndex(packed, flags, offset);
            }
        };
    }

    interface CursorCache {
        MessageCursor obtain(long packed, int flags, int offset);
    }
}
