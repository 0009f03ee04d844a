/*
 * Declares the read side of message storage: lookup by index, counting, range queries and queries
 * around an anchor message, each answering through a callback and not a return value. QueryResult
 * carries four flags and the head and tail messages of a query. It crosses process boundaries as a
 * Parcel and reaches React Native as a WritableMap.
 */
package sh.lilith.lilithchat.im.storage;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.WritableMap;

import sh.lilith.lilithchat.im.ImCallback;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public interface MessageQuery2 extends BaseStorage {

    void queryByIndex(ConversationKey key, long index, QueryCallback callback);

    void countMessages(ConversationKey key, ImCallback callback);

    /**
     * In ChatStorage the packed types of the query's start and end cursors decide which store
     * serves it.
     */
    void queryRange(ConversationKey key, MessageQuery query, QueryCallback callback);

    void queryAround(ConversationKey key, ChatMessage anchor, int nextChinksNr, boolean ascending, QueryCallback callback);

    final class QueryResult implements Parcelable, ReactConvertible {

        public boolean reachesHead;
        public boolean reachesTail;
        public boolean isPreviousValidInLocal;
        public boolean isPostValidInLocal;
        public ChatMessage headMessage;
        public ChatMessage tailMessage;

        public QueryResult() {
        }

        /**
         * Reads the four flags and then the two messages in the order writeToParcel writes them; a
         * flag is true only when its stored int is exactly 1.
         */
        private QueryResult(Parcel in) {
            this.reachesHead = intToBool(in.readInt());
            this.reachesTail = intToBool(in.readInt());
            this.isPreviousValidInLocal = intToBool(in.readInt());
            this.isPostValidInLocal = intToBool(in.readInt());
            this.headMessage = in.readParcelable(ChatMessage.class.getClassLoader());
            this.tailMessage = in.readParcelable(ChatMessage.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(boolToInt(reachesHead));
            dest.writeInt(boolToInt(reachesTail));
            dest.writeInt(boolToInt(isPreviousValidInLocal));
            dest.writeInt(boolToInt(isPostValidInLocal));
            dest.writeParcelable(headMessage, 0);
            dest.writeParcelable(tailMessage, 0);
        }

        /**
         * Returns null when the map factory gives none. The four flags are always written, while
         * the headMessage and tailMessage keys are left out when those messages are null.
         */
        @Override
        public WritableMap toWritableMap() {
            WritableMap map = ReactMapFactory.createWritableMap();
            if (map == null)
                return null;

            map.putBoolean("reachesHead", reachesHead);
            map.putBoolean("reachesTail", reachesTail);
            map.putBoolean("isPreviousValidInLocal", isPreviousValidInLocal);
            map.putBoolean("isPostValidInLocal", isPostValidInLocal);

            if (headMessage != null)
                map.putMap("headMessage", headMessage.toWritableMap());

            if (tailMessage != null)
                map.putMap("tailMessage", tailMessage.toWritableMap());

            return map;
        }

        private static int boolToInt(boolean value) {
            return value ? 1 : 0;
        }

        private static boolean intToBool(int value) {
            return value == 1;
        }

        public static final Creator<QueryResult> CREATOR = new Creator<QueryResult>() {
            @Override
            public QueryResult createFromParcel(Parcel source) {
                return new QueryResult(source);
            }

            @Override
            public QueryResult[] newArray(int size) {
                return new QueryResult[size];
            }
        };
    }

    /**
     * onMessage is called once per message and onResult ends the query; ChatStorage reports
     * failures and cursors it cannot route as status 0 with null head, tail and result.
     */
    interface QueryCallback {
        void onMessage(ChatMessage message);
        void onResult(int status, ChatMessage head, ChatMessage tail, QueryResult result);
    }
}
