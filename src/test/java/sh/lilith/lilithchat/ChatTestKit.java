package sh.lilith.lilithchat;

import android.content.Context;

import java.lang.reflect.Field;

import sh.lilith.lilithchat.sdk.EnvConfigManager;

/** Steps shared by the chat's tests from the program's start. */
public final class ChatTestKit {

    private ChatTestKit() {
    }

    /**
     * Call before the game's ChatScripts.init: as in a new app process, the env loader (once per
     * process) and its retry count start again, and nothing it cached is kept.
     */
    public static void newEnvProcess(Context app) throws Exception {
        Field instance = EnvConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field retries = EnvConfigManager.class.getDeclaredField("retryCount");
        retries.setAccessible(true);
        retries.setInt(null, 0);
        app.getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE).edit().clear().commit();
    }
}
