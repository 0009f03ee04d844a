package sh.lilith.lilithforum;

import static org.junit.Assert.assertEquals;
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

import org.robolectric.RuntimeEnvironment;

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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import sh.lilith.lilithforum.common.ActivityTracker;
import sh.lilith.lilithforum.common.UploadManager;
import sh.lilith.lilithforum.common.UserSession;
import sh.lilith.lilithforum.common.http.HttpRequest;
import sh.lilith.lilithforum.server.ForumServer;

/** The forum's jobs as the game runs them: LilithForum.init(activity), then the others. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    private ForumServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = new ForumServer();
        ForumActivity.baseUrl = server.baseUrl();
        ActivityTracker.getInstance().receiver = null; // the tracker outlives each test's activity
        game = Robolectric.buildActivity(Activity.class).setup().get();
        LilithForum.init(game);
    }

    @After
    public void tearDown() {
        server.stop();
        ForumActivity.baseUrl = null;
    }

    @Test
    public void loginFillsSessionSetsLocaleWritesPrefsAndBroadcasts() {
        LilithForum.login("u42", "tok", "Nick", "gp", 1700000000L, "zh_TW");

        assertEquals("u42", UserSession.getInstance().userId);
        assertEquals(1700000000L, UserSession.getInstance().timestamp);
        assertEquals(new Locale("zh", "TW"), game.getResources().getConfiguration().getLocales().get(0));
        String pkg = game.getPackageName();
        assertEquals(2000019, game.getSharedPreferences(pkg + ".lilithforum", 0).getInt("version", -1));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(pkg + ".lilithforum.login", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void showShowPageHideAndExitButton() {
        LilithForum.show();
        ForumActivity home = startedForum();
        assertEquals(server.baseUrl(), loadedUrl(home));

        LilithForum.showPage("thread/7");
        ForumActivity page = startedForum();
        assertEquals(server.baseUrl() + "thread/7", loadedUrl(page));

        LilithForum.hide();
        assertTrue(home.isFinishing());
        assertTrue(page.isFinishing());

        LilithForum.show();
        ForumActivity again = startedForum();
        again.findViewById(R.id.lilithforum_exit).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void actionBroadcastOfType1000OpensItsUrl() {
        String action = game.getPackageName() + ".lilithforum.action";
        game.sendBroadcast(new Intent(action).putExtra("type", 1).putExtra("url", "x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());

        String url = server.baseUrl() + "post/9";
        game.sendBroadcast(new Intent(action).putExtra("type", 1000).putExtra("url", url));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, loadedUrl(startedForum()));
    }

    @Test
    public void uploadAndHttpRequestsReachTheServer() throws Exception {
        Bitmap picked = Bitmap.createBitmap(6000, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(game.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        AtomicReference<JSONObject> uploaded = new AtomicReference<>();
        UploadManager.upload(server.baseUrl() + "upload", "akid", "forum/u42/pic", "cG9saWN5", "c2ln", uri,
                uploaded::set);
        waitFor(() -> uploaded.get() != null);
        assertEquals(0, uploaded.get().getInt("error_code"));
        JSONObject stored = new JSONObject(uploaded.get().getString("error_message"));
        assertEquals("forum/u42/pic", stored.getString("key"));
        assertTrue(stored.getString("filename").endsWith(".imgcap"));
        assertTrue(stored.getInt("size") != png.size()); // the resized copy went up

        AtomicReference<String> got = new AtomicReference<>();
        HttpRequest.create(server.baseUrl() + "api/threads", "page=2&lang=en", got::set).get();
        waitFor(() -> got.get() != null);
        JSONObject get = new JSONObject(got.get());
        assertEquals("GET", get.getString("method"));
        assertEquals("2", get.getJSONObject("query").getString("page"));

        AtomicReference<String> posted = new AtomicReference<>();
        HttpRequest.create(server.baseUrl() + "api/like", "{\"thread\":7}", posted::set)
                .execute2(HttpRequest.HttpMethod.POST);
        waitFor(() -> posted.get() != null);
        assertEquals(7, new JSONObject(posted.get()).getJSONObject("body").getInt("thread"));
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
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, shadow.getLastRequestedPermission().requestCode);
        forum.onRequestPermissionsResult(5, camera, new int[]{PackageManager.PERMISSION_DENIED});
        AtomicReference<ShadowActivity.IntentForResult> settings = new AtomicReference<>();
        waitFor(() -> { // skips the earlier starts (this screen, the system's permission request)
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.intent.getAction())) {
                settings.set(next);
            }
            return settings.get() != null;
        });
        assertEquals(5, settings.get().requestCode);

        // Asked together with one the system suggests explaining: both are requested.
        shadowOf(forum.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        assertTrue(forum.permissionHelper.requestPermissions(7, both, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadow.getLastRequestedPermission().requestedPermissions.length);
        shadow.getNextStartedActivityForResult(); // the system's permission request

        // Granted: answered at once, with no system request and no settings page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(forum.permissionHelper.requestPermissions(6, camera, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
        assertNull(shadow.getNextStartedActivityForResult());
    }

    private ForumActivity startedForum() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ForumActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
    }

    private static String loadedUrl(ForumActivity forum) {
        return shadowOf((WebView) forum.findViewById(R.id.lilithforum_webview)).getLastLoadedUrl();
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
