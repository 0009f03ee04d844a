/*
 * Fixed numeric codes, 1 to 40, that ChatMessageEmitter writes into the type field of each
 * LLCMsgQCallEvent payload. Each name maps to a distinct number, and the number is all a JS
 * listener sees, so changing one shifts which event that listener thinks it received.
 */
package sh.lilith.lilithchat.react.common;

public class EventCodes {
    /**
     * Boxed Integer rather than int, so these are not compile-time constants and cannot be used as
     * switch case labels; ChatMessageEmitter unboxes them into an int.
     */
    public final static Integer receiveNewMessage = 1;
    public final static Integer updateUserInfo = 2;
    public final static Integer openImagePicker = 3;
    public final static Integer openCamera = 4;
    public final static Integer userAvatarUpdated = 5;
    public final static Integer receivedNewConversationMessage = 6;
    public final static Integer sendImageData = 7;
    public final static Integer sendImagePostFinished = 8;
    public final static Integer sendChatMsgSucceed = 9;
    public final static Integer receivedNewFriendRequest = 10;
    public final static Integer receiveNewMessageList = 11;
    public final static Integer userBasicInfoUpdated = 12;
    public final static Integer userBasicInfoListUpdated = 13;
    public final static Integer groupMemberInfoUpdated = 14;
    public final static Integer groupMemberInfoListUpdated = 15;
    /**
     * Codes follow declaration order, not meaning: sendChatMsgFailed is 16 while
     * sendChatMsgSucceed is 9.
     */
    public final static Integer sendChatMsgFailed = 16;
    public final static Integer contactListChanged = 17;
    public final static Integer refreshConversationMessageList = 18;
    public final static Integer sendChatMsgStartResending = 19;
    public final static Integer updateGroupUiConfig = 20;
    public final static Integer updateChatUiConfig = 21;
    public final static Integer networkStateConnected = 22;
    public final static Integer networkStateConnectFailed = 23;
    public final static Integer appDidBecomeActive = 24;
    public final static Integer appWillResignActive = 25;
    public final static Integer networkStateChanged = 26;
    public final static Integer imConnectHistory = 27;
    public final static Integer uiClosed = 28;
    public final static Integer inputDialogKeyboardHeightChanged = 29;
    public final static Integer leaveGroup = 30;
    public final static Integer updateFriendRequestToOther = 31;
    public final static Integer bindAccountSuccess = 32;
    public final static Integer chatMsgStateChanged = 33;
    public final static Integer shareMsgCountChanged = 34;
    public final static Integer updateConfig = 35;
    public final static Integer messageProtoChanged = 36;
    public final static Integer diagnoseUploadProgressChanged = 37;
    public final static Integer receiveOfficialMessageList = 38;
    public final static Integer receivedCaptchaStatus = 39;
    /**
     * Values run from 1 to 40 without gaps or repeats; a repeated value would make two message
     * types arrive at JS identically.
     */
    public final static Integer receiveAvatarMenuData = 40;
}
