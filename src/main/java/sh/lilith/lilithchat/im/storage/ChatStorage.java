/*
 * Routes each chat message storage call to one of two backends: an in-memory store that init
 * always sets up, and a database store that is created lazily and chosen only while the SDK
 * reports protocol version 1. Callers reach the single instance through getInstance. init saves
 * the context and owner id that a later lazy database store is initialised with. Counting adds up
 * both stores, session clearing always reaches memory too, and range queries rewrite cursor types
 * before choosing a store. Nested classes build the cursor and range values, from React Native
 * maps or from a Parcel.
 */
package sh.lilith.lilithchat.im.storage;

import android.content.Context;
import android.os.Parcel;

import com.facebook.react.bridge.ReadableMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.im.ImCallback;
import sh.lilith.lilithchat.im.storage.MessageCache.MessageCallback;
import sh.lilith.lilithchat.im.storage.MessageCache.MessageGroupCallback;
import sh.lilith.lilithchat.im.storage.MessageQuery2.QueryCallback;
import sh.lilith.lilithchat.im.storage.MessageQuery2.QueryResult;
import sh.lilith.lilithchat.lib.async.Deferred;
import sh.lilith.lilithchat.lib.async.TaskBody;
import sh.lilith.lilithchat.lib.async.TaskCallback;
import sh.lilith.lilithchat.lib.async.TaskEmitter;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.sdk.SdkSettings;

/**
 * Each store it creates receives this instance in its constructor, and through the DbHelper
 * methods it hands out the shared index and range factories.
 */
public class ChatStorage implements DbHelper, ChatMessageStorage {

    /**
     * Volatile so the double-checked lock in getInstance does not publish a partly built instance.
     */
    private static volatile ChatStorage inst;

    /**
     * Written last in init; selectStorage reads it to decide whether a newly created database
     * store can be initialised right away from contextRef and ownerId.
     */
    private volatile boolean inited = false;

    /**
     * Held weakly so the singleton does not keep the Context alive; get() can return null once it
     * has been collected.
     */
    private WeakReference<Context> contextRef;

    private long ownerId;

    /**
     * Null until selectStorage first runs under protocol version 1, then kept from that point on;
     * each method's check storage == dbStorage is false while it is null.
     */
    private ChatMessageStorage dbStorage;
    /**
     * Initialised by every init call, whichever backend is active, because counts and session
     * clearing use it in both modes.
     */
    private final ChatMessageStorage memoryStorage;

    private final MessageIndexFactoryApi indexFactory;
    private final MessageRangeFactoryApi rangeFactory;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building an instance.
     */
    public static ChatStorage getInstance() {
        if (inst == null) {
            synchronized (ChatStorage.class) {
                if (inst == null) {
                    inst = new ChatStorage();
                }
            }
        }

        return inst;
    }

    private ChatStorage() {
        indexFactory = new MessageIndexFactory();
        rangeFactory = new MemoryIndexFactory(indexFactory);
        memoryStorage = new MessageStorage(this);
    }

    /**
     * Reads the protocol version on every call, so a change takes effect on the next call: version
     * 1 gives the database store, any other value gives memory. The database store is built once
     * under a lock on this.
     */
    private ChatMessageStorage selectStorage() {
        if (SdkSettings.getInstance().getProtoVersion() == 1) {
            if (dbStorage == null) {
                synchronized (this) {
                    if (dbStorage == null) {
                        dbStorage = new ChatMessageDbStorageManager(this);
                        // Before init has run there is no context to pass, so init initialises
                        // this instance itself when it sees it is the selected store.
                        if (inited)
                            dbStorage.init(contextRef.get(), ownerId);
                    }
                }
            }
            return dbStorage;
        }
        return memoryStorage;
    }

    @Override
    public MessageIndexFactoryApi getIndexFactory() {
        return indexFactory;
    }

    @Override
    public MessageRangeFactoryApi getRangeFactory() {
        return rangeFactory;
    }

    /**
     * Memory is initialised first in all cases. selectStorage may create the database store here,
     * but inited is still false, so it skips the setup and the explicit call below is the only
     * one; a database store created before init is also initialised here.
     */
    @Override
    public void init(Context context, long ownerId) {
        memoryStorage.init(context, ownerId);
        ChatMessageStorage storage = selectStorage();
        if (storage == dbStorage) {
            storage.init(context, ownerId);
        }
        // Saved before inited is set, so a later lazy creation that reads inited as true also
        // finds these values.
        this.contextRef = new WeakReference<>(context);
        this.ownerId = ownerId;
        inited = true;
    }

    /**
     * Reports one total for a conversation. In memory mode only the memory count is used; in
     * database mode both counts are added, e.g. 3 in memory plus 10 in the database gives 13.
     */
    @Override
    public void countMessages(final ConversationKey key, final ImCallback callback) {
        final ChatMessageStorage storage = selectStorage();
        List<Deferred<Integer>> deferredList = new ArrayList<>();
        if (storage == dbStorage) {
            // Each store's callback value goes into a Deferred's emitter, so Deferred.all can
            // combine counts that arrive through callbacks.
            deferredList.add(Deferred.create(new TaskBody<Integer>() {
                @Override
                public void run(final TaskEmitter<Integer> emitter) {
                    storage.countMessages(key, new ImCallback() {
                        @Override
                        public void onResult(int count) {
                            emitter.emit(count);
                        }
                    });
                }
            }));
        }

        // the memory count always comes first in the list
        deferredList.add(0, Deferred.create(new TaskBody<Integer>() {
            @Override
            public void run(final TaskEmitter<Integer> emitter) {
                memoryStorage.countMessages(key, new ImCallback() {
                    @Override
                    public void onResult(int count) {
                        emitter.emit(count);
                    }
                });
            }
        }));

        Deferred.all(deferredList.toArray(new Deferred[]{})).then(new TaskCallback<Object[]>() {

            @Override
            public Integer[] onAllDone(Object[] results) {
                // Each result is cast to Integer and added; a null or empty array gives a total of
                // 0.
                int totalCount = 0;
                if (results != null && results.length > 0) {
                    for (Object o : results) {
                        totalCount += (Integer) o;
                    }
                }

                if (callback != null) {
                    callback.onResult(totalCount);
                }

                return null;
            }
        });
    }

    /**
     * Rewrites type 1 cursors before routing: to type 2 in database mode, to type 0 in memory
     * mode. After that the packed type alone picks the store. For a MessageRange these are the
     * cursors the query itself holds, so the store sees the new types. An exception anywhere in
     * routing is reported as status 0 with null head, tail and result.
     */
    @Override
    public void queryRange(final ConversationKey key, MessageQuery query, final QueryCallback callback) {
        final ChatMessageStorage storage = selectStorage();
        try {
            MessageCursor start = query.getStart();
            MessageCursor end = query.getEnd();

            if (storage == dbStorage) {
                if (start != null && start.getType() == 1) {
                    start.setType(2);
                }

                if (end != null && end.getType() == 1) {
                    end.setType(2);
                }

                // type 2 is read from the database, type 0 from memory
                if ((query.getFlag() & 1) == 1) {
                    // Flag bit 0 marks a query driven by the start cursor, where only its type
                    // matters; ranges from createRange always set it, with flag 1, or 3 with
                    // fade-in.
                    switch (start.getType()) {
                        case 2:
                            // Database messages are buffered and passed to the caller in arrival
                            // order just before onResult, so the caller gets them all after the
                            // database query has finished.
                            storage.queryRange(key, query, new QueryCallback() {

                                private final List<ChatMessage> messages = new ArrayList<>();

                                @Override
                                public void onMessage(ChatMessage message) {
                                    messages.add(message);
                                }

                                @Override
                                public void onResult(int status, ChatMessage head, ChatMessage tail, QueryResult result) {
                                    if (callback != null) {
                                        for (ChatMessage m : messages) {
                                            callback.onMessage(m);
                                        }
                                        callback.onResult(status, head, tail, result);
                                    }
                                }
                            });
                            break;
                        case 0:
                            memoryStorage.queryRange(key, query, callback);
                            break;
                        // A start type other than 2 or 0 has no store and gets an empty result
                        // with status 0.
                        default:
                            if (callback != null) {
                                callback.onResult(0, null, null, null);
                            }
                            break;
                    }
                } else if (end == null || start.getType() != end.getType()) {
                    if (callback != null) {
                        callback.onResult(0, null, null, null);
                    }
                } else {
                    switch (start.getType()) {
                        case 2:
                            storage.queryRange(key, query, callback);
                            break;
                        case 0:
                            memoryStorage.queryRange(key, query, callback);
                            break;
                    }
                }
            } else {
                // In memory mode every query goes to memory, whatever its flag or end cursor.
                if (start.getType() == 1) {
                    start.setType(0);
                }

                if (end != null && end.getType() == 1) {
                    end.setType(0);
                }
                storage.queryRange(key, query, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResult(0, null, null, null);
            }
        }
    }

    /**
     * This and the delegating methods below use only the selected backend, unlike counting and the
     * session methods, which also reach memory in database mode.
     */
    @Override
    public void queryAround(ConversationKey key, ChatMessage anchor, int nextChinksNr, boolean ascending, QueryCallback callback) {
        selectStorage().queryAround(key, anchor, nextChinksNr, ascending, callback);
    }

    @Override
    public void queryByIndex(ConversationKey key, long index, QueryCallback callback) {
        selectStorage().queryByIndex(key, index, callback);
    }

    @Override
    public void insertMessage(ChatMessage message) {
        selectStorage().insertMessage(message);
    }

    @Override
    public void saveMessage(ChatMessage message, MessageCallback callback) {
        selectStorage().saveMessage(message, callback);
    }

    @Override
    public void updateMessage(ChatMessage message, MessageCallback callback) {
        selectStorage().updateMessage(message, callback);
    }

    @Override
    public void deleteMessage(ChatMessage message) {
        selectStorage().deleteMessage(message);
    }

    @Override
    public void loadMessages(List<ChatMessage> messages, MessageGroupCallback callback) {
        selectStorage().loadMessages(messages, callback);
    }

    /**
     * In database mode the database is cleared first; memory is cleared in both modes.
     */
    @Override
    public void clearSession(ConversationKey key) {
        ChatMessageStorage storage = selectStorage();
        if (storage == dbStorage) {
            storage.clearSession(key);
        }
        memoryStorage.clearSession(key);
    }

    /**
     * Same order as clearSession: the database first when it is active, then memory every time.
     */
    @Override
    public void deleteSession(ConversationKey key) {
        ChatMessageStorage storage = selectStorage();
        if (storage == dbStorage) {
            storage.deleteSession(key);
        }
        memoryStorage.deleteSession(key);
    }


    /**
     * Ranges from createRange and createRangeWithFlag carry only a start cursor; ranges from a map
     * can also carry an end cursor and any flag value.
     */
    private static class MemoryIndexFactory implements MessageRangeFactoryApi {

        private MessageIndexFactoryApi indexFactory;

        MemoryIndexFactory(MessageIndexFactoryApi indexFactory) {
            this.indexFactory = indexFactory;
        }

        @Override
        public MessageQuery createRange(MessageCursor start, int count) {
            return new MessageRange(start, count, false);
        }

        @Override
        public MessageQuery createRangeWithFlag(MessageCursor start, int count, boolean fadeIn) {
            return new MessageRange(start, count, fadeIn);
        }

        /**
         * The shared index factory decodes the start and end sub-maps and turns a null sub-map
         * into a null cursor, so either end of the result may be null.
         */
        @Override
        public MessageQuery createRangeFromMap(ReadableMap map) {
            if (map == null) {
                return null;
            }

            MessageCursor start = indexFactory.createIndexFromMap(ReactMapFactory.getMap(map, "start"));
            MessageCursor end = indexFactory.createIndexFromMap(ReactMapFactory.getMap(map, "end"));
            int count = ReactMapFactory.getInt(map, "count");
            int flag = ReactMapFactory.getInt(map, "flag");

            return new MessageRange(start, end, count, flag);
        }
    }

    /**
     * Query value holding a start cursor, an optional end, a count and flag bits: bit 0 marks a
     * query driven by the start cursor, bit 1 the fade-in option.
     */
    private static class MessageRange implements sh.lilith.lilithchat.im.storage.MessageRange {

        private MessageCursor start;
        private MessageCursor end;
        private int count;
        private int flag;

        /**
         * Leaves end null and sets flag 1, adding 2 for fade-in, so fadeIn true gives flag 3.
         */
        private MessageRange(MessageCursor start, int count, boolean fadeIn) {
            this.start = start;
            this.count = count;
            this.flag = 1;
            if (fadeIn) {
                this.flag |= 2;
            }
        }

        private MessageRange(MessageCursor start, MessageCursor end, int count, int flag) {
            this.start = start;
            this.end = end;
            this.count = count;
            this.flag = flag;
        }

        /**
         * Fields are read in the order writeToParcel writes them (start, end, count, flag), so
         * both sides must change together.
         */
        private MessageRange(Parcel in) {
            this.start = in.readParcelable(getClass().getClassLoader());
            this.end = in.readParcelable(getClass().getClassLoader());
            this.count = in.readInt();
            this.flag = in.readInt();
        }

        @Override
        public MessageCursor getStart() {
            return this.start;
        }

        @Override
        public MessageCursor getEnd() {
            return this.end;
        }

        @Override
        public int getCount() {
            return this.count;
        }

        @Override
        public int getFlag() {
            return this.flag;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(start, flags);
            dest.writeParcelable(end, flags);
            dest.writeInt(count);
            dest.writeInt(flag);
        }

        public static final Creator<MessageRange> CREATOR = new Creator<MessageRange>() {
            @Override
            public MessageRange createFromParcel(Parcel source) {
                return new MessageRange(source);
            }

            @Override
            public MessageRange[] newArray(int size) {
                return new MessageRange[size];
            }
        };
    }

    private static class MessageIndexFactory implements MessageIndexFactoryApi {

        /**
         * Calls the three-argument constructor: impressions becomes the segment, offset is stored
         * as the whole packed word with any type bits it holds, and type becomes the offset field.
         */
        @Override
        public MessageCursor createIndex(long offset, int impressions, int type) {
            return new MessageIndex(impressions, offset, type);
        }

        /**
         * Calls the four-argument constructor: segment goes into the type bits, value into the low
         * bits, impressions becomes the segment and type becomes the offset field. For example,
         * segment 2 with value 5 gives getType() 2 and getValue() 5.
         */
        @Override
        public MessageCursor createIndexWithSegment(int segment, long value, int impressions, int type) {
            return new MessageIndex(segment, impressions, value, type);
        }

        /**
         * Packs type 0 with impressions as the value; segment becomes the segment field and type
         * the offset field.
         */
        @Override
        public MessageCursor createZeroIndex(int impressions, int segment, int type) {
            return new MessageIndex(0, segment, impressions, type);
        }

        /**
         * Packs type 2 with offset as the value; impressions becomes the segment field and type
         * the offset field.
         */
        @Override
        public MessageCursor createTailIndex(long offset, int impressions, int type) {
            return new MessageIndex(2, impressions, offset, type);
        }

        /**
         * Reads flag as the segment, indexValue as the whole packed word and offset as the offset.
         * The packed word arrives as a double, which holds integers exactly only up to 2^53; type
         * 2 with value 5 is 2^50 + 5 and comes through unchanged.
         */
        @Override
        public MessageCursor createIndexFromMap(ReadableMap map) {
            if (map == null) {
                return null;
            }

            int type = ReactMapFactory.getInt(map, "flag");
            long impressions = (long) ReactMapFactory.getDouble(map, "indexValue");
            int offset = ReactMapFactory.getInt(map, "offset");

            return new MessageIndex(type, impressions, offset);
        }
    }

    /**
     * Cursor made of a segment (kept in the field named type), an offset, and a packed word: its
     * high bits give the cursor type, its low bits the value. Equality, hashing and parceling use
     * all three fields.
     */
    private static class MessageIndex implements MessageCursor {

        private int type;
        private int offset;
        // bits 49 and up hold the type, the lower 49 bits hold the value
        private long packed;

        /**
         * Reads type, packed and offset in the order writeToParcel writes them.
         */
        private MessageIndex(Parcel in) {
            this.type = in.readInt();
            this.packed = in.readLong();
            this.offset = in.readInt();
        }

        private MessageIndex(int type, long packed, int offset) {
            this.type = type;
            this.offset = offset;
            this.packed = packed;
        }

        /**
         * The value is ORed in without masking, so it must be non-negative and below 2^49, or it
         * changes the type bits.
         */
        private MessageIndex(int type, int segment, long value, int offset) {
            this(segment, ((((long) type) << 49) | value), offset);
        }

        @Override
        public int getType() {
            // The unsigned shift leaves the top 15 bits as a non-negative type, e.g. (2L << 49) |
            // 5 gives 2.
            return ((int) (packed >>> 49));
        }

        @Override
        public void setType(int type) {
            // Replaces only the type bits and keeps the value: type 1 with value 7 becomes (2L <<
            // 49) | 7 after setType(2). The cursor changes in place, which queryRange depends on.
            this.packed = (((long) type) << 49) | (this.getValue());
        }

        @Override
        public int getSegment() {
            // The segment is kept in the field named type; the cursor type is kept only in packed.
            return type;
        }

        @Override
        public long getValue() {
            return packed & 0x0001ffffffffffffL;
        }

        @Override
        public long getPacked() {
            return packed;
        }

        @Override
        public int getOffset() {
            return offset;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeLong(packed);
            dest.writeInt(offset);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields equals compares, so equal cursors hash the same; only the
            // low 32 bits of packed count.
            return type ^ ((int) packed) ^ offset;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (o == null || !(o instanceof MessageIndex)) {
                return false;
            }

            MessageIndex that = (MessageIndex) o;
            return that.type == this.type && that.packed == this.packed && that.offset == this.offset;
        }

        /**
         * Returns 1 for null and Integer.MAX_VALUE when the pair has no order: when either cursor
         * has type 1, or when differing segments fall outside the cases below. A caller that only
         * checks the sign reads that as greater. Different types order by type alone, so type 2
         * sorts after type 0.
         */
        @Override
        public int compareTo(MessageCursor o) {
            if (o == null) {
                return 1;
            }

            // a cursor of type 1 is not ordered against any other
            if (getType() != 1 && o.getType() != 1) {
                if (getType() > o.getType()) {
                    return 1;
                } else if (getType() < o.getType()) {
                    return -1;
                }

                // Bit 0 of this cursor's segment chooses the measure. Example: segment 1 with
                // value 10 and offset 2 equals value 11 with offset 1, since both sums are 12.
                if (getSegment() == o.getSegment()) {
                    if ((type & 1) == 1) {
                        // compare value plus offset
                        if ((getValue() + getOffset()) > o.getValue() + o.getOffset()) {
                            return 1;
                        } else if ((getValue() + getOffset()) < o.getValue() + o.getOffset()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    } else {
                        // compare offset only
                        if (getOffset() > o.getOffset()) {
                            return 1;
                        } else if (getOffset() < o.getOffset()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                } else {
                    // Across segments, with bit 0 set the other cursor's bit 1 and offset decide;
                    // with bit 0 clear this cursor's own bit 1 and offset decide. Example:
                    // segments 1 and 2 with the other's offset 0 returns 1.
                    if ((type & 1) == 1) {
                        if ((o.getSegment() & 2) == 2 && o.getOffset() <= 0) {
                            return 1;
                        } else if ((o.getSegment() & 2) == 0 && o.getOffset() >= 0) {
                            return -1;
                        }
                    } else {
                        if ((type & 2) == 0 && this.offset >= 0) {
                            return 1;
                        } else if ((type & 2) == 2 && this.offset <= 0) {
                            return -1;
                        }
                    }
                }
            }

            return Integer.MAX_VALUE;
        }

        /**
         * Framework factory that rebuilds cursors through the Parcel constructor.
         */
        public static final Creator<MessageIndex> CREATOR = new Creator<MessageIndex>() {
            @Override
            public MessageIndex createFromParcel(Parcel source) {
                return new MessageIndex(source);
            }

            @Override
            public MessageIndex[] newArray(int size) {
                return new MessageIndex[size];
            }
        };
    }
}
