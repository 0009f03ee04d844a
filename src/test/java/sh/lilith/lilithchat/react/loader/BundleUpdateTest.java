/*
 * Runs the chat's bundle update across two simulated app processes against the kit's chat server,
 * whose routes can fail a number of update checks and serve a published zip. start() resets the
 * per-process singletons, launches the app and waits for the api host and a logged-in session. It
 * returns the routes so the test can read the checks the host received. The first process
 * downloads the zip after one failed check, and the second start is expected to install it and
 * report its version.
 */
package sh.lilith.lilithchat.react.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elvebex.warpath.gp.scripts.ChatScripts;
import com.galnotra.sdk.AppTestKit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import sh.lilith.lilithchat.ChatTestKit;
import sh.lilith.lilithchat.common.network.AddressRotator;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.downloader.DownloadManager;
import sh.lilith.lilithchat.server.ChatSocialRoutes;
import sh.lilith.lilithchat.session.UserSession;

/**
 * The chat's JS bundle from the program's start: the asset bundle is loaded and its meta reported to the update host;
 * a failed check is retried; a newer bundle is downloaded, checked against its md5 and, at the next start, unzipped
 * and loaded after its meta check.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleUpdateTest {
    /**
     * Both the published bundle and the checks kept by checks() belong to this env.
     */
    private static final String ENV = "chat_bundle_dev";
    private AppTestKit kit;

    @After
    public void close() {
        if (kit != null) {
            kit.close();
        }
    }

    /** A new app process (the env and bundle loaders and the downloader are once per process), started and logged in. */
    private ChatSocialRoutes start(long uid, int failures, byte[] published) throws Exception {
        kit = AppTestKit.prepare();
        // Clears the static instance field of each class through reflection, so the next
        // getInstance builds a fresh one, as a new process would.
        for (Class<?> once : new Class<?>[] {JsBundleLoadManager.class, DownloadManager.class}) {
            Field field = once.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        ChatTestKit.newEnvProcess(kit.app);
        ConnectivityManager cm = (ConnectivityManager) kit.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ChatSocialRoutes routes = ChatSocialRoutes.of(kit.chatServer);
        // The host fails this many update checks before answering.
        routes.patchFailures = failures;
        routes.publishBundle(ENV, "1.1.0", published);
        kit.launch(null);
        kit.chatServer.addUser(uid, "Ann");
        ChatScripts.init(ENV, "en_US");
        // Waits until the app context exists and the rotator's current host is the test server's
        // api origin, so later requests reach that server.
        assertTrue(kit.idleUntil(() -> LilithChatInternal.getAppContext() != null
                && kit.chatServer.getApiOrigin().equals(AddressRotator.getInstance().getCurrentHost()), AppTestKit.WAIT_MS));
        ChatScripts.setUserInfo(uid, "session-" + uid, "s1");
        // Waits for the session to hold this uid and for the config request to arrive, which shows
        // the login went through.
        assertTrue(kit.idleUntil(() -> UserSession.getInstance().getUser() != null && UserSession.getInstance().getUser().uid == uid
                && !kit.chatServer.requestsFor("/whmp/atall.config").isEmpty(), AppTestKit.WAIT_MS));
        return routes;
    }

    /** The update checks of this app's env (an earlier app process's checks may reach the host too). */
    private static List<JSONObject> checks(ChatSocialRoutes routes) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject meta : routes.patchChecks) {
            if (ENV.equals(meta.optString("env"))) {
                out.add(meta);
            }
        }
        return out;
    }

    /**
     * Builds a zip with meta.json, holding the version and the bundle's md5 as lower-case hex,
     * followed by the bundle entry; the md5 covers the raw bundle bytes, not the zip.
     */
    private static byte[] bundleZip(String version, byte[] bundle) throws Exception {
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bundle)) {
            hash.append(String.format("%02x", b));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("meta.json"));
            zip.write(new JSONObject().put("version", version).put("bundle_hash", hash).toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("lilithchat.android.jsbundle"));
            zip.write(bundle);
        }
        return out.toByteArray();
    }

    @Test
    public void assetBundleReportedFailedCheckRetriedNewerBundleDownloadedUnzippedAndLoaded() throws Exception {
        byte[] zip = bundleZip("1.1.0", "/* chat bundle 1.1.0 */ var app = 'MyReactNativeApp';".getBytes(StandardCharsets.UTF_8));
        // One failure, so the first check gets no answer and a retry follows.
        ChatSocialRoutes routes = start(3101, 1, zip);
        File downloaded = new File(kit.app.getFilesDir(), "llh_chat_js_download/lilithchat.android.zip");

        // the asset bundle (1.0.0) is loaded with the chat view and reported; the host is down at first
        assertTrue(kit.idleUntil(() -> !checks(routes).isEmpty(), AppTestKit.WAIT_MS));
        assertEquals("1.0.0", checks(routes).get(0).optString("version"));

        // retried 20 s later: the newer bundle is downloaded and its md5 checked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(kit.idleUntil(() -> checks(routes).size() >= 2 && downloaded.exists(), AppTestKit.WAIT_MS));
        // The second check still reports 1.0.0, because the download is only installed at the next
        // start.
        assertEquals("1.0.0", checks(routes).get(1).optString("version"));

        // the next start unzips it, checks its meta against the asset bundle and loads it, then reports 1.1.0
        kit.close();
        ChatSocialRoutes next = start(3102, 0, zip);
        File loaded = new File(kit.app.getFilesDir(), "llh_chat_js/lilithchat.android.jsbundle");
        assertTrue(kit.idleUntil(() -> !checks(next).isEmpty(), AppTestKit.WAIT_MS));
        assertEquals("1.1.0", checks(next).get(0).optString("version"));
        assertTrue(loaded.exists());
        assertFalse(downloaded.exists());
        // No .swp entry may be left in the bundle folder after the install.
        assertFalse(new File(kit.app.getFilesDir(), "llh_chat_js/.swp").exists());
    }
}
