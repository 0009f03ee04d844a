// Stand-in for Glide (com.bumptech.glide.Glide, an AAR): files are downloaded into the app's disk cache
// directory (image_manager_disk_cache), keyed by the URL; the memory cache is a map.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Glide {
    private static volatile Glide glide;
    final File diskCacheDir;
    final Map<String, File> memoryCache = new ConcurrentHashMap<>();
    final ExecutorService sourceExecutor = Executors.newCachedThreadPool();

    private Glide(Context context) {
        diskCacheDir = new File(context.getCacheDir(), "image_manager_disk_cache");
    }

    public static Glide get(Context context) {
        if (glide == null) {
            synchronized (Glide.class) {
                if (glide == null) {
                    glide = new Glide(context.getApplicationContext());
                }
            }
        }
        return glide;
    }

    public static RequestManager with(Activity activity) {
        return new RequestManager(get(activity));
    }

    /**
     * Glide requires the main thread for clearMemory and a background thread for clearDiskCache;
     * this stub checks neither.
     */
    public void clearMemory() {
        memoryCache.clear();
    }

    public void clearDiskCache() {
        File[] files = diskCacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
