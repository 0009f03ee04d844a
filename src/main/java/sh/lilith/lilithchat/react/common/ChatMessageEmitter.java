/*
 * Translates chat-side message types into numeric event codes and pushes them to the React Native
 * JavaScript side. A caller hands emitEvent a Message2.MessageType and a payload. The method picks
 * the matching EventCodes value, wraps the payload and code into one map, and emits it on the
 * single LLCMsgQCallEvent channel, so every chat event shares one JS event name and is told apart
 * only by its type field. One shared instance is created eagerly when the class loads, and nothing
 * is sent unless the inherited context check passes.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class ChatMessageEmitter extends ReactContextHolder {

    /**
     * Created during class initialization, so getInstance never returns null and needs no locking.
     */
    private static final ChatMessageEmitter instance = new ChatMessageEmitter();
    public static ChatMessageEmitter getInstance() {
        return instance;
    }

    /**
     * Emits one event for type, or does nothing when the context check fails, when type is null or
     * not mapped below, or when map creation fails; the caller gets no signal of which case
     * happened.
     */
    public void emitEvent(Message2.MessageType type, Object data) {
        // Checked before any mapping, so no map is built when nothing could receive it.
        if(!isContextActive()) {
            return;
        }
        // Unboxed from the Integer constants in EventCodes; the chain follows message types, not
        // code order, e.g. RECEIVE_NEW_MESSAGE_LIST sits second but yields 11, not 2.
        int code;
        if (type == Message2.MessageType.RECEIVE_NEW_MESSAGE) {
            code = EventCodes.receiveNewMessage;
        } else if (type == Message2.MessageType.RECEIVE_NEW_MESSAGE_LIST) {
            code = EventCodes.receiveNewMessageList;
        } else if (type == Message2.MessageType.UPDATE_USER_INFO) {
            code = EventCodes.updateUserInfo;
        } else if (type == Message2.MessageType.RN_OPEN_IMAGE_PICKER) {
            code = EventCodes.openImagePicker;
        } else if (type == Message2.MessageType.RN_OPEN_CAMERA) {
            code = EventCodes.openCamera;
        } else if (type == Message2.MessageType.USER_AVATAR_UPDATED) {
            code = EventCodes.userAvatarUpdated;
        } else if (type == Message2.MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE) {
            code = EventCodes.receivedNewConversationMessage;
        } else if (type == Message2.MessageType.SEND_IMAGE_DATA) {
            code = EventCodes.sendImageData;
        } else if (type == Message2.MessageType.SEND_IMAGE_POST_FINISHED) {
            code = EventCodes.sendImagePostFinished;
        } else if (type == Message2.MessageType.SEND_CHAT_MSG_SUCCEED) {
            code = EventCodes.sendChatMsgSucceed;
        } else if (type == Message2.MessageType.SEND_CHAT_MSG_FAILED) {
            code = EventCodes.sendChatMsgFailed;
        } else if (type == Message2.MessageType.RECEIVED_NEW_FRIEND_REQUEST) {
            code = EventCodes.receivedNewFriendRequest;
        } else if (type == Message2.MessageType.CONTACT_LIST_CHANGED) {
            code = EventCodes.contactListChanged;
        } else if (type == Message2.MessageType.USER_BASIC_INFO_UPDATED) {
            code = EventCodes.userBasicInfoUpdated;
        } else if (type == Message2.MessageType.USER_BASIC_INFO_LIST_UPDATED) {
            code = EventCodes.userBasicInfoListUpdated;
        } else if (type == Message2.MessageType.GROUP_MEMBER_INFO_UPDATED) {
            code = EventCodes.groupMemberInfoUpdated;
        } else if (type == Message2.MessageType.GROUP_MEMBER_INFO_LIST_UPDATED) {
            code = EventCodes.groupMemberInfoListUpdated;
        } else if (type == Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST) {
            code = EventCodes.refreshConversationMessageList;
        } else if (type == Message2.MessageType.SEND_CHAT_MSG_START_RESENDING) {
            code = EventCodes.sendChatMsgStartResending;
        } else if (type == Message2.MessageType.UPDATE_GROUP_UI_CONFIG) {
            code = EventCodes.updateGroupUiConfig;
        } else if (type == Message2.MessageType.UPDATE_CHAT_UI_CONFIG) {
            code = EventCodes.updateChatUiConfig;
        } else if (type == Message2.MessageType.NETWORK_STATE_CONNECTED) {
            code = EventCodes.networkStateConnected;
        } else if (type == Message2.MessageType.NETWORK_STATE_CONNECT_FAILED) {
            code = EventCodes.networkStateConnectFailed;
        } else if (type == Message2.MessageType.APP_DID_BECOME_ACTIVE) {
            code = EventCodes.appDidBecomeActive;
        } else if (type == Message2.MessageType.APP_WILL_RESIGN_ACTIVE) {
            code = EventCodes.appWillResignActive;
        } else if(type == Message2.MessageType.NETWORK_STATE_CHANGED) {
            code = EventCodes.networkStateChanged;
        } else if (type == Message2.MessageType.IM_CONNECT_HISTORY) {
            code = EventCodes.imConnectHistory;
        } else if (type == Message2.MessageType.UI_CLOSED) {
            code = EventCodes.uiClosed;
        } else if (type == Message2.MessageType.INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED) {
            code = EventCodes.inputDialogKeyboardHeightChanged;
        } else if (type == Message2.MessageType.LEAVE_GROUP) {
            code = EventCodes.leaveGroup;
        } else if (type == Message2.MessageType.UPDATE_FRIEND_REQUEST_TO_OTHER) {
            code = EventCodes.updateFriendRequestToOther;
        } else if (type == Message2.MessageType.BIND_ACCOUNT_SUCCESS) {
            code = EventCodes.bindAccountSuccess;
        } else if (type == Message2.MessageType.CHAT_MSG_STATE_CHANGED) {
            code = EventCodes.chatMsgStateChanged;
        } else if (type == Message2.MessageType.SHARE_MSG_COUNT_CHANGED) {
            code = EventCodes.shareMsgCountChanged;
        } else if (type == Message2.MessageType.UPDATE_CONFIG) {
            code = EventCodes.updateConfig;
        } else if (type == Message2.MessageType.MESSAGE_PROTO_CHANGED) {
            code = EventCodes.messageProtoChanged;
        } else if (type == Message2.MessageType.DIAGNOSE_UPLOAD_PROGRESS_CHANGED) {
            code = EventCodes.diagnoseUploadProgressChanged;
        } else if (type == Message2.MessageType.RECEIVED_CAPTCHA_STATUS) {
            code = EventCodes.receivedCaptchaStatus;
        } else if (type == Message2.MessageType.RECEIVE_OFFICIAL_MESSAGE_LIST) {
            code = EventCodes.receiveOfficialMessageList;
        } else if (type == Message2.MessageType.RECEIVE_AVATAR_MENU_DATA) {
            code = EventCodes.receiveAvatarMenuData;
        } else {
            return;
        }

        WritableMap args = ReactMapFactory.createMap();
        if(args == null) {
            return;
        }

        // Stored under the data key whatever its Java type; how it is converted is left to
        // ReactMapFactory.
        ReactMapFactory.putValue(args, "data", data);

        // Example: SEND_CHAT_MSG_FAILED gives code 16, so JS receives a map holding data plus type
        // 16.
        args.putInt("type", code);

        // The event name is fixed, so a JS listener has to subscribe to LLCMsgQCallEvent and
        // branch on type.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCMsgQCallEvent", args);
    }
}
