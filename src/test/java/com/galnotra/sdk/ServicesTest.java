package com.galnotra.sdk;

import static com.galnotra.sdk.ServicesTestKit.await;
import static com.galnotra.sdk.ServicesTestKit.kept;
import static com.galnotra.sdk.ServicesTestKit.logged;
import static com.galnotra.sdk.ServicesTestKit.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galnotra.sdk.base.activity.ActionHandleActivity;
import com.galnotra.sdk.base.activity.NetworkDiagnoseActivity;
import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.base.activity.VerifyServiceActivity;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.teldevo.support.SupportTestKit;
import com.teldevo.support.activity.TicketActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import altenor.obfuscated.api.WebApiClient;
import altenor.server.SupportServer;

/** Jobs 3 to 8 of the services: pages, browser, sharing, captcha, diagnose, customer service. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private AppTestKit kit;

    @Before
    public void startApp() throws Exception {
        SignInKit.newProcess();
        ServicesTestKit.newLogProcess();
        kit = AppTestKit.start();
        assertTrue(kit.initConfig("svc_pages_dev"));
    }

    @After
    public void closeApp() {
        kit.close();
    }

    /** Job 3: a jsbridge call from a page gets its answer through the page's callback. */
    @Test
    public void pageCallsToTheSdkAreAnswered() throws Exception {
        User guest = SignInKit.loginAsGuest(kit);
        List<String> loaded = new ArrayList<>();
        WebView view = page(kit.activity(), loaded);
        LilithSDKWebApi.getInstance().start(kit.activity(), view);

        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "jsbridge://com.galnotra.sdk/lilith/get_user_info?callback_id=7"));
        assertTrue(loaded.get(0).startsWith("javascript:window.lilithBridge.handleCallbacks('get_user_info', '7', '"));
        assertTrue(loaded.get(0).contains("\\u0022appUid\\u0022:\\u0022" + guest.getAppUid() + "\\u0022"));

        String params = Uri.encode("{\"tag\":\"page\",\"event\":\"open\",\"extra_infos\":[\"k\",\"v\"]}");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "jsbridge://com.galnotra.sdk/lilith/report?params=" + params + "&callback_id=8"));
        assertTrue(loaded.get(2).startsWith("javascript:window.lilithBridge.handleCallbacks('report', '8', '{\\u0022result\\u0022:true}')"));
    }

    /** Job 4: the browser opens the page with its title, goes back, and its closing reaches the game. */
    @Test
    public void browserOpensGoesBackAndReportsItsClosing() throws Exception {
        String terms = kit.server.getOrigin() + "/term";
        LilithSDK.getInstance().startBrowserActivity(kit.activity(), terms, "Terms");
        SDKBrowserActivity browser = SignInKit.launch(kit, SDKBrowserActivity.class);
        assertEquals("Terms", ((TextView) browser.findViewById(R.id.tv_browser_title)).getText().toString());
        WebView web = browser.findViewById(R.id.browser_view);
        assertEquals(terms, web.getUrl());

        // The page loads, then the player follows a link on it.
        shadowOf(web).pushEntryToHistory(terms);
        shadowOf(web).pushEntryToHistory(kit.server.getOrigin() + "/privacy");
        browser.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(!browser.isFinishing());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        SignInKit.settle();
        assertTrue(kit.idleUntil(() -> kit.hasUpdate(34), AppTestKit.WAIT_MS));
    }

    private String share(Consumer<SDKRemoteCallback> call) throws Exception {
        String[] result = new String[1];
        call.accept(new SDKRemoteCallback() {
            @Override
            public void onCallback(boolean success, int code, Bundle data) {
                result[0] = success + " " + code;
            }
        });
        ActionHandleActivity action = SignInKit.launch(kit, ActionHandleActivity.class);
        assertTrue(kit.idleUntil(() -> result[0] != null, AppTestKit.WAIT_MS));
        assertTrue(action.isFinishing());
        SignInKit.settle();
        return result[0];
    }

    /**
     * Job 5: each share goes through the action screen and ends in the stand-in's answer (Facebook
     * can show no dialog here) or the Twitter intent; a video with no file answers too; the share
     * link comes back as a QR code.
     */
    @Test
    public void sharesEndInTheServiceAnswerOrTheTwitterIntent() throws Exception {
        LilithSDK sdk = LilithSDK.getInstance();
        Activity game = kit.activity();
        File photo = new File(kit.app.getFilesDir(), "shot.png");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});

        assertEquals("false -1", share(cb -> sdk.facebookShareLink(game, "https://game.example/l", "cap", "name", "desc", cb)));
        assertEquals("false -1", share(cb -> sdk.facebookSharePhoto(game, photo.getPath(), cb)));
        assertEquals("false -1", share(cb -> sdk.facebookShareVideo(game, photo.getPath(), cb)));
        assertEquals("false -1", share(cb -> sdk.facebookLike(game, "page-1", cb)));
        assertEquals("false -1", share(cb -> sdk.facebookAppInvite(game, "https://game.example/preview.png", cb)));
        assertEquals("false -1", share(cb -> sdk.facebookGameRequest(game, "Help", "Join me", "", "", 5, cb)));

        assertEquals("true 0", share(cb -> sdk.twitterShareText(game, "hello", cb)));
        Intent tweet = shadowOf(kit.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getData().toString().contains("hello"));
        // With the Twitter app on the device, a photo goes to its composer with the file.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.twitter.android";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(kit.app.getPackageManager()).installPackage(app);
        ComponentName composer = new ComponentName(app.packageName, "com.twitter.composer.ComposerActivity");
        shadowOf(kit.app.getPackageManager()).addActivityIfNotPresent(composer);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("image/*");
        shadowOf(kit.app.getPackageManager()).addIntentFilterForActivity(composer, send);
        assertEquals("true 0", share(cb -> sdk.twitterSharePhoto(game, "look", photo.getPath(), cb)));
        Intent chooser = shadowOf(kit.app).getNextStartedActivity();
        Intent post = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(composer, post.getComponent());
        assertEquals("content", ((Uri) post.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // a video given by its file path goes the same way
        IntentFilter sendVideo = new IntentFilter(Intent.ACTION_SEND);
        sendVideo.addDataType("video/*");
        shadowOf(kit.app.getPackageManager()).addIntentFilterForActivity(composer, sendVideo);
        assertEquals("true 0", share(cb -> sdk.twitterShareVideo(game, "clip", photo.getPath(), cb)));
        post = shadowOf(kit.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) post.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals("false -1", share(cb -> sdk.twitterShareVideo(game, "clip", "", cb)));

        // the game's share link as a QR code: a picture file for request 7 (broadcast 25), the link
        // asked of the SDK's own host (the stand-in) only
        List<String> hosts = new CopyOnWriteArrayList<>();
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (BroadcastActions.ApiEndpoints.SHARELINK_PATH.equals(uri.getPath())) {
                    hosts.add(uri.getHost());
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        sdk.generateQRCode(200, 7);
        assertTrue(kit.idleUntil(() -> kit.hasUpdate(25), AppTestKit.WAIT_MS));
        ProxySelector.setDefault(system);
        assertEquals(Collections.singletonList("127.0.0.1"), hosts);
        assertEquals(true, kit.update(25)[0]);
        assertEquals(7, kit.update(25)[2]);
        assertTrue(new File((String) kit.update(25)[1]).length() > 0);
        // a size that can't be drawn: request 8 fails with no picture
        int before = kit.updates.size();
        sdk.generateQRCode(0, 8);
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 25, before), AppTestKit.WAIT_MS));
        assertEquals(false, kit.update(25)[0]);
        assertEquals("", kit.update(25)[1]);
        assertEquals(8, kit.update(25)[2]);
    }

    private static void tapVerify() {
        Dialog captcha = ShadowDialog.getLatestDialog();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) captcha.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
    }

    /**
     * Job 6: the captcha's result goes back to the screen that asked; asked from outside, the
     * ticket is checked by the server and the answer goes out as broadcasts 32 and 1005.
     */
    @Test
    public void captchaAnswersItsCallerAndOutsideRequestsByBroadcast() throws Exception {
        Activity game = kit.activity();
        String[] verified = new String[1];
        VerifyManager.getInstance().startVerifyByType(game, "qq", "", "", new VerifyManager.VerifyListener() {
            @Override
            public void onVerifySucceeded(String type, String ticket, String randstr) {
                verified[0] = ticket;
            }

            @Override
            public void onVerifyFailed(String errorMsg) {
                verified[0] = "failed";
            }
        });
        VerifyServiceActivity captcha = SignInKit.launch(kit, VerifyServiceActivity.class);
        tapVerify();
        assertTrue(captcha.isFinishing());
        shadowOf(game).receiveResult(captcha.getIntent(), shadowOf(captcha).getResultCode(), shadowOf(captcha).getResultIntent());
        assertTrue(verified[0].startsWith("t03"));
        SignInKit.settle();

        SignInKit.loginAsGuest(kit);
        List<Intent> outside = new ArrayList<>();
        kit.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outside.add(intent);
            }
        }, new IntentFilter(BroadcastActions.StorageNames.getOutsideDirName(kit.app)));
        kit.app.sendBroadcast(new Intent(BroadcastActions.StorageNames.getOutsideDirName(kit.app)).putExtra("type", 1004)
                .putExtra("verify_service_type", "qq").putExtra("notify_url", "https://game.example/notify").putExtra("flag", "f1"));
        SignInKit.launch(kit, VerifyServiceActivity.class);
        tapVerify();
        assertTrue(kit.idleUntil(() -> outside.stream().anyMatch(i -> i.getIntExtra("type", 0) == 1005), AppTestKit.WAIT_MS));
        Intent answer = outside.stream().filter(i -> i.getIntExtra("type", 0) == 1005).findFirst().get();
        assertTrue(answer.getBooleanExtra("success", false));
        assertEquals("f1", answer.getStringExtra("flag"));
        assertTrue(logged(kit.server, "captcha: qq passed, token " + answer.getStringExtra("token")));
        assertTrue(kit.idleUntil(() -> kit.hasUpdate(32), AppTestKit.WAIT_MS));
        assertEquals(answer.getStringExtra("token"), kit.update(32)[1]);
        assertEquals("f1", kit.update(32)[4]);

        // closed: the game gets the captcha's code (-1001) and the request's flag
        kit.app.sendBroadcast(new Intent(BroadcastActions.StorageNames.getOutsideDirName(kit.app)).putExtra("type", 1004)
                .putExtra("verify_service_type", "qq").putExtra("notify_url", "https://game.example/notify").putExtra("flag", "f2"));
        SignInKit.launch(kit, VerifyServiceActivity.class);
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(kit.idleUntil(() -> Boolean.FALSE.equals(kit.update(32)[0]), AppTestKit.WAIT_MS));
        assertEquals(-1001, kit.update(32)[3]);
        assertEquals("f2", kit.update(32)[4]);
    }

    /**
     * Job 7: the diagnose page uploads its log through the producer; progress and the result (order
     * number and what was sent) reach the page and the game, and closing the page is reported.
     */
    @Test
    public void networkDiagnoseReportsProgressAndResult() throws Exception {
        assertTrue(await(() -> kept(kit, "ex_cache.dat").contains("lilith_install")));
        LilithSDK.getInstance().startNetworkDiagnoseWithPage(kit.activity(), "settings");
        NetworkDiagnoseActivity diagnose = SignInKit.launch(kit, NetworkDiagnoseActivity.class);
        assertTrue(kit.idleUntil(() -> kit.hasUpdate(43), AppTestKit.WAIT_MS));

        assertEquals(100, kit.update(44)[0]);
        assertEquals("settings", kit.update(44)[1]);
        Object[] result = kit.update(43);
        assertTrue(((String) result[0]).length() > 0);
        assertEquals(kit.server.getOrigin().replace(":" + kit.server.getPort(), ""), new JSONObject((String) result[1]).getString("domain"));
        assertEquals("settings", result[2]);
        assertTrue(diagnose.statusText.getText().toString().startsWith("100%"));
        assertTrue(kept(kit, "diagnose_cache.dat").contains("\"__logstore__\":\"network_diagnose\""));

        diagnose.finish();
        SignInKit.settle();
        assertTrue(kit.idleUntil(() -> kit.hasUpdate(45), AppTestKit.WAIT_MS));
    }

    /**
     * Job 8: the game's customer service opens the support kit's ticket form for the logged-in
     * player, whose ticket (with the role) reaches the support server.
     */
    @Test
    public void customerServiceOpensTheSupportKitForThePlayer() throws Exception {
        SupportTestKit.reset();
        SupportServer support = SupportServer.start();
        WebApiClient.baseUrl = support.baseUrl();
        try {
            User guest = SignInKit.loginAsGuest(kit);
            LilithSDK.getInstance().reportRoleInfo(kit.activity(), 1, new RoleInfo("r1", "7"));
            LilithSDK.getInstance().setUpCustomerService("", null);
            LilithSDK.getInstance().showCustomerServicePage("");
            TicketActivity form = SignInKit.launch(kit, TicketActivity.class);
            ((EditText) form.findViewById(com.teldevo.support.R.id.dk__ticket_name_input)).setText("Ann");
            ((EditText) form.findViewById(com.teldevo.support.R.id.dk__ticket_problem_input)).setText("Cannot buy gems");
            ((ViewGroup) form.findViewById(com.teldevo.support.R.id.dk__commit_icon).getParent()).performClick();
            assertTrue(SupportTestKit.waitFor(form::isFinishing, AppTestKit.WAIT_MS));

            JSONObject ticket = support.tickets().getJSONObject(0);
            assertEquals(String.valueOf(guest.getAppUid()), ticket.getString("user_id"));
            assertEquals("r1", new JSONObject(ticket.getString("properties")).getString("role_id"));
            assertNotNull(ticket.getString("description"));
        } finally {
            SupportTestKit.reset();
            support.stop();
        }
    }
}
