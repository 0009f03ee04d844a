/*
 * Turns chat events into JSON messages for the native layer. Each public method picks an event
 * string and lists its fields as alternating keys and values for send(), the only place that
 * builds and dispatches a message. The event string, not the method name, is what the receiver
 * sees. For example, notifyLoggedOut sends ui_opened. Methods are static and share no state.
 */
package sh.lilith.lilithchat.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import sh.lilith.lilithchat.jni.LilithChatInternal;

/**
 * Tells the game what happened in the chat. Every notification is one JSON object
 * {"event": name, ...fields} handed to the native layer through notifyNative(0, utf-8 bytes),
 * which passes it on to the game.
 */
public class NativeNotifier {

    /**
     * keyValues must alternate String keys and values; an odd trailing key is ignored because the
     * loop needs both i and i + 1, so ("a", 1, "b") writes only a.
     */
    private static void send(String event, Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            json.put("event", event);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                // Null values become JSONObject.NULL, so the key appears with a null value;
                // org.json's put with a plain null would remove the key instead.
                json.put((String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // If a put fails, for example on a NaN or infinite double, the message is dropped and
            // nothing is sent.
            e.printStackTrace();
            return;
        }
        // The bytes are always UTF-8, whatever the platform's default charset.
        LilithChatInternal.notifyNative(0, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void notifyActionResult(int actionId, JSONObject request, JSONObject result) {
        // request and result are nested as JSON objects, not strings, and a null one appears as
        // JSON null.
        send("action_result", "actionId", actionId, "request", request, "result", result);
    }

    /** Sent when the chat UI opens (the game's own UI steps back). */
    public static void notifyLoggedOut() {
        send("ui_opened");
    }

    /** Sent when the chat UI closes. */
    public static void notifyLoggedIn() {
        send("ui_closed");
    }

    public static void notifyFriendRequestList(JSONArray requests, JSONArray requestsToOthers, int code) {
        // Both lists are embedded as JSON arrays, and a null list appears as JSON null.
        send("friend_request_list", "requests", requests, "requestsToOthers", requestsToOthers, "code", code);
    }

    public static void notifyAcceptResult(JSONObject request, int code, String msg) {
        send("friend_request_accept", "request", request, "code", code, "msg", msg);
    }

    public static void notifyRejectResult(JSONObject request, int code, String msg) {
        send("friend_request_reject", "request", request, "code", code, "msg", msg);
    }

    public static void notifyCancelResult(JSONObject request, int code, String msg) {
        send("friend_request_cancel", "request", request, "code", code, "msg", msg);
    }

    public static void notifyChatMessages(long callbackId, JSONArray messages) {
        send("chat_messages", "callbackId", callbackId, "messages", messages);
    }

    public static void notifyRawEvent(String json) {
        // The text is stored as a string value under data, not parsed, so it reaches the receiver
        // escaped inside the message.
        send("raw_event", "data", json);
    }

    public static void notifyExtContent(String ext) {
        send("ext_content", "data", ext);
    }

    public static void notifyShareMessage(long targetId, int type, JSONObject data) {
        send("share_message", "targetId", targetId, "type", type, "data", data);
    }

    public static void notifyMenuOption(long targetId, long option) {
        send("menu_option", "targetId", targetId, "option", option);
    }

    public static void notifyUserAvatarClicked(long userId, String gameExtra) {
        send("user_avatar_clicked", "userId", userId, "gameExtra", gameExtra);
    }

    public static void notifyAllianceClicked(long allianceId) {
        send("alliance_clicked", "allianceId", allianceId);
    }

    public static void notifySendGiftClicked() {
        send("send_gift_clicked");
    }

    public static void notifyGiftCollectClicked() {
        send("gift_collect_clicked");
    }

    public static void notifySendGiftClickedInChannel(long targetId, int chatType) {
        // Uses the same event name as notifySendGiftClicked, so only the presence of targetId and
        // chatType tells the two apart.
        send("send_gift_clicked", "targetId", targetId, "chatType", chatType);
    }

    public static void notifyGiftCollectClickedInChannel(long targetId, int chatType) {
        // Shares its event name with notifyGiftCollectClicked and differs only by the extra
        // fields.
        send("gift_collect_clicked", "targetId", targetId, "chatType", chatType);
    }

    public static void notifyPlaySoundEffect(String name) {
        send("play_sound_effect", "name", name);
    }

    public static void notifyInviteFriend(long chatId, String gameExtra) {
        send("invite_friend", "chatId", chatId, "gameExtra", gameExtra);
    }

    public static void notifyUnreadConversations(int unreadCount) {
        send("unread_conversations", "count", unreadCount);
    }
}
