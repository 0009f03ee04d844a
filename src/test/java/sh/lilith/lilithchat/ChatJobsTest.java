package sh.lilith.lilithchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elvebex.warpath.gp.scripts.ChatScripts;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.galnotra.sdk.AppTestKit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import sh.lilith.lilithchat.activities.ReactViewActivity;
import sh.lilith.lilithchat.common.blacklist.UserBlacklistManager;
import sh.lilith.lilithchat.common.db.ConversationMessageDb;
import sh.lilith.lilithchat.common.network.AddressRotator;
import sh.lilith.lilithchat.common.state.SessionState;
import sh.lilith.lilithchat.config.ConfigHolder;
import sh.lilith.lilithchat.im.storage.ChatKey;
import sh.lilith.lilithchat.im.storage.ChatStorage;
import sh.lilith.lilithchat.im.storage.MessageQuery2;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.SimpleUserInfo;
import sh.lilith.lilithchat.react.common.EventCodes;
import sh.lilith.lilithchat.react.network.RNIMBrokerWrapper;
import sh.lilith.lilithchat.react.db.RNChatMessageStorageManagerWrapper;
import sh.lilith.lilithchat.react.db.RNConversationListDAOWrapper;
import sh.lilith.lilithchat.sdk.EnvConfigManager;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.server.ChatServer;
import sh.lilith.lilithchat.session.UserSession;

/**
 * The chat's jobs from the program's start: the launcher activity is up (LilithChat preInit, init,
 * onCreate), then the game's calls come in through the native layer (ChatScripts) as
 * LilithChatInternal.nativeCallback*. Each test is a new app process for the env config (its
 * loader is once per process) and logs in its own users.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    private static final String ENV = "chat_local_dev";
    private static final long WAIT = 20_000;

    private AppTestKit kit;
    private ChatServer server;
    private final List<JSONObject> gameEvents = new ArrayList<>();

    private void start() throws Exception {
        kit = AppTestKit.start();
        server = kit.chatServer;
        ChatTestKit.newEnvProcess(kit.app);
    }

    @After
    public void tearDown() {
        if (kit != null) {
            kit.close();
        }
    }

    private void waitFor(String what, BooleanSupplier condition) {
        assertTrue(what, kit.idleUntil(condition, WAIT));
    }

    private void init(String locale) {
        ChatScripts.init(ENV, locale);
        waitFor("env loaded and server version read", () -> !server.requestsFor("/server.version").isEmpty()
                && server.serverVersion.equals(SdkSettings.getInstance().getProtoString()));
    }

    private void user(long uid, String name) throws Exception {
        server.addUser(uid, name);
    }

    private void login(long uid) {
        int before = server.requestsFor("/whmp/atall.config").size();
        ChatScripts.setUserInfo(uid, "session-" + uid, "s1");
        waitFor("user " + uid + " logged in", () -> UserSession.getInstance().getUser().uid == uid
                && server.requestsFor("/whmp/atall.config").size() > before
                && UserSession.getInstance().getUser().nickname != null && !UserSession.getInstance().getUser().nickname.isEmpty());
    }

    /** What the SDK told the game so far. */
    private List<JSONObject> events(String name) {
        for (String e : ChatScripts.takeEvents()) {
            try {
                gameEvents.add(new JSONObject(e));
            } catch (JSONException ex) {
                throw new AssertionError(e, ex);
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : gameEvents) {
            if (e.optString("event").equals(name)) {
                out.add(e);
            }
        }
        return out;
    }

    private ReactRootView rootView() {
        return rootView(kit.activity());
    }

    private static ReactRootView rootView(android.app.Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ReactRootView) {
                return (ReactRootView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** The chat view, wherever it is shown (the game's activity or the chat's own). */
    private ReactRootView anyRootView() {
        for (int i = kit.screens.size() - 1; i >= 0; i--) {
            ReactRootView view = rootView(kit.screens.get(i).get());
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private ReactContext reactContext() {
        waitFor("chat view created", () -> anyRootView() != null);
        return anyRootView().getReactInstanceManager().getCurrentReactContext();
    }

    @SuppressWarnings("unchecked")
    private <T extends NativeModule> T module(Class<T> type) {
        for (NativeModule m : anyRootView().getReactInstanceManager().getNativeModules()) {
            if (type.isInstance(m)) {
                return (T) m;
            }
        }
        throw new AssertionError("no module " + type);
    }

    private Object settle(PromiseImpl promise) {
        waitFor("promise settled", () -> promise.settled);
        return promise.value;
    }

    @Test
    public void initLoadsAndCachesTheEnvConfig() throws Exception {
        start();
        server.serverVersion = "3.4.1";
        init("de_DE");
        assertEquals(1, server.requestsFor("/api/im/env").size());
        assertTrue(server.requestsFor("/api/im/env").get(0).contains("env_id=" + ENV));
        android.content.SharedPreferences prefs = kit.app.getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);
        assertEquals(ENV, prefs.getString("llc_load_config_env_id_v2", null));
        assertEquals(new JSONArray().put(server.getApiOrigin()).toString(), prefs.getString("llc_load_config_info_v2_biz_list", null));
        assertEquals("3.4.1", prefs.getString("llc_server_version", null));
        assertEquals("127.0.0.1", SdkSettings.getInstance().getImHost());
        assertEquals(1, SdkSettings.getInstance().getProtoVersion());
        assertEquals("de_DE", SdkSettings.getInstance().getServerUrl());
    }

    @Test
    public void initRetriesAServerThatDoesNotAnswerAndGivesUpAfterTen() throws Exception {
        start();
        server.envAnswering = false;
        ChatScripts.init(ENV, "en_US");
        assertTrue(kit.idleUntil(() -> server.requestsFor("/api/im/env").size() >= 10, 70_000));
        kit.idleUntil(() -> false, 7_000);
        assertEquals(10, server.requestsFor("/api/im/env").size());
        // never loaded: nothing waiting on the config ran
        assertTrue(server.requestsFor("/server.version").isEmpty());
    }

    @Test
    public void loginFetchesTheUsersDataAndASecondLoginSwitchesIt() throws Exception {
        start();
        user(2001, "Ann");
        user(2002, "Bob");
        user(2003, "Cid");
        server.addFriends(2001, 2002);
        server.addGroup(77, "Guild", 2001);
        server.blacklist(2001).add(2003L);
        server.roomInterval = 321;
        init("en_US");
        login(2001);
        assertEquals("Ann", UserSession.getInstance().getUser().nickname);
        waitFor("friend list fetched", () -> server.requestsFor("/whmp/friend.list").contains("{\"uid\":2001}"));
        waitFor("chat list stored", () -> ConversationMessageDb.getConversationMessage(1, 77) != null
                && ConversationMessageDb.getConversationMessage(2, 2002) != null);
        assertEquals("Guild", ConversationMessageDb.getConversationMessage(1, 77).senderName);
        assertEquals("Bob", ConversationMessageDb.getConversationMessage(2, 2002).senderName);
        waitFor("blacklist stored", () -> UserBlacklistManager.getInstance().peekContacts() != null
                && !UserBlacklistManager.getInstance().peekContacts().isEmpty());
        SimpleUserInfo blocked = UserBlacklistManager.getInstance().peekContacts().get(0);
        assertEquals(2003, blocked.uid);
        waitFor("room config stored", () -> SessionState.lastUpdate == 321L);
        assertTrue(kit.app.getDatabasePath("lilithchat.db_2001.db").exists());

        login(2002);
        assertEquals("Bob", UserSession.getInstance().getUser().nickname);
        assertTrue(kit.app.getDatabasePath("lilithchat.db_2002.db").exists());
        waitFor("Bob's chat list stored", () -> ConversationMessageDb.getConversationMessage(2, 2001) != null);
        assertNull(ConversationMessageDb.getConversationMessage(1, 77));
        assertTrue(server.requestsFor("/whmp/blacklist.list").contains("{\"uid\":2002}"));
    }

    /** The chat screen's LLCMsgQCallEvent events of a type (EventCodes): {type, data}. */
    private List<ReadableMap> screenEvents(int type) {
        List<ReadableMap> out = new ArrayList<>();
        for (ReactContext.JSCall call : reactContext().getJSCalls()) {
            if (call.method.equals("emit") && "LLCMsgQCallEvent".equals(call.args[0])
                    && ((ReadableMap) call.args[1]).getInt("type") == type) {
                out.add((ReadableMap) call.args[1]);
            }
        }
        return out;
    }

    /** The message maps of the send events of a type whose content is text. */
    private List<ReadableMap> sendEvents(int type, String text) {
        List<ReadableMap> out = new ArrayList<>();
        for (ReadableMap event : screenEvents(type)) {
            ReadableMap message = event.getMap("data").getMap("message");
            if (text.equals(message.getString("content"))) {
                out.add(message);
            }
        }
        return out;
    }

    private void background(boolean inBackground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(kit.app.getPackageName(), 1, null);
        info.importance = inBackground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) kit.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void messagesSentFromTheGameAndTheScreenAreStoredSentAndAFailedOneResent() throws Exception {
        start();
        // on the file store (a v1 server's); the history test reads both stores
        server.imProtoVersion = "v1";
        user(3001, "Ann");
        user(3002, "Bob");
        server.addFriends(3001, 3002);
        init("en_US");
        login(3001);
        reactContext();
        // ten messages to another player first: the server's ids then have more digits than the 0 a message is stored with
        for (int i = 0; i < 10; i++) {
            ChatScripts.sendMessage(3003, 2, 1, "message " + i, null);
        }
        waitFor("ten messages sent", () -> !sendEvents(EventCodes.sendChatMsgSucceed, "message 9").isEmpty());
        ChatScripts.sendMessage(3002, 2, 1, "hello from the game", null);
        waitFor("game message sent", () -> !sendEvents(EventCodes.sendChatMsgSucceed, "hello from the game").isEmpty());
        assertTrue(sendEvents(EventCodes.sendChatMsgSucceed, "hello from the game").get(0).getDouble("msgId") > 0);
        // the file store keeps the send's outcome: read back, the message has its server id
        assertEquals((long) sendEvents(EventCodes.sendChatMsgSucceed, "hello from the game").get(0).getDouble("msgId"),
                stored(2, 3002).get(0).msgId);
        assertEquals("hello from the game", rowContent(2, 3002));
        assertEquals((long) sendEvents(EventCodes.sendChatMsgSucceed, "hello from the game").get(0).getDouble("msgId"),
                ConversationMessageDb.getConversationMessage(2, 3002).lastMsgId);

        JavaOnlyMap message = new JavaOnlyMap();
        message.putInt("msgType", 2);
        message.putDouble("targetId", 3002);
        message.putInt("contentType", 1);
        message.putString("content", "hello from the screen");
        module(RNIMBrokerWrapper.class).sendMessage(message, "uuid-1", "cb-1");
        waitFor("screen message sent", () -> !sendEvents(EventCodes.sendChatMsgSucceed, "hello from the screen").isEmpty());
        assertEquals("hello from the screen", rowContent(2, 3002));

        // the app goes to the background: the IM link is closed, so a send gets no answer and fails;
        // its body is longer than 500 bytes (multi-byte text), and its outcome is kept all the same
        String background = "sent in the background " + "\u00fc".repeat(300);
        background(true);
        kit.launcher.pause().stop();
        ChatScripts.sendMessage(3002, 2, 1, background, null);
        assertTrue(kit.idleUntil(() -> !sendEvents(EventCodes.sendChatMsgFailed, background).isEmpty(), 90_000));
        assertTrue(sendEvents(EventCodes.sendChatMsgSucceed, background).isEmpty());
        assertTrue(stored(2, 3002).get(2).isFlagged());
        background(false);
        kit.launcher.restart().resume();
        ReadableMap failed = sendEvents(EventCodes.sendChatMsgFailed, background).get(0);
        module(RNIMBrokerWrapper.class).resendMessage(failed);
        waitFor("failed message resent", () -> !sendEvents(EventCodes.sendChatMsgSucceed, background).isEmpty());
        // the row shows the resent message with its server id, which the login at resume does not pull again
        assertEquals(background, rowContent(2, 3002));
        assertEquals((long) sendEvents(EventCodes.sendChatMsgSucceed, background).get(0).getDouble("msgId"),
                ConversationMessageDb.getConversationMessage(2, 3002).lastMsgId);
        ChatMessage resent = stored(2, 3002).get(2);
        assertEquals(ConversationMessageDb.getConversationMessage(2, 3002).lastMsgId, resent.msgId);
        assertFalse(resent.isFlagged());
    }

    @Test
    public void messagesSyncedAtLoginAndPushedAreStoredCountedAndReported() throws Exception {
        start();
        user(4001, "Ann");
        user(4002, "Bob");
        server.addFriends(4001, 4002);
        init("en_US");
        login(4002);
        reactContext();
        ChatScripts.sendMessage(4001, 2, 1, "are you there?", null);
        waitFor("Bob's message sent", () -> !sendEvents(EventCodes.sendChatMsgSucceed, "are you there?").isEmpty());

        login(4001);
        waitFor("synced message stored", () -> rowContent(2, 4002).equals("are you there?"));
        assertEquals(1, ConversationMessageDb.getConversationMessage(2, 4002).unreadCount);
        waitFor("game told of the unread message", () -> lastUnreadEvent() == 1);

        // a push from the IM link, as the native layer hands it over with a heartbeat answer
        push(4002, 4001, 900_001, "hello?");
        waitFor("pushed message stored", () -> rowContent(2, 4002).equals("hello?"));
        assertEquals(2, ConversationMessageDb.getConversationMessage(2, 4002).unreadCount);
        waitFor("game told of both", () -> lastUnreadEvent() == 2);
        waitFor("chat screen told", () -> !screenEvents(EventCodes.receiveNewMessageList).isEmpty()
                || !screenEvents(EventCodes.receiveNewMessage).isEmpty());
    }

    private int lastUnreadEvent() {
        try {
            List<JSONObject> unread = events("unread_conversations");
            return unread.isEmpty() ? -1 : unread.get(unread.size() - 1).getInt("count");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void historyComesBackInOrderThroughBothStores() throws Exception {
        long uid = 5001;
        for (String proto : new String[] {"v2", "v1"}) {
            start();
            server.imProtoVersion = proto;
            user(uid, "Ann");
            user(uid + 1, "Bob");
            server.addFriends(uid, uid + 1);
            init("en_US");
            assertEquals(proto.equals("v2") ? 1 : 0, SdkSettings.getInstance().getProtoVersion());
            login(uid);
            reactContext();
            for (String text : new String[] {"one", "two", "three"}) {
                ChatScripts.sendMessage(uid + 1, 2, 1, text, null);
                waitFor(text + " sent", () -> !sendEvents(EventCodes.sendChatMsgSucceed, text).isEmpty());
            }
            ChatScripts.getChatMessageList(31, uid + 1, 2, 0, 20, 0, 0);
            waitFor("history handed to the game", () -> !events("chat_messages").isEmpty());
            JSONObject answer = events("chat_messages").get(0);
            assertEquals(31, answer.getLong("callbackId"));
            JSONArray messages = answer.getJSONArray("messages");
            assertEquals(proto, 3, messages.length());
            for (int i = 0; i < 3; i++) {
                assertTrue(proto + " " + messages, messages.get(i).toString().contains(new String[] {"one", "two", "three"}[i]));
            }
            // the page that ends at the newest message, asked for by its index
            ChatScripts.getChatMessageList(32, uid + 1, 2, messages.getJSONObject(2).getLong("message_index"), 2, 0, 0);
            waitFor("page handed to the game", () -> events("chat_messages").size() > 1);
            JSONArray page = events("chat_messages").get(1).getJSONArray("messages");
            assertEquals(proto + " " + page, 2, page.length());
            assertEquals("two", page.getJSONObject(0).getString("content"));
            assertEquals("three", page.getJSONObject(1).getString("content"));
            PromiseImpl count = new PromiseImpl();
            module(RNChatMessageStorageManagerWrapper.class).readChatMessageCount(uid + 1, 2, count);
            assertEquals(3, ((Number) settle(count)).intValue());
            kit.close();
            kit = null;
            gameEvents.clear();
            uid += 10;
        }
    }

    @Test
    public void unreadCountsAndMarkRead() throws Exception {
        start();
        user(6001, "Ann");
        user(6002, "Bob");
        user(6003, "Cid");
        init("en_US");
        login(6001);
        reactContext();
        push(6002, 6001, 910_001, "hi");
        push(6002, 6001, 910_002, "hi again");
        push(6003, 6001, 910_003, "hey");
        waitFor("pushes stored", () -> ConversationMessageDb.getConversationMessage(2, 6003) != null
                && ConversationMessageDb.getConversationMessage(2, 6002) != null
                && ConversationMessageDb.getConversationMessage(2, 6002).unreadCount == 2);
        assertEquals(2, ChatScripts.getChatUnreadCount(6002, 2));
        assertEquals(1, ChatScripts.getChatUnreadCount(6003, 2));
        PromiseImpl all = new PromiseImpl();
        module(RNIMBrokerWrapper.class).getAllUnreadCount(false, all);
        assertEquals(3, ((Number) settle(all)).intValue());

        // the chat screen opens Bob's conversation
        module(RNIMBrokerWrapper.class).updateCurActiveMsgStorageKey(6002, 2);
        assertEquals(0, ChatScripts.getChatUnreadCount(6002, 2));
        assertEquals(1, ChatScripts.getChatUnreadCount(6003, 2));
        module(RNIMBrokerWrapper.class).clearCurActiveMsgStorageKey();

        PromiseImpl done = new PromiseImpl();
        module(RNConversationListDAOWrapper.class).syncAllLastReadToServer(done);
        settle(done);
        waitFor("all read", () -> ChatScripts.getChatUnreadCount(6003, 2) == 0);
        waitFor("game told", () -> lastUnreadEvent() == 0);

        // the screen zeroes a conversation's count, then mutes one: the game is told the new total
        push(6002, 6001, 910_004, "still there?");
        waitFor("game told of it", () -> lastUnreadEvent() == 1);
        module(RNConversationListDAOWrapper.class).zeroOutUnreadCountAndCancelNotifyMe(2, 6002, new PromiseImpl());
        waitFor("game told it was zeroed", () -> lastUnreadEvent() == 0);
        push(6003, 6001, 910_005, "ping");
        waitFor("game told of Cid's", () -> lastUnreadEvent() == 1);
        module(RNConversationListDAOWrapper.class).updateRecvSetting(2, 6003, 1, new PromiseImpl());
        waitFor("game told the unmuted total", () -> lastUnreadEvent() == 0);

        // the screen hands Bob's stored conversation his new name and avatar
        JavaOnlyMap renamed = new JavaOnlyMap();
        renamed.putInt("msgType", 2);
        renamed.putDouble("senderId", 6002);
        renamed.putString("senderName", "Bobby");
        renamed.putString("avatarUrl", "https://avatars.example/bob.png");
        PromiseImpl updated = new PromiseImpl();
        module(RNConversationListDAOWrapper.class).addConversationMessageOrUpdateSenderNameAndAvatarUrl(renamed, updated);
        settle(updated);
        assertEquals("Bobby", ConversationMessageDb.getConversationMessage(2, 6002).senderName);
        assertEquals("https://avatars.example/bob.png", ConversationMessageDb.getConversationMessage(2, 6002).avatarUrl);
    }

    private static void push(long from, long to, long msgId, String text) throws Exception {
        // one-to-one: the conversation (target_id) is the other user's
        JSONObject pushed = new JSONObject().put("msg_id", msgId).put("msg_type", 2).put("target_id", from)
                .put("uid", from).put("name", "user " + from).put("content_type", 1).put("content", text)
                .put("timestamp", System.currentTimeMillis());
        LilithChatInternal.nativeCallbackHeartbeatResp(new JSONObject().put("chat_msg_push_m", new JSONArray().put(pushed))
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theChatUiOpensAndClosesOverTheGameOrInItsOwnActivity() throws Exception {
        start();
        user(7001, "Ann");
        init("en_US");
        login(7001);
        waitFor("chat view made hidden at login", () -> rootView() != null && rootView().getVisibility() == View.INVISIBLE);

        ChatScripts.startChatUI(2, "{\"target_id\":7002}");
        waitFor("chat view shown", () -> rootView().getVisibility() == View.VISIBLE);
        waitFor("launch props sent", () -> jsCalledWith("LLCViewReloaded", "screenName=Chat")
                && jsCalledWith("LLCViewReloaded", "targetId=7002.0"));
        waitFor("game told the UI opened", () -> !events("ui_opened").isEmpty());

        kit.activity().onBackPressed();
        waitFor("back press handed to the screen", () -> jsCalledWith("LLCBackPressed", ""));

        ChatScripts.closeChatUI();
        waitFor("chat view hidden", () -> rootView().getVisibility() == View.INVISIBLE);
        waitFor("game told the UI closed", () -> !events("ui_closed").isEmpty());
        waitFor("chat screen told the UI closed", () -> !screenEvents(EventCodes.uiClosed).isEmpty());

        // a host whose avatar config says standalone gets the chat in its own activity
        Field avatar = ConfigHolder.class.getDeclaredField("avatarConfig");
        avatar.setAccessible(true);
        Object before = avatar.get(ConfigHolder.getInstance());
        avatar.set(ConfigHolder.getInstance(), new ConfigHolder.AvatarConfig() {
            public boolean isAvatarEnabled() {
                return true;
            }

            public String getAvatarFolder() {
                return "portrait";
            }

            public boolean isStandalone() {
                return true;
            }
        });
        try {
            ChatScripts.startChatUI(6, "{\"target_id\":7002}");
            kit.idle();
            android.app.Activity chat = kit.launchStarted();
            assertTrue(String.valueOf(chat), chat instanceof ReactViewActivity);
            assertEquals(6, chat.getIntent().getIntExtra("nav_to_lilith_chat_ui_type", 0));
            waitFor("chat view moved to the chat activity", () -> rootView(chat) != null && rootView(chat).getVisibility() == View.VISIBLE);
            waitFor("chat info props sent", () -> jsCalledWith("LLCViewReloaded", "screenName=ChatInfo"));
        } finally {
            avatar.set(ConfigHolder.getInstance(), before);
        }
    }

    private boolean jsCalledWith(String event, String text) {
        for (ReactContext.JSCall call : reactContext().getJSCalls()) {
            if (call.method.equals("emit") && event.equals(call.args[0]) && Arrays.deepToString(call.args).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The conversation's newest stored messages (up to 20), oldest first, as the store reads them back. */
    private List<ChatMessage> stored(int type, long id) {
        List<ChatMessage> out = new CopyOnWriteArrayList<>();
        AtomicBoolean read = new AtomicBoolean();
        ChatStorage.getInstance().queryRange(ChatKey.of(type, id), ChatStorage.getInstance().getRangeFactory().buildQuery(
                ChatStorage.getInstance().getIndexFactory().queryIndex(1, 0L, 0, -19), 20), new MessageQuery2.QueryCallback() {
            @Override
            public void onMessage(ChatMessage message) {
                out.add(message);
            }

            @Override
            public void onResult(int status, ChatMessage head, ChatMessage tail, MessageQuery2.QueryResult result) {
                read.set(true);
            }
        });
        waitFor("messages read back", read::get);
        return out;
    }

    private String rowContent(int type, long id) {
        ConversationMessage row = ConversationMessageDb.getConversationMessage(type, id);
        return row == null || row.content == null ? "" : row.content;
    }
}
