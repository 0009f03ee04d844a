/*
 * Lazily builds one OkHttpClient with a 15 s connect timeout and 30 s read and write timeouts, and
 * hands the same instance to every caller; getClient is an alias.
 */
package sh.lilith.lilithchat.lib.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** The chat's one shared OkHttp client. */
public class HttpClientProvider {
    private static volatile OkHttpClient client;

    public static OkHttpClient getInstance() {
        // Double-checked locking: the volatile field makes a fully built client visible to threads
        // that skip the lock.
        if (client == null) {
            synchronized (HttpClientProvider.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }

    public static OkHttpClient getClient() {
        return getInstance();
    }
}
