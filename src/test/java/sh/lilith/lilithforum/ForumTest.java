/*
 * Drives the forum as a game would, under Robolectric, against a local ForumServer: setUp points
 * ForumActivity at that server and calls LilithForum.init with a plain host activity, and each
 * test then calls a LilithForum method or sends a broadcast. startedForum takes the next intent
 * the host activity started and builds a ForumActivity from it, so every screen is created on
 * demand in the order it was started. The other helpers stand in for the system and the page.
 * answerAsSystem answers a pending permission request, startedForResult finds a later start by its
 * action, and answer reads the page callback from the WebView's last evaluated script. The waits
 * keep idling the main looper, because the activity posts its work with runOnUiThread.
 */
package sh.lilith.lilithforum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import sh.lilith.lilithforum.common.ActivityTracker;
import sh.lilith.lilithforum.common.UserSession;
import sh.lilith.lilithforum.server.ForumServer;

/** The forum's jobs as the game runs them: LilithForum.init(activity), then the others. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    private ForumServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = new ForumServer();
        // With baseUrl pointing at the local server, pageUrl builds every forum page under it.
        // withUser also treats those pages as the forum's own and adds the user query to them.
        ForumActivity.baseUrl = server.baseUrl();
        ActivityTracker.getInstance().receiver = null; // the tracker outlives each test's activity
        // The forum's starts are recorded on this activity's shadow, which is where startedForum
        // reads them.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        LilithForum.init(game);
    }

    @After
    public void tearDown() {
        server.stop();
        // baseUrl is static, so it is reset here, or the next test would keep a stopped server's
        // address.
        ForumActivity.baseUrl = null;
    }

    @Test
    public void loginFillsSessionSetsLocaleWritesPrefsAndBroadcasts() throws Exception {
        LilithForum.login("u42", "tok", "Nick", "gp", 1700000000L, "zh_TW");

        assertEquals("u42", UserSession.getInstance().userId);
        assertEquals(1700000000L, UserSession.getInstance().timestamp);
        // The language string "zh_TW" is expected to become language "zh" with country "TW" as the
        // first locale of the host's configuration.
        assertEquals(new Locale("zh", "TW"), game.getResources().getConfiguration().getLocales().get(0));
        String pkg = game.getPackageName();
        // The default of -1 makes the check fail when the key was never written.
        assertEquals(2000019, game.getSharedPreferences(pkg + ".lilithforum", 0).getInt("version", -1));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(pkg + ".lilithforum.login", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The forum page is loaded for that user, and the server answers with that user's page.
        LilithForum.show();
        // loadedUrl keeps the query, because the home page starts with pageUrl(null) and is loaded
        // through withUser.
        String url = loadedUrl(startedForum());
        assertEquals("tok", Uri.parse(url).getQueryParameter("token"));
        assertEquals("gp", Uri.parse(url).getQueryParameter("channel"));
        // fetch makes a real connection to the local server with that URL and its user query.
        assertTrue(fetch(url).contains("Signed in as Nick (u42)"));
    }

    @Test
    public void showShowPageHideAndExitButton() {
        LilithForum.show();
        ForumActivity home = startedForum();
        // page strips the user query, so the home page is exactly the base, which is what
        // pageUrl(null) returns.
        assertEquals(server.baseUrl(), page(home));

        LilithForum.showPage("thread/7");
        ForumActivity page = startedForum();
        // pageUrl only drops a slash when the base ends with "/" and the action starts with one.
        // "thread/7" has no leading slash, so it is appended as it is.
        assertEquals(server.baseUrl() + "thread/7", page(page));

        LilithForum.hide();
        assertTrue(home.isFinishing());
        assertTrue(page.isFinishing());

        LilithForum.show();
        ForumActivity again = startedForum();
        // The click reaches onClick, which finishes the screen when the view's id is the title
        // bar's exit button id.
        again.findViewById(R.id.lilithforum_exit).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void actionBroadcastOfType1000OpensItsUrl() {
        String action = game.getPackageName() + ".lilithforum.action";
        game.sendBroadcast(new Intent(action).putExtra("type", 1).putExtra("url", "x"));
        shadowOf(Looper.getMainLooper()).idle();
        // A broadcast of type 1 must start nothing, so there is no next started activity.
        assertNull(shadowOf(game).getNextStartedActivity());

        String url = server.baseUrl() + "post/9";
        game.sendBroadcast(new Intent(action).putExtra("type", 1000).putExtra("url", url));
        shadowOf(Looper.getMainLooper()).idle();
        // A full URL matches urlPattern, so pageUrl returns it unchanged; page removes the user
        // query that withUser added.
        assertEquals(url, page(startedForum()));

        // Another host's page gets no user query.
        String other = "https://events.example.net/anniversary?id=9";
        game.sendBroadcast(new Intent(action).putExtra("type", 1000).putExtra("url", other));
        shadowOf(Looper.getMainLooper()).idle();
        ForumActivity events = startedForum();
        // This URL does not start with the forum's base, so onCreate loads it without withUser,
        // and the full loaded URL equals the broadcast one.
        assertEquals(other, loadedUrl(events));

        // Its own site's links stay in the forum screen; another site's open outside it.
        WebView web = events.findViewById(R.id.lilithforum_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The host matches openedHost, so shouldOverrideUrlLoading returns false and the link
        // stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://events.example.net/rules"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example.org/win"));
        // An address on another host is handed to startActivity as an ACTION_VIEW intent on the
        // forum screen.
        assertEquals("https://elsewhere.example.org/win", shadowOf(events).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageBridgeRequestsUploadsPickedImageAndExits() throws Exception {
        LilithForum.show();
        ForumActivity forum = startedForum();
        WebView web = forum.findViewById(R.id.lilithforum_webview);
        ForumActivity.JsBridge bridge = (ForumActivity.JsBridge) shadowOf(web).getJavascriptInterface("lilithforum");

        bridge.request("1", "GET", server.baseUrl() + "api/threads", "page=2&lang=en");
        // A string result is quoted by JSONObject.quote, so argument 1 is read as a string and
        // then parsed as the server's JSON reply.
        JSONObject get = new JSONObject(answer(web, "1").getString(1));
        assertEquals("GET", get.getString("method"));
        assertEquals("2", get.getJSONObject("query").getString("page"));
        bridge.request("2", "POST", server.baseUrl() + "api/like", "{\"thread\":7}");
        assertEquals(7, new JSONObject(answer(web, "2").getString(1)).getJSONObject("body").getInt("thread"));

        // Cancel on the explanation answers null.
        bridge.uploadImage("0", server.baseUrl() + "upload", "akid", "forum/u42/pic", "cG9saWN5", "c2ln");
        // uploadImage posts the permission request to the UI thread. Idling runs it, and because
        // rationale is asked for, the explanation dialog appears.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The cancel path calls answerUpload(null), so the callback's second argument is JSON
        // null.
        assertTrue(answer(web, "0").isNull(1));

        // Upload: the page asks, the user allows reading images and picks one.
        Bitmap picked = Bitmap.createBitmap(6000, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // The shadow content resolver serves these bytes when the picked uri is opened.
        shadowOf(game.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        bridge.uploadImage("3", server.baseUrl() + "upload", "akid", "forum/u42/pic", "cG9saWN5", "c2ln");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answerAsSystem(forum, true).intent
                .getStringArrayExtra(PERMISSION_NAMES)[0]);
        // The grant makes ForumActivity start ACTION_PICK with request code REQUEST_IMAGE + 1,
        // that is 11. onActivityResult only uploads for that code.
        ShadowActivity.IntentForResult pick = startedForResult(forum, Intent.ACTION_PICK);
        shadowOf(forum).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The upload result is a JSONObject, so answer writes it unquoted and argument 1 parses as
        // an object.
        JSONObject uploaded = answer(web, "3").getJSONObject(1);
        assertEquals(0, uploaded.getInt("error_code"));
        JSONObject stored = new JSONObject(uploaded.getString("error_message"));
        assertEquals("forum/u42/pic", stored.getString("key"));
        assertTrue(stored.getString("filename").endsWith(".imgcap"));
        assertTrue(stored.getInt("size") != png.size()); // the resized copy went up

        // A cancelled pick answers null.
        bridge.uploadImage("4", server.baseUrl() + "upload", "akid", "forum/u42/pic", "cG9saWN5", "c2ln");
        // The read permission was granted above, so no dialog or system request comes this time,
        // and the picker starts at once.
        pick = startedForResult(forum, Intent.ACTION_PICK);
        shadowOf(forum).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answer(web, "4").isNull(1));

        bridge.exit();
        // exit posts finish through runOnUiThread. On the main thread that runs before this
        // assertion.
        assertTrue(forum.isFinishing());
    }

    @Test
    public void permissionRequestEndsInRationaleOrGrantedPath() {
        LilithForum.show();
        ForumActivity forum = startedForum();
        ShadowActivity shadow = shadowOf(forum);
        String[] camera = {Manifest.permission.CAMERA};

        // Not granted: the helper explains, asks, and on a final denial sends the user to settings.
        assertTrue(forum.permissionHelper.requestPermissions(5, camera, true));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(5, answerAsSystem(forum, false).requestCode);
        // A denial answered as the current status leads onRequestPermissionsResult to open the
        // app's settings page with the same request code.
        assertEquals(5, startedForResult(forum, Settings.ACTION_APPLICATION_DETAILS_SETTINGS).requestCode);

        // Asked together with one the system suggests explaining: both are requested; the user allows both.
        shadowOf(forum.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // With false no dialog is expected, so the test answers the system request right after
        // idling.
        assertTrue(forum.permissionHelper.requestPermissions(7, both, false));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = answerAsSystem(forum, true);
        assertEquals(7, request.requestCode);
        assertEquals(2, request.intent.getStringArrayExtra(PERMISSION_NAMES).length);

        // Granted: answered at once, with no system request and no settings page.
        assertTrue(forum.permissionHelper.requestPermissions(6, camera, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
        assertNull(shadow.getNextStartedActivityForResult());
    }

    private ForumActivity startedForum() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ForumActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the lifecycle through onResume, so onCreate has loaded the page and added the
        // bridge.
        return Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
    }

    /**
     * The extra under which the recorded permission request intent carries the asked permission
     * names.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /**
     * Answers the forum's pending permission request as the system does: the permission state
     * changes and the request's result comes back to the activity, which clears the request.
     */
    private static ShadowActivity.IntentForResult answerAsSystem(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult request = startedForResult(activity, "android.content.pm.action.REQUEST_PERMISSIONS");
        String[] names = request.intent.getStringArrayExtra(PERMISSION_NAMES);
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only a denial needs
        // filling.
        int[] results = new int[names.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSION_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return request;
    }

    /**
     * The next activity started for a result with the action, once the answer that starts it went
     * through MsgQueue; skips the earlier starts (the forum screen itself).
     */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
        AtomicReference<ShadowActivity.IntentForResult> found = new AtomicReference<>();
        waitFor(() -> {
            // Each pass takes started activities in order and drops those with another action.
            // found stays null until a match, and the match ends the loop.
            for (ShadowActivity.IntentForResult next; found.get() == null
                    && (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                found.set(action.equals(next.intent.getAction()) ? next : null);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** The arguments of the page callback for the id, once it is answered. */
    private static JSONArray answer(WebView web, String id) throws Exception {
        waitFor(() -> {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // JSONObject.quote wraps the id in double quotes, so the prefix of the call for id "1"
            // is lilithforumCallback("1".
            return js != null && js.startsWith("lilithforumCallback(\"" + id + "\"");
        });
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The text between the first "(" and the last ")" becomes a JSON array. For example,
        // lilithforumCallback("0",null) gives ["0",null], and brackets inside the result stay
        // intact.
        return new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The loaded page without the user's query parameters. */
    private static String page(ForumActivity forum) {
        return Uri.parse(loadedUrl(forum)).buildUpon().clearQuery().build().toString();
    }

    private static String loadedUrl(ForumActivity forum) {
        return shadowOf((WebView) forum.findViewById(R.id.lilithforum_webview)).getLastLoadedUrl();
    }

    private static void waitFor(BooleanSupplier done) {
        // Gives up after ten seconds. Each pass runs the main looper's posted tasks and sleeps 10
        // ms so work on other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checks once more after the loop, so a timeout fails with "timed out" and not a later
        // null.
        assertTrue("timed out", done.getAsBoolean());
    }
}
