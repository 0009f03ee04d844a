/*
 * Runs each sign-in job end to end under Robolectric: the test calls the SDK as the game would,
 * drives the SDK's screens through SignInKit, and checks three things. First, the observer updates
 * collected in kit.updates. Second, the toasts shown. Third, the account server's state and
 * request counts. Each test gets a fresh app and SDK runtime from the @Before method, with a
 * config chosen by the test's name, and the app is closed afterwards. Within a test, the usual
 * sequence is: record kit.updates.size(), act, wait with hasUpdateAfter from that index, then read
 * the payload with kit.update(code).
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.text.style.ClickableSpan;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.galnotra.sdk.abroad.activity.AbroadAutoLoginActivity;
import com.galnotra.sdk.abroad.activity.BindActivity;
import com.galnotra.sdk.abroad.activity.UnBindActivity;
import com.galnotra.sdk.abroad.activity.LoginActivity;
import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;
import com.galnotra.sdk.base.activity.NetworkDiagnoseActivity;
import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.logalihelper.PreferenceStore;
import com.galnotra.sdk.abroad.activity.RegisterActivity;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.special.uiless.LilithUILess;
import com.galnotra.sdk.special.uiless.UILessBindInfoActivity;
import com.galnotra.sdk.special.uiless.UILessChangePassActivity;
import com.galnotra.sdk.special.uiless.UILessForgetPassActivity;
import com.galnotra.sdk.special.uiless.UILessMoreFunctionActivity;
import com.galnotra.sdk.special.uiless.UILessMoreLoginActivity;
import com.galnotra.sdk.special.uiless.UILessRealNameActivity;
import com.galnotra.sdk.special.uiless.UILessResetLoginActivity;
import com.galnotra.sdk.special.uiless.UILessUserInfoActivity;
import com.galnotra.sdk.special.uiless.UILessLoginActivity;
import com.galnotra.sdk.special.uiless.UILessRegisterActivity;
import com.galnotra.sdk.special.uiless.UILessSetPasswordsActivity;
import com.galnotra.sdk.server.AccountRoutes;
import com.galnotra.sdk.server.AccountServer;
import com.galnotra.sdk.common.constant.ErrorConstants;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.galnotra.sdk.base.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sign-in jobs, each run from the game's start as the game calls the SDK. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** The tests of a Vietnamese game run with its env id (the park-way turns the Vietnam switch on). */
    @Rule
    public final TestName name = new TestName();

    /**
     * Replaced before every test, so no screen deque, server or update list is shared between
     * tests.
     */
    private AppTestKit kit;

    @Before
    public void startApp() throws Exception {
        // Must come before AppTestKit.start(), so that the service creates this app's own runtime
        // and no Facebook session is left over.
        SignInKit.newProcess();
        kit = AppTestKit.start();
        // Only a test whose method name contains "Vietnam" gets game_vn_dev; every other test runs
        // with game_abroad_dev. Initialisation must succeed before any job starts.
        assertTrue(kit.initConfig(name.getMethodName().contains("Vietnam") ? "game_vn_dev" : "game_abroad_dev"));
    }

    @After
    public void closeApp() {
        kit.close();
    }

    /** Job 1: startLogin logs the saved account in again; the game's observer gets uid and token. */
    @Test
    public void autoLoginLogsTheSavedAccountInAgain() throws Exception {
        // Logging in as a guest first leaves a saved account, which is what makes the next
        // startLogin choose auto-login.
        User guest = SignInKit.loginAsGuest(kit);
        // The account is looked up in the database helper at index 0 by the guest's uid.
        assertNotNull(((AccountSQLiteHelper) SdkRuntime.getInstance().getDbHelper(0)).getAccount(guest.getAppUid()));

        int before = kit.updates.size();
        LilithSDK.getInstance().proxy.startLogin(kit.activity());
        // With a saved account, startLogin opens the auto-login screen instead of the chooser.
        SignInKit.launch(kit, AbroadAutoLoginActivity.class);
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 3, before), AppTestKit.WAIT_MS));
        // The payload of code 3 holds the uid at index 0 and the token at index 1, and both must
        // match the earlier guest login.
        Object[] result = kit.update(3);
        assertEquals(guest.getAppUid(), result[0]);
        assertEquals(guest.getAppToken(), result[1]);
        System.out.println(kit.events);
        System.out.println(kit.server.log);
    }

    /**
     * Job 2: the chooser shows one button per enabled strategy; the guest button creates a guest;
     * account login with a too short password is refused before any request, a wrong password
     * shows the server's error, the right one switches to it.
     */
    @Test
    public void chooserLogsInAsGuestAndSwitchesToAnAccount() throws Exception {
        // The server stores the encoding of the password with "PassHandler" appended, so the
        // player types "secret1" while the server holds encode("secret1PassHandler").
        AccountRoutes.Account saved = AccountRoutes.addAccount(kit.server, "player_one", PasswordEncoder.encode("secret1PassHandler"));
        LilithSDK.getInstance().proxy.startSwitchAccount(kit.activity());
        LoginActivity chooser = SignInKit.launch(kit, LoginActivity.class);
        List<Object> buttons = new ArrayList<>();
        for (int i = 0; i < chooser.loginBtnGroup.getChildCount(); i++) {
            buttons.add(chooser.loginBtnGroup.getChildAt(i).getTag());
        }
        List<Object> enabled = new ArrayList<>();
        // The enabled types are collected in the fixed order quick, Facebook, Google. The equality
        // below therefore checks both the chooser's button order and that it shows no other
        // buttons.
        for (LoginType type : new LoginType[] {LoginType.TYPE_QUICK_LOGIN, LoginType.TYPE_FACEBOOK_LOGIN, LoginType.TYPE_GOOGLE_LOGIN}) {
            if (StrategyFactory.getInstance().isLoginTypeEnabled(type)) {
                enabled.add(type);
            }
        }
        assertEquals(enabled, buttons);
        assertTrue(buttons.contains(LoginType.TYPE_QUICK_LOGIN));

        SignInKit.tap(SignInKit.checkBox(chooser));
        int before = kit.updates.size();
        SignInKit.tap(SignInKit.button(chooser, LoginType.TYPE_QUICK_LOGIN));
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 3, before), AppTestKit.WAIT_MS));
        // The uid arrives as a Long, which is also the key type of the server's byUid map.
        long guestUid = (Long) kit.update(3)[0];
        assertTrue(AccountRoutes.accounts(kit.server).byUid.containsKey(guestUid));

        SignInKit.tap(chooser.loginButton);
        RegisterActivity account = SignInKit.launch(kit, RegisterActivity.class);
        // Counted before the two bad inputs, so the check after them shows that neither reached
        // the server.
        int logins = SignInKit.requests(kit, BroadcastActions.ApiEndpoints.LOGIN_PATH);
        // The name is 20 characters long, inside 6 to 32, so the refusal depends on its
        // characters. startsWith allows for text after the formatted rule.
        account.accountEdit.setText("player_one_20_chars#");
        SignInKit.tap(account.loginButton);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(account.getString(R.string.lilith_sdk_abroad_err_player_id_char, "6", "32", "")));
        account.accountEdit.setText("player_one");
        // Three characters is below the minimum of 6.
        account.passwordEdit.setText("abc");
        SignInKit.tap(account.loginButton);
        assertTrue(SignInKit.toastShown(account.getString(R.string.lilith_sdk_abroad_err_password_char, "6", "16")));
        assertEquals(logins, SignInKit.requests(kit, BroadcastActions.ApiEndpoints.LOGIN_PATH));
        // Seven characters pass the local check, so this one does reach the server, which refuses
        // it with the wrong-password message.
        account.passwordEdit.setText("wrong12");
        SignInKit.tap(account.loginButton);
        String refused = account.getString(R.string.lilith_sdk_server_msg_pass_wrong);
        // If the wait fails, the latest toast becomes the assertion message.
        assertTrue(ShadowToast.getTextOfLatestToast(), kit.idleUntil(() -> SignInKit.toastShown(refused), AppTestKit.WAIT_MS));

        int beforeSwitch = kit.updates.size();
        // Matches the stored encoding from the start of the test, so the login switches to the
        // saved account.
        account.passwordEdit.setText("secret1");
        SignInKit.tap(account.loginButton);
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 3, beforeSwitch), AppTestKit.WAIT_MS));
        assertEquals(saved.appUid, kit.update(3)[0]);
        // Index 2 of the code 3 payload carries the login type of the switch.
        assertEquals(LoginType.TYPE_LILITH_LOGIN, kit.update(3)[2]);
    }

    /**
     * Job 3: in the uiless screens a new e-mail gets a mailed code, the code entered and a
     * password set create the account; later a wrong password is refused with its code shown, and
     * the code alone logs it in. A malformed e-mail or code is refused before any request.
     */
    @Test
    public void uilessRegisterByMailedCodeThenCodeLogin() throws Exception {
        LilithUILess uiless = LilithSDK.getInstance(LilithUILess.class);
        // Waiting out the resend window first means the first mailed code in this test is not held
        // back.
        SignInKit.waitCodeWindow();
        uiless.startSwitchAccount(kit.activity());
        UILessLoginActivity login = SignInKit.launch(kit, UILessLoginActivity.class);
        // A text with no address shape is refused on the screen, and no check-account request is
        // made.
        login.emailEdit.setText("not-an-address");
        SignInKit.tap(login.nextButton);
        assertTrue(SignInKit.toastShown(login.getString(R.string.lilith_sdk_input_email_number_error)));
        assertEquals(0, SignInKit.requests(kit, BroadcastActions.ApiEndpoints.CHECK_ACCOUNT_PATH));

        login.emailEdit.setText("ann@example.com");
        SignInKit.tap(login.nextButton);
        UILessRegisterActivity code = SignInKit.launch(kit, UILessRegisterActivity.class);
        assertTrue(kit.idleUntil(() -> SignInKit.mailedCode(kit, "ann@example.com") != null, AppTestKit.WAIT_MS));
        // Containing letters, this code is refused on the screen, and no verify-code request is
        // made.
        code.codeInput.setText("12ab");
        SignInKit.tap(code.nextButton);
        assertTrue(SignInKit.toastShown(code.getString(R.string.lilith_sdk_input_captcha_number_error)));
        assertEquals(0, SignInKit.requests(kit, BroadcastActions.ApiEndpoints.LILITH_VERIFY_CODE_PATH));

        code.codeInput.setText(SignInKit.mailedCode(kit, "ann@example.com"));
        SignInKit.tap(code.nextButton);
        UILessSetPasswordsActivity setPass = SignInKit.launch(kit, UILessSetPasswordsActivity.class);
        // The password screen's hint states the rule that the next password, eight characters with
        // letters and digits, must meet.
        assertEquals("6-16 characters, both letters and digits.", ((TextView) setPass.findViewById(R.id.tv_abroad_set_password_content_ex)).getText().toString());
        int before = kit.updates.size();
        setPass.passwordInput.setText("abc12345");
        SignInKit.tap(setPass.sendButton);
        // The uiless screens report the login through update code 6, not code 3.
        assertTrue(kit.events.toString(), kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 6, before), AppTestKit.WAIT_MS));
        AccountRoutes.Account ann = null;
        // The new uid is unknown to the test, so the account is found by its name; if several
        // matched, the last would win.
        for (AccountRoutes.Account a : AccountRoutes.accounts(kit.server).byUid.values()) {
            if ("ann@example.com".equals(a.name)) {
                ann = a;
            }
        }
        assertNotNull(ann);
        assertEquals(PasswordEncoder.encode("abc12345PassHandler"), ann.pass);
        assertEquals(ann.appUid, kit.update(6)[0]);

        // A second window wait is needed because the next mail for the same address comes right
        // after the first.
        SignInKit.waitCodeWindow();
        uiless.startSwitchAccount(kit.activity());
        UILessLoginActivity again = SignInKit.launch(kit, UILessLoginActivity.class);
        again.emailEdit.setText("ann@example.com");
        SignInKit.tap(again.nextButton);
        // For an address that already has an account, the login screen first shows a
        // switch-account dialog; confirming it leads to password entry.
        assertTrue(kit.idleUntil(() -> again.switchAccountDialog != null && again.switchAccountDialog.isShowing(), AppTestKit.WAIT_MS));
        SignInKit.confirmDialog();
        again.passwordEdit.setText("wrong123");
        SignInKit.tap(again.nextButton);
        // A wrong password is answered with the connection error string formatted with "113", not
        // with the wrong-password message.
        String failed = again.getString(R.string.lilith_sdk_err_connection, "113");
        assertTrue(kit.idleUntil(() -> SignInKit.toastShown(failed), AppTestKit.WAIT_MS));
        // mailedCode returns the last line, so the wait below ends only once a different code has
        // been mailed. A resend of the same code would fail the wait.
        String first = SignInKit.mailedCode(kit, "ann@example.com");
        SignInKit.tap(again.codeLoginText);
        code = SignInKit.launch(kit, UILessRegisterActivity.class);
        assertTrue(kit.idleUntil(() -> !first.equals(SignInKit.mailedCode(kit, "ann@example.com")), AppTestKit.WAIT_MS));
        int beforeLogin = kit.updates.size();
        code.codeInput.setText(SignInKit.mailedCode(kit, "ann@example.com"));
        SignInKit.tap(code.nextButton);
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 6, beforeLogin), AppTestKit.WAIT_MS));
        assertEquals(ann.appUid, kit.update(6)[0]);
    }

    /**
     * Job 5: bindLogin with a Facebook sign-in that does not come back ends in a failed bind;
     * one that gives an account binds it (the bound list has it, on the server too); unBind
     * takes it off again.
     */
    @Test
    public void bindAndUnbindASignIn() throws Exception {
        User guest = SignInKit.loginAsGuest(kit);
        int before = kit.updates.size();
        // No Facebook sign-in has been prepared, so the sign-in never comes back and the bind ends
        // with false at index 0 of the code 4 payload.
        LilithSDK.getInstance().proxy.bindLogin(kit.activity(), LoginType.TYPE_FACEBOOK_LOGIN);
        SignInKit.launch(kit, BindActivity.class);
        // The bind screen asks for confirmation before it starts the sign-in.
        SignInKit.confirmDialog();
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 4, before), AppTestKit.WAIT_MS));
        assertEquals(false, kit.update(4)[0]);

        // The next Facebook login returns this token; the server records "fb-42" as the bound id.
        LoginManager.getInstance().signInNextLoginAs(new AccessToken("fb-token", "fb-42", Collections.<String>emptySet()));
        int beforeBind = kit.updates.size();
        LilithSDK.getInstance().proxy.bindLogin(kit.activity(), LoginType.TYPE_FACEBOOK_LOGIN);
        SignInKit.launch(kit, BindActivity.class);
        SignInKit.confirmDialog();
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 4, beforeBind), AppTestKit.WAIT_MS));
        assertEquals(true, kit.update(4)[0]);
        // Index 1 of the bind payload is the uid of the player who bound.
        assertEquals(guest.getAppUid(), kit.update(4)[1]);
        assertTrue(SignInKit.currentUser().userInfo.getBoundInfoMap().containsKey(LoginType.TYPE_FACEBOOK_LOGIN));
        // The server stores the Facebook binding under key 2 of the account's bindings map.
        assertEquals("fb-42", AccountRoutes.accounts(kit.server).byUid.get(guest.getAppUid()).bindings.get(2));

        int beforeUnbind = kit.updates.size();
        // unBind is called on the SDK instance itself, not on the proxy, and it opens its own
        // screen.
        LilithSDK.getInstance().unBind(kit.activity(), LoginType.TYPE_FACEBOOK_LOGIN);
        SignInKit.launch(kit, UnBindActivity.class);
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 4, beforeUnbind), AppTestKit.WAIT_MS));
        assertEquals(true, kit.update(4)[0]);
        // After the unbind, index 3 of the payload is the guest login type.
        assertEquals(LoginType.TYPE_QUICK_LOGIN, kit.update(4)[3]);
        assertFalse(SignInKit.currentUser().userInfo.getBoundInfoMap().containsKey(LoginType.TYPE_FACEBOOK_LOGIN));
        assertFalse(AccountRoutes.accounts(kit.server).byUid.get(guest.getAppUid()).bindings.containsKey(2));
    }

    /**
     * Job 6: the protocol screen's terms link opens the in-SDK browser, decline and agree send
     * their broadcasts; a newer EULA from the server is shown at login and its version saved.
     */
    @Test
    public void protocolScreenSendsItsAnswersAndSavesTheEulaVersion() throws Exception {
        LilithSDK.getInstance().startProtocolViewV2Confirm(kit.activity());
        ProtocolV2Activity protocol = SignInKit.launch(kit, ProtocolV2Activity.class);
        CharSequence text = protocol.contentText.getText();
        // The content text must be a Spanned with at least one ClickableSpan, and the first one is
        // clicked.
        ClickableSpan[] links = ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(protocol.contentText);
        SDKBrowserActivity browser = SignInKit.launch(kit, SDKBrowserActivity.class);
        // The trailing port is stripped from the origin: an origin ending in ":8123" loses that
        // suffix before "/term" is appended.
        assertTrue(browser.getIntent().getStringExtra(SDKBrowserActivity.EXTRA_URL).startsWith(kit.server.getOrigin().replaceFirst(":\\d+$", "") + "/term"));
        // finish alone only marks the browser; settle removes it and resumes the protocol screen.
        browser.finish();
        SignInKit.settle();

        // Cancel sends update 29 and closes the screen.
        SignInKit.tap(protocol.btnGroup2Cancel);
        assertTrue(kit.idleUntil(() -> kit.hasUpdate(29), AppTestKit.WAIT_MS));
        assertTrue(protocol.isFinishing());

        // The screen is opened again because the cancel above finished it.
        LilithSDK.getInstance().startProtocolViewV2Confirm(kit.activity());
        protocol = SignInKit.launch(kit, ProtocolV2Activity.class);
        SignInKit.tap(protocol.btnGroup2Confirm);
        assertTrue(kit.idleUntil(() -> kit.hasUpdate(30), AppTestKit.WAIT_MS));

        // a player who agreed to EULA 1; the server now has EULA 2
        PreferenceStore.getInstance(kit.app).putLong("IS_SHOWED_PROTOCOL_TAG", 1);
        // The server now offers version 2 while the stored preference says 1, so the login that
        // follows must show the terms.
        AccountRoutes.accounts(kit.server).eulaVersion = 2;
        LilithSDK.getInstance().proxy.startLogin(kit.activity());
        SignInKit.launch(kit, AbroadAutoLoginActivity.class);
        // The auto-login screen starts the terms screen itself, and launch builds both in turn.
        ProtocolV2Activity eula = SignInKit.launch(kit, ProtocolV2Activity.class);
        SignInKit.tap(eula.btnGroup2Confirm);
        // The default of -1 makes a missing key fail the check instead of passing as 0.
        assertEquals(2L, SdkRuntime.getInstance().getSharedPreferences(BroadcastActions.PrefKeys.PREFS_NAME, 0).getLong("eula_version", -1));
        // After the terms are accepted, the chooser follows.
        SignInKit.launch(kit, LoginActivity.class);
        // the game's own protocol screen (no version) accepted later keeps the saved version
        LilithSDK.getInstance().startProtocolViewV2Confirm(kit.activity());
        // This screen was opened by the game with no version, so accepting it must leave the
        // stored 2 unchanged.
        SignInKit.tap(SignInKit.launch(kit, ProtocolV2Activity.class).btnGroup2Confirm);
        assertEquals(2L, SdkRuntime.getInstance().getSharedPreferences(BroadcastActions.PrefKeys.PREFS_NAME, 0).getLong("eula_version", -1));
    }

    /**
     * Job 7: a server that announces a newer game version and asks new players for an activation
     * code gets the upgrade notice (confirmed: its URL opens and the player goes on) and then the
     * code dialog shown at login; the code entered goes with the login and is refused, the server's
     * message shown and the code asked again; with the dialog cancelled a new guest is refused as
     * well, while a player with an account logs in.
     */
    @Test
    public void activationCodeAskedByTheVersionCheckIsRefused() throws Exception {
        // Both switches are read by the server's own routes during the login that follows.
        AccountRoutes.accounts(kit.server).activationCodeRequired = true;
        AccountRoutes.accounts(kit.server).latestVersion = 113;
        LilithSDK.getInstance().proxy.startLogin(kit.activity());
        SignInKit.launch(kit, AbroadAutoLoginActivity.class);
        assertTrue(kit.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, AppTestKit.WAIT_MS));
        assertEquals("version 113 is out", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // On this notice it is the negative button that opens the download link and lets the
        // player continue.
        SignInKit.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(kit.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ActivateCodeDialog, AppTestKit.WAIT_MS));
        // Read before any launch call, because launch would consume this implicit view intent and
        // skip it for having no component.
        assertEquals(kit.server.getOrigin() + "/download", org.robolectric.Shadows.shadowOf(kit.app).getNextStartedActivity().getDataString());
        ActivateCodeDialog dialog = (ActivateCodeDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.acti_code_text)).setText("AB12CD34");
        // The left button submits the typed code, which is sent along with the next login.
        SignInKit.tap(dialog.leftButton);

        LoginActivity chooser = SignInKit.launch(kit, LoginActivity.class);
        SignInKit.tap(SignInKit.checkBox(chooser));
        SignInKit.tap(SignInKit.button(chooser, LoginType.TYPE_QUICK_LOGIN));
        String refused = chooser.getString(R.string.lilith_sdk_server_msg_activation_refused);
        // The server refuses the guest login and the toast shows its message; the server log
        // records the code that was sent.
        assertTrue(kit.idleUntil(() -> SignInKit.toastShown(refused), AppTestKit.WAIT_MS));
        assertTrue(kit.server.log.contains("activation code refused: AB12CD34"));
        // A different dialog instance must appear, which shows the code is asked for again rather
        // than the old dialog being left open.
        assertTrue(kit.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog
                && ShadowDialog.getLatestDialog() instanceof ActivateCodeDialog, AppTestKit.WAIT_MS));
        // The refused login produced neither a login update nor an account.
        assertFalse(kit.hasUpdate(3));
        assertTrue(AccountRoutes.accounts(kit.server).byUid.isEmpty());

        ((ActivateCodeDialog) ShadowDialog.getLatestDialog()).cancel();
        // With the dialog cancelled the guest login goes out with an empty code. The wait ends on
        // whichever comes first, the empty-code refusal or a login, and the checks below then rule
        // out the login.
        SignInKit.tap(SignInKit.button(chooser, LoginType.TYPE_QUICK_LOGIN));
        assertTrue(kit.idleUntil(() -> kit.server.log.contains("activation code refused: ") || kit.hasUpdate(3), AppTestKit.WAIT_MS));
        assertFalse(kit.hasUpdate(3));
        assertTrue(AccountRoutes.accounts(kit.server).byUid.isEmpty());
        // Accounts created through addAccount are not refused for a missing code; the account
        // login below succeeds and is the first code 3 in this test.
        AccountRoutes.Account saved = AccountRoutes.addAccount(kit.server, "player_one", PasswordEncoder.encode("secret1PassHandler"));
        SignInKit.tap(chooser.loginButton);
        RegisterActivity account = SignInKit.launch(kit, RegisterActivity.class);
        account.accountEdit.setText("player_one");
        account.passwordEdit.setText("secret1");
        SignInKit.tap(account.loginButton);
        assertTrue(kit.idleUntil(() -> kit.hasUpdate(3), AppTestKit.WAIT_MS));
        assertEquals(saved.appUid, kit.update(3)[0]);
    }

    /**
     * Job 4 (uiless screens): a guest sets a password on a mailed-code e-mail, changes it, sets a
     * new one through "forgot password", and resets the login (a new token, the old one refused;
     * refreshed when the server finds the login state invalid);
     * each ends in the server's answer and the login broadcast.
     */
    @Test
    public void uilessPasswordSetChangeForgetAndReset() throws Exception {
        LilithUILess uiless = LilithSDK.getInstance(LilithUILess.class);
        User guest = SignInKit.loginAsUilessGuest(kit);
        // The server's account object is read live, so its name, password and token reflect every
        // later change without a second lookup.
        AccountRoutes.Account account = AccountRoutes.accounts(kit.server).byUid.get(guest.getAppUid());

        // set: link an e-mail with a password
        SignInKit.waitCodeWindow();
        // For a guest, startBindAccount opens the same e-mail screen, here used to link the
        // address.
        uiless.startBindAccount(kit.activity());
        UILessLoginActivity link = SignInKit.launch(kit, UILessLoginActivity.class);
        link.emailEdit.setText("bob@example.com");
        SignInKit.tap(link.nextButton);
        UILessSetPasswordsActivity setPass = enterMailedCode("bob@example.com");
        // a bind the server refuses (the mailed code's proof is gone) shows the failure
        Map<String, String> proofs = new HashMap<>(AccountRoutes.accounts(kit.server).codeTokens);
        // The saved proofs are copied before clearing so they can be restored and the same screen
        // submitted again.
        AccountRoutes.accounts(kit.server).codeTokens.clear();
        setPass.passwordInput.setText("pass1234");
        SignInKit.tap(setPass.sendButton);
        String refused = setPass.getString(R.string.lilith_sdk_verify_fail);
        assertTrue(kit.idleUntil(() -> SignInKit.toastShown(refused), AppTestKit.WAIT_MS));
        // A refused bind leaves the account's name unset.
        assertEquals(null, account.name);
        AccountRoutes.accounts(kit.server).codeTokens.putAll(proofs);
        int before = kit.updates.size();
        // The password typed earlier is still in the field, so only the tap is repeated.
        SignInKit.tap(setPass.sendButton);
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 4, before), AppTestKit.WAIT_MS));
        assertEquals(true, kit.update(4)[0]);
        assertEquals("bob@example.com", account.name);
        assertEquals(PasswordEncoder.encode("pass1234PassHandler"), account.pass);

        // change: account home, linked accounts, change password
        uiless.switchOrLinkAccount(kit.activity());
        // Once the e-mail is linked, switchOrLinkAccount opens the account home instead of the
        // login screen.
        UILessUserInfoActivity home = SignInKit.launch(kit, UILessUserInfoActivity.class);
        SignInKit.tap(home.accountInfoRow);
        UILessBindInfoActivity info = SignInKit.launch(kit, UILessBindInfoActivity.class);
        // The real-name row stays hidden in this non-Vietnamese config; the Vietnamese test
        // expects it visible.
        assertEquals(View.GONE, info.realNameRow.getVisibility());
        SignInKit.tap(info.changePassRow);
        UILessChangePassActivity change = SignInKit.launch(kit, UILessChangePassActivity.class);
        change.oldPassInput.setText("pass1234");
        change.newPassInput.setText("newpass99");
        // A confirmation that differs from the new password is refused on the screen, and no
        // change request is made.
        change.confirmPassInput.setText("newpass98");
        SignInKit.tap(change.submitButton);
        assertTrue(SignInKit.toastShown(change.getString(R.string.lilith_sdk_input_password_inconsistent)));
        assertEquals(0, SignInKit.requests(kit, BroadcastActions.ApiEndpoints.LILITH_OLDPASS_SET_PASS_PATH));
        change.confirmPassInput.setText("newpass99");
        SignInKit.tap(change.submitButton);
        // A successful change shows a dialog; its field is null until then.
        assertTrue(kit.idleUntil(() -> change.successDialog != null && change.successDialog.isShowing(), AppTestKit.WAIT_MS));
        assertEquals(PasswordEncoder.encode("newpass99PassHandler"), account.pass);
        change.successDialog.dismiss();
        // a change the server refuses (the old password is no longer right) shows the failure
        SignInKit.tap(info.changePassRow);
        // The old password "pass1234" is no longer right after the change, so the server refuses
        // this request.
        UILessChangePassActivity refusedChange = SignInKit.launch(kit, UILessChangePassActivity.class);
        refusedChange.oldPassInput.setText("pass1234");
        refusedChange.newPassInput.setText("other777");
        refusedChange.confirmPassInput.setText("other777");
        SignInKit.tap(refusedChange.submitButton);
        String notChanged = refusedChange.getString(R.string.lilith_sdk_err_connection, "113");
        assertTrue(kit.idleUntil(() -> SignInKit.toastShown(notChanged), AppTestKit.WAIT_MS));
        // The stored password is still the one from the successful change.
        assertEquals(PasswordEncoder.encode("newpass99PassHandler"), account.pass);

        // forget: the login screen's "forgot password" mails a code, then a new password logs in
        SignInKit.waitCodeWindow();
        uiless.startSwitchAccount(kit.activity());
        UILessLoginActivity login = SignInKit.launch(kit, UILessLoginActivity.class);
        login.emailEdit.setText("bob@example.com");
        SignInKit.tap(login.nextButton);
        // The switch dialog appears again for the linked address and must be confirmed before the
        // forgot link is reachable.
        assertTrue(kit.idleUntil(() -> login.switchAccountDialog != null && login.switchAccountDialog.isShowing(), AppTestKit.WAIT_MS));
        SignInKit.confirmDialog();
        SignInKit.tap(login.forgetPassText);
        UILessForgetPassActivity forget = SignInKit.launch(kit, UILessForgetPassActivity.class);
        SignInKit.tap(forget.sendButton);
        // The helper takes the log size before launching, so it waits for the code this forget
        // request mails.
        setPass = enterMailedCode("bob@example.com");
        int beforeForget = kit.updates.size();
        setPass.passwordInput.setText("again777");
        SignInKit.tap(setPass.sendButton);
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 6, beforeForget), AppTestKit.WAIT_MS));
        // The forget flow ends with a code 6 login of the same uid.
        assertEquals(account.appUid, kit.update(6)[0]);
        assertEquals(PasswordEncoder.encode("again777PassHandler"), account.pass);

        // reset: log in again with the password; the token of other devices stops working
        String oldToken = SignInKit.currentUser().getAppToken();
        uiless.switchOrLinkAccount(kit.activity());
        home = SignInKit.launch(kit, UILessUserInfoActivity.class);
        // This row opens the more-functions screen, where reset is found.
        SignInKit.tap(home.otherAccountRow);
        UILessMoreFunctionActivity more = SignInKit.launch(kit, UILessMoreFunctionActivity.class);
        SignInKit.tap(more.resetLoginEntry);
        UILessResetLoginActivity reset = SignInKit.launch(kit, UILessResetLoginActivity.class);
        // The reset screen takes two taps: the first moves on to password entry, the second
        // submits it.
        SignInKit.tap(reset.nextButton);
        reset.passwordInput.setText("again777");
        SignInKit.tap(reset.nextButton);
        int beforeReset = kit.updates.size();
        // The negative button of the confirmation dialog is what sends the reset request.
        SignInKit.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(kit.idleUntil(() -> !oldToken.equals(SignInKit.currentUser().getAppToken()), AppTestKit.WAIT_MS));
        // The new token is the one the server now holds for the account.
        assertEquals(account.appToken, SignInKit.currentUser().getAppToken());
        // the game gets the new token
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 6, beforeReset), AppTestKit.WAIT_MS));
        assertEquals(account.appToken, kit.update(6)[1]);
        // The server no longer finds a user for the old uid and token pair.
        assertEquals(null, AccountRoutes.user(kit.server, String.valueOf(account.appUid), oldToken));

        // reset by a mailed code (the reset screen's code link): the token is refreshed once and the game gets it
        SignInKit.waitCodeWindow();
        // The log size is taken before the tap, so the wait below ends on the new mail and not on
        // earlier lines.
        int mailed = kit.server.log.size();
        SignInKit.tap(reset.codeLoginView);
        UILessRegisterActivity byCode = SignInKit.launch(kit, UILessRegisterActivity.class);
        assertTrue(kit.idleUntil(() -> kit.server.log.size() > mailed, AppTestKit.WAIT_MS));
        // Counted before the code is entered; exactly one more refresh request must follow.
        int refreshes = SignInKit.requests(kit, BroadcastActions.ApiEndpoints.RESET_AUTO_LOGIN_PATH);
        int beforeCode = kit.updates.size();
        byCode.codeInput.setText(SignInKit.mailedCode(kit, "bob@example.com"));
        SignInKit.tap(byCode.nextButton);
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 6, beforeCode), AppTestKit.WAIT_MS));
        assertEquals(account.appToken, kit.update(6)[1]);
        assertEquals(account.appToken, SignInKit.currentUser().getAppToken());
        assertEquals(refreshes + 1, SignInKit.requests(kit, BroadcastActions.ApiEndpoints.RESET_AUTO_LOGIN_PATH));

        // a reset the server answers with an invalid login state (app token): the screen has the token refreshed
        kit.server.route(BroadcastActions.ApiEndpoints.LOGIN_PATH, r -> AccountServer.fail(ErrorConstants.ERR_LOGIN_STATE_INVALID, "token_invalid"));
        String expired = SignInKit.currentUser().getAppToken();
        // The reset screen is started directly from the game activity; launch picks up that intent
        // like any other.
        kit.activity().startActivity(new Intent(kit.activity(), UILessResetLoginActivity.class));
        UILessResetLoginActivity again = SignInKit.launch(kit, UILessResetLoginActivity.class);
        SignInKit.tap(again.nextButton);
        again.passwordInput.setText("again777");
        SignInKit.tap(again.nextButton);
        SignInKit.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        // Even though the login is refused, the token changes, and it ends up equal to the
        // server's current token.
        assertTrue(kit.idleUntil(() -> !expired.equals(SignInKit.currentUser().getAppToken()), AppTestKit.WAIT_MS));
        assertEquals(account.appToken, SignInKit.currentUser().getAppToken());
    }

    /** On the code screen the SDK opened: waits for the mailed code, enters it, returns the password screen. */
    private UILessSetPasswordsActivity enterMailedCode(String email) throws Exception {
        int mailed = kit.server.log.size();
        UILessRegisterActivity code = SignInKit.launch(kit, UILessRegisterActivity.class);
        assertTrue(kit.idleUntil(() -> kit.server.log.size() > mailed && SignInKit.mailedCode(kit, email) != null, AppTestKit.WAIT_MS));
        code.codeInput.setText(SignInKit.mailedCode(kit, email));
        SignInKit.tap(code.nextButton);
        return SignInKit.launch(kit, UILessSetPasswordsActivity.class);
    }

    /**
     * Job 8 (uiless, a Vietnamese game): a guest links Facebook from the account screen and gets
     * the account home; linked accounts shows the real-name row, whose form goes to the server
     * and marks the player verified; the Twitter row links a Twitter account; the other row opens more logins, whose back button closes
     * it; more functions opens the network diagnose.
     */
    @Test
    public void uilessAccountHomeAndItsScreensInAVietnameseGame() throws Exception {
        LilithUILess uiless = LilithSDK.getInstance(LilithUILess.class);
        // This test runs with game_vn_dev because its name contains "Vietnam".
        User guest = SignInKit.loginAsUilessGuest(kit);
        // For an unlinked guest, switchOrLinkAccount opens the login screen with its list of link
        // rows, not the account home.
        uiless.switchOrLinkAccount(kit.activity());
        UILessLoginActivity link = SignInKit.launch(kit, UILessLoginActivity.class);
        ListView list = link.findViewById(R.id.lv_abroad_login);
        View facebookRow = list.getAdapter().getView(0, null, list);
        // The first row's tag must be 2, the same key the server uses for the Facebook binding
        // below.
        assertEquals(2, facebookRow.getTag());
        LoginManager.getInstance().signInNextLoginAs(new AccessToken("fb-token", "fb-7", Collections.<String>emptySet()));
        // onItemClick is called directly with row 0, as the list would call it on a tap.
        link.onItemClick(list, facebookRow, 0, 0);
        SignInKit.confirmDialog();
        UILessUserInfoActivity home = SignInKit.launch(kit, UILessUserInfoActivity.class);
        assertEquals("fb-7", AccountRoutes.accounts(kit.server).byUid.get(guest.getAppUid()).bindings.get(2));

        SignInKit.tap(home.accountInfoRow);
        UILessBindInfoActivity info = SignInKit.launch(kit, UILessBindInfoActivity.class);
        // Visible here, unlike the non-Vietnamese config in the password test.
        assertEquals(View.VISIBLE, info.realNameRow.getVisibility());
        SignInKit.tap(info.realNameRow);
        UILessRealNameActivity realName = SignInKit.launch(kit, UILessRealNameActivity.class);
        realName.realNameEdit.setText("Nguyen Van An");
        realName.idNumberEdit.setText("123456789");
        realName.birthDateText.setText("05-03-1990");
        realName.idNumberPlaceEdit.setText("Ha Noi");
        realName.idNumberDateText.setText("01-01-2010");
        SignInKit.tap(realName.nextButton);
        // The form screen finishes after the server answers; settle then removes it and resumes
        // the linked-accounts screen.
        assertTrue(kit.idleUntil(realName::isFinishing, AppTestKit.WAIT_MS));
        SignInKit.settle();
        assertTrue(AccountRoutes.accounts(kit.server).byUid.get(guest.getAppUid()).realName);
        assertEquals(View.VISIBLE, info.realNameStatusText.getVisibility());

        // The back button finishes the linked-accounts screen, and settle resumes the home screen
        // whose list is read next.
        SignInKit.tap(info.backButton);
        SignInKit.settle();
        ListView links = home.findViewById(R.id.lv_abroad_account_info);
        // Rows are built from the adapter; position 2 must carry tag 11, the key the server uses
        // for the Twitter binding.
        View twitterRow = links.getAdapter().getView(2, null, links);
        assertEquals(11, twitterRow.getTag());
        // The next Twitter sign-in returns this id and token.
        TwitterAuthClient.signInNextAs("tw-5", "tw-token");
        home.onItemClick(links, twitterRow, 2, 0);
        assertTrue(kit.idleUntil(() -> "tw-5".equals(AccountRoutes.accounts(kit.server).byUid.get(guest.getAppUid()).bindings.get(11)), AppTestKit.WAIT_MS));
        SignInKit.settle();
        // Position 3 must carry tag 100; clicking it opens the more-logins screen.
        View otherRow = links.getAdapter().getView(3, null, links);
        assertEquals(100, otherRow.getTag());
        home.onItemClick(links, otherRow, 3, 0);
        UILessMoreLoginActivity moreLogins = SignInKit.launch(kit, UILessMoreLoginActivity.class);
        ArrayList<View> back = new ArrayList<>();
        // The back button is found by its content description, which is the return string.
        moreLogins.getWindow().getDecorView().findViewsWithText(back,
                moreLogins.getString(R.string.lilith_sdk_abroad_common_return), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        SignInKit.tap(back.get(0));
        // The back tap finishes the more-logins screen straight away, with no wait.
        assertTrue(moreLogins.isFinishing());

        SignInKit.settle();
        SignInKit.tap(home.otherAccountRow);
        UILessMoreFunctionActivity more = SignInKit.launch(kit, UILessMoreFunctionActivity.class);
        SignInKit.tap(more.networkDiagnoseEntry);
        // launch fails unless the diagnose screen is started.
        SignInKit.launch(kit, NetworkDiagnoseActivity.class);
    }

    /** A maintenance notice without a link, answered to a login, shows no link button. */
    @Test
    public void maintenanceNoticeWithoutLinkHasNoButton() throws Exception {
        AccountRoutes.accounts(kit.server).maintenance = "Back at 10:00";
        LilithSDK.getInstance().proxy.startSwitchAccount(kit.activity());
        LoginActivity chooser = SignInKit.launch(kit, LoginActivity.class);
        SignInKit.tap(SignInKit.checkBox(chooser));
        SignInKit.tap(SignInKit.button(chooser, LoginType.TYPE_QUICK_LOGIN));
        // The notice is a CommonDialog, and the wait also requires it to be showing.
        assertTrue(kit.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog
                && ShadowDialog.getLatestDialog().isShowing(), AppTestKit.WAIT_MS));
        CommonDialog notice = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("Back at 10:00", notice.contentView.getText().toString());
        // With no link in the notice, the left button is gone.
        assertEquals(View.GONE, notice.leftButton.getVisibility());
        // The maintenance answer stops the login, so no code 3 update arrives.
        assertFalse(kit.hasUpdate(3));
    }
}
