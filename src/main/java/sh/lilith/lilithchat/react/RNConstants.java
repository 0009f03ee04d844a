/*
 * Exposes fixed values to JavaScript as a React Native native module named LLCConstants.
 * getConstants builds several private maps on each call and merges them into one flat map. The
 * merged values are relative API paths, conversation and message type codes, message state and
 * content type masks, event codes taken from EventCodes, index and range flags, and captcha
 * trigger targets. All groups share one namespace, so a key repeated in a later map would replace
 * the earlier value, and names must stay unique across groups.
 */
package sh.lilith.lilithchat.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

import sh.lilith.lilithchat.pojo.UnreadCount;
import sh.lilith.lilithchat.react.common.EventCodes;

public class RNConstants extends ReactContextBaseJavaModule {


    public RNConstants(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks up the module by this name, so it is the handle for every constant
        // below.
        return "LLCConstants";
    }


    @Override
    public Map<String, Object> getConstants() {
        // React Native reads this map when the module is set up and passes it on as plain values;
        // Strings cross the bridge as strings, and Integers and Doubles as numbers.
        HashMap<String, Object> constants = new HashMap<>();
        constants.putAll(this.apiUrl());
        constants.putAll(this.msgType());
        constants.putAll(this.unreadCountType());
        constants.putAll(this.conversationMessageRecvMsgSetting());
        constants.putAll(this.chatMessageContentType());
        constants.putAll(this.chatMessageState());
        constants.putAll(this.msgQ());
        constants.putAll(this.chatMessageIndex());
        constants.putAll(this.chatMessageIndexType());
        constants.putAll(this.chatMessageRange());
        constants.putAll(this.captchaTriggerTargetType());
        return constants;
    }

    private Map<String, String> apiUrl() {
        HashMap<String, String> map = new HashMap<>();
        // Paths carry no host or scheme; every entry starts with /whmp/.
        map.put("ApiURLConfigGet", "/whmp/config.get");
        //会话列表
        map.put("ApiURLChatList", "/whmp/user.getChatList");
        //用户查询
        map.put("ApiURLUserSearch", "/whmp/user.search");
        //用户查询：通过nickname
        map.put("ApiURLUserSearchByName", "/whmp/user.searchByName");
        //添加好友请求
        map.put("ApiURLFriendSendRequest", "/whmp/friend.sendRequest");
        //接受好友请求
        map.put("ApiURLFriendAcceptRequest", "/whmp/friend.acceptRequest");
        //拒绝好友请求
        map.put("ApiURLFriendRejectRequest", "/whmp/friend.rejectRequest");
        //取消好友申请
        map.put("ApiURLFriendCancelRequest", "/whmp/friend.cancelRequest");
        //删除好友
        map.put("ApiURLFriendDelete", "/whmp/friend.delete");
        //获取同游戏同服好友
        map.put("ApiURLGameUsers", "/whmp/game.users");
        //查询用户是否可用
        map.put("ApiURLUserAvailableSearch", "/whmp/user.availableSearch");

        //群成员
        map.put("ApiURLGroupMemberList", "/whmp/group.members");
        map.put("ApiURLGetUploadToken", "/whmp/misc.getUploadToken");
        //获取翻译结果
        map.put("ApiURLTranslate", "/whmp/translate.getText");
        //群聊设置修改
        map.put("ApiURLGroupUpdateSetting", "/whmp/group.updateSetting");
        //单聊设置修改
        map.put("ApiURLUserUpdateSetting", "/whmp/user.updateSetting");

        //用户相关api
        //设置用户属性
        map.put("ApiURLUserSetConfig", "/whmp/user.setConfig");
        //好友设置
        map.put("ApiURLUserFriendSetting", "/whmp/user.friendSetting");
        //设置用户头像
        map.put("ApiURLUserSetAvatar", "/whmp/user.setAvatar");

        //获取用户的批量基本信息
        map.put("ApiURLMutiBasicInfo", "/whmp/multiinfo.basicInfo");
        //公众号/官方消息/私聊 用户信息
        map.put("ApiURLPersonalPageBasicInfo", "/whmp/personalPage.basicInfo");

        //统一获取用户相关数据接口
        map.put("ApiURLUserPersonalPageRoc", "/whmp/user.personalPageRoc");
        //统一获取用户信息/群信息 rpc合并
        map.put("ApiURLPipeline", "/whmp/pipeline");
        //获取群基本信息
        map.put("ApiURLGroupInfoBasic", "/whmp/group.basicInfo");
        //获取用户基本信息
        map.put("ApiURLUserInfoBasic", "/whmp/user.basicInfo");
        map.put("ApiURLUserPublicAccountInfoBasic", "/whmp/misc.paBasicInfo");
        //获取好友列表
        map.put("ApiURLContactList", "/whmp/friend.list");
        map.put("ApiURLBlacklist", "/whmp/blacklist.list");
        //添加黑名单
        map.put("ApiURLBlacklistAdd", "/whmp/blacklist.add");
        //移除黑名单
        map.put("ApiURLBlacklistRemove", "/whmp/blacklist.remove");
        //是否已经在黑名单
        map.put("ApiURLBlacklistIsAdded", "/whmp/blacklist.isAdded");
        //消息举报
        map.put("ApiURLReportMessage", "/whmp/report.message");
        //At所有群成员的配置
        map.put("ApiURLAtAllConfig", "/whmp/atall.config");

        // Channel entries share the channel. prefix after /whmp/ and differ only in the part after
        // the dot.
        map.put("ApiURLChannelCreate", "/whmp/channel.create");
        map.put("ApiURLChannelInfoUpdate", "/whmp/channel.infoUpdate");
        map.put("ApiURLChannelInfo", "/whmp/channel.info");
        map.put("ApiURLChannelList", "/whmp/channel.list");
        map.put("ApiURLChannelMemAdd", "/whmp/channel.memAdd");
        map.put("ApiURLChannelMemList", "/whmp/channel.memList");
        map.put("ApiURLChannelMemPrivList", "/whmp/channel.memPrivList");
        map.put("ApiURLChannelMemPrivUpdate", "/whmp/channel.memPrivUpdate");
        map.put("ApiURLChannelMemRemove", "/whmp/channel.memRemove");
        map.put("ApiURLChannelMemSettingList", "/whmp/channel.memSettingList");
        map.put("ApiURLChannelMemSettingUpdate", "/whmp/channel.memSettingUpdate");
        map.put("ApiURLChannelQuit", "/whmp/channel.quit");
        map.put("ApiURLChannelSettingList", "/whmp/channel.settingList");
        map.put("ApiURLChannelSettingUpdate", "/whmp/channel.settingUpdate");

        map.put("ApiURLGroupMemberInfo", "/whmp/group.memberInfo");

        //检测是否敏感图片
        map.put("ApiURLCheckUploadPic", "/whmp/misc.checkUploadPic");

        //修改用户官方信息设置api接口
        map.put("ApiURLOfficialInformUpdateSetting", "/whmp/official.updateSetting");
        ///获取用户官方信息设置api接口
        map.put("ApiURLOfficialInformGetSetting", "/whmp/official.getSetting");

        return map;
    }

    /**
     * Conversation kind codes: 6 to 9 are not used, and MsgTypeOfficialInform takes 10.
     */
    private Map<String, Integer> msgType() {

        HashMap<String, Integer> map = new HashMap<>();
        map.put("MsgTypeGroupChat", 1);
        map.put("MsgTypeFriendChat", 2);
        map.put("MsgTypePublicAccount", 3);
        map.put("MsgTypeRoomChat", 4);
        map.put("MsgTypeCustomGroupChat", 5);
        map.put("MsgTypeOfficialInform", 10);
        return map;

    }

    private Map<String, Integer> unreadCountType() {
        HashMap<String, Integer> map = new HashMap<>();
        // Reuses the enum's value, so JavaScript and UnreadCount agree on this code without a
        // second literal.
        map.put("UnreadCountTypeNewFriendRequest", UnreadCount.UnreadCountType.NEW_FRIEND_REQUEST.getValue());

        return map;
    }

    private Map<String, Integer> conversationMessageRecvMsgSetting() {
        HashMap<String, Integer> map = new HashMap<>();
        // -1 lies outside the 0 to 2 range of the other settings and stands for no choice made.
        map.put("ConversationMessageRecvMsgSettingNotSet", -1);
        map.put("ConversationMessageRecvMsgSettingReceiveAndNotify", 0);
        map.put("ConversationMessageRecvMsgSettingReceiveButNoNotify", 1);
        map.put("ConversationMessageRecvMsgSettingBlockMessage", 2);
        return map;
    }

    private Map<String,Integer> chatMessageContentType(){
        HashMap<String, Integer> map = new HashMap<>();
        // Content types sit in the low 8 bits, where value & 255 picks them, and every type from 1
        // to 11 fits. Max equals the highest type, CustomEmotion 11, which is listed before 8 and
        // 9. Text 1, Voice 2, Picture 3, ShareGameCard 10 and CustomEmotion 11 equal the codes
        // Inform.getMsgType returns.
        map.put("ChatMessageContentTypeMask",255);
        map.put("ChatMessageContentTypeText",1);
        map.put("ChatMessageContentTypeVoice",2);
        map.put("ChatMessageContentTypePicture",3);
        map.put("ChatMessageContentTypeRichText",4);
        map.put("ChatMessageContentTypeTextNotification",5);
        map.put("ChatMessageContentTypeEmotion",6);
        map.put("ChatMessageContentTypeExtEmotion",7);
        map.put("ChatMessageContentTypeCustomEmotion",11);
        map.put("ChatMessageContentTypeSharedLocation",8);
        map.put("ChatMessageContentTypeBattleVideo",9);
        map.put("ChatMessageContentTypeShareGameCard",10);
        map.put("ChatMessageContentTypeMax",11);
        return map;
    }


    private Map<String,Integer> chatMessageState(){
        HashMap<String, Integer> map = new HashMap<>();
        // States are 1 to 6 times 256, so they use bits 8 to 11 and never overlap content types,
        // and the mask 3840 (0xF00) selects them. For the value 513, 513 & 3840 gives 512 (Sent)
        // and 513 & 255 gives 1 (Text).
        map.put("kChatMessageStateMask",3840);
        map.put("ChatMessageStateSending",256);
        map.put("ChatMessageStateSent",512);
        map.put("ChatMessageStateSendFailed",768);
        map.put("ChatMessageStateUnread",1024);
        map.put("ChatMessageStateRead",1280);
        map.put("ChatMessageStateReceiveFailed",1536);
        return map;
    }

    private Map<String, Integer> msgQ() {
        HashMap<String, Integer> map = new HashMap<>();
        // Each code comes from EventCodes rather than a literal, so JavaScript and the Java
        // senders compare against one value. The keys use a MsgQType prefix while the Java names
        // differ, as with sendChatMsgSucceed.
        map.put("MsgQTypeReceivedChatMessage", EventCodes.receiveNewMessage);
        map.put("MsgQTypeReceivedChatMessageList", EventCodes.receiveNewMessageList);
        map.put("MsgQTypeUpdateUserInfo", EventCodes.updateUserInfo);
        map.put("MsgQTypeOpenImagePicker", EventCodes.openImagePicker);
        map.put("MsgQTypeOpenCamera", EventCodes.openCamera);
        map.put("MsgQTypeUserAvatarUpdated", EventCodes.userAvatarUpdated);
        map.put("MsgQTypeReceivedConversationMessage", EventCodes.receivedNewConversationMessage);
        map.put("MsgQTypeSendImageData", EventCodes.sendImageData);
        map.put("MsgQTypeSendImagePostFinished", EventCodes.sendImagePostFinished);
        map.put("MsgQTypeSendChatMessageSucceeded", EventCodes.sendChatMsgSucceed);
        map.put("MsgQTypeSendChatMessageFailed", EventCodes.sendChatMsgFailed);
        map.put("MsgQTypeAddFriendRequest", EventCodes.receivedNewFriendRequest);
        map.put("MsgQTypeContactListChanged", EventCodes.contactListChanged);
        map.put("MsgQTypeUserBasicInfoUpdated", EventCodes.userBasicInfoUpdated);
        map.put("MsgQTypeUserBasicInfoListUpdated", EventCodes.userBasicInfoListUpdated);
        map.put("MsgQTypeGroupMemberInfoUpdated", EventCodes.groupMemberInfoUpdated);
        map.put("MsgQTypeGroupMemberInfoListUpdated", EventCodes.groupMemberInfoListUpdated);
        map.put("MsgQTypeRefreshConversationMessageList", EventCodes.refreshConversationMessageList);
        map.put("MsgQTypeSendChatMessageResend", EventCodes.sendChatMsgStartResending);
        map.put("MsgQTypeUpdateGroupUIConfig", EventCodes.updateGroupUiConfig);
        map.put("MsgQTypeUpdateChatUIConfig", EventCodes.updateChatUiConfig);
        map.put("MsgQTypeNetworkStateConnected", EventCodes.networkStateConnected);
        map.put("MsgQTypeNetworkStateConnectFailed", EventCodes.networkStateConnectFailed);
        map.put("MsgQTypeApplicationDidBecomeActive", EventCodes.appDidBecomeActive);
        map.put("MsgQTypeApplicationWillResignActive", EventCodes.appWillResignActive);
        map.put("MsgQTypeNetworkStateChanged", EventCodes.networkStateChanged);
        map.put("MsgQTypeIMConnectHistoryReceived", EventCodes.imConnectHistory);
        map.put("MsgQTypeUIClosed", EventCodes.uiClosed);
        map.put("MsgQTypeInputDialogKeyboardHeightChanged", EventCodes.inputDialogKeyboardHeightChanged);
        map.put("MsgQTypeLeaveGroup", EventCodes.leaveGroup);
        map.put("MsgQTypeUpdateFriendRequestToOther", EventCodes.updateFriendRequestToOther);
        map.put("MsgQTypeBindAccountSuccess", EventCodes.bindAccountSuccess);
        map.put("MsgQTypeChatMessageStateChanged", EventCodes.chatMsgStateChanged);
        map.put("MsgQTypeShareMessageCountChanged", EventCodes.shareMsgCountChanged);
        map.put("MsgQTypeUpdateConfig", EventCodes.updateConfig);
        map.put("MsgQTypeMessageProtoChanged", EventCodes.messageProtoChanged);
        map.put("MsgQTypeDiagnoseUploadProgressChanged", EventCodes.diagnoseUploadProgressChanged);
        map.put("MsgQTypeReceivedOfficialMessageList", EventCodes.receiveOfficialMessageList);
        map.put("MsgQTypeReceivedCaptchaStatus", EventCodes.receivedCaptchaStatus);
        map.put("MsgQTypeReceivedAvatarMenuData", EventCodes.receiveAvatarMenuData);
        return map;
    }


    private Map<String, Integer> addContactRequestSource() {
        //添加好友来源
        HashMap<String, Integer> map = new HashMap<>();
        map.put("AddContactRequestSourceGame", 1);
        map.put("AddContactRequestSourceSearch", 2);
        map.put("AddContactRequestSourceGuild", 3);
        map.put("AddContactRequestSourceChat", 4);
        //游戏内俱乐部成员添加好友
        map.put("AddContactRequestSourceGameGuild", 5);
        return map;
    }


    private Map<String, Integer> chatMessageIndex() {
        HashMap<String, Integer> map = new HashMap<>();
        // The Combined names reuse the numbers of the plain flags. Tail is 0, so it has no bit of
        // its own and cannot be tested with &.
        map.put("IndexFlagSpecified", 1);
        map.put("IndexFlagHead", 2);
        map.put("IndexCombinedFlagSpecified", 1);
        map.put("IndexCombinedFlagHead", 2);
        map.put("IndexCombinedFlagTail", 0);
        return map;
    }

    private Map<String, Double> chatMessageIndexType() {
        // Uses Double because the two nonzero values exceed the int range and JavaScript numbers
        // are doubles. Both are whole numbers a double holds exactly, and MsgIdValue is twice
        // NoneValue.
        HashMap<String, Double> map = new HashMap<>();
        map.put("IndexTypeSequentialValue", 0.0);
        map.put("IndexTypeNoneValue", 5.62949953421312E14);
        map.put("IndexTypeMsgIdValue", 1.125899906842624E15);
        return map;
    }

    private Map<String, Integer> chatMessageRange() {
        HashMap<String, Integer> map = new HashMap<>();
        // 1 and 2 are separate bits, so both flags fit in one int as 3.
        map.put("RangeFlagCountSpecified", 1);
        map.put("RangeFlagPreserveHeadWhenOverLimit", 2);
        return map;
    }

    private Map<String, Integer> captchaTriggerTargetType() {
        HashMap<String, Integer> map = new HashMap<>();
        // Codes 0 to 10 are each used once; Gift takes 9 even though it is listed after ShareItem
        // 10.
        map.put("CaptchaTriggerTargetTypeNone", 0);
        map.put("CaptchaTriggerTargetTypeVoice", 1);
        map.put("CaptchaTriggerTargetTypeEmotion", 2);
        map.put("CaptchaTriggerTargetTypeEmotionItem", 3);
        map.put("CaptchaTriggerTargetTypeExtension", 4);
        map.put("CaptchaTriggerTargetTypeSubmit", 5);
        map.put("CaptchaTriggerTargetTypeInput", 6);
        map.put("CaptchaTriggerTargetTypeCamera", 7);
        map.put("CaptchaTriggerTargetTypeAlbum", 8);
        map.put("CaptchaTriggerTargetTypeShareItem", 10);
        // 礼物面板触发
        map.put("CaptchaTriggerTargetTypeGift", 9);
        return map;
    }
}
