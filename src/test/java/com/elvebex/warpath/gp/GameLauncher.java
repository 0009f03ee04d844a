/*
 * Runs the app for a set time and prints what happens; it asserts nothing. run starts the kit,
 * makes the two script calls, then alternates kit.drive with show until the deadline, and closes
 * the kit even if a step throws. After the start, show is the only output path. It prints new SDK
 * events by index and the chat events it takes. It then prints a one-line summary of the top
 * screen, its latest dialog and toast, but only when that line differs from the previous one.
 */
package com.elvebex.warpath.gp;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elvebex.warpath.gp.scripts.ChatScripts;
import com.galnotra.sdk.AppTestKit;
import com.galnotra.sdk.LilithSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the game app under Robolectric (README "Start"), doing Android's part only:
 * <pre>
 * mvn -q test -Dtest=GameLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dgame.env=ENV] [-Dgame.chatEnv=ENV] [-Dgame.seconds=N]
 * </pre>
 * It starts the account and chat stand-in servers, launches the launcher activity through its lifecycle
 * (the Application has bound the SDK's service), makes the game script's first call
 * ({@code LilithSDK.initSDKConfig(game.env)}, then the chat's init through the native layer), then for game.seconds creates each activity the
 * code starts, hands back activity results and idles the loopers, printing what the app shows
 * (screens, texts, dialogs, toasts) and what the SDK reports (observer callbacks, broadcasts,
 * the init result). Not a test: surefire's default names leave it out of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    /**
     * Index of the next kit.events entry to print. Entries are only appended, so everything before
     * this index has already been printed.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        String env = System.getProperty("game.env", "game_abroad_dev");
        // Long.getLong returns 10 when the property is absent or not a number.
        long seconds = Long.getLong("game.seconds", 10L);
        AppTestKit kit = AppTestKit.start();
        try {
            System.out.println("[app] server " + kit.server.getOrigin() + ", launcher " + kit.activity().getClass().getName()
                    + ", SDK service " + LilithSDK.getInstance().getRemoteService());
            show(kit);
            System.out.println("[game] LilithSDK.initSDKConfig(\"" + env + "\")");
            LilithSDK.getInstance().initSDKConfig(env, kit.initCallback);
            String chatEnv = System.getProperty("game.chatEnv", "chat_local_dev");
            System.out.println("[game] ChatScripts.init(\"" + chatEnv + "\", \"en_US\")");
            ChatScripts.init(chatEnv, "en_US");
            // Wall-clock deadline; for example, 10 seconds gives now plus 10000 ms.
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                // Each pass stops after 300 ms of quiet. It never runs past the deadline, because
                // the remaining time is passed as its maximum.
                kit.drive(300, end - System.currentTimeMillis());
                show(kit);
            }
            System.out.println("[app] server saw " + kit.server.requests.size() + " requests; server log " + kit.server.log
                    + "; chat server saw " + kit.chatServer.requests.size() + " requests");
        } finally {
            kit.close();
        }
    }

    private void show(AppTestKit kit) {
        for (; printed < kit.events.size(); printed++) {
            System.out.println("[sdk] " + kit.events.get(printed));
        }
        for (String event : ChatScripts.takeEvents()) {
            System.out.println("[chat] " + event);
        }
        // The last entry of kit.screens is the screen on top: launchStarted appends screens and
        // returnResults removes finished ones.
        Activity top = kit.screens.get(kit.screens.size() - 1).get();
        StringBuilder texts = new StringBuilder();
        collect(top.getWindow().getDecorView(), texts);
        String line = "[app] " + top.getClass().getSimpleName() + " shows:" + texts;
        // Only the newest dialog is checked, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder dialogTexts = new StringBuilder();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            line += " | dialog:" + dialogTexts;
        }
        // The latest toast stays in the summary for as long as no newer toast appears; the
        // lastShown check keeps it from being printed again on every pass.
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            line += " | toast: " + ShadowToast.getTextOfLatestToast();
        }
        // Printing only changes keeps an unchanged screen from filling the output on each loop
        // pass.
        if (!line.equals(lastShown)) {
            System.out.println(line);
            lastShown = line;
        }
    }

    /**
     * Null until the first show, so the first summary always prints.
     */
    private String lastShown;

    /**
     * Walks the view tree depth-first in child order. A view that is not VISIBLE hides its whole
     * subtree, and each non-empty text is appended as " [text]".
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents are collected as
        // well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
