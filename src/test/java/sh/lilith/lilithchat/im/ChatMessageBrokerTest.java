package sh.lilith.lilithchat.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import sh.lilith.lilithchat.common.db.ConversationMessageDb;
import sh.lilith.lilithchat.common.db.DatabaseInitializer;
import sh.lilith.lilithchat.im.storage.ChatStorage;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.session.UserSession;

/**
 * Messages the IM server pushes with a heartbeat answer land in the conversation list: the
 * newest one is shown and the others' messages count as unread until the conversation is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageBrokerTest {

    private static final long UID = 7101L;

    private static JSONObject pushed(long msgId, long from, String text, long time) throws Exception {
        return new JSONObject().put("msg_id", msgId).put("msg_type", 2).put("target_id", 300L)
                .put("uid", from).put("name", "Ada").put("content_type", 1)
                .put("content", text).put("timestamp", time);
    }

    @Test
    public void pushedMessagesCountAsUnreadUntilTheConversationIsOpened() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LilithChatInternal.getInstance().setCurrentActivity(activity);
        Context context = activity.getApplicationContext();
        UserSession.getInstance().setUserId(UID);
        DatabaseInitializer.initDatabase(context, UID);
        SdkSettings.getInstance().setProtoVersion(1);
        ChatStorage.getInstance().init(context, UID);
        ChatMessageBroker.reset();

        JSONArray messages = new JSONArray()
                .put(pushed(900, 300L, "hi", 1_700_000_000_000L))
                .put(pushed(901, 300L, "are you there?", 1_700_000_005_000L))
                .put(pushed(902, UID, "yes", 1_700_000_009_000L));
        JSONObject heartbeat = new JSONObject().put("chat_msg_push_m", messages);
        LilithChatInternal.nativeCallbackHeartbeatResp(heartbeat.toString().getBytes(StandardCharsets.UTF_8));

        ConversationMessage row = null;
        for (int i = 0; i < 500 && row == null; i++) {
            Thread.sleep(10);
            row = ConversationMessageDb.getConversationMessage(2, 300L);
        }
        assertNotNull(row);
        assertEquals("yes", row.content);
        assertEquals(902, row.lastMsgId);
        assertEquals(2, row.unreadCount);
        assertEquals(2, ChatMessageBroker.getInstance().getTotalUnreadCount(false));

        ChatMessageBroker.getInstance().setActiveConversation(ConversationKey.of(2, 300L));
        assertEquals(0, ConversationMessageDb.getConversationMessage(2, 300L).unreadCount);
        assertEquals(0, ChatMessageBroker.getInstance().getTotalUnreadCount(false));
    }
}
