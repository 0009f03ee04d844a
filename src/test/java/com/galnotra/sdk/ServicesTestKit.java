/*
 * Helpers shared by the SDK services' tests. They reset the log library's static singletons by
 * reflection, poll a condition while driving Robolectric's main looper, read a file the log
 * producer wrote into the app's files directory, build a web view that records the URLs loaded
 * into it, and search the account server's log. The class keeps no state of its own: everything
 * lives in the kit, the server or the lists the caller passes in.
 */
package com.galnotra.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.android.volley.RequestQueue;

import com.galnotra.sdk.logalihelper.AliLogProducerFactory;
import com.galnotra.sdk.logalihelper.AliLogerDiagnoseManager;
import com.galnotra.sdk.logalihelper.VolleyHttpHelper;
import com.galnotra.sdk.logalihelper.helper.LogConfigSettingHelper;
import com.galnotra.sdk.logalihelper.loggercenter.AliLogerLocalParmsCenter;
import com.galnotra.sdk.server.AccountServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Steps shared by the services' tests (reporting, logs, pages, sharing, captcha, diagnose). */
final class ServicesTestKit {

    private ServicesTestKit() {
    }

    /**
     * Call before {@link AppTestKit#start()}: the log library's singletons of an earlier test in
     * this JVM (its clients, retry counts, cached fields and listener) are dropped, as in a new
     * process.
     */
    static void newLogProcess() throws Exception {
        clear(AliLogerLocalParmsCenter.class, "sInstance", "logCPLogClient", "logClientExpedited", "logInteriorErrorLogClient", "appUid", "appToken");
        clear(AliLogProducerFactory.class, "instance", "processListener");
        clear(LogConfigSettingHelper.class, "instance");
        clear(AliLogerDiagnoseManager.class, "instance");
        // The old queue is read through the current instance, so this has to happen before
        // "instance" is cleared; stop() ends the Volley dispatcher threads of that queue.
        Field queue = VolleyHttpHelper.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        RequestQueue old = (RequestQueue) queue.get(VolleyHttpHelper.getInstance());
        if (old != null) {
            old.stop();
        }
        clear(VolleyHttpHelper.class, "instance");
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            // getDeclaredField throws NoSuchFieldException when a name no longer exists, which
            // fails the test; set(null, null) only works on static fields.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Waits for the condition while the main looper's clock goes on with the real one, so work the
     * code posts with a delay (the report center's start, the install log) runs too.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The limit is twice the kit's wait. Each round moves the looper clock 50 ms and then
        // sleeps 20 ms of real time, and the condition is checked only after the looper has run.
        long until = System.currentTimeMillis() + 2 * AppTestKit.WAIT_MS;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** What the log producer kept in one of the app's files (one JSON line per log), or "". */
    static String kept(AppTestKit kit, String file) {
        File f = new File(kit.app.getFilesDir(), file);
        try {
            // A missing file reads as "", and a read failure becomes an AssertionError so callers
            // need not declare IOException.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A page's web view: what the SDK loads into it (its answers) is kept. */
    static WebView page(Activity activity, List<String> loaded) {
        return new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                // Only the one-argument loadUrl is recorded, in call order and before the real
                // load.
                loaded.add(url);
                super.loadUrl(url);
            }
        };
    }

    /**
     * True when any server log line contains the text anywhere in it.
     */
    static boolean logged(AccountServer server, String text) {
        return server.log.stream().anyMatch(l -> l.contains(text));
    }
}
