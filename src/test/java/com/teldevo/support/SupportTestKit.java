package com.teldevo.support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import altenor.obfuscated.api.WebApiClient;
import altenor.obfuscated.core.Sdk;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.session.ChatSession;
import altenor.obfuscated.storage.DatabaseHelper;
import altenor.obfuscated.storage.EventStore;
import altenor.server.SupportServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Starts the support kit for one test against a fresh stand-in server. Robolectric gives every
 * test a new Application, while the kit keeps its singletons in statics for the life of the
 * process; so they are cleared first and Support.init runs again, as on a fresh app start.
 */
public final class SupportTestKit {
    public static SupportServer server;

    private SupportTestKit() {
    }

    public static SupportServer start() throws Exception {
        reset();
        server = SupportServer.start();
        WebApiClient.baseUrl = server.baseUrl();
        Support.init(RuntimeEnvironment.getApplication(), "test-token", "test-sign-key", "test-app");
        return server;
    }

    /**
     * Clears the kit's statics, as on a fresh app start, for a caller that runs Support.init itself.
     */
    public static void reset() throws Exception {
        Object session = get(ChatSession.class, "instance");
        if (session != null) {
            ChatSession.deactivate();
        }
        Object helper = get(DatabaseHelper.class, "instance");
        if (helper != null) {
            ((DatabaseHelper) helper).close();
        }
        set(Support.class, "context", null);
        set(AppCache.class, "instance", null);
        set(WebApiClient.class, "instance", null);
        set(WebApiClient.class, "webApiBase", null);
        set(ChatSession.class, "instance", null);
        set(DatabaseHelper.class, "instance", null);
        set(Sdk.class, "storeListener", null);
        ((List<?>) get(Sdk.class, "messageListeners")).clear();
        ((List<?>) get(EventStore.class, "listeners")).clear();
        Support.userId = null;
        Support.appUid = null;
        Support.isNewInfo = false;
        Sdk.userInfo = null;
        Sdk.contactEmail = null;
        Sdk.enabled = false;
        Sdk.getConfig().locale = Locale.US;
    }

    public static void stop() {
        ChatSession.deactivate();
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; false after timeoutMs.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
