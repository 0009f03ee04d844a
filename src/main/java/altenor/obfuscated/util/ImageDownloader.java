/*
 * Fetches remote images over HTTP on a two-thread pool and keeps the last 20 in an in-memory LRU
 * cache keyed by URL. Callbacks for downloads are posted to the main thread. A cache hit, though,
 * calls back at once on the caller's thread. The single shared instance comes from getInstance.
 */
package altenor.obfuscated.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads remote chat images, keeps recent ones in memory and reports on the main thread.
 */
public class ImageDownloader {

    public interface ImageCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure();
    }

    private static ImageDownloader instance;
    /**
     * LruCache counts entries by default, so this holds 20 bitmaps whatever their size.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(20);
    /**
     * At most two downloads run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
        }
        return instance;
    }

    public void load(Context context, final String url, final ImageCallback callback) {
        // LruCache rejects null keys, so a null URL skips the lookup and goes straight to a
        // download that fails.
        Bitmap cached = url == null ? null : cache.get(url);
        if (cached != null) {
            // A hit completes synchronously on the calling thread, not through the main handler.
            callback.onSuccess(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap != null) {
                    // Only successful downloads are cached, so a failed URL is tried again on the
                    // next load.
                    cache.put(url, bitmap);
                }
                // The result is posted to the main looper, so the callback may touch views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            callback.onSuccess(bitmap);
                        } else {
                            callback.onFailure();
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            // Any failure, including a malformed or null URL, lands in the catch and returns null.
            // Every path returns null except an HTTP 200 response that decodes.
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            Logger.e("image download failed: " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
