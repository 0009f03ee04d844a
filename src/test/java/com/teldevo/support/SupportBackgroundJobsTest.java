/*
 * Runs the support kit's background work against a local fake support server: the foreground
 * device and user sync, rollback of a bad event import, image attachments in the chat and their
 * retries, and the FAQ download, vote and locale lookup. Each test identifies a user and brings a
 * bare Activity to the foreground so the poller runs. It then polls the server or the SDK's stores
 * until the expected state appears. Assertions read flags from the shared AppCache and rows from
 * EventStore and ArticleDao.
 */
package com.teldevo.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.teldevo.support.activity.ArticleActivity;
import com.teldevo.support.activity.ChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import altenor.obfuscated.core.Sdk;
import altenor.obfuscated.data.Category;
import altenor.obfuscated.model.Event;
import altenor.obfuscated.model.UserInfo;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.session.ChatSession;
import altenor.obfuscated.storage.ArticleDao;
import altenor.obfuscated.storage.EventStore;
import altenor.obfuscated.ticket.SyncDeviceTask;
import altenor.obfuscated.util.DeviceInfo;
import altenor.server.SupportServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Jobs 3, 4 and 5 of the support kit: image attachment in the chat, the device and user sync run
 * by the poller, and the FAQ download, import and vote.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportBackgroundJobsTest {
    /**
     * Started before each test and stopped after it, so tickets, devices and votes are per test.
     */
    private SupportServer server;
    /**
     * A singleton that the SDK writes its flags to, read here to see what the sync applied.
     */
    private AppCache cache;

    @Before
    public void setUp() throws Exception {
        server = SupportTestKit.start();
        cache = AppCache.getInstance();
    }

    @After
    public void tearDown() {
        SupportTestKit.stop();
    }

    /**
     * The game identifies the user and comes to the foreground: the poller syncs the device.
     */
    private ActivityController<Activity> startGame(String userId) {
        // Identifies the user before the activity is set up, so the sync triggered when it comes
        // to the foreground already has a user to send.
        ChatSession.identify(userId, "Ann", "ann@example.com");
        return Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void pollerSyncOpensThenClosesTheTicketState() throws Exception {
        // The ticket exists before the game starts, so the first sync finds it open.
        String ticketId = server.createTicket("u1", null, "My purchase is missing");
        ActivityController<Activity> game = startGame("u1");

        // A single open connection for the ticket is the sign that the sync has run and the SDK is
        // watching the ticket.
        assertTrue(SupportTestKit.waitFor(() -> server.connectionCount(ticketId) == 1, 10000));
        assertTrue(cache.getBoolean("has_ongoing_ticket"));
        assertTrue(cache.getBoolean("has_tickets"));
        assertEquals(server.baseUrl() + "/faq/style.css", cache.getString("faq_css_url"));
        // The server's device record is looked up by the uuid the SDK stored, which ties it to
        // this install.
        JSONObject device = server.device(cache.getString("device_uuid"));
        assertEquals("u1", device.getString("user_id"));
        assertEquals("Ann", device.getString("name"));

        // Staff confirms the ticket; the next time the game comes to the foreground the sync
        // closes the ticket state.
        server.setTicketStatus(ticketId, "confirmed");
        // Waiting for the connection to drop before cycling the activity ensures the next sync
        // sees the confirmed status.
        assertTrue(SupportTestKit.waitFor(() -> server.connectionCount(ticketId) == 0, 10000));
        game.pause().stop();
        // The stop and restart send the app to the background and bring it back, which triggers a
        // fresh sync.
        game.restart().resume();
        assertTrue(SupportTestKit.waitFor(() -> !cache.getBoolean("has_ongoing_ticket") && !cache.getBoolean("has_tickets"), 10000));

        // A polled reply whose second event lacks its type is rolled back whole, and the first
        // event, never stored, is not reported either.
        List<Event> reported = new ArrayList<>();
        // A separate store on the application context whose listener records every event it
        // reports as loaded.
        EventStore store = new EventStore(RuntimeEnvironment.getApplication());
        store.addListener(new EventStore.EventListener() {
            public void onEventsLoaded(List<Event> events) { reported.addAll(events); }
            public void onEventAdded(Event event) { }
            public void onEventUpdated(Event event) { }
            public void onTicketStatusChanged(String id) { }
        });
        // The second event has no "type", which is what makes the import roll back, first event
        // included.
        store.importEvents(new JSONObject().put("events", new JSONArray()
                .put(new JSONObject().put("type", "message").put("ticket_id", "t-import").put("timestamp", 1800000000.5))
                .put(new JSONObject().put("ticket_id", "t-import").put("timestamp", 1800000001.5))));
        // Listener callbacks are posted to the main looper, so it must be idled before checking
        // reported.
        shadowOf(Looper.getMainLooper()).idle();
        // Other events may be reported as well, so the check only requires that none of them comes
        // from t-import.
        for (Event event : reported) {
            assertNotEquals("t-import", event.getJson().optString("ticket_id"));
        }
    }

    @Test
    public void imagePickedInTheChatIsUploadedAndItsRowMarkedSent() throws Exception {
        String ticketId = server.createTicket("u2", null, "Screen goes black");
        Activity game = startGame("u2").get();
        assertTrue(SupportTestKit.waitFor(() -> server.connectionCount(ticketId) == 1, 10000));

        // Robolectric records the started chat intent instead of launching it, so the test builds
        // ChatActivity from that intent.
        Support.show(game);
        Intent chatIntent = shadowOf(game).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chatIntent.getComponent().getClassName());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();

        Uri image = Uri.parse("content://media/external/images/media/7");
        byte[] png = png(64, 48);
        // The shadow resolver serves the generated PNG bytes for the content URI the picker will
        // return.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png));
        chat.findViewById(R.id.dk__chat_add_image).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The pick result is delivered to the chat as if the user chose the image in the picker.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        EventStore store = new EventStore(chat);
        assertTrue(SupportTestKit.waitFor(() -> {
            for (Event event : store.getEvents()) {
                // Neither open nor closed marks a sent row; the wait returns on the first such
                // attachment and polls again while its summary is not yet a server file URL.
                if ("attachment".equals(event.getType()) && !event.isOpen() && !event.isClosed()) {
                    return event.getSummary().startsWith(server.baseUrl() + "/files/");
                }
            }
            return false;
        }, 10000));
        JSONArray events = server.ticket(ticketId).getJSONArray("events");
        assertEquals("attachment", events.getJSONObject(events.length() - 1).getString("type"));
        // The source was a PNG but the server received image/jpeg, so the upload converts the
        // image.
        assertEquals("image/jpeg", events.getJSONObject(events.length() - 1).getString("content_type"));
    }

    @Test
    public void failedImageIsSentAgainAsJpegFromItsStoredCopy() throws Exception {
        String ticketId = server.createTicket("u4", null, "Cannot log in");
        startGame("u4");
        assertTrue(SupportTestKit.waitFor(() -> server.connectionCount(ticketId) == 1, 10000));
        EventStore store = new EventStore(RuntimeEnvironment.getApplication());
        JSONObject local = new JSONObject().put("type", "attachment").put("ticket_id", ticketId)
                .put("timestamp", 1700000000.5).put("url", "content://media/external/images/media/9");
        // Stores an attachment row with state 4 and its own copy of the image bytes, and returns
        // the row id.
        long failedId = store.saveEvent(local, 4, png(40, 30));

        // What the retry dialog of the chat does.
        ChatSession.getInstance().setRetryDelay(failedId);

        assertTrue(SupportTestKit.waitFor(() -> {
            for (Event event : store.getEvents()) {
                // The retry shows up as a new attachment row with a different id that is no longer
                // open.
                if (event.getId() != failedId && "attachment".equals(event.getType()) && !event.isOpen()) {
                    return true;
                }
            }
            return false;
        }, 10000));
        JSONArray events = server.ticket(ticketId).getJSONArray("events");
        assertEquals("image/jpeg", events.getJSONObject(events.length() - 1).getString("content_type"));
        for (Event event : store.getEvents()) {
            assertNotEquals(failedId, event.getId()); // the failed original is gone
        }

        // A retry that cannot upload (the server has no such ticket) ends failed, not sending.
        long lostId = store.saveEvent(new JSONObject(local.toString()).put("ticket_id", "t-gone")
                .put("timestamp", 1700000001.5), 4, png(40, 30));
        ChatSession.getInstance().setRetryDelay(lostId);
        assertTrue(SupportTestKit.waitFor(() -> {
            for (Event event : store.getEvents()) {
                if (event.getId() != lostId && "t-gone".equals(event.getJson().optString("ticket_id"))) {
                    // The wait ends on the first retried row for t-gone, which must be closed; the
                    // limit is longer because the upload has to fail first.
                    return event.isClosed();
                }
            }
            return false;
        }, 15000));
    }

    @Test
    public void faqIsDownloadedImportedForTheLocaleAndVotedOn() throws Exception {
        // The locale is set before the game starts, so the FAQ import and lookups use German.
        Sdk.getSettings().locale = Locale.GERMAN;
        startGame("u3");
        ArticleDao articles = new ArticleDao(RuntimeEnvironment.getApplication());
        // The wait is over when the update flag has been cleared and at least one category has
        // been imported.
        assertTrue(SupportTestKit.waitFor(() -> !cache.getBoolean("faq_need_update") && !articles.getCategories().isEmpty(), 10000));

        // u3 is new and has no tickets: one device post, whose reply is applied.
        assertNotNull(cache.getString("device_logged_in_at"));
        assertEquals(1, server.deviceSyncs(cache.getString("device_uuid")));
        // A later sync of the same user whose last login is stale posts once as well.
        String stale = DeviceInfo.formatUtc(new Date(0));
        cache.putString("device_logged_in_at", stale);
        new SyncDeviceTask(RuntimeEnvironment.getApplication(), new UserInfo("u3", "Ann", "ann@example.com", null), false).syncUser();
        assertEquals(2, server.deviceSyncs(cache.getString("device_uuid")));
        // The stored login time changes after the post, so the server's reply was applied.
        assertNotEquals(stale, cache.getString("device_logged_in_at"));

        // "de" resolves to the stored "de_DE" rows.
        List<Category> categories = articles.getCategories();
        assertEquals(1, categories.size());
        assertEquals("Konto", categories.get(0).getName());
        assertEquals("Passwort zurücksetzen", categories.get(0).getArticles().get(0).getTitle());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("article", articles.getArticle("a1"));
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        article.findViewById(R.id.dk__article_vote_up).performClick();
        assertTrue(SupportTestKit.waitFor(() -> server.votes("a1", true) == 1, 10000));
        // The German copy's content has been saved under the stored "de_DE" key.
        assertNotNull(articles.getArticleContent("a1", "de_DE"));

        // The same article for an English user is the English copy.
        Sdk.getSettings().locale = Locale.ENGLISH;
        // The same DAO returns the English copy once the settings locale changes, so the lookup
        // reads the locale on every call.
        assertEquals("Reset your password", articles.getArticle("a1").getTitle());
    }

    /**
     * Encodes an all-black RGB image of the given size as PNG bytes through ImageIO.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
