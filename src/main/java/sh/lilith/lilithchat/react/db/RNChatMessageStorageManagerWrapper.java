/*
 * Lets JavaScript count, page through and clear a conversation's stored messages in ChatStorage,
 * as the native module "LLCChatMessageStorageManager". A conversation is addressed by
 * ConversationKey.create(chatType, targetId). Reads go through queryRange with a
 * MessageReadCallback. That callback receives messages one at a time in onMessage, fills in sender
 * name and avatar, applies the share-message check and collects them. onResult then resolves the
 * promise with the collected array, the read count and the boundary messages. These methods call
 * storage on the calling thread and post no ThreadHelper tasks of their own.
 */
package sh.lilith.lilithchat.react.db;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import sh.lilith.lilithchat.common.db.ShareMessageStore;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.im.ImCallback;
import sh.lilith.lilithchat.im.storage.ChatStorage;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageQuery;
import sh.lilith.lilithchat.im.storage.MessageReader;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ShareMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.session.UserSession;

public class RNChatMessageStorageManagerWrapper extends ReactContextBaseJavaModule {
    public RNChatMessageStorageManagerWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Each instance serves one query: the messages array starts empty in the constructor,
     * onMessage fills it and onResult hands it out whole.
     */
    private static class MessageReadCallback implements MessageReader.QueryCallback {
        MessageReadCallback(int chatType, long conversationId, Promise promise) {
            this.chatType = chatType;
            this.conversationId = conversationId;
            this.promise = promise;
            this.messages = ReactMapFactory.createWritableArray();
        }

        @Override
        public void onMessage(ChatMessage val) {
            // If the factory returned no array, incoming messages are dropped and onResult
            // resolves without them.
            if (this.messages == null) {
                return;
            }
            // The message is edited in place before conversion, so the names, avatars and flag set
            // here are what JavaScript receives. Own messages take the signed-in user's avatar. In
            // chat type 2, other senders take nickname and avatar from the user cache and keep
            // their own values on a cache miss.
            if (val.isSelfMessage()) {
                val.avatarUrl = UserSession.getInstance().getUser().avatarUrl;
            } else if (this.chatType == 2) {
                UserBasicInfo info = UserInfoCache.getInstance().getUserInfo(val.senderId);
                if (info != null) {
                    val.senderName = info.nickname;
                    val.avatarUrl = info.avatarUrl;
                }
            }

            // Share messages whose share record has state 1 get flagged and passed to storage
            if (val.getMsgType() == 10 &&
                    (val.getMsgSubType() == 1024 ||
                            val.getMsgSubType() == 512) &&
                    val.extData != null &&
                    val.extData.has("chat_ext_share_id") &&
                    val.extData.has("chat_ext_share_type")) {
                // The share id and share type each fall back to 0 when their key holds something
                // that is not a number.
                int shareType = val.extData.optInt("chat_ext_share_type", 0);
                ShareMessage sm = ShareMessageStore.getShareMessage(val.extData.optLong("chat_ext_share_id", 0L), shareType);
                if (sm != null && sm.state == 1) {
                    // The flag is added before deleteMessage is called, and the message is still
                    // pushed into the result afterwards.
                    val.addFlag(1280);
                    ChatStorage.getInstance().deleteMessage(val);
                }
            }
            WritableMap writableMap = val.toWritableMap();
            this.messages.pushMap(writableMap);
        }

        @Override
        public void onResult(int readCount, ChatMessage oldest, ChatMessage latest, MessageReader.QueryResult position) {
            // start, end and position are added only when non-null, so JavaScript must treat them
            // as optional. If the messages array is missing, the promise resolves with an empty
            // map; if the factory gives no map, it resolves with null.
            WritableMap result = ReactMapFactory.createWritableMap();
            if (result != null && this.messages != null) {
                result.putArray("msgs", this.messages);
                result.putInt("totalRead", readCount);
                if (oldest != null) {
                    result.putMap("start", oldest.toWritableMap());
                }
                if (latest != null) {
                    result.putMap("end", latest.toWritableMap());
                }
                if (position != null) {
                    result.putMap("position", position.toWritableMap());
                }
            }

            this.promise.resolve(result);
        }

        private final int chatType;
        private final long conversationId;
        private final Promise promise;
        private final WritableArray messages;
    }

    @ReactMethod
    public void readChatMessageCount(final double targetId,
                                     final int chatType,
                                     final Promise promise) {
        // The count arrives asynchronously through onCount, which resolves the promise.
        ChatStorage.getInstance().countMessages(
                ConversationKey.create(chatType, (long) targetId),
                new ImCallback() {
                    @Override
                    public void onCount(int count) {
                        promise.resolve(count);
                    }
                }
        );
    }

    @ReactMethod
    public void readChatMessage(final double targetId,
                                final int chatType,
                                final ReadableMap rangeMap,
                                final Promise promise) {
        // The range map is read by the storage's own range factory into a MessageQuery.
        MessageQuery range = ChatStorage.getInstance().getRangeFactory().createQuery(rangeMap);
        // If no query can be built from rangeMap, the promise is rejected.
        if (range != null) {
            ChatStorage.getInstance().queryRange(
                    ConversationKey.create(chatType, (long)targetId),
                    range,
                    new MessageReadCallback(chatType, (long) targetId, promise)
            );
        } else {
            promise.reject("E_INVALID_RANGE", "No query can be built from the range map");
        }
    }

    @ReactMethod
    public void destroyChatMessage(final double targetId,
                                   final int chatType,
                                   final Promise promise) {
        ChatStorage.getInstance().clearSession(ConversationKey.create(chatType, (long)targetId));
        // Resolves true as soon as clearSession returns on this thread.
        promise.resolve(true);
    }

    @Override
    public String getName() {
        return "LLCChatMessageStorageManager";
    }
}
