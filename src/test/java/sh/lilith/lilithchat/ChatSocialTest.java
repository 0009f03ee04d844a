/*
 * Drives a chat client's social features end to end against a test chat server. Each test calls
 * login, which starts the app kit, registers four new users and signs Ann in. The test then sends
 * game actions through ChatScripts and reads their answers with await, or opens the chat screen
 * with module and calls its native modules directly, waiting on their promises with settled.
 * Instance fields hold shared state: events keeps parsed events across awaits, listeners keeps bus
 * listeners alive, and mediaOpened records what the media player opened. Robolectric shadows
 * supply the gallery, camera, microphone and media player, and close clears the blacklist cache
 * between tests.
 */
package sh.lilith.lilithchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import java.io.FileOutputStream;
import java.io.OutputStream;
import sh.lilith.lilithchat.activities.ImageCropperActivity;
import sh.lilith.lilithchat.sdk.LocalizedStrings;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elvebex.warpath.gp.scripts.ChatScripts;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.activeandroid.query.Select;
import com.galnotra.sdk.AppTestKit;

import sh.lilith.lilithforum.LilithForum;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.common.blacklist.UserBlacklistManager;
import sh.lilith.lilithchat.common.db.ConversationMessageDb;
import sh.lilith.lilithchat.common.db.NewFriendReqDao;
import sh.lilith.lilithchat.common.db.ShareMessageStore;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.official_inform.RNOfficialInformStorageManagerWrapper;
import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageListener;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.common.network.AddressRotator;
import sh.lilith.lilithchat.common.verify.VerifyServiceManager;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.util.FileUtils;
import sh.lilith.lilithchat.pages.chat.voice.VoiceDownloader;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.GroupMemberInfo;
import sh.lilith.lilithchat.react.common.RNAudioRecordManagerWrapper;
import sh.lilith.lilithchat.react.common.RNBlacklistManagerWrapper;
import sh.lilith.lilithchat.react.common.RNConfigWrapper;
import sh.lilith.lilithchat.react.common.RNNotifierWrapper;
import sh.lilith.lilithchat.react.common.RNUtils;
import sh.lilith.lilithchat.react.common.RNUIConfigManagerWrapper;
import sh.lilith.lilithchat.react.db.RNGroupMemberAndAvatarManagerWrapper;
import sh.lilith.lilithchat.react.network.RNHttpCacheDataClientWrapper;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.sdk.logger.LogItem;
import sh.lilith.lilithchat.server.ChatSocialRoutes;
import sh.lilith.lilithchat.session.UserSession;

/**
 * The chat's social jobs from the program's start with a logged-in chat user (Ann): the game's actions through
 * the chat library (ChatScripts.executeAction, answers from takeEvents) and the chat screen's native modules.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSocialTest {
    /** Each test logs in its own users: the process keeps the chat's caches between tests. */
    private static long nextUid = 1000;
    /**
     * login sets these from nextUid. Ann gets the new value and Bob, Cid and Dan the next three:
     * for example 1100 to 1103 at the first login, and 1200 to 1203 at the next.
     */
    private long ann, bob, cid, dan;

    /**
     * kit and routes are replaced on each login. JUnit makes a new instance per test, so kit stays
     * null in a test that never logs in, and close checks for that.
     */
    private AppTestKit kit;
    private ChatSocialRoutes routes;
    /**
     * Events drained from ChatScripts.takeEvents that no await has claimed yet. await removes only
     * the event it returns, so the others stay for later waits.
     */
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();

    private void login() throws Exception {
        // The same login with nothing to set up on the server side first.
        login(() -> { });
    }

    /** Starts the game and logs Ann in; before is the servers' side set up ahead of the login. */
    private void login(ThrowingRunnable before) throws Exception {
        // Users and routes exist before before.run, so the setup hook can use them. The hook runs
        // before the new process and init, so the server is ready when the client first contacts
        // it.
        kit = AppTestKit.start();
        // Adds 100 to the static counter and takes the result, so uids never repeat within one JVM
        // run.
        ann = nextUid += 100;
        bob = ann + 1;
        cid = ann + 2;
        dan = ann + 3;
        kit.chatServer.addUser(ann, "Ann");
        kit.chatServer.addUser(bob, "Bob");
        kit.chatServer.addUser(cid, "Cid");
        kit.chatServer.addUser(dan, "Dan");
        routes = ChatSocialRoutes.of(kit.chatServer);
        before.run();
        ChatTestKit.newEnvProcess(kit.app);
        ChatScripts.init("chat_social_dev", "en_US");
        // init finishes on later looper turns, so this idles until the app context is set and the
        // address rotator's current host is the test server's API origin.
        assertTrue(kit.idleUntil(() -> LilithChatInternal.getAppContext() != null
                && kit.chatServer.getApiOrigin().equals(AddressRotator.getInstance().getCurrentHost()),
                AppTestKit.WAIT_MS));
        ChatScripts.setUserInfo(ann, "session-" + ann, "s1");
        // Login counts as done only when the client has requested the config route and the session
        // holds Ann's uid with the nickname the server registered. The nickname check shows that
        // her profile came from the server.
        assertTrue(kit.idleUntil(() -> !kit.chatServer.requestsFor("/whmp/atall.config").isEmpty()
                && UserSession.getInstance().getUser() != null && UserSession.getInstance().getUser().uid == ann
                && "Ann".equals(UserSession.getInstance().getUser().nickname), AppTestKit.WAIT_MS));
    }

    /**
     * Lets the before hook throw checked exceptions, which Runnable does not allow.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @After
    public void close() throws Exception {
        // Only a test that called login has a kit to close.
        if (kit != null) {
            kit.close();
        }
        // the next test's app process starts without this user's stored blacklist
        forgetBlacklist();
    }

    private static void forgetBlacklist() throws Exception {
        // Sets the singleton's private contacts field to null by reflection, so no list is held
        // until one is fetched again. The blacklist test also calls this mid-test to reach that
        // state.
        Field contacts = UserBlacklistManager.class.getDeclaredField("contacts");
        contacts.setAccessible(true);
        contacts.set(UserBlacklistManager.getInstance(), null);
    }

    /** The next event with this name matching the test, waited for while the main looper runs. */
    private JSONObject await(String event, Predicate<JSONObject> test) {
        // A one-element array, so the lambda can hand back what it finds.
        JSONObject[] found = new JSONObject[1];
        // Each round first parses every new event into events, so events that don't match this
        // call are kept for later awaits. An event that isn't valid JSON fails the test at once,
        // with its text as the message.
        kit.idleUntil(() -> {
            for (String e : ChatScripts.takeEvents()) {
                try {
                    events.add(new JSONObject(e));
                } catch (Exception ex) {
                    throw new AssertionError(e, ex);
                }
            }
            // events is copy-on-write, so removing from it while looping is allowed. The first
            // match in arrival order wins.
            for (JSONObject e : events) {
                if (event.equals(e.optString("event")) && test.test(e)) {
                    events.remove(e);
                    found[0] = e;
                    return true;
                }
            }
            return false;
        }, AppTestKit.WAIT_MS);
        // If the wait runs out, found stays null, and the failure message lists the unclaimed
        // events.
        assertNotNull("no " + event + " among " + events, found[0]);
        return found[0];
    }

    /** The game's action through the chat library; returns its result. */
    private JSONObject action(int id, String json) {
        // Every action answers with an action_result event, so answers are told apart by actionId.
        // The returned object is that event's result member.
        ChatScripts.executeAction(id, json, null, 0);
        return await("action_result", e -> e.optInt("actionId") == id).optJSONObject("result");
    }

    /** The native module the chat screen's bundle calls by this name (the chat UI is opened for it). */
    @SuppressWarnings("unchecked")
    private <T extends NativeModule> T module(String name) {
        // An array, so the wait lambda below can store the view it finds. The chat screen is
        // started only when no visible root view is found, so repeated module calls reuse the open
        // screen.
        ReactRootView[] root = new ReactRootView[] {find(kit.activity().getWindow().getDecorView())};
        if (root[0] == null || root[0].getVisibility() != View.VISIBLE) {
            ChatScripts.startChatUI(1, "");
        }
        // The assignment inside the condition keeps the latest search result. The wait ends only
        // when that view is visible and has its instance manager.
        assertTrue(kit.idleUntil(() -> (root[0] = find(kit.activity().getWindow().getDecorView())) != null
                && root[0].getVisibility() == View.VISIBLE && root[0].getReactInstanceManager() != null, AppTestKit.WAIT_MS));
        // Returns the first module whose getName equals name. The cast is unchecked, so a wrong T
        // fails only where the caller uses the result.
        for (NativeModule m : root[0].getReactInstanceManager().getNativeModules()) {
            if (name.equals(m.getName())) {
                return (T) m;
            }
        }
        throw new AssertionError("no module " + name);
    }

    /** A JSON object of these keys and values, as text. */
    private static String j(Object... kv) {
        // Reads kv as alternating key and value: j("target_id", 5) gives {"target_id":5}. An odd
        // count or a non-String key throws inside the try and becomes an AssertionError.
        JSONObject json = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            try {
                json.put((String) kv[i], kv[i + 1]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return json.toString();
    }

    private PromiseImpl settled(PromiseImpl promise) {
        // Idles until the promise's settled flag is set, then returns the promise so callers can
        // read value. A promise that never settles fails after WAIT_MS.
        assertTrue(kit.idleUntil(() -> promise.settled, AppTestKit.WAIT_MS));
        return promise;
    }

    private static ReactRootView find(View v) {
        // A depth-first search that returns the first ReactRootView in child order, or null when
        // the tree has none.
        if (v instanceof ReactRootView) {
            return (ReactRootView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ReactRootView r = find(((ViewGroup) v).getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private static boolean hasUid(JSONArray list, long uid) {
        // A null list counts as not holding the uid.
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optLong("uid") == uid) {
                return true;
            }
        }
        return false;
    }

    /** A friend request another player sends to Ann: the chat server pushes it over her IM link, her client stores it. */
    private void incomingRequest(long from) throws Exception {
        // Sends the request as the other player through the routes. It then waits until the client
        // has stored it under the sender's uid.
        routes.handle("friend.sendRequest", new JSONObject().put("uid", from).put("target_uid", ann));
        assertTrue(kit.idleUntil(() -> NewFriendReqDao.getRequest(from) != null, AppTestKit.WAIT_MS));
    }

    @Test
    public void friendRequestsListAcceptRejectSendAndCancel() throws Exception {
        login();
        // Listens before the first request arrives, so that request's event is captured.
        List<Object[]> received = listen(Message2.MessageType.RECEIVED_NEW_FRIEND_REQUEST);
        incomingRequest(bob);
        // one Cid takes back before Ann's next heartbeat (none can come between) never reaches her
        synchronized (routes) {
            // The cancel names the request by the id the send returned, and err_code 0 means the
            // server accepted it.
            long id = routes.handle("friend.sendRequest", new JSONObject().put("uid", cid).put("target_uid", ann)).getLong("request_id");
            assertEquals(0, routes.handle("friend.cancelRequest", new JSONObject().put("uid", cid).put("request_id", id))
                    .getJSONObject("RESULT").getInt("err_code"));
        }
        incomingRequest(dan);
        // The first new-request event on the bus names Bob, who asked first. uid arrives as a
        // double.
        assertEquals(bob, (long) ((ReadableMap) first(received, Message2.MessageType.RECEIVED_NEW_FRIEND_REQUEST)).getDouble("uid"));

        // Action 37 answers with a friend_request_list event, not an action_result, so it is
        // awaited by name.
        ChatScripts.executeAction(37, "{}", null, 0);
        JSONObject list = await("friend_request_list", e -> true);
        assertTrue(hasUid(list.optJSONArray("requests"), bob));
        assertTrue(hasUid(list.optJSONArray("requests"), dan));
        // Cid's cancelled request is missing both from the list and from local storage.
        assertFalse(hasUid(list.optJSONArray("requests"), cid));
        assertEquals(null, NewFriendReqDao.getRequest(cid));
        assertEquals(2, list.optInt("code"));

        // Action 20 reports friendship: false before the accept and true after it.
        assertFalse(action(20, j("target_id", bob)).optBoolean("is_friend"));
        ChatScripts.executeAction(38, j("uid", ann, "target_id", bob), null, 0);
        assertEquals(0, await("friend_request_accept", e -> true).optInt("code"));
        assertTrue(action(20, j("target_id", bob)).optBoolean("is_friend"));
        // Action 30's friendship_status reads 1 once they are friends. Below it reads 2 while
        // Ann's request to Cid is pending and 0 after she cancels it.
        assertEquals(1, action(30, j("target_id", bob)).optInt("friendship_status"));

        // The reject is checked on both sides: the server no longer has the request, and the next
        // list is empty.
        ChatScripts.executeAction(39, j("uid", ann, "target_id", dan), null, 0);
        assertEquals(0, await("friend_request_reject", e -> true).optInt("code"));
        assertFalse(routes.hasRequest(dan, ann));
        ChatScripts.executeAction(37, "{}", null, 0);
        assertEquals(0, await("friend_request_list", e -> true).optJSONArray("requests").length());

        // a request to Cid, then again within three days: sent once
        assertEquals(0, action(19, j("target_id", cid)).optInt("err_code"));
        assertTrue(routes.hasRequest(ann, cid));
        // The status can lag the send, so it is polled, and each poll is a full action round trip.
        assertTrue(kit.idleUntil(() -> action(30, j("target_id", cid)).optInt("friendship_status") == 2, AppTestKit.WAIT_MS));
        // The repeat gets err_code -2, and the server saw only one send call, so the client
        // refuses the repeat without sending it.
        assertEquals(-2, action(19, j("target_id", cid)).optInt("err_code"));
        assertEquals(1, kit.chatServer.requestsFor("/whmp/friend.sendRequest").size());

        // Action 40 cancels Ann's own pending request to Cid.
        ChatScripts.executeAction(40, j("uid", ann, "target_id", cid), null, 0);
        assertEquals(0, await("friend_request_cancel", e -> true).optInt("code"));
        // it names the request by the id the server gave it
        assertTrue(new JSONObject(kit.chatServer.requestsFor("/whmp/friend.cancelRequest").get(0)).getLong("request_id") > 0);
        assertFalse(routes.hasRequest(ann, cid));
        // After the cancel, the server holds no request and the status is back to 0.
        assertEquals(0, action(30, j("target_id", cid)).optInt("friendship_status"));
    }

    @Test
    public void blacklistAddListRemove() throws Exception {
        login();
        // the login's fetch stores Ann's empty list; before any list has come the module answers an empty one
        assertTrue(kit.idleUntil(() -> UserBlacklistManager.getInstance().getContacts() != null, AppTestKit.WAIT_MS));
        // Fetching the module opens the chat screen. The list is dropped only after that, right
        // before the first query.
        RNBlacklistManagerWrapper manager = module("LLCBlacklistManager");
        forgetBlacklist();
        PromiseImpl none = new PromiseImpl();
        // blacklist answers at once here: value is read without waiting on settled.
        manager.blacklist(none);
        assertEquals(0, ((ReadableArray) none.value).size());

        // Action 6 adds a uid to the blacklist, action 7 removes one, and action 8 lists them;
        // each is checked against the server's copy.
        assertTrue(action(6, j("black_uid", bob)).optBoolean("success"));
        assertTrue(kit.chatServer.blacklist(ann).contains(bob));

        // Listed with force set, the single entry carries the nickname the server registered for
        // Bob.
        JSONArray black = action(8, j("force", true)).optJSONArray("black_list");
        assertEquals(1, black.length());
        assertEquals("Bob", black.getJSONObject(0).optString("nickname"));

        PromiseImpl promise = new PromiseImpl();
        manager.blacklist(promise);
        // After the game's fetch, the module answers from the stored list, and its first entry is
        // Bob.
        assertEquals(bob, (long) ((ReadableArray) promise.value).getMap(0).getDouble("uid"));

        assertTrue(action(7, j("black_uid", bob)).optBoolean("success"));
        assertFalse(kit.chatServer.blacklist(ann).contains(bob));
        // the emptied list is stored: the game and the module list no one
        assertEquals(0, action(8, j("force", true)).optJSONArray("black_list").length());
        PromiseImpl emptied = new PromiseImpl();
        manager.blacklist(emptied);
        assertEquals(0, ((ReadableArray) emptied.value).size());
        // ann + 9 is not a registered user and was never blacklisted, so removing it reports no
        // success.
        assertFalse(action(7, j("black_uid", ann + 9)).optBoolean("success"));
    }

    @Test
    public void userAndGroupInfoAndUiConfigs() throws Exception {
        // Group 77 with Ann and Bob, its view config and the chat UI config are all put on the
        // server before login.
        login(() -> {
            kit.chatServer.addGroup(77, "Guild", ann, bob);
            routes.putGroupConfig(77, new JSONObject().put("position1", "gift").put("position2", "invite"));
            routes.setChatUiConfig(new JSONObject().put("position1", "share").put("position4", "voice"));
        });
        RNGroupMemberAndAvatarManagerWrapper members = module("LLCGroupMemberAndAvatarManager");
        JavaOnlyArray uids = new JavaOnlyArray();
        // uids go in as doubles, the way numbers arrive from the screen.
        uids.pushDouble(bob);
        uids.pushDouble(cid);
        PromiseImpl loaded = new PromiseImpl();
        // Both uids are requested together. The check below looks only at the first basicInfo
        // request and finds Cid in it.
        members.requestUserInfos(uids, loaded);
        settled(loaded);
        assertTrue(kit.chatServer.requestsFor("/whmp/multiinfo.basicInfo").get(0).contains(String.valueOf(cid)));
        PromiseImpl bobInfo = new PromiseImpl();
        // Bob's model is answered from what requestUserInfos stored.
        members.getUserInfoModel(bob, bobInfo);
        assertEquals("Bob", ((ReadableMap) settled(bobInfo).value).getString("nickname"));

        // from the database once the memory cache is gone (a new login clears it)
        UserInfoCache.getInstance().clearCache();
        PromiseImpl cidInfo = new PromiseImpl();
        // Cid was written only by the batch load above, so this answer must come from storage, not
        // from the cleared memory cache.
        members.getUserInfoModel(cid, cidInfo);
        assertEquals("Cid", ((ReadableMap) settled(cidInfo).value).getString("nickname"));

        RNHttpCacheDataClientWrapper client = module("LLCHttpCacheDataClient");
        PromiseImpl group = new PromiseImpl();
        client.loadGroupInfoBasic(77, true, group);
        // The client wraps the server's reply in code and data. Here code is 0 and data has the
        // group's name.
        ReadableMap answer = (ReadableMap) settled(group).value;
        assertEquals(0, answer.getInt("code"));
        assertEquals("Guild", answer.getMap("data").getString("group_name"));
        // a member the screen loaded is read back from the caches and kept in the database
        PromiseImpl loadedMember = new PromiseImpl();
        // Loading the member through the HTTP client is what lets the member manager read Bob
        // back, and the Select finds his row for group 77.
        client.loadGroupMemberInfo(77, bob, true, loadedMember);
        assertEquals(0, ((ReadableMap) settled(loadedMember).value).getInt("code"));
        PromiseImpl member = new PromiseImpl();
        members.getGroupMemberInfoModel(77, bob, member);
        assertEquals("Bob", ((ReadableMap) settled(member).value).getString("nickname"));
        assertNotNull(new Select().from(GroupMemberInfo.class).where("group_id=? AND uid=?", 77, bob).executeSingle());

        RNUIConfigManagerWrapper ui = module("LLCUIConfigManager");
        PromiseImpl groupUi = new PromiseImpl();
        // Answers the view config put for group 77 before login, so position2 reads "invite".
        ui.loadGroupViewConfig(77, groupUi);
        assertEquals("invite", ((ReadableMap) settled(groupUi).value).getString("position2"));
        // the screen reloads the chat UI config (the process may hold an earlier answer)
        PromiseImpl reload = new PromiseImpl();
        // Awaited only for completion; its value is not used. loadChatUIConfig must come after it.
        client.loadConfigInfoUI(true, reload);
        settled(reload);
        PromiseImpl chatUi = new PromiseImpl();
        ui.loadChatUIConfig(chatUi);
        assertEquals("voice", ((ReadableMap) settled(chatUi).value).getString("position4"));
    }

    @Test
    public void officialAnnouncementsPolledMergedCountedAndLinked() throws Exception {
        login(() -> {
            routes.setOfficialInformEnabled(true);
            routes.postInform("Maintenance", "Servers restart at noon", "https://forum.example/post/1");
        });
        // the game signs the player into the forum; the forum's login broadcast starts the announcements
        LilithForum.init(kit.activity());
        // The forum login takes its time in seconds.
        LilithForum.login(String.valueOf(ann), "forum-token", "Ann", "google", System.currentTimeMillis() / 1000, "en");
        // The first feed request shows the announcements have started. The second post is made
        // after it, so only a later poll can see it.
        assertTrue(kit.idleUntil(() -> !kit.chatServer.requestsFor("/whmp/official.feed").isEmpty(), AppTestKit.WAIT_MS));
        // postInform returns the post's id, which later must be the row's lastMsgId.
        long event = routes.postInform("Event", "Double rewards", "https://forum.example/post/2");

        // the poll runs a minute later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The first unread count above zero is 2: the post from before login plus the one made
        // after the first fetch.
        assertEquals(2, await("unread_conversations", e -> e.optInt("count") > 0).optInt("count"));
        // The announcements go to the conversation row read with 10 and 1, and its unread count
        // and latest id must match the posts.
        ConversationMessage row = ConversationMessageDb.getConversationMessage(10, 1);
        assertNotNull(row);
        assertEquals(2, row.unreadCount);
        assertEquals(event, row.lastMsgId);
        // a third post, a second later (the feed's times are in seconds), at the next poll: the row's latest, added to the unread count
        long now = System.currentTimeMillis() / 1000;
        // Waits for the wall clock's second to change, so the third post's time is strictly later
        // than the second's at one-second resolution.
        assertTrue(kit.idleUntil(() -> System.currentTimeMillis() / 1000 > now, AppTestKit.WAIT_MS));
        long third = routes.postInform("Patch", "Version 2 is out", "https://forum.example/post/3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Polls until the third post is the row's latest. The unread count then grows from 2 to 3.
        assertTrue(kit.idleUntil(() -> ConversationMessageDb.getConversationMessage(10, 1).lastMsgId == third, AppTestKit.WAIT_MS));
        assertEquals(3, ConversationMessageDb.getConversationMessage(10, 1).unreadCount);
        // the chat screen loads the posts: the newest carries its text (the post's JSON) and its time
        RNOfficialInformStorageManagerWrapper informs = module("LLCOfficialInformStorageManager");
        PromiseImpl loaded = new PromiseImpl();
        informs.loadOfficialInformList(1, loaded);
        ReadableArray posts = ((ReadableMap) settled(loaded).value).getArray("msgs");
        // The last entry of msgs is taken as the newest.
        ReadableMap newest = posts.getMap(posts.size() - 1);
        assertTrue(String.valueOf(newest.getString("content")), String.valueOf(newest.getString("content")).contains("Version 2 is out"));
        // The post time is in milliseconds and now is in seconds, so now is scaled by 1000: now =
        // 1000 needs a timestamp above 1,000,000.
        assertTrue(newest.getDouble("timestamp") > now * 1000);

        List<Intent> links = new CopyOnWriteArrayList<>();
        // The receiver listens for the package-prefixed forum action, where opening a link is
        // broadcast with a url extra.
        kit.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                links.add(intent);
            }
        }, new IntentFilter(kit.app.getPackageName() + ".lilithforum.action"));
        RNNotifierWrapper notifier = module("LLCNotifier");
        PromiseImpl open = new PromiseImpl();
        // The promise answers true, and the broadcast carries the same link.
        notifier.notifyForOpenLink(1, "https://forum.example/post/2", open);
        assertEquals(true, settled(open).value);
        assertTrue(kit.idleUntil(() -> !links.isEmpty(), AppTestKit.WAIT_MS));
        assertEquals("https://forum.example/post/2", links.get(0).getStringExtra("url"));
    }

    /** Events of these types on the chat's event bus from now on, as {type, obj} (the bus reuses its messages). */
    private List<Object[]> listen(Message2.MessageType... types) {
        // Copies type and obj when the event is delivered, because the bus reuses its message
        // objects. Keeping msg itself would show later values.
        List<Object[]> seen = new CopyOnWriteArrayList<>();
        MessageListener listener = new MessageListener() {
            @Override
            public void onReceiveMessage(Message2 msg) {
                seen.add(new Object[] {msg.type, msg.obj});
            }
        };
        // Kept in the field before it is registered. The weakly held listener would otherwise have
        // no strong reference and could be collected.
        listeners.add(listener);
        for (Message2.MessageType type : types) {
            MessageQueue.getInstance().addListener(type, listener);
        }
        return seen;
    }

    /** Held here: the bus keeps its listeners weakly. */
    private final List<MessageListener> listeners = new ArrayList<>();

    private static boolean has(List<Object[]> seen, Message2.MessageType type) {
        // Types are compared by identity, which holds for enum constants.
        for (Object[] m : seen) {
            if (m[0] == type) {
                return true;
            }
        }
        return false;
    }

    /** The object of the first event of the type, or null. */
    private static Object first(List<Object[]> seen, Message2.MessageType type) {
        // Looks in delivery order, so the earliest event of the type wins.
        for (Object[] m : seen) {
            if (m[0] == type) {
                return m[1];
            }
        }
        return null;
    }

    @Test
    public void shareCardSentToOneChatReadStateHiddenUidsAndImConfig() throws Exception {
        login();
        // One list records all four types in order, so later checks can find each by type.
        List<Object[]> seen = listen(Message2.MessageType.SEND_CHAT_MSG_SUCCEED, Message2.MessageType.CHAT_MSG_STATE_CHANGED,
                Message2.MessageType.SHARE_MSG_COUNT_CHANGED, Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST);
        // Shares a card to Bob under chat type 2, the type his conversation row is read with
        // below. Share id 55 and share type 3 are used again for the read report and the store
        // lookups.
        ChatScripts.executeShareMessage(new JSONObject().put("share_type", 2).put("target_id", bob).put("chat_type", 2)
                .put("title", "Battle report").put("content", "We won").put("title_bg_color", "#335577")
                .put("content_img_url", "https://img.cdn.example/report.png").put("share_message_id", 55).put("share_message_type", 3)
                .toString());
        assertTrue(kit.idleUntil(() -> first(seen, Message2.MessageType.SEND_CHAT_MSG_SUCCEED) != null, AppTestKit.WAIT_MS));
        ReadableMap card = ((ReadableMap) first(seen, Message2.MessageType.SEND_CHAT_MSG_SUCCEED)).getMap("message");
        // The card goes out as contentType 10, with the share id in extContent and the title in
        // brackets as its text: "Battle report" becomes "[Battle report]".
        assertEquals(10, card.getInt("contentType"));
        assertEquals(55, card.getMap("extContent").getInt("chat_ext_share_id"));
        assertEquals("[Battle report]", card.getString("content"));
        // the new chat row takes the receiver's name from the server
        assertTrue(kit.idleUntil(() -> {
            // The row for Bob may come only after the send succeeds, so it is polled until it
            // exists with his server name.
            ConversationMessage row = ConversationMessageDb.getConversationMessage(2, bob);
            return row != null && "Bob".equals(row.senderName);
        }, AppTestKit.WAIT_MS));

        // stored as not yet read in Bob's chat until the game reports it read
        assertEquals(1, ShareMessageStore.countUnsentShareMessagesByChannel(3, bob, 2));
        // Action 18 reports share 55 of type 3 as read, and the count-changed event shows the
        // client handled it.
        ChatScripts.executeAction(18, j("share_message_id", 55, "share_message_type", 3, "is_read", true), null, 0);
        assertTrue(kit.idleUntil(() -> has(seen, Message2.MessageType.SHARE_MSG_COUNT_CHANGED), AppTestKit.WAIT_MS));
        // The state-change event carries state 1280 and shareId 55, and the stored share's state
        // becomes 1.
        ReadableMap state = (ReadableMap) first(seen, Message2.MessageType.CHAT_MSG_STATE_CHANGED);
        assertEquals(1280, state.getInt("state"));
        assertEquals(55, (long) state.getDouble("shareId"));
        assertEquals(1, ShareMessageStore.getShareMessage(55, 3).state);

        // the game hides Bob: his conversation is no longer listed
        Predicate<ConversationMessage> bobs = c -> c.msgType == 2 && c.senderId == bob;
        // Bob's row must be visible before he is hidden, or the noneMatch check below would prove
        // nothing.
        assertTrue(ConversationMessageDb.getVisibleMessages().stream().anyMatch(bobs));
        // Action 31 with enable false and Bob's uid in target_ids. The refresh event comes first,
        // then the visible list is polled until his row is gone.
        ChatScripts.executeAction(31, new JSONObject().put("enable", false).put("target_ids", new JSONArray().put(bob)).toString(), null, 0);
        assertTrue(kit.idleUntil(() -> has(seen, Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST), AppTestKit.WAIT_MS));
        assertTrue(kit.idleUntil(() -> ConversationMessageDb.getVisibleMessages().stream().noneMatch(bobs), AppTestKit.WAIT_MS));

        // the game turns on the gift share entrance for one group; the screen reads it from LLCConfig
        ChatScripts.setIMConfig(new JSONArray().put(new JSONObject().put("key", 2).put("value",
                new JSONObject().put("is_show", true).put("target_id_list", new JSONArray().put(77)))).toString());
        // Read after setIMConfig: key 2, with is_show and a list holding 77, turns
        // isShowSendGiftEntrance on.
        RNConfigWrapper config = module("LLCConfig");
        PromiseImpl settings = new PromiseImpl();
        config.get(settings);
        assertTrue(((ReadableMap) settled(settings).value).getBoolean("isShowSendGiftEntrance"));
    }

    @Test
    public void emoticonPacksFromAssetsGallerySaveAndClipboard() throws Exception {
        login();
        // Pack 100 loads later, so the test waits for one of its stickers. The emoji in pack 0 and
        // the item in pack 1 must then be present too, and the emoji has the label "[smile]".
        assertTrue(kit.idleUntil(() -> EmotionManager.getInstance().findItem(100, "sticker_2.png") != null, AppTestKit.WAIT_MS));
        assertEquals("[smile]", EmotionManager.getInstance().findItem(0, "emoji_smile.png").getLabel());
        assertNotNull(EmotionManager.getInstance().findItem(1, "big_cheer.png"));

        RNUtils utils = module("LLCUtils");
        // The copy reaches the clipboard on a later looper turn, so the test waits for a primary
        // clip first.
        utils.copyToClipboard("see you [smile]");
        ClipboardManager clipboard = (ClipboardManager) kit.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(kit.idleUntil(() -> clipboard.hasPrimaryClip(), AppTestKit.WAIT_MS));
        assertEquals("see you [smile]", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // an image the chat shows, saved to the gallery once storage may be written
        File image = new File(kit.app.getCacheDir(), "battle.png");
        // A bundled asset image is copied to a cache file to serve as the picture the chat shows.
        try (InputStream in = kit.app.getAssets().open("llh_chat_emotion/100/cover.png")) {
            Files.copy(in, image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Permission is granted before saveImage, which takes the path that writes the file.
        shadowOf(kit.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        utils.saveImage(image.getAbsolutePath());
        // The copy goes to the app's external pictures folder with "lip_" before the file name. It
        // is done once its size equals the source's and the latest toast shows the localized saved
        // text.
        File saved = new File(kit.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "lip_battle.png");
        assertTrue(kit.idleUntil(() -> saved.length() == image.length() && toastShown(LocalizedStrings.getString("image_saved")),
                AppTestKit.WAIT_MS));
    }

    private static boolean toastShown(String text) {
        // Only a toast whose view is a TextView can match, and false is returned when no toast has
        // been shown.
        Toast toast = ShadowToast.getLatestToast();
        return toast != null && toast.getView() instanceof TextView && text.equals(((TextView) toast.getView()).getText().toString());
    }

    @Test
    public void clientLogsUploadedAndCaptchaRoundTrip() throws Exception {
        login();
        // the login's "init" record goes up with the next batch (every 30 s) and is deleted on the host's "ok"
        assertTrue(kit.idleUntil(() -> {
            for (JSONObject batch : routes.logBatches) {
                if (batch.toString().contains("init")) {
                    return true;
                }
            }
            return false;
        }, 45_000));
        // After the accepted upload, the local LogItem table is empty.
        assertTrue(kit.idleUntil(() -> new Select().from(LogItem.class).execute().isEmpty(), AppTestKit.WAIT_MS));

        // the IM server asks for a captcha while the chat is open: the account SDK gets the outside broadcast
        List<Intent> outside = new CopyOnWriteArrayList<>();
        kit.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outside.add(intent);
            }
        }, new IntentFilter(kit.app.getPackageName() + ".lilith.outside"));
        // Called only to open the chat screen; the module itself is not used.
        module("LLCUtils");
        List<Object[]> status = listen(Message2.MessageType.RECEIVED_CAPTCHA_STATUS);
        // A server push with action id 103 asking for a captcha, with trigger type 1, provider qq
        // and an ext value.
        push(103, new JSONObject().put("trigger_type", 1).put("provider_type", "qq").put("ext", "im-ext"));
        // Waits for an outward broadcast of type 1004. The loop after it keeps the last such
        // intent, whose flag the reply must echo.
        assertTrue(kit.idleUntil(() -> {
            for (Intent i : outside) {
                if (i.getIntExtra("type", 0) == 1004) {
                    return true;
                }
            }
            return false;
        }, AppTestKit.WAIT_MS));
        Intent ask = null;
        for (Intent i : outside) {
            if (i.getIntExtra("type", 0) == 1004) {
                ask = i;
            }
        }
        assertEquals("qq", ask.getStringExtra("verify_service_type"));
        assertEquals("im-ext", ask.getStringExtra("context"));
        // The bus also reports that a captcha should be triggered.
        assertTrue(((ReadableMap) first(status, Message2.MessageType.RECEIVED_CAPTCHA_STATUS)).getBoolean("shouldTriggerCaptcha"));

        // the account SDK's answer (its captcha screen's outside result) goes to the IM server, which accepts the token
        status.clear();
        // The reply broadcast, type 1005 with success, a token and the request's flag, is limited
        // to this package.
        kit.app.sendBroadcast(new Intent(kit.app.getPackageName() + ".lilith.outside").setPackage(kit.app.getPackageName())
                .putExtra("type", 1005).putExtra("success", true).putExtra("token", "captcha-token")
                .putExtra("flag", ask.getStringExtra("flag")));
        // status was cleared, so the first status now is the reply's outcome, and it no longer
        // asks for a captcha.
        assertTrue(kit.idleUntil(() -> {
            Object s = first(status, Message2.MessageType.RECEIVED_CAPTCHA_STATUS);
            return s != null && !((ReadableMap) s).getBoolean("shouldTriggerCaptcha");
        }, AppTestKit.WAIT_MS));
        // Once the token is accepted, no captcha info is held.
        assertEquals(null, VerifyServiceManager.getInstance().getCaptchaInfo());
    }

    /** A push from the IM server as the native layer hands it over (no seq, by action id). */
    private static void push(int actionId, JSONObject data) throws Exception {
        // Reaches the private static native callback by reflection and invokes it with a null
        // target. The argument is UTF-8 JSON bytes with SEQ 0, so the push is tied to no pending
        // request.
        Method onResult = LilithChatInternal.class.getDeclaredMethod("nativeCallbackOnActionResult", byte[].class);
        onResult.setAccessible(true);
        onResult.invoke(null, (Object) new JSONObject().put("SEQ", 0).put("ACTIONID", actionId).put("DATA", data).toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The device's gallery (MediaStore's images) holding these files. */
    private static void gallery(String... paths) {
        // Every query returns one DATA column holding the given paths, whatever the uri,
        // projection or selection. Insert, delete and update change nothing.
        ContentProvider media = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                for (String path : paths) {
                    cursor.addRow(new Object[] {path});
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return "image/png";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        // Registered under MediaStore's authority, so the picker's image queries reach this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    }

    /** The player picks the first photo in the album screen the code opened; its result goes back. */
    private void pickFirstImage() throws Exception {
        Activity picker = null;
        // Takes up to 100 started activities until one is the picker, then fails if none was.
        for (int i = 0; i < 100 && !(picker instanceof ImagePickerActivity); i++) {
            picker = kit.launchStarted();
        }
        assertTrue(picker instanceof ImagePickerActivity);
        // The grid is the second child of the content view's first child, so a change to the
        // picker's layout breaks this lookup.
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Clicking the first cell picks the first path the gallery returned.
        grid.getAdapter().getView(0, null, grid).performClick();
        kit.returnResults();
    }

    @Test
    public void avatarAndCustomImageFromAlbumUploaded() throws Exception {
        login();
        File photo = new File(kit.app.getCacheDir(), "me.png");
        // A 300x200 photo, not square, so squareAvatar shows that cropping took place.
        photo(photo.getPath());
        // The gallery holds only this photo, so the first cell is it.
        gallery(photo.getAbsolutePath());
        List<Object[]> updated = listen(Message2.MessageType.USER_AVATAR_UPDATED);

        // storage allowed: the album opens, the player picks the photo, the cropper crops it, it is uploaded and set as the avatar
        shadowOf(kit.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Action 5 sets the avatar from the album: pick, crop, upload.
        ChatScripts.executeAction(5, "{}", null, 0);
        pickFirstImage();
        crop();
        String url = await("action_result", e -> e.optInt("actionId") == 5).optJSONObject("result").optString("avatar_url");
        // The URL ends in .jpg and lies under llc_avatar/ and Ann's uid.
        assertTrue(url, url.endsWith(".jpg") && url.contains("llc_avatar/" + ann + "/"));
        assertEquals(1, routes.uploads.size());
        // The only upload's key, which the URL must end with.
        String key = routes.uploads.keySet().iterator().next();
        assertTrue(url.endsWith(key));
        squareAvatar(routes.uploads.get(key));
        assertTrue(kit.idleUntil(() -> has(updated, Message2.MessageType.USER_AVATAR_UPDATED), AppTestKit.WAIT_MS));
        assertEquals(url, UserSession.getInstance().getUser().avatarUrl);
        // The server's basic info for Ann now has the same URL.
        assertEquals(url, routes.handle("user.basicInfo", new JSONObject().put("uid", ann)).optString("avatar_url"));

        // a custom image for the game from the album: uploaded, passed by the content check, its URL back to the game
        ChatScripts.executeAction(10, j("max_image_side", 1920), null, 0);
        // Action 10 asks for a custom image with a longest side of at most 1920, and it goes
        // through the picker without the cropper.
        pickFirstImage();
        String image = await("action_result", e -> e.optInt("actionId") == 10).optJSONObject("result").optString("image_url");
        assertEquals(2, routes.uploads.size());
        // The second upload has a key other than the avatar's, and the image URL ends with it.
        assertTrue(image, routes.uploads.keySet().stream().anyMatch(k -> !k.equals(key) && image.endsWith(k)));

        // one the content check rejects comes back as such
        routes.bannedImages.add(".jpg");
        // ".jpg" was added to bannedImages, so this upload is rejected and the result has
        // error_code 2.
        ChatScripts.executeAction(10, j("max_image_side", 1920), null, 0);
        pickFirstImage();
        assertEquals(2, await("action_result", e -> e.optInt("actionId") == 10).optJSONObject("result").optInt("error_code"));
    }

    @Test
    public void avatarFromCameraCroppedUploadedOrDeniedMessage() throws Exception {
        login();
        List<Object[]> updated = listen(Message2.MessageType.USER_AVATAR_UPDATED);
        // Reads the private currentActivity by reflection: the activity that shows the dialogs,
        // gets permission results and starts the camera.
        Field current = LilithChatInternal.class.getDeclaredField("currentActivity");
        current.setAccessible(true);
        Activity game = (Activity) current.get(LilithChatInternal.getInstance());

        // camera refused: the player denies the request and the permission message shows
        List<String> shown = new CopyOnWriteArrayList<>();
        ((ViewGroup) game.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Records the text of any snackbar added under the content view, which is where
                // the permission guide appears.
                TextView text = child.findViewById(com.google.android.material.R.id.snackbar_text);
                if (text != null) {
                    shown.add(text.getText().toString());
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Action 4 sets the avatar from the camera. It first shows a dialog, and its positive
        // button leads to the permission request.
        ChatScripts.executeAction(4, "{}", null, 0);
        assertTrue(kit.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, AppTestKit.WAIT_MS));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        kit.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The denial goes straight to the activity's result callback, as the system would deliver
        // it.
        game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        String guide = LocalizedStrings.getString("extension_menu_camera_permission_guide");
        assertTrue(guide, kit.idleUntil(() -> shown.contains(guide), AppTestKit.WAIT_MS));
        // A denied camera uploads nothing.
        assertTrue(routes.uploads.isEmpty());

        // camera allowed: the camera app takes the photo, the cropper crops it, it is uploaded and set as the avatar
        shadowOf(kit.app).grantPermissions(Manifest.permission.CAMERA);
        // With the camera already granted, no dialog is waited for, and photoTaken handles the
        // capture.
        ChatScripts.executeAction(4, "{}", null, 0);
        photoTaken(game, "avatarUploader");
        crop();
        String url = await("action_result", e -> e.optInt("actionId") == 4).optJSONObject("result").optString("avatar_url");
        assertTrue(url, url.endsWith(".jpg") && url.contains("llc_avatar/" + ann + "/"));
        assertEquals(1, routes.uploads.size());
        // The avatar is the only upload so far.
        squareAvatar(routes.uploads.values().iterator().next());
        assertTrue(kit.idleUntil(() -> has(updated, Message2.MessageType.USER_AVATAR_UPDATED), AppTestKit.WAIT_MS));
        assertEquals(url, UserSession.getInstance().getUser().avatarUrl);
        assertEquals(url, routes.handle("user.basicInfo", new JSONObject().put("uid", ann)).optString("avatar_url"));

        // a custom image for the game from the camera: its URL comes back once uploaded, no cancel as the camera closes
        ChatScripts.executeAction(9, j("max_image_side", 1920), null, 0);
        // Action 9 uses the imageUploader field, where the avatar used avatarUploader.
        photoTaken(game, "imageUploader");
        String image = await("action_result", e -> e.optInt("actionId") == 9).optJSONObject("result").optString("image_url");
        // The image's key differs from the avatar's.
        assertTrue(image, routes.uploads.keySet().stream().anyMatch(k -> !url.endsWith(k) && image.endsWith(k)));
    }

    /** A 300x200 photo in this file. */
    private void photo(String path) throws Exception {
        try (InputStream in = kit.app.getAssets().open("llh_chat_emotion/100/cover.png");
             OutputStream out = new FileOutputStream(path)) {
            // Decodes the bundled image, scales it to 300x200 and writes it as PNG at quality 100.
            Bitmap photo = BitmapFactory.decodeStream(in);
            Bitmap.createScaledBitmap(photo, 300, 200, true).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The camera app the game's activity started for the uploader in this LilithChatInternal field takes its photo. */
    private void photoTaken(Activity game, String field) throws Exception {
        // Idles first, so the capture intent has been started before it is taken.
        kit.idle();
        ShadowActivity.IntentForResult capture = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // the camera app writes the photo to the file behind the request's output Uri
        assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Reads the named uploader from LilithChatInternal and its private cameraOutputPath, then
        // writes the photo there the way a camera app would.
        Field uploaderField = LilithChatInternal.class.getDeclaredField(field);
        uploaderField.setAccessible(true);
        Object uploader = uploaderField.get(LilithChatInternal.getInstance());
        Field output = uploader.getClass().getDeclaredField("cameraOutputPath");
        output.setAccessible(true);
        photo((String) output.get(uploader));
        // Returns RESULT_OK with no data intent, so the code must read the photo from its own
        // output path.
        shadowOf(game).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    /** The player crops the image in the cropper the code started; its result goes back. */
    private void crop() throws Exception {
        Activity cropper = null;
        // Polls for the cropper for up to WAIT_MS, sleeping 20 ms between tries.
        for (long end = System.currentTimeMillis() + AppTestKit.WAIT_MS;
             !(cropper instanceof ImageCropperActivity) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            cropper = kit.launchStarted();
        }
        assertTrue(cropper instanceof ImageCropperActivity);
        ((ImageCropperActivity) cropper).cropAndSaveImage();
        kit.returnResults();
    }

    /** The uploaded avatar is square, at most 200 pixels a side. */
    private static void squareAvatar(byte[] sent) {
        Bitmap avatar = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // Square, and no side above 200: a 300x200 photo can pass only after cropping.
        assertEquals(avatar.getWidth(), avatar.getHeight());
        assertTrue(avatar.getHeight() <= 200);
    }

    /** The device's microphone: 16-bit samples at the rate asked, delivered in real time. */
    private static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps size/8 ms, at least 1, so 1600 samples take 200 ms, which is 8000
                    // samples a second. The samples are a sine wave of amplitude 8000.
                    Thread.sleep(Math.max(1, size / 8));
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 samples.
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (Math.sin(i / 4.0) * 8000);
                }
                return size;
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps size/16 ms, which is 16 bytes a millisecond or 8 two-byte samples,
                    // the same pace as the short reads. The bytes are left untouched.
                    Thread.sleep(Math.max(1, size / 16));
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    /** Files the device's media player opened. */
    private final List<String> mediaOpened = new CopyOnWriteArrayList<>();

    /** The device's media player reads an AMR-NB file's length from its frames (20 ms each). */
    private void amrPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // Reads the source's private dataSource field and takes the last URI segment as
                // the file name, which it then looks for in both cache folders.
                Field f = source.getClass().getDeclaredField("dataSource");
                f.setAccessible(true);
                String name = Uri.parse((String) f.get(source)).getLastPathSegment();
                for (String dir : new String[] {"cache/audlocal", "cache/aud"}) {
                    File file = new File(FileUtils.getDir(kit.app, dir), name);
                    if (file.isFile()) {
                        mediaOpened.add(file.getPath());
                        byte[] amr = Files.readAllBytes(file.toPath());
                        int[] sizes = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
                        int frames = 0;
                        // Starts after the 6-byte "#!AMR\n" header. Each frame is one header byte
                        // plus a payload whose length comes from the table, indexed by bits 3 to 6
                        // of that byte. The duration is frames × 20 ms, so 80 frames give 1600.
                        for (int i = 6; i < amr.length; i += 1 + sizes[(amr[i] >> 3) & 15]) {
                            frames++;
                        }
                        return new ShadowMediaPlayer.MediaInfo(frames * 20, 0);
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // A file found in neither folder fails the test.
            throw new AssertionError("no such media " + source);
        });
    }

    /** The types of the recorder's events to the screen so far. */
    private static List<ReadableMap> audioEvents(ReactContext context) {
        List<ReadableMap> out = new ArrayList<>();
        // Scans every JS call the context recorded, in order, and keeps the second argument of
        // two-argument calls to the recorder listener.
        for (ReactContext.JSCall call : context.getJSCalls()) {
            if (call.args.length == 2 && "LLCRNAudioRecordManagerListener".equals(call.args[0])) {
                out.add((ReadableMap) call.args[1]);
            }
        }
        return out;
    }

    private static ReadableMap audioEvent(ReactContext context, int type, int after) {
        // Returns the first event of the type at index after or later, so earlier events can be
        // skipped.
        List<ReadableMap> events = audioEvents(context);
        for (int i = after; i < events.size(); i++) {
            if (events.get(i).getInt("type") == type) {
                return events.get(i);
            }
        }
        return null;
    }

    @Test
    public void voiceRecordedKeptOrDiscardedDownloadedAndPlayed() throws Exception {
        // a second game activity in the process: only the recorder's current permission listener answers a grant
        login(() -> kit.launch(null));
        // Storage is granted before any recording, so the grant flow below asks only for the
        // microphone.
        shadowOf(kit.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        microphone();
        amrPlayer();
        RNAudioRecordManagerWrapper audio = module("LLCRNAudioRecordManager");
        // The screen's React context records the recorder's events to the JS side.
        ReactContext screen = find(kit.activity().getWindow().getDecorView()).getReactInstanceManager().getCurrentReactContext();

        // held for over a second: kept as an AMR file of its length
        // without storage the player is told to insert a card and nothing records
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the first start only shows a toast with this text and sends the
        // screen no event.
        audio.startRecording();
        assertTrue(kit.idleUntil(() -> toastShown("\u63d2\u5165SD\u5361\u540e\u65b9\u53ef\u5f55\u97f3"), AppTestKit.WAIT_MS));
        assertTrue(audioEvents(screen).isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio.startRecording();
        // storage was allowed before: only the microphone is asked, and its grant starts the recorder
        assertTrue(kit.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, AppTestKit.WAIT_MS));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        kit.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(kit.activity()).getLastRequestedPermission();
        // The request holds RECORD_AUDIO alone.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(asked.requestedPermissions));
        // The grant is set on the app and then delivered as a result, so the recorder sees the
        // permission as held.
        shadowOf(kit.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        kit.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Event type 2 marks the recording as started.
        assertTrue(kit.idleUntil(() -> audioEvent(screen, 2, 0) != null, AppTestKit.WAIT_MS));
        // Idles 1.6 s on a condition that never holds, and the result is ignored.
        kit.idleUntil(() -> false, 1600);
        audio.stopRecording(true);
        // Event type 4 carries the finished file's path and duration.
        assertTrue(kit.idleUntil(() -> audioEvent(screen, 4, 0) != null, AppTestKit.WAIT_MS));
        // the one grant started the recorder once
        assertEquals(1, audioEvents(screen).stream().filter(e -> e.getInt("type") == 2).count());
        ReadableMap finished = audioEvent(screen, 4, 0).getMap("data");
        File voice = new File(finished.getString("path"));
        byte[] amr = Files.readAllBytes(voice.toPath());
        // The first 6 bytes must be the AMR header.
        assertEquals("#!AMR\n", new String(amr, 0, 6, StandardCharsets.US_ASCII));
        // its length in whole seconds, read from the file: held 1.6 s, on a loaded machine the microphone may lag
        int seconds = finished.getInt("duration");
        assertTrue(String.valueOf(seconds), seconds >= 1 && seconds <= 2);

        // a short press is discarded
        int before = audioEvents(screen).size();
        // Only events from index before onward count, so the first recording's events are ignored.
        // A press stopped at once ends with type 6 and no type 4.
        audio.startRecording();
        assertTrue(kit.idleUntil(() -> audioEvent(screen, 2, before) != null, AppTestKit.WAIT_MS));
        audio.stopRecording(true);
        assertTrue(kit.idleUntil(() -> audioEvent(screen, 6, before) != null, AppTestKit.WAIT_MS));
        assertEquals(null, audioEvent(screen, 4, before));

        // a voice message from the chat: downloaded from its URL, then played
        routes.uploads.put("voice/bob.amr", amr);
        // A voice message whose URL points at the server's file route under the key stored in
        // uploads, with contentType 3.
        JavaOnlyMap message = new JavaOnlyMap();
        message.putString("url", routes.getHostsOrigin() + "/files/voice/bob.amr");
        message.putInt("contentType", 3);
        audio.playVoice(message);
        // The cache path comes from the URL. The player's opened list must contain it, and its
        // size must match the bytes served.
        File cached = new File(VoiceDownloader.getCachePath(kit.app, message.getString("url")));
        // played: the player opened the downloaded file
        assertTrue(kit.idleUntil(() -> mediaOpened.contains(cached.getPath()), AppTestKit.WAIT_MS));
        assertEquals(amr.length, cached.length());
        // Stops playback, so the player is not left running at the end of the test.
        audio.stopPlaying();
    }

    @Test
    public void networkDiagnosisProbesAndUploadsItsReport() throws Exception {
        login();
        // Listens before starting, so no progress event is missed.
        List<Object[]> progress = listen(Message2.MessageType.DIAGNOSE_UPLOAD_PROGRESS_CHANGED);
        RNUtils utils = module("LLCUtils");
        utils.startDiagnose();
        // Waits up to 60 s for the first event whose status is not 0.
        assertTrue(kit.idleUntil(() -> {
            for (Object[] p : progress) {
                if (((ReadableMap) p[1]).getInt("status") != 0) {
                    return true;
                }
            }
            return false;
        }, 60_000));
        // The last progress event has status 1 and progress 1.0.
        ReadableMap last = (ReadableMap) progress.get(progress.size() - 1)[1];
        assertEquals(1, last.getInt("status"));
        assertEquals(1.0, last.getDouble("progress"), 0.0);
        // The server got one report, with Ann's uid and a log naming her and the first default
        // host's connect check.
        assertEquals(1, routes.diagnoses.size());
        JSONObject report = routes.diagnoses.get(0);
        assertEquals(ann, report.getLong("uid"));
        String log = report.getString("log");
        assertTrue(log, log.contains("user:" + ann));
        assertTrue(log, log.contains("config_check " + SdkSettings.defaultHosts.get(0) + " connect ok"));
    }
}
