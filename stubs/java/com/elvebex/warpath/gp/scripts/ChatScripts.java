/*
 * Stand-in for the game's engine scripts that call the chat library's game API (in the game, the
 * engine's scripts call liblilithchat's exports). Each method is a native of the stand-in library
 * (stubs/native/lilithchat.c), which hands the call to the SDK's LilithChatInternal callbacks as
 * the library does; takeEvents gives what the SDK told the game since the last call.
 */
package com.elvebex.warpath.gp.scripts;

public final class ChatScripts {

    static {
        System.loadLibrary("lilithchat");
    }

    private ChatScripts() {
    }

    public static native void init(String serverEnvId, String locale);

    public static native void setUserInfo(long uid, String sessionId, String serverId);

    public static native void startChatUI(int uiType, String info);

    public static native void closeChatUI();

    public static native void sendMessage(long targetId, int chatType, int msgType, String content, String ext);

    public static native void getChatMessageList(long callbackId, long targetId, int chatType, long index, int count,
                                                 int selfFrom, int contentType);

    public static native int getChatUnreadCount(long id, int type);

    public static native void setIMConfig(String json);

    public static native void addChatSelectCommand(String json);

    public static native void executeShareMessage(String json);

    public static native void setLanguage(String locale);

    public static native void setIMViewVersion(String version);

    public static native void setIsShowTranslation(boolean show);

    public static native void log(int level, String tag, String msg);

    public static native void executeAction(int actionId, String json, byte[] image, int regionId);

    /** The SDK's notifications (UTF-8 JSON {"event": name, ...}), oldest first. */
    public static native String[] takeEvents();
}
