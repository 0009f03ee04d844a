/*
 * Carries one asynchronous event: a type, a payload object, an int that MessageQueue uses as
 * priority, and a second parameter. obtain takes a pooled instance or builds a new one, then
 * stamps it with a sequence number from a shared atomic counter. recycle clears the fields and
 * returns the instance to the pool while the pool holds fewer than 15. MessageQueue sets refCount
 * to its listener count and recycles the message once every delivery has released it.
 */
package sh.lilith.lilithchat.common.message;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @title 异步消息
 */
public class Message2 {

    /**
     * 消息类型枚举
     */
    public enum MessageType {
        /**
         * Each constant's ordinal is the index into MessageQueue's per-type listener table, which
         * is sized from values() when the queue is built.
         */
        NONE,
        // 消息泵
        DESTROY_MESSAGE_PUMP,
        /**
         * NetworkMonitor.onNetworkChanged posts this with obj 1 when connected or 0 otherwise, at
         * priority 2.
         */
        NETWORK_STATE_CHANGED,

        // 好友和群聊
        RECEIVE_NEW_MESSAGE,  // 新的聊天消息
        RECEIVE_NEW_MESSAGE_LIST,
        SEND_CHAT_MSG_FAILED,
        SEND_CHAT_MSG_SUCCEED,
        SEND_CHAT_MSG_START_RESENDING,
        MSG_CONTENT_UPDATED,
        SET_MESSAGE_UNREAD_COUNT,
        CHANGE_RECEIVE_NOTIFICATION_SETTING,
        REFRESH_CONVERSATION_MESSAGE_LIST,
        RECEIVED_NEW_CONVERSATION_MESSAGE,
        ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT,
        SESSION_TIMEOUT,
        MESSAGE_RECORD_SUCCESS,
        CONTACT_LIST_CHANGED,
        CHANGED_GROUP_NAME,

        // 用户状态
        USER_SESSION_INITIALIZED,
        SWITCH_MAIN_PAGE_TAB,

        // 好友请求
        RECEIVED_NEW_FRIEND_REQUEST,
        CLEAR_NEW_FRIEND_REQUEST_UNREAD_COUNT,

        // 清空会话
        CLEAR_CHAT_HISTORY,

        // 请求权限回调
        REQUEST_PERMISSION_CALLBACK,
        ACTIVITY_RESULT_CALLBACK,

        GROUP_NAME_CHANGED,

        UPDATE_USER_INFO,

        // RN可以调的几个原生接口
        RN_CALL_CLOSE_UI,

        RN_OPEN_IMAGE_PICKER,
        RN_OPEN_CAMERA,
        RN_WRITE_STORAGE,

        USER_AVATAR_UPDATED,

        SEND_IMAGE_DATA,  // 发送图片

        SEND_IMAGE_POST_FINISHED,

        NETWORK_STATE_CONNECTED,
        NETWORK_STATE_CONNECT_FAILED,
        USER_BASIC_INFO_UPDATED,
        USER_BASIC_INFO_LIST_UPDATED,
        GROUP_MEMBER_INFO_UPDATED,
        GROUP_MEMBER_INFO_LIST_UPDATED,

        UPDATE_GROUP_UI_CONFIG,
        UPDATE_CHAT_UI_CONFIG,

        // app主动，状态切换消息
        APP_DID_BECOME_ACTIVE,      // app被切换到前台
        APP_WILL_RESIGN_ACTIVE,     // app切换到后台

        IM_CONNECT_HISTORY,

        UI_CLOSED,

        // 输入框弹窗高度变化
        INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED,

        LEAVE_GROUP,  // 离开群聊
        UPDATE_FRIEND_REQUEST_TO_OTHER,
        BIND_ACCOUNT_SUCCESS,

        CHAT_MSG_STATE_CHANGED,
        SHARE_MSG_COUNT_CHANGED,

        UPDATE_CONFIG,

        MESSAGE_PROTO_CHANGED,

        DIAGNOSE_UPLOAD_PROGRESS_CHANGED,

        RECEIVE_OFFICIAL_MESSAGE_LIST,

        RECEIVED_CAPTCHA_STATUS,  //验证码状态变更后广播这个消息

        RECEIVE_AVATAR_MENU_DATA,  //收到后台的菜单数据
    }

    /**
     * 消息类型
     */
    public MessageType type;

    /**
     * 传递的对象
     */
    public Object obj;

    /**
     * 消息优先级
     */
    public int arg1;

    /**
     * 消息的参数
     */
    public Object arg2;

    /**
     * 引用计数，减到0会被回收
     */
    public int refCount;

    /**
     * Posting order, so messages of equal priority leave the queue in the order they were posted.
     */
    public long seq;

    /**
     * Shared by every obtain call; getAndIncrement hands out distinct rising values, so three
     * posts in a row get, for example, 0, 1 and 2.
     */
    private static final java.util.concurrent.atomic.AtomicLong nextSeq = new java.util.concurrent.atomic.AtomicLong();

    /**
     * 消息对象的池
     */
    private static ConcurrentLinkedQueue<Message2> pool = new ConcurrentLinkedQueue<>();

    /**
     * @param type 消息类型
     * @param obj  内容
     * @param arg1 优先级
     * @param arg2 参数
     */
    public Message2(MessageType type, Object obj, int arg1, Object arg2) {
        // seq is not set here; obtain assigns it after construction, so a message built directly
        // with this constructor keeps seq 0.
        this.type = type;
        this.obj = obj;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * 重置
     */
    public void reset() {
        // Priority goes back to 1, the default the short post overloads use; refCount and seq are
        // left unchanged, and obtain overwrites seq on reuse.
        this.type = MessageType.NONE;
        this.obj = null;
        this.arg1 = 1;
        this.arg2 = null;
    }

    /**
     * 回收
     */
    public void recycle() {
        // The instance is pooled only while fewer than 15 are held; otherwise it is left for
        // garbage collection.
        if (pool.size() < 15) {
            reset();
            pool.add(this);
        }
    }

    /**
     * @param type 消息类型
     * @param obj  内容
     * @param arg1 优先级
     * @param arg2 参数
     * @return the message
     */
    public static Message2 obtain(MessageType type, Object obj, int arg1, Object arg2) {
        // poll returns null when the pool is empty, which falls through to a new instance.
        Message2 message = pool.poll();
        if (message != null) {
            message.type = type;
            message.obj = obj;
            message.arg1 = arg1;
            message.arg2 = arg2;
        } else {
            message = new Message2(type, obj, arg1, arg2);
        }
        // Set on both paths so a reused message takes a fresh place after earlier posts of the
        // same priority.
        message.seq = nextSeq.getAndIncrement();
        return message;
    }

}
