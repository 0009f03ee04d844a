package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galnotra.sdk.abroad.activity.AbroadAutoLoginActivity;
import com.galnotra.sdk.abroad.activity.LoginActivity;
import com.galnotra.sdk.abroad.activity.RegisterActivity;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.special.uiless.LilithUILess;
import com.galnotra.sdk.special.uiless.UILessLoginActivity;
import com.galnotra.sdk.special.uiless.UILessRegisterActivity;
import com.galnotra.sdk.special.uiless.UILessSetPasswordsActivity;
import com.galnotra.sdk.server.AccountRoutes;

import java.util.ArrayList;
import java.util.List;
import com.galnotra.sdk.base.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The sign-in jobs, each run from the game's start as the game calls the SDK. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private AppTestKit kit;
    private LilithSDK sdk;

    @Before
    public void startApp() throws Exception {
        sdk = LilithSDK.sharedInstance;
        SignInKit.newProcess();
        kit = AppTestKit.start();
        assertTrue(kit.initConfig("game_abroad_dev"));
    }

    @After
    public void closeApp() {
        kit.close();
        LilithSDK.sharedInstance = sdk;
    }

    /** Job 1: startLogin logs the saved account in again; the game's observer gets uid and token. */
    @Test
    public void autoLoginLogsTheSavedAccountInAgain() throws Exception {
        User guest = SignInKit.loginAsGuest(kit);
        assertNotNull(((AccountSQLiteHelper) SdkRuntime.getInstance().getDbHelper(0)).getAccount(guest.getAppUid()));

        int before = kit.updates.size();
        LilithSDK.getInstance().startLogin(kit.activity());
        SignInKit.launch(kit, AbroadAutoLoginActivity.class);
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 3, before), AppTestKit.WAIT_MS));
        Object[] result = kit.update(3);
        assertEquals(guest.getAppUid(), result[0]);
        assertEquals(guest.getAppToken(), result[1]);
        System.out.println(kit.events);
        System.out.println(kit.server.log);
    }

    /**
     * Job 2: the chooser shows one button per enabled strategy; the guest button creates a guest;
     * account login with a wrong password shows the server's error, the right one switches to it.
     */
    @Test
    public void chooserLogsInAsGuestAndSwitchesToAnAccount() throws Exception {
        AccountRoutes.Account saved = AccountRoutes.addAccount(kit.server, "player_one", PasswordEncoder.encode("secret1PassHandler"));
        LilithSDK.getInstance().startSwitchAccount(kit.activity());
        LoginActivity chooser = SignInKit.launch(kit, LoginActivity.class);
        List<Object> buttons = new ArrayList<>();
        for (int i = 0; i < chooser.loginBtnGroup.getChildCount(); i++) {
            buttons.add(chooser.loginBtnGroup.getChildAt(i).getTag());
        }
        List<Object> enabled = new ArrayList<>();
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
        long guestUid = (Long) kit.update(3)[0];
        assertTrue(AccountRoutes.accounts(kit.server).byUid.containsKey(guestUid));

        SignInKit.tap(chooser.loginButton);
        RegisterActivity account = SignInKit.launch(kit, RegisterActivity.class);
        account.accountEdit.setText("player_one");
        account.passwordEdit.setText("wrong12");
        SignInKit.tap(account.loginButton);
        String refused = account.getString(R.string.lilith_sdk_server_msg_pass_wrong);
        assertTrue(ShadowToast.getTextOfLatestToast(), kit.idleUntil(() -> SignInKit.toastShown(refused), AppTestKit.WAIT_MS));

        int beforeSwitch = kit.updates.size();
        account.passwordEdit.setText("secret1");
        SignInKit.tap(account.loginButton);
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 3, beforeSwitch), AppTestKit.WAIT_MS));
        assertEquals(saved.appUid, kit.update(3)[0]);
        assertEquals(LoginType.TYPE_LILITH_LOGIN, kit.update(3)[2]);
    }

    /**
     * Job 3: in the uiless screens a new e-mail gets a mailed code, the code entered and a
     * password set create the account; later the code alone logs it in. A malformed e-mail or
     * code is refused before any request.
     */
    @Test
    public void uilessRegisterByMailedCodeThenCodeLogin() throws Exception {
        LilithUILess uiless = LilithSDK.getInstance(LilithUILess.class);
        SignInKit.waitCodeWindow();
        uiless.startSwitchAccount(kit.activity());
        UILessLoginActivity login = SignInKit.launch(kit, UILessLoginActivity.class);
        login.emailEdit.setText("not-an-address");
        SignInKit.tap(login.nextButton);
        assertTrue(SignInKit.toastShown(login.getString(R.string.lilith_sdk_input_email_number_error)));
        assertEquals(0, SignInKit.requests(kit, BroadcastActions.ApiEndpoints.CHECK_ACCOUNT_PATH));

        login.emailEdit.setText("ann@example.com");
        SignInKit.tap(login.nextButton);
        UILessRegisterActivity code = SignInKit.launch(kit, UILessRegisterActivity.class);
        assertTrue(kit.idleUntil(() -> SignInKit.mailedCode(kit, "ann@example.com") != null, AppTestKit.WAIT_MS));
        code.codeInput.setText("12ab");
        SignInKit.tap(code.nextButton);
        assertTrue(SignInKit.toastShown(code.getString(R.string.lilith_sdk_input_captcha_number_error)));
        assertEquals(0, SignInKit.requests(kit, BroadcastActions.ApiEndpoints.LILITH_VERIFY_CODE_PATH));

        code.codeInput.setText(SignInKit.mailedCode(kit, "ann@example.com"));
        SignInKit.tap(code.nextButton);
        UILessSetPasswordsActivity setPass = SignInKit.launch(kit, UILessSetPasswordsActivity.class);
        int before = kit.updates.size();
        setPass.passwordInput.setText("abc12345");
        SignInKit.tap(setPass.sendButton);
        assertTrue(kit.events.toString(), kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 6, before), AppTestKit.WAIT_MS));
        AccountRoutes.Account ann = null;
        for (AccountRoutes.Account a : AccountRoutes.accounts(kit.server).byUid.values()) {
            if ("ann@example.com".equals(a.name)) {
                ann = a;
            }
        }
        assertNotNull(ann);
        assertEquals(PasswordEncoder.encode("abc12345PassHandler"), ann.pass);
        assertEquals(ann.appUid, kit.update(6)[0]);

        SignInKit.waitCodeWindow();
        uiless.startSwitchAccount(kit.activity());
        UILessLoginActivity again = SignInKit.launch(kit, UILessLoginActivity.class);
        again.emailEdit.setText("ann@example.com");
        SignInKit.tap(again.nextButton);
        assertTrue(kit.idleUntil(() -> again.switchAccountDialog != null && again.switchAccountDialog.isShowing(), AppTestKit.WAIT_MS));
        SignInKit.confirmDialog();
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
}
