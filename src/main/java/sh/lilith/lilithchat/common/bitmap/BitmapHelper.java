/*
 * Sets up a shared worker pool on first use and queues a setup task on it. The task picks an image
 * cache directory, builds the disk cache under the lock and then builds a memory cache sized from
 * the device's memory class. getMemoryCache returns null until that task has finished. Threads
 * waiting on lock are woken as soon as diskCache is assigned, before the memory cache exists.
 */
package sh.lilith.lilithchat.common.bitmap;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sh.lilith.lilithchat.lib.disk.DiskCache;
import sh.lilith.lilithchat.lib.image.cache.ImageCache;
import sh.lilith.lilithchat.lib.concurrent.NamedThreadFactory;
import sh.lilith.lilithchat.lib.log.Logger;

public class BitmapHelper {
    private static ImageCache memoryCache;

    /**
     * Public monitor that other threads can wait on; the setup task calls notifyAll right after
     * assigning diskCache.
     */
    public static final Object lock = new Object();

    private static DiskCache diskCache;
    private static ExecutorService executor;

    public static void init(final Context context) {
        // Only the first init creates the pool. Later calls reuse it but still queue another setup
        // task, which replaces both caches.
        if (executor == null) {
            executor = new ThreadPoolExecutor(1, 3, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory(1, "lilith-bitmaphelper-pool"));
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File dir = context.getExternalFilesDir(null);
                String path;
                // External app storage is used only when its directory exists and the storage
                // state is MEDIA_MOUNTED; otherwise the internal files directory is used.
                if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    path = dir.getAbsolutePath() + "/cache/image";
                } else {
                    dir = context.getFilesDir();
                    path = dir.getAbsolutePath() + "/cache/image";
                }
                File file = new File(path);
                file.mkdirs();

                synchronized (lock) {
                    // Size limit is 300 * 1024 * 1024 = 314,572,800 bytes.
                    diskCache = new DiskCache(file, 300 * 1024 * 1024);
                    lock.notifyAll();
                }


                Logger.log(">>>>> DiskCacheWrapper created!");


                ActivityManager am = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);


                int memoryClass = am.getMemoryClass();
                // Uses 30% of the memory class in bytes, e.g. 256 MB gives 268,435,456 * 0.3 ≈
                // 80,530,636 bytes.
                int cacheSize = (int) (1024 * 1024 * memoryClass * 0.3f);
                memoryCache = new ImageCache(executor, diskCache, cacheSize);
            }
        });
    }

    /**
     * Stays null until the setup task queued by init has run.
     */
    public static ImageCache getMemoryCache() {
        return memoryCache;
    }

}
