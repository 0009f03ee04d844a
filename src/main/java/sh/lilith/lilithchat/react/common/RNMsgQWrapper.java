/*
 * Bridges a message queue between JS and native code as module LLCMsgQ. broadcast sends an event
 * back to JS listeners under LLCMsgQCallEvent through the device event emitter. broadcastNative
 * maps an event code from EventCodes to a Message2.MessageType and posts the JS payload onto the
 * native MessageQueue singleton. broadcast forwards any type, but only the codes listed in
 * broadcastNative reach the native queue.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNMsgQWrapper extends ReactContextBaseJavaModule {
    /**
     * JS code subscribes to this event name to receive what broadcast emits.
     */
    private static String MSGQ_EVENT_NAME = "LLCMsgQCallEvent";

    /**
     * Kept so that broadcast can look up the JS event emitter module.
     */
    private ReactApplicationContext mReactContext;

    public RNMsgQWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @ReactMethod
    public void broadcast(int type, ReadableMap data, Promise promise) {
        // If the factory returns null, the event is still emitted, with null as its payload. When
        // a map is available, data is copied into a new map via merge and attached under the data
        // key. When data is null, that key is absent and only type is sent.
        WritableMap params = ReactMapFactory.createMap();
        if (params != null) {
            params.putInt("type", type);
            if (data != null) {
                WritableMap tmp = Arguments.createMap();
                tmp.merge(data);
                params.putMap("data", tmp);
            }
        }
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(MSGQ_EVENT_NAME, params);
        promise.resolve(true);
    }

    @ReactMethod
    public void broadcastNative(int type, ReadableMap data, Promise promise) {
        Message2.MessageType messageType;
        // Each known code maps to exactly one message type. For example, a type equal to
        // EventCodes.openCamera becomes RN_OPEN_CAMERA and is posted together with the unchanged
        // data map.
        if (type == EventCodes.receiveNewMessage) {
            messageType = Message2.MessageType.RECEIVE_NEW_MESSAGE;
        }
        else if (type == EventCodes.receiveNewMessageList) {
            messageType = Message2.MessageType.RECEIVE_NEW_MESSAGE_LIST;
        }
        else if (type == EventCodes.updateUserInfo) {
            messageType = Message2.MessageType.UPDATE_USER_INFO;
        }
        else if (type == EventCodes.openImagePicker) {
            messageType = Message2.MessageType.RN_OPEN_IMAGE_PICKER;
        }
        else if (type == EventCodes.openCamera) {
            messageType = Message2.MessageType.RN_OPEN_CAMERA;
        }
        else if (type == EventCodes.userAvatarUpdated) {
            messageType = Message2.MessageType.USER_AVATAR_UPDATED;
        }
        else if (type == EventCodes.userBasicInfoUpdated) {
            messageType = Message2.MessageType.USER_BASIC_INFO_UPDATED;
        }
        else if (type == EventCodes.userBasicInfoListUpdated) {
            messageType = Message2.MessageType.USER_BASIC_INFO_LIST_UPDATED;
        }
        else if (type == EventCodes.groupMemberInfoUpdated) {
            messageType = Message2.MessageType.GROUP_MEMBER_INFO_UPDATED;
        }
        else if (type == EventCodes.groupMemberInfoListUpdated) {
            messageType = Message2.MessageType.GROUP_MEMBER_INFO_LIST_UPDATED;
        }
        else if (type == EventCodes.refreshConversationMessageList) {
            messageType = Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST;
        }
        else {
            return;
        }

        MessageQueue.getInstance().post(messageType, data);
        promise.resolve(true);
    }

    @Override
    public String getName() {
        return "LLCMsgQ";
    }
}
