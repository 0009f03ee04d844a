package sh.lilith.lilithchat.im.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sh.lilith.lilithchat.common.db.DatabaseInitializer;
import sh.lilith.lilithchat.im.ImCallback;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.session.UserSession;

/**
 * Messages saved through ChatStorage come back from the newest-messages query the game and the UI
 * use, whole and in order, from both backends: the encrypted message files (protocol 0) and the
 * per-month SQLite tables (protocol 1).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStorageTest {

    private static final long UID = 7001L;

    private Context context;

    @Before
    public void login() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LilithChatInternal.getInstance().setCurrentActivity(activity);
        context = activity.getApplicationContext();
        UserSession.getInstance().setUserId(UID);
        DatabaseInitializer.initDatabase(context, UID);
    }

    private static ChatMessage message(ConversationKey key, int i) throws Exception {
        JSONObject ext = new JSONObject().put("chat_ext_vip_level", i);
        ChatMessage m = ChatMessage.create(key, UID, 1, "hello " + i, ext);
        m.timestamp = 1_700_000_000_000L + i * 1000L;
        m.msgId = 500 + i;
        return m;
    }

    private List<ChatMessage> saveThreeAndReadNewestTwo(ConversationKey key) throws Exception {
        ChatStorage storage = ChatStorage.getInstance();
        storage.init(context, UID);
        for (int i = 0; i < 3; i++) {
            final CountDownLatch saved = new CountDownLatch(1);
            storage.saveMessage(message(key, i), new MessageCache.MessageCallback() {
                @Override
                public void onMessage(ChatMessage m) {
                    saved.countDown();
                }
            });
            assertTrue(saved.await(5, TimeUnit.SECONDS));
        }

        final int[] count = {-1};
        final CountDownLatch counted = new CountDownLatch(1);
        storage.countMessages(key, new ImCallback() {
            @Override
            public void onCount(int total) {
                count[0] = total;
                counted.countDown();
            }
        });
        assertTrue(counted.await(5, TimeUnit.SECONDS));
        assertEquals(3, count[0]);
        return readNewestTwo(key);
    }

    private static List<ChatMessage> readNewestTwo(ConversationKey key) throws Exception {
        int wanted = 2;
        return read(key, ChatStorage.getInstance().getIndexFactory().queryIndex(1, 0L, 0, 1 - wanted), wanted);
    }

    private static List<ChatMessage> read(ConversationKey key, MessageCursor cursor, int wanted) throws Exception {
        ChatStorage storage = ChatStorage.getInstance();
        MessageRange range = storage.getRangeFactory().buildQuery(cursor, wanted);
        final List<ChatMessage> read = new ArrayList<>();
        final int[] status = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        storage.queryRange(key, range, new MessageQuery2.QueryCallback() {
            @Override
            public void onMessage(ChatMessage m) {
                read.add(m);
            }

            @Override
            public void onResult(int s, ChatMessage head, ChatMessage tail, MessageQuery2.QueryResult result) {
                status[0] = s;
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(read.size(), status[0]);
        return read;
    }

    private static void assertNewestTwo(ConversationKey key, List<ChatMessage> read) {
        assertEquals(2, read.size());
        for (int n = 0; n < 2; n++) {
            ChatMessage m = read.get(n);
            int i = n + 1;
            assertEquals("hello " + i, m.content);
            assertEquals(key.msgType, m.msgType);
            assertEquals(key.targetId, m.targetId);
            assertEquals(UID, m.uid);
            assertEquals(500 + i, m.msgId);
            assertEquals(1_700_000_000_000L + i * 1000L, m.timestamp);
            assertEquals(1, m.getContentType());
            assertTrue(m.isSelf());
            assertNotNull(m.extContent);
            assertEquals(i, m.extContent.optInt("chat_ext_vip_level"));
            assertNotNull(m.getCursor());
        }
    }

    @Test
    public void bothBackendsGiveBackTheNewestMessages() throws Exception {
        SdkSettings.getInstance().setProtoVersion(0);
        ConversationKey fileKey = ConversationKey.of(2, 100L);
        List<ChatMessage> read = saveThreeAndReadNewestTwo(fileKey);
        assertNewestTwo(fileKey, read);
        // the storage module deletes the newest: the file store reads it no more
        ChatStorage.getInstance().deleteMessage(read.get(1));
        read = readNewestTwo(fileKey);
        assertEquals(1, read.size());
        assertEquals("hello 1", read.get(0).content);

        SdkSettings.getInstance().setProtoVersion(1);
        ConversationKey dbKey = ConversationKey.of(2, 200L);
        List<ChatMessage> newest = saveThreeAndReadNewestTwo(dbKey);
        assertNewestTwo(dbKey, newest);
        // the page of three around the middle message, asked for by its index: one before it, it, one after
        MessageCursor middle = ChatStorage.getInstance().getIndexFactory().queryIndex(newest.get(0).getCursor().getPacked(), 1, -1);
        List<ChatMessage> page = read(dbKey, middle, 3);
        assertEquals(3, page.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("hello " + i, page.get(i).content);
        }
        // the newest message synced again under the server id it is stored with stays stored
        ChatStorage.getInstance().insertMessage(newest.get(1));
        assertNewestTwo(dbKey, readNewestTwo(dbKey));
    }
}
