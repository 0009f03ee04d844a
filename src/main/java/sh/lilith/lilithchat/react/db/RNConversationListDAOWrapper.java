/*
 * Maintains the conversation list for JavaScript as the native module "LLCConversationListDAO",
 * wrapping ConversationMessageDb and ChatMessageBroker. A row is addressed by message type plus a
 * target id, which arrives as a double and is truncated to long. Most calls run on a ThreadHelper
 * task and resolve from there. The read-sync methods instead resolve true at once and leave the
 * broker work running in the background, so their promise says nothing about whether it was sent.
 * Clearing the unread count and changing the receive setting are each followed by
 * ChatMessageBroker.notifyUnreadCount.
 */
package sh.lilith.lilithchat.react.db;

import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import java.util.LinkedList;
import java.util.List;

import sh.lilith.lilithchat.common.db.ConversationMessageDb;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNConversationListDAOWrapper extends ReactContextBaseJavaModule {
    public RNConversationListDAOWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getConversationList(final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Only visible rows are read here, and deleteConversationMessage works by calling
                // hideConversationById.
                List<ConversationMessage> msgs = ConversationMessageDb.getVisibleMessages();
                WritableArray array = ReactMapFactory.createWritableArray();
                // If the factory gives no array, the promise resolves with null.
                if (array != null) {
                    for (ConversationMessage msg : msgs) {
                        array.pushMap(msg.toWritableMap());
                    }
                }

                promise.resolve(array);
            }
        });
    }

    @ReactMethod
    public void addConversationMessageOrUpdateSenderNameAndAvatarUrl(final ReadableMap map,
                                                                     final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ConversationMessage msg = new ConversationMessage();
                msg.fromMap(map);
                // A new conversation is saved with its sender name and avatar (resolves true); an
                // existing one gets its sender name and avatar updated (resolves false).
                if (ConversationMessageDb.saveIfNew(msg)) {
                    promise.resolve(true);
                } else {
                    // The update is keyed by the incoming msgType and senderId, and only sender
                    // name and avatar URL are written; the other fields from the map are not
                    // applied to an existing row.
                    ConversationMessageDb.setSenderAndAvatar(msg.msgType, msg.senderId, msg.senderName, msg.avatarUrl);
                    promise.resolve(false);
                }
            }
        });
    }

    @ReactMethod
    public void addOrUpdateConversationMessageAndClearUnreadCount(final ReadableMap map,
                                                                  final boolean clearCount,
                                                                  final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ConversationMessage msg = new ConversationMessage();
                msg.fromMap(map);
                // Resolves whatever boolean mergeMessage returns; clearCount is passed through and
                // the third argument is fixed to false.
                boolean rtn = ConversationMessageDb.mergeMessage(msg, clearCount, false);

                promise.resolve(rtn);
            }
        });
    }

    @ReactMethod
    public void zeroOutUnreadCountAndCancelNotifyMe(final int msgType,
                                                    final double targetId,
                                                    final Promise promise) {
        // Runs synchronously on the calling thread instead of a ThreadHelper task, and
        // notifyUnreadCount is called only after the row has been cleared.
        ConversationMessageDb.clearUnread(msgType, (long) targetId);
        ChatMessageBroker.getInstance().notifyUnreadCount();
        promise.resolve(true);
    }

    @ReactMethod
    public void syncLastReadMsgToServer(final int msgType,
                                        final double targetId,
                                        final Promise promise) {
        // The lookup runs on the calling thread, and only sendMarkRead is posted to a task. When
        // no row exists nothing is sent, yet the promise still resolves true.
        final ConversationMessage cm = ConversationMessageDb.getConversationMessage(msgType, (long) targetId);
        if (cm != null) {

            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // Sends the lastReadMsgId that the row held at lookup time, captured in the
                    // final cm.
                    ChatMessageBroker.getInstance().sendMarkRead(
                            msgType,
                            (long) targetId,
                            cm.lastReadMsgId);
                }
            });
        }

        promise.resolve(true);
    }

    @ReactMethod
    public void syncLastReadsToServer(final ReadableArray chatTypes,
                                      final ReadableArray targetIds,
                                      final Promise promise) {
        // The two arrays are parallel: chatTypes [1, 2] with targetIds [100, 200] yields keys (1,
        // 100) and (2, 200). A null array, an empty list or unequal lengths send nothing, and the
        // promise still resolves true.
        if (chatTypes != null &&
                targetIds != null &&
                targetIds.size() > 0 &&
                targetIds.size() == chatTypes.size()) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // Keys are built inside the task, so the bridge arrays are read after the
                    // promise may already have resolved.
                    List<ConversationKey> keys = new LinkedList<>();
                    for (int i = 0; i < targetIds.size(); i++) {
                        keys.add(ConversationKey.create(
                                ReactMapFactory.getIntAt(chatTypes, i),
                                ReactMapFactory.getLongAt(targetIds, i)));
                    }
                    // All keys go to the broker in a single call.
                    ChatMessageBroker.getInstance().markConversationsRead(keys);
                }
            });
        }

        // Resolves before the background task has built the keys or called the broker.
        promise.resolve(true);
    }

    @ReactMethod
    public void syncAllLastReadToServer(final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ChatMessageBroker.getInstance().markAllRead();
            }
        });

        // Resolves right away, before markAllRead has run.
        promise.resolve(true);
    }

    @ReactMethod
    public void updateStickyState(final int msgType,
                                  final double targetId,
                                  final boolean isSticky,
                                  final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ConversationMessageDb.setSticky(msgType, (long) targetId, isSticky);
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void updateRecvSetting(final int msgType,
                                  final double targetId,
                                  final int setting,
                                  final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Only the value 1 maps to true; 0, 2 or any other number stores false.
                // notifyUnreadCount runs after the setting is stored, so listeners read the new
                // value.
                ConversationMessageDb.setRecvMsgSetting(msgType, (long) targetId, setting == 1);
                ChatMessageBroker.getInstance().notifyUnreadCount();
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void updateName(final int msgType,
                           final double targetId,
                           final String name,
                           final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ConversationMessageDb.setSenderName(msgType, (long) targetId, name);
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void updateAvatar(final int msgType,
                             final double targetId,
                             final String url,
                             final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ConversationMessageDb.setAvatarUrl(msgType, (long) targetId, url);
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void updateTimestamp(final int msgType,
                                final double targetId,
                                final double timestamp,
                                final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // The timestamp arrives as a double and is truncated to long, like the target id.
                ConversationMessageDb.setTimestamp(msgType, (long) targetId, (long) timestamp);
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void deleteConversationMessage(final int msgType,
                                          final double targetId,
                                          final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // The row is hidden through hideConversationById, which is why
                // getConversationList, reading only visible rows, no longer returns it.
                ConversationMessageDb.hideConversationById(msgType, (long) targetId);
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void getConversationMessage(final int msgType,
                                       final double targetId,
                                       final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ConversationMessage msg = ConversationMessageDb.getConversationMessage(msgType, (long) targetId);
                // A missing row resolves null rather than rejecting.
                promise.resolve(msg != null ? msg.toWritableMap() : null);
            }
        });
    }

    @ReactMethod
    public void getUnreadMessageCount(final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Resolves the total unread count as computed by the database layer.
                promise.resolve(ConversationMessageDb.getTotalUnreadCount());
            }
        });
    }

    @ReactMethod
    public void updateNotifyMeIndexList(final int msgType,
                                        final double targetId,
                                        final String indexList,
                                        final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // The index list is stored as the given string; nothing here parses or checks it.
                ConversationMessageDb.setNotifyMsgIndexList(msgType, (long) targetId, indexList);
                promise.resolve(true);
            }
        });
    }

    /**
     * Takes no promise, so JavaScript gets no completion signal or result.
     */
    @ReactMethod
    public void insertEmptyConversation(final int msgType,
                                        final double targetId) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ConversationMessage msg = new ConversationMessage();
                msg.msgType = msgType;
                msg.senderId = (long)targetId;
                // timestamp and activeTimestamp are set to the same current time in milliseconds.
                msg.timestamp = System.currentTimeMillis();
                msg.activeTimestamp = msg.timestamp;

                // Only type 2 consults the user cache, and its name and avatar are used only when
                // both are non-empty, so a row never gets one without the other. Every other case
                // stores empty strings rather than null.
                if (msgType == 2) {
                    UserBasicInfo info = UserInfoCache.getInstance().getUserInfo(msg.senderId);
                    if (info != null && !TextUtils.isEmpty(info.nickname) && !TextUtils.isEmpty(info.avatarUrl)) {
                        msg.senderName = info.nickname;
                        msg.avatarUrl = info.avatarUrl;
                    } else {
                        msg.senderName = "";
                        msg.avatarUrl = "";
                    }
                } else {
                    msg.senderName = "";
                    msg.avatarUrl = "";
                }

                // saveIfNew leaves an existing row untouched, and its result is ignored: the
                // new-conversation event below is posted whether or not anything was stored.
                ConversationMessageDb.saveIfNew(msg);

                MessageQueue.getInstance().post(
                        Message2.MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE,
                        msg
                );
            }
        });
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by this name, so changing it breaks every caller on that
        // side.
        return "LLCConversationListDAO";
    }
}
