package com.teldevo.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldevo.support.activity.ArticleActivity;
import com.teldevo.support.activity.ChatActivity;
import com.teldevo.support.activity.TicketActivity;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import altenor.obfuscated.async.Poller;
import altenor.obfuscated.core.Sdk;
import altenor.obfuscated.model.Event;
import altenor.obfuscated.session.ChatSession;
import altenor.obfuscated.storage.ArticleDao;
import altenor.obfuscated.storage.EventStore;
import altenor.server.SupportServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Jobs 1, 2, 5 (article from a chat FAQ message) and 6 of the support kit, through its screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {
    private SupportServer server;

    @Before
    public void setUp() throws Exception {
        server = SupportTestKit.start();
    }

    @After
    public void tearDown() {
        SupportTestKit.stop();
    }

    @Test
    public void ticketFormSubmitsTicketWithImageAndOpensChat() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Support.show(game);
        Intent ticketIntent = shadowOf(game).getNextStartedActivity();
        assertEquals(TicketActivity.class.getName(), ticketIntent.getComponent().getClassName());
        TicketActivity form = Robolectric.buildActivity(TicketActivity.class, ticketIntent).setup().get();
        View submit = form.findViewById(R.id.dk__commit_icon);

        // A problem is needed: with only a name the submit action stays off.
        ((EditText) form.findViewById(R.id.dk__ticket_name_input)).setText("Ann");
        assertFalse(((View) submit.getParent()).isEnabled());
        ((EditText) form.findViewById(R.id.dk__ticket_problem_input)).setText("My purchase is missing");
        ((EditText) form.findViewById(R.id.dk__ticket_email_input)).setText("ann@example.com");
        assertTrue(((View) submit.getParent()).isEnabled());

        // Add an image through the "add" slot and the picker.
        Uri image = Uri.parse("content://media/external/images/media/3");
        byte[] png = png(32, 32);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png));
        RecyclerView images = form.findViewById(R.id.dk__ticket_recycler_view);
        images.getChildAt(0).findViewById(R.id.dk__ticket_image_added).performClick();
        // The form asks for the read permission; the app declares it, so the system asks the user,
        // who allows it, and the picker opens.
        Intent ask = shadowOf(form).getNextStartedActivityForResult().intent;
        String[] asked = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        assertTrue(Arrays.asList(form.getPackageManager().getPackageInfo(form.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(Arrays.asList(asked)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        shadowOf(form).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked).putExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(2, images.getChildCount());

        ((View) submit.getParent()).performClick();
        // The chat connects to the new ticket before the form's result reaches the main thread,
        // which is held until then.
        for (long end = System.currentTimeMillis() + 10000; server.connectionCount("t1") == 0
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(1, server.connectionCount("t1"));
        assertTrue(SupportTestKit.waitFor(form::isFinishing, 10000));
        JSONArray tickets = server.tickets();
        assertEquals(1, tickets.length());
        JSONObject ticket = tickets.getJSONObject(0);
        assertEquals("My purchase is missing", ticket.getString("description"));
        assertEquals("Ann", ticket.getString("name"));
        assertEquals(1, ticket.getInt("attachments"));
        Intent chat = shadowOf(form).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        List<Event> events = new EventStore(form).getEvents();
        assertEquals("ticket_create", events.get(0).getType());
        assertEquals("attachment", events.get(1).getType());
    }

    /**
     * The user has a ticket; the game comes to the foreground and the kit connects its chat.
     */
    private Activity startGameWithTicket(String ticketId) throws Exception {
        ChatSession.identify("u1", "Ann", "ann@example.com");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(SupportTestKit.waitFor(() -> server.connectionCount(ticketId) == 1
                && new ArticleDao(game).getArticle("a2") != null, 10000));
        return game;
    }

    private ActivityController<ChatActivity> openChat(Activity game) {
        Support.show(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private static View lastRow(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.dk__chat_recycler_view);
        return list.getChildAt(list.getChildCount() - 1);
    }

    private static String text(View row, int id) {
        View view = row == null ? null : row.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Switches the device network on or off, as Android announces it.
     */
    private static void setOnline(boolean online, NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chatListsSendsReceivesAndRetriesMessages() throws Exception {
        String ticketId = server.createTicket("u1", null, "Game crashes on start");
        Activity game = startGameWithTicket(ticketId);
        ActivityController<ChatActivity> controller = openChat(game);
        ChatActivity chat = controller.get();
        assertTrue(SupportTestKit.waitFor(() -> "Game crashes on start".equals(text(lastRow(chat), R.id.dk__chat_row_send_text)), 10000));

        EditText input = chat.findViewById(R.id.dk__chat_input);
        input.setText("Still broken");
        chat.findViewById(R.id.dk__chat_send).performClick();
        assertTrue(SupportTestKit.waitFor(() -> "Still broken".equals(text(lastRow(chat), R.id.dk__chat_row_send_text))
                && lastRow(chat).findViewById(R.id.dk__icon_sending).getVisibility() == View.GONE, 10000));
        assertTrue(server.ticket(ticketId).getJSONArray("events").toString().contains("Still broken"));

        // A staff message while the chat is not on screen is stored unread, then shown and read.
        controller.pause();
        server.pushStaffMessage(ticketId, "Please reinstall");
        assertTrue(SupportTestKit.waitFor(() -> Sdk.getUnreadCount() == 1, 10000));
        controller.resume();
        assertEquals("Please reinstall", text(lastRow(chat), R.id.dk__chat_row_received_text));
        assertEquals(0, Sdk.getUnreadCount());

        // One message is sent just as the connection drops, one once it is down: they never
        // reach the server and are marked failed when the chat reconnects. (The connection's lock
        // holds back its close callback until the first is sent, which pins down that race.)
        NetworkInfo network = ((ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        Object connection = field(ChatSession.getInstance(), "connection");
        synchronized (field(connection, "lock")) {
            setOnline(false, network);
            input.setText("First lost");
            chat.findViewById(R.id.dk__chat_send).performClick();
        }
        assertTrue(SupportTestKit.waitFor(() -> server.connectionCount(ticketId) == 0 && field(connection, "socket") == null, 10000));
        // As after a restart with no network: the chat is open before a sync names the ticket.
        Sdk.userInfo = null;
        input.setText("Second lost");
        chat.findViewById(R.id.dk__chat_send).performClick();
        // The link comes back: resume and the poller's sync both queue the ticket before the
        // connection takes it. The second request keeps the socket the first one opens.
        Poller poller = (Poller) field(ChatSession.getInstance(), "poller");
        ShadowLog.clear();
        synchronized (field(connection, "lock")) {
            setOnline(true, network);
            assertTrue(SupportTestKit.waitFor(() -> !poller.isRunning(), 10000));
        }
        assertTrue(SupportTestKit.waitFor(() -> ShadowLog.getLogsForTag("AltenorKit").stream()
                .anyMatch(log -> log.msg.equals("already connected, ignore ticketId: " + ticketId)), 10000));
        assertEquals(2, server.opens(ticketId));
        // The open chat shows them failed, without being reopened.
        assertTrue(SupportTestKit.waitFor(() ->
                lastRow(chat).findViewById(R.id.dk__icon_send_failed).getVisibility() == View.VISIBLE, 10000));
        View failed = lastRow(chat).findViewById(R.id.dk__icon_send_failed);
        assertFalse(server.ticket(ticketId).getJSONArray("events").toString().contains("lost"));

        // Delete the second one, retry the first one from the retry dialog: first offline again
        // before a sync names the ticket, where it is kept and marked failed when the link is
        // back, then once more online.
        failed.performClick();
        clickDialogButton(chat, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("First lost", text(lastRow(chat), R.id.dk__chat_row_send_text));
        setOnline(false, network);
        assertTrue(SupportTestKit.waitFor(() -> field(connection, "socket") == null, 10000));
        Sdk.userInfo = null;
        lastRow(chat).findViewById(R.id.dk__icon_send_failed).performClick();
        clickDialogButton(chat, AlertDialog.BUTTON_POSITIVE);
        setOnline(true, network);
        assertTrue(SupportTestKit.waitFor(() -> ticketId.equals(Sdk.userInfo) && !poller.isRunning()
                && "First lost".equals(text(lastRow(chat), R.id.dk__chat_row_send_text))
                && lastRow(chat).findViewById(R.id.dk__icon_send_failed).getVisibility() == View.VISIBLE, 10000));
        lastRow(chat).findViewById(R.id.dk__icon_send_failed).performClick();
        clickDialogButton(chat, AlertDialog.BUTTON_POSITIVE);
        assertTrue(SupportTestKit.waitFor(() -> "First lost".equals(text(lastRow(chat), R.id.dk__chat_row_send_text))
                && lastRow(chat).findViewById(R.id.dk__icon_sending).getVisibility() == View.GONE
                && lastRow(chat).findViewById(R.id.dk__icon_send_failed).getVisibility() == View.GONE, 10000));
        String serverEvents = server.ticket(ticketId).getJSONArray("events").toString();
        assertTrue(serverEvents.contains("First lost"));
        assertFalse(serverEvents.contains("Second lost"));
        EventStore store = new EventStore(chat);
        int copies = 0;
        for (Event event : store.getEvents()) {
            assertFalse("Second lost".equals(event.getText()));
            copies += "First lost".equals(event.getText()) ? 1 : 0;
        }
        assertEquals(1, copies); // the failed original left with the retry

        // A status change the user sends is stored once: the server's echo marks its row sent.
        ChatSession.getInstance().disconnect();
        assertTrue(SupportTestKit.waitFor(() -> {
            for (Event event : store.getEvents()) {
                if ("change_status".equals(event.getType()) && !event.isOpen()) {
                    return true;
                }
            }
            return false;
        }, 10000));
        int statusRows = 0;
        for (Event event : store.getEvents()) {
            statusRows += "change_status".equals(event.getType()) ? 1 : 0;
        }
        assertEquals(1, statusRows);
    }

    private static void clickDialogButton(Activity activity, int which) {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void faqMessageInChatOpensTheArticleToVoteOn() throws Exception {
        String ticketId = server.createTicket("u1", null, "How do I link?");
        Activity game = startGameWithTicket(ticketId);
        ChatActivity chat = openChat(game).get();
        server.pushFaqMessage(ticketId, "a2");
        assertTrue(SupportTestKit.waitFor(() -> {
            String shown = text(lastRow(chat), R.id.dk__chat_row_received_text);
            return shown != null && shown.contains("# Link your account");
        }, 10000));

        TextView message = lastRow(chat).findViewById(R.id.dk__chat_row_received_text);
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(message);
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());

        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        assertEquals("Link your account", article.getTitle().toString());
        WebView content = article.findViewById(R.id.dk__article_content);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Link the game to your account"));
        article.findViewById(R.id.dk__article_vote_down).performClick();
        assertTrue(SupportTestKit.waitFor(() -> server.votes("a2", false) == 1, 10000));
        assertEquals(View.GONE, article.findViewById(R.id.dk__article_vote).getVisibility());
    }

    @Test
    public void unreadUpdatesReachTheBadgeAndMailActionBuildsMail() throws Exception {
        String ticketId = server.createTicket("u1", null, "Lost my items");
        Activity game = startGameWithTicket(ticketId);
        Intent articleIntent = new Intent(game, ArticleActivity.class)
                .putExtra("article", new ArticleDao(game).getArticle("a1"));
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, articleIntent).setup().get();
        TextView badge = article.findViewById(R.id.dk__chat_unread_count);
        assertEquals(View.GONE, badge.getVisibility());

        server.pushStaffMessage(ticketId, "We are looking into it");
        assertTrue(SupportTestKit.waitFor(() -> badge.getVisibility() == View.VISIBLE, 10000));
        assertEquals("1", badge.getText().toString());
        ((View) badge.getParent()).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());

        // In Japanese, with mail enabled, the mail action replaces the chat action.
        ChatSession.setProperties(new JSONObject().put("server", "s1"));
        Sdk.getConfig().locale = Locale.JAPAN;
        Sdk.enabled = true;
        try {
            ArticleActivity japanese = Robolectric.buildActivity(ArticleActivity.class, articleIntent).setup().get();
            ((View) japanese.findViewById(R.id.dk__chat_icon_sendmail).getParent()).performClick();
            Intent chooser = shadowOf(japanese).getNextStartedActivity();
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("support_japan@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            String body = mail.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(body.startsWith("server:s1\n"));
            assertTrue(body.endsWith("4.33.00\n"));
        } finally {
            Sdk.enabled = false;
        }
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
