/*
 * Starts a UI-less game from the "svc_uiless_dev" config, opens the SDK's web page bridge, and
 * triggers the page's switch-or-link call through a bridge URL. It then drives the native login
 * screen through an account switch and waits for the SDK to report the switch back to the page as
 * a script URL.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.galnotra.sdk.server.AccountRoutes;
import com.galnotra.sdk.special.uiless.UILessLoginActivity;
import com.galnotra.sdk.special.uiless.UILessWebApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 3 of the services in a UI-less game: the page's switch call and its report to the page. */
@RunWith(RobolectricTestRunner.class)
public class UILessPageTest {

    private AppTestKit kit;

    @Before
    public void startUILessGame() throws Exception {
        // These reset calls run before AppTestKit.start, so the app starts on the state they set
        // up.
        SignInKit.newProcess();
        ServicesTestKit.newLogProcess();
        kit = AppTestKit.start();
        // initConfig returns false when the config cannot be applied, and the test stops here.
        assertTrue(kit.initConfig("svc_uiless_dev"));
    }

    @After
    public void closeApp() {
        kit.close();
    }

    @Test
    public void switchOrLinkFromThePageReportsTheSwitchToThePage() throws Exception {
        Activity game = kit.activity();
        List<String> loaded = new ArrayList<>();
        // Every URL the page loads is added to loaded, which is how the SDK's reports to the page
        // are observed.
        WebView view = ServicesTestKit.page(game, loaded);
        UILessWebApi.getInstance().start(game, view);
        // Passes the bridge URL to the WebViewClient that start installed; true means the client
        // handled the call rather than letting the WebView navigate to it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "jsbridge://com.galnotra.sdk/lilith/switch_or_link"));

        // The player switches to an account of theirs: e-mail, confirm the switch, password.
        AccountRoutes.addAccount(kit.server, "cy@example.com", PasswordEncoder.encode("abc12345PassHandler"));
        UILessLoginActivity login = SignInKit.launch(kit, UILessLoginActivity.class);
        login.emailEdit.setText("cy@example.com");
        SignInKit.tap(login.nextButton);
        // The dialog appears because the entered e-mail belongs to an account already on the
        // server.
        assertTrue(kit.idleUntil(() -> login.switchAccountDialog != null && login.switchAccountDialog.isShowing(), AppTestKit.WAIT_MS));
        SignInKit.confirmDialog();
        login.passwordEdit.setText("abc12345");
        SignInKit.tap(login.nextButton);

        // kit.events is the failure message, so a timeout shows what the app did up to that point.
        assertTrue(kit.events.toString(), kit.idleUntil(() -> loaded.stream().anyMatch(u -> u.contains("handleNotify(\"switch\"")), AppTestKit.WAIT_MS));
        String note = loaded.stream().filter(u -> u.contains("handleNotify(\"switch\"")).findFirst().get();
        // The payload is matched as raw text, so this also requires appUid to be written as a
        // quoted string.
        assertTrue(note.contains("\"appUid\":\"" + kit.update(6)[0] + "\""));
    }
}
