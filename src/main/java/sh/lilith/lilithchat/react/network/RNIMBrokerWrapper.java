/*
 * Bridges JavaScript calls to the shared ChatMessageBroker singleton under the module name
 * returned by getName. Incoming ReadableMaps are turned into ChatMessage objects, and
 * conversations are addressed by a ConversationKey built from message type and target id. Several
 * methods answer through a Promise: the history pull resolves from the broker's listener callback,
 * the unread count resolves from a ThreadHelper task, and the recent-message pulls resolve at once
 * after starting the broker call. Active-conversation state lives in the broker and is set and
 * cleared here.
 */
package sh.lilith.lilithchat.react.network;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNIMBrokerWrapper extends ReactContextBaseJavaModule {

    public RNIMBrokerWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void sendMessage(ReadableMap chatMessageMap, String resendMessageUuid, String callbackId) {
        // The message is rebuilt from the JS map before the broker sees it, so any field the map
        // lacks keeps the ChatMessage default.
        ChatMessage message = new ChatMessage();
        message.fromReadableMap(chatMessageMap);
        ChatMessageBroker.getInstance().sendMessage(message, resendMessageUuid, callbackId);
    }

    /**
     * JS numbers arrive as double, so targetId is cast to long and loses any fraction; 42.0
     * becomes 42L.
     */
    @ReactMethod
    public void updateCurActiveMsgStorageKey(double targetId, int msgType) {
        ChatMessageBroker.getInstance().setActiveConversation(ConversationKey.of(msgType, (long) targetId));
    }

    @ReactMethod
    public void clearCurActiveMsgStorageKey() {
        // The cast to ConversationKey picks that overload of setActiveConversation for the null
        // argument.
        ChatMessageBroker.getInstance().setActiveConversation((ConversationKey) null);
    }

    @ReactMethod
    public void resendMessage(ReadableMap chatMessageMap) {
        ChatMessage message = new ChatMessage();
        message.fromReadableMap(chatMessageMap);
        ChatMessageBroker.getInstance().resendMessage(message);
    }

    @ReactMethod
    public void pullMessageHistory(double targetId, int msgType, ReadableMap startMessage, final Promise promise) {
        // A null startMessage is passed on as null, leaving the start point to the broker.
        ChatMessage fromMessage = null;
        if (startMessage != null) {
            fromMessage = new ChatMessage();
            fromMessage.fromReadableMap(startMessage);
        }
        ChatMessageBroker.getInstance().pullConversationMessagesFrom(ConversationKey.of(msgType, (long) targetId), fromMessage, new ChatMessageBroker.PullChatMessageListener() {
            @Override
            public void onChatMessagePullFinished(boolean isSuccess, int errorCode, String msg, List<ConversationKey> conversationKeys) {
                // When the factory yields no map, the callback returns without touching the
                // promise.
                WritableMap result = ReactMapFactory.createMap();
                if (result == null) {
                    return;
                }
                if (!isSuccess) {
                    WritableMap error = ReactMapFactory.createMap();
                    if (error != null) {
                        error.putInt("code", errorCode);
                        error.putString("msg", msg);
                        result.putMap("error", error);
                    }
                } else {
                    // A successful pull still writes an explicit null "error" entry, so JS always
                    // finds the key.
                    result.putMap("error", null);
                }
                if (conversationKeys == null || conversationKeys.isEmpty()) {
                    result.putArray("keys", null);
                } else {
                    // Each key is written back as {msgType, targetId}; targetId goes out as a
                    // double, so 42L reaches JS as 42.
                    WritableArray keys = ReactMapFactory.createArray();
                    if (keys != null) {
                        for (ConversationKey conversationKey : conversationKeys) {
                            WritableMap key = Arguments.createMap();
                            key.putInt("msgType", conversationKey.msgType);
                            key.putDouble("targetId", conversationKey.targetId);
                            keys.pushMap(key);
                        }
                    }
                    result.putArray("keys", keys);
                }
                promise.resolve(result);
            }
        });
    }

    @ReactMethod
    public void pullRecentChatMessages(double targetId, int msgType, Promise promise) {
        // Builds a single-entry map for this conversation with sequence id 0 and hands it to the
        // broker with null and true.
        Map<ConversationKey, Long> conversationSeqId = new HashMap<>();
        conversationSeqId.put(ConversationKey.of(msgType, (long) targetId), 0L);
        if (!conversationSeqId.isEmpty()) {
            ChatMessageBroker.getInstance().pullChatMessagesIfNeeded(conversationSeqId, null, true);
        }
        // Resolves true straight away; it does not wait for the pull to finish.
        promise.resolve(true);
    }

    @ReactMethod
    public void pullRecentChatMessagesWithLastMsgId(double targetId, int msgType, double from, Promise promise){
        // from is cast from double to long like targetId; the promise again resolves before the
        // pull completes.
        ChatMessageBroker.getInstance().pullConversationMessages(ConversationKey.of(msgType,(long)targetId),(long)from, null);
        promise.resolve(true);
    }

    @ReactMethod
    public void getAllUnreadCount(final boolean includeMute, final Promise promise) {
        // The count is read on a ThreadHelper task rather than on the calling thread, and the
        // promise is resolved from that task.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // The broker count is widened to double before it is passed to resolve.
                double result = ChatMessageBroker.getInstance().getTotalUnreadCount(includeMute);
                promise.resolve(result);
            }
        });
    }

    @Override
    public String getName() {
        return "LLCIMBroker";
    }
}
