/*
 * Drives the SDK's screens under Robolectric the way a player would. launch takes the intents the
 * code started and builds each activity, keeping them on the static SCREENS deque with the front
 * screen last. settle tears down finished screens and passes their results to the screen below.
 * tap and waitCodeWindow move the main looper's clock so time guards let input through. The
 * pattern the tests depend on: record kit.updates.size() before an action, then wait with
 * hasUpdateAfter from that index so older updates cannot satisfy the wait. The remaining helpers
 * read the account server's requests and log.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotra.sdk.abroad.activity.LoginActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in steps as a player takes them, on an {@link AppTestKit} whose config is initialised.
 * For tests of other parts that need a logged-in player: {@link #loginAsGuest(AppTestKit)}.
 */
public final class SignInKit {

    private SignInKit() {
    }

    /**
     * The game calls the UI variant's startLogin (the started SDK's proxy) with no saved account;
     * the player taps the guest button on the chooser. Returns the logged-in user (observer code 3 has arrived).
     */
    public static User loginAsGuest(AppTestKit kit) throws Exception {
        // Taken before startLogin so that a code 3 already in the list, from an earlier login,
        // cannot end the wait.
        int before = kit.updates.size();
        LilithSDK.getInstance().proxy.startLogin(kit.activity());
        LoginActivity chooser = launch(kit, LoginActivity.class);
        // The first child of the protocol widget is tapped before the guest button, the same order
        // every guest login in these tests uses.
        tap(checkBox(chooser));
        tap(button(chooser, LoginType.TYPE_QUICK_LOGIN));
        // The failure message lists events, request paths and the server log so a stuck login can
        // be traced from the output alone.
        assertTrue("no login result; events: " + kit.events + " requests " + paths(kit) + " log " + kit.server.log, kit.idleUntil(() -> hasUpdateAfter(kit, 3, before), AppTestKit.WAIT_MS));
        User user = currentUser();
        assertNotNull(user);
        return user;
    }

    /**
     * The uiless game calls startLogin with no saved account; the player agrees to the terms and a
     * guest account is made. Returns the logged-in user.
     */
    public static User loginAsUilessGuest(AppTestKit kit) throws Exception {
        int before = kit.updates.size();
        // The uiless variant is fetched by class and called directly, not through the proxy used
        // by the UI variant.
        LilithSDK.getInstance(com.galnotra.sdk.special.uiless.LilithUILess.class).startLogin(kit.activity());
        com.galnotra.sdk.abroad.activity.ProtocolV2Activity terms = launch(kit, com.galnotra.sdk.abroad.activity.ProtocolV2Activity.class);
        tap(terms.btnGroup2Confirm);
        // Confirming finishes the terms screen; settle removes it and resumes the screen below
        // before the wait starts.
        settle();
        assertTrue("no login result; events: " + kit.events, kit.idleUntil(() -> hasUpdateAfter(kit, 3, before), AppTestKit.WAIT_MS));
        return currentUser();
    }

    /**
     * Call before {@link AppTestKit#start()}: the SDK runtime of an earlier test in this JVM
     * (whose app process is gone) is dropped, so the bound service creates this app's own, as in
     * a new process of a new install.
     */
    public static void newProcess() {
        // A null instance lets the bound service build a fresh runtime instead of reusing the one
        // left from an earlier test.
        SdkRuntime.instance = null;
        // and a new install: no Facebook session on the device
        com.facebook.login.LoginManager.getInstance().logOut();
    }

    /** The SDK screens launched by this kit, the one in front last. */
    private static final java.util.Deque<ActivityController<? extends Activity>> SCREENS = new java.util.ArrayDeque<>();
    /**
     * The kit that owns SCREENS. launch clears the deque when another kit arrives, dropping the
     * controllers of an earlier test without pausing or destroying them.
     */
    private static AppTestKit screensKit;

    /**
     * Waits for the code to start an activity of this class, then builds and resumes it as Android
     * does: the screen in front is paused first, finished screens go away and the one below comes
     * back. Screens started on the way (e.g. the auto-login screen) are run as well.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(AppTestKit kit, Class<T> cls) throws Exception {
        // Compared by identity, so a new kit from AppTestKit.start() always starts with an empty
        // deque.
        if (screensKit != kit) {
            SCREENS.clear();
            screensKit = kit;
        }
        // A one-element array, because the lambda below can only capture effectively final locals
        // yet has to hand the screen back.
        final Activity[] found = new Activity[1];
        assertTrue("no " + cls.getSimpleName() + " started; events: " + kit.events, kit.idleUntil(() -> {
            // Settling on every poll removes screens finished since the last poll and resumes the
            // one below before the next intent is built.
            settle();
            // Robolectric removes the intent it returns. An implicit intent with no component is
            // therefore consumed and skipped, and a test that wants to read one must do so before
            // calling launch.
            Intent next = shadowOf(kit.app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return false;
            }
            // Pausing the front screen before the new one is set up matches Android's order, where
            // the old activity pauses before the next one resumes.
            ActivityController<? extends Activity> top = SCREENS.peekLast();
            if (top != null) {
                top.pause();
            }
            try {
                Class<? extends Activity> started = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(started, next).setup();
                SCREENS.addLast(screen);
                // A screen of another class is still built and stays on the deque, so screens
                // started on the way run their lifecycle. The wait ends only once an instance of
                // cls has been built.
                if (cls.isInstance(screen.get())) {
                    found[0] = screen.get();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            return found[0] != null;
        }, AppTestKit.WAIT_MS));
        // Runs what the new screen posted while it resumed, so its views are ready when the caller
        // touches them.
        kit.idle();
        // found[0] is set only after isInstance, so the cast holds.
        return (T) found[0];
    }

    /**
     * Finished screens go away, each handing its result to the screen below when that one started
     * it for a result; the screen now in front is resumed.
     */
    public static void settle() {
        // Tracks whether anything was removed, so a screen that is already in front is not resumed
        // a second time.
        boolean removed = false;
        // Loops because finishing can cascade: several finished screens on top are removed in
        // turn, each handing its result to the one below.
        while (!SCREENS.isEmpty() && SCREENS.peekLast().get().isFinishing()) {
            ActivityController<? extends Activity> child = SCREENS.removeLast();
            Activity done = child.get();
            if (!SCREENS.isEmpty()) {
                try {
                    // The child's own start intent identifies the request. Robolectric throws when
                    // the screen below never started it for a result, and that case is caught
                    // below.
                    shadowOf(SCREENS.peekLast().get()).receiveResult(done.getIntent(),
                            shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code: no result to hand back
                }
            }
            // The full teardown runs in lifecycle order, so the finished screen's onDestroy work
            // happens here.
            child.pause().stop().destroy();
            removed = true;
        }
        if (removed && !SCREENS.isEmpty()) {
            // Only the new front screen is resumed, and only when something was removed.
            SCREENS.peekLast().resume();
        }
    }

    /**
     * Each update is an Object[] whose element 0 is the code, boxed as an Integer. For example,
     * with index 2 and codes [3, 5, 3], only positions 2 onward are checked, so the 3 at position
     * 0 does not count but the one at position 2 does.
     */
    public static boolean hasUpdateAfter(AppTestKit kit, int code, int index) {
        for (int i = index; i < kit.updates.size(); i++) {
            if ((Integer) kit.updates.get(i)[0] == code) {
                return true;
            }
        }
        return false;
    }

    public static User currentUser() {
        // Manager index 0 is cast to UserManager; the result is null when no one is logged in.
        return ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
    }

    /** The chooser's button of this login type, or null. */
    public static View button(LoginActivity chooser, LoginType type) {
        // findViewWithTag matches by equals, so each chooser button is expected to carry its
        // LoginType as its tag.
        return chooser.loginBtnGroup.findViewWithTag(type);
    }

    public static View checkBox(LoginActivity chooser) {
        // The checkbox is taken to be the first child of the protocol widget, which must be a
        // ViewGroup or the cast throws.
        return ((ViewGroup) chooser.protocolWidget).getChildAt(0);
    }

    /** Taps the view as a player does: a second apart, so the SDK's double-tap guard lets it through. */
    public static void tap(View view) {
        assertNotNull(view);
        // The clock moves one second before the click so a double-tap guard timed from the
        // previous tap has expired.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        view.performClick();
        // Runs what the click posted, such as starting an activity or sending a request, before
        // the caller looks for its effects.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static void type(TextView view, String text) {
        view.setText(text);
    }

    /** Whether a toast with this text has been shown. */
    public static boolean toastShown(String text) {
        return ShadowToast.showedToast(text);
    }

    static java.util.List<String> paths(AppTestKit kit) {
        java.util.List<String> paths = new java.util.ArrayList<>();
        // Paths are kept in the order the server received them and are used only in failure
        // messages.
        for (com.galnotra.sdk.server.AccountServer.Request r : kit.server.requests) {
            paths.add(r.path);
        }
        return paths;
    }

    /** The requests the stand-in server got on this path. */
    public static int requests(AppTestKit kit, String path) {
        int n = 0;
        for (com.galnotra.sdk.server.AccountServer.Request r : kit.server.requests) {
            // The path must match exactly; the count includes every request since the server
            // started, so callers compare before and after values.
            if (r.path.equals(path)) {
                n++;
            }
        }
        return n;
    }

    /** Lets the SDK's code-resend window pass, as a player waits before asking for a new code. */
    public static void waitCodeWindow() {
        // Negative remaining time is clamped to 0, and one extra second is added. For example,
        // 30000 ms remaining moves the looper by 31 s, and an expired window moves it by 1 s.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(
                java.time.Duration.ofMillis(Math.max(0, RequestThrottle.getInstance().getRemainingMillis()) + 1000));
    }

    /** The verification code the stand-in server last "mailed" to this address (from its log). */
    public static String mailedCode(AppTestKit kit, String email) {
        String prefix = "verification code for " + email + ": ";
        String code = null;
        // The whole log is scanned and the last matching line wins, so after a resend this returns
        // the newer code; it returns null when nothing was mailed to that address.
        for (String line : kit.server.log) {
            if (line.startsWith(prefix)) {
                code = line.substring(prefix.length());
            }
        }
        return code;
    }

    /** Taps the positive button of the alert dialog on screen. */
    public static void confirmDialog() {
        // Idling first lets a dialog that was posted but not yet shown become the latest one.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }
}
