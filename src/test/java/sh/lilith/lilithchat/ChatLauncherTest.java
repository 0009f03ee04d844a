/*
 * Drives the launcher activity through its lifecycle and registers a listener for send-success
 * events on the message queue. It then calls init, setUserInfo and sendMessage through
 * ChatScripts, checks that the session holds uid 8201, and waits for the sent message to come back
 * with a positive msgId and a timestamp no earlier than the send.
 */
package sh.lilith.lilithchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvebex.warpath.gp.scripts.ChatScripts;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sh.lilith.lilithchat.activities.LilithChatUnityPlayerActivity;
import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageListener;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.session.UserSession;

/**
 * The chat launcher starts with the native library loaded, and the game's calls go through it:
 * the user the game sets reaches the SDK, and a message the game sends gets the server's id and
 * time back through the native layer's sequence number and answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLauncherTest {

    @Test
    public void gameCallsRoundTripThroughTheNativeLayer() throws Exception {
        // setup() takes the activity through create, start and resume, so it must run before any
        // ChatScripts call below.
        Robolectric.buildActivity(LilithChatUnityPlayerActivity.class).setup();

        // A copy-on-write list lets the listener add entries while the test thread reads the size
        // and elements.
        final List<ReadableMap> sent = new CopyOnWriteArrayList<>();
        MessageListener listener = new MessageListener() {
            @Override
            public void onReceiveMessage(Message2 msg) {
                sent.add(((ReadableMap) msg.obj).getMap("message"));
            }
        };
        // Registered before sendMessage, so the success event for it cannot be missed.
        MessageQueue.getInstance().addListener(Message2.MessageType.SEND_CHAT_MSG_SUCCEED, listener);

        ChatScripts.init("chat_launcher_dev", "en_US");
        ChatScripts.setUserInfo(8201L, "session-8201", "s1");
        assertNotNull(UserSession.getInstance().getUser());
        assertEquals(8201L, UserSession.getInstance().getUser().uid);

        long before = System.currentTimeMillis();
        ChatScripts.sendMessage(300L, 2, 1, "hello", null);
        // Polls at most 500 times 10 ms, about 5 s, and idles the main looper each round so posted
        // callbacks run. It stops as soon as one message arrives.
        for (int i = 0; i < 500 && sent.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, sent.size());
        ReadableMap message = sent.get(0);
        assertEquals("hello", message.getString("content"));
        // Both numbers arrive as doubles through ReadableMap. before is read just ahead of the
        // send, so a timestamp set for this send is at least before.
        assertTrue(message.getDouble("msgId") > 0);
        assertTrue(message.getDouble("timestamp") >= before);
    }
}
