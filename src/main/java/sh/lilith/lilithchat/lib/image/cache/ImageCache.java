/*
 * Loads bitmaps into ImageViews through two cache levels: an in-memory LruCache of decoded entries
 * and a DiskCache of encoded bytes. displayWithExpiry serves memory hits at once; otherwise it
 * shows the placeholder and posts loadInto to the main thread. loadInto queues a ViewRequest per
 * key in pendingRequests, and only the first request for a key starts an executor task. That task
 * runs fetchBitmap, which tries disk, then downloads or copies the source into disk and decodes
 * again, and posts the result back through mainHandler. viewKeys records which key each view last
 * asked for, so results for a view that has since been reused are dropped.
 */
package sh.lilith.lilithchat.lib.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.Pair;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.lib.disk.DiskCache;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.DownloadHelper;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.lib.util.KeyUtils;

public class ImageCache
{
    /**
     * Runs disk writes, cache removals and the fetch-and-decode tasks started by loadInto.
     */
    ExecutorService executor;

    /**
     * Disk entries are keyed by the hash of the URL alone, while memory keys may also include the
     * decode size.
     */
    DiskCache diskCache;
    /**
     * Keys are hashed strings. Capacity is in bytes because sizeOf returns the bitmap's byte size.
     */
    LruCache<String, CacheEntry> memoryCache;

    /**
     * Passed to DownloadHelper.download for http URLs.
     */
    private int timeoutMillis;
    private int jpegQuality;
    /**
     * Expiry used by put and display; the *WithExpiry variants take their own value.
     */
    private int defaultExpirySeconds;

    /**
     * Bound to the main looper; deliver posts results through it so views are touched on the UI
     * thread.
     */
    private Handler mainHandler;

    /**
     * Maps view.hashCode() to the key most recently requested for that view; deliver only sets a
     * bitmap when this still matches.
     */
    private final Map<Integer, String> viewKeys;
    /**
     * Views waiting on each key; a list that already holds one entry means a load task is in
     * flight.
     */
    private final Map<String, List<ViewRequest>> pendingRequests;
    private final Map<String, List<Object>> waitingTasks;

    public ImageCache(ExecutorService executor, DiskCache diskCache, int memoryLimitBytes, int jpegQuality, int defaultExpirySeconds, int timeoutSeconds) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.viewKeys = new HashMap<Integer, String>(256);
        this.pendingRequests = new HashMap<String, List<ViewRequest>>();
        this.waitingTasks = new HashMap<String, List<Object>>();

        // Out-of-range quality is clamped: 0 or less becomes 30, 150 becomes 100, and 75 is kept.
        if (jpegQuality <= 0)
            this.jpegQuality = 30;
        else if (jpegQuality > 100)
            this.jpegQuality = 100;
        else
        this.jpegQuality = jpegQuality;
        this.defaultExpirySeconds = defaultExpirySeconds;
        // Seconds to milliseconds, e.g. the default of 1 gives 1000 ms.
        this.timeoutMillis = timeoutSeconds * 1000;

        // The value is only logged, not changed.
        if (this.defaultExpirySeconds < 60) {
            Logger.warn("Default cache time less than 60 seconds: " + this.defaultExpirySeconds + "s");
        }

        this.executor = executor;
        this.diskCache = diskCache;
        // Floor of 4 MiB (4194304 bytes); any smaller limit is raised to it.
        if (memoryLimitBytes < 4 * 1024 * 1024) {
            memoryLimitBytes = 4 * 1024 * 1024;
        }
        initMemoryCache(memoryLimitBytes);
    }

    public ImageCache(ExecutorService executor, DiskCache diskCache, int memoryLimitBytes) {
        // The defaults are JPEG quality 50, an expiry of 30 days (2592000 seconds) and a timeout
        // of 1 second.
        this(executor, diskCache, memoryLimitBytes, 50, 30 * 24 * 60 * 60, 1);
    }

    /**
     * Byte-sized LRU; an insert that pushes the total over the limit evicts the least recently
     * used entries.
     */
    private void initMemoryCache(int memoryLimitBytes) {
        memoryCache = new LruCache<String, CacheEntry>(memoryLimitBytes) {
            @Override
            protected int sizeOf(String key, CacheEntry value) {
                return entrySize(key, value);
            }

            protected int entrySize(String key, CacheEntry value) {
                return value.byteSize();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, CacheEntry oldValue, CacheEntry newValue) {
                // size() is read after removal, so the log shows the remaining byte total.
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (Logger.enabled) {
                    Logger.debug(">>>>> memory entry removed: %s, %b, %d", key, evicted, size());
                }
            }
        };
    }


    public void put(String key, Bitmap bitmap) {
        putWithExpiry(key, bitmap, defaultExpirySeconds);
    }

    /**
     * Empty or null keys are ignored. The memory entry is visible at once, but the disk write runs
     * later on the executor. The disk copy is re-encoded as JPEG at jpegQuality whatever the
     * bitmap's source format.
     */
    public void putWithExpiry(final String key, final Bitmap bitmap, final int expirySeconds) {
        if (key == null || key.length() == 0) {
            return;
        }
        final String hashedKey = KeyUtils.hash(key);
        // Expiry is absolute epoch seconds, e.g. now = 1000000 s plus 2592000 gives 3592000.
        memoryCache.put(hashedKey, new CacheEntry(bitmap, (int) (System.currentTimeMillis() / 1000) + expirySeconds));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                diskCache.put(hashedKey, expirySeconds, new DiskCache.Writer2() {
                    @Override
                    public boolean write(OutputStream out) {
                        // A null stream means the disk cache could not open the entry; returning
                        // false reports the write as failed.
                        if (out == null) {
                            Logger.warn(">>>> failed to put bitmap in disk cache: %s", key);
                            return false;
                        }
                        return bitmap.compress(Bitmap.CompressFormat.JPEG, ImageCache.this.jpegQuality, out);
                    }
                });
            }
        });
    }

    /**
     * Both removals happen on the executor, so a get before the task runs can still hit memory.
     */
    public void remove(final String key) {
        if (key == null || key.length() == 0) {
            return;
        }
        final String hashedKey = KeyUtils.hash(key);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                memoryCache.remove(hashedKey);
                diskCache.remove(hashedKey);
            }
        });
    }

    public void display(final ImageView view, final String url, final int placeholder, final boolean skipCache, final ImageSize size, final boolean ignoreView) {
        displayWithExpiry(view, url, placeholder, defaultExpirySeconds, skipCache, size, ignoreView);
    }

    /**
     * Placeholder -1 means leave the current image. An empty URL clears the view's recorded key,
     * so a delivery still in flight for that view will not overwrite it.
     */
    public void displayWithExpiry(final ImageView view, final String url, final int placeholder, final int expirySeconds, final boolean skipCache, final ImageSize size, final boolean viewIgnored) {
        final int hashCode = view.hashCode();
        if (url == null || url.length() == 0) {
            viewKeys.remove(hashCode);
            if (placeholder != -1) {
                view.setImageResource(placeholder);
            }
            return;
        }
        final ImageSize szFinal;
        // An explicit size wins. When the view is ignored and no size is given, size stays null
        // and the full image is decoded.
        if (viewIgnored || size != null) {
            szFinal = size;
        } else {
            szFinal = ImageSizeCalculator.forView(view);
        }
        final String key;
        // Size is part of the key (through its toString), so the same URL decoded at different
        // sizes is cached separately in memory.
        if (szFinal != null) {
            key = KeyUtils.hash(url + szFinal);
        } else {
            key = KeyUtils.hash(url);
        }
        // On a memory hit the bitmap is set synchronously, and the view's key is recorded so later
        // deliveries for other keys are skipped.
        final Bitmap bitmap = getFromMemory(url, key);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            viewKeys.put(hashCode, key);
        } else {
            if (placeholder != -1) {
                view.setImageResource(placeholder);
            }
            viewKeys.remove(hashCode);
            // loadInto runs after the current call returns, as a separate main-thread message.
            ThreadHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    loadInto(view, url, key, placeholder, expirySeconds, skipCache, szFinal, viewIgnored);
                }
            });
        }
    }

    /**
     * When neither a size nor ignoreView is given, the size is recomputed with forViewFallback and
     * the key rebuilt from it. Memory is checked again under that key before loading.
     */
    private void loadInto(final ImageView view, final String url, String key, final int placeholder, final int expirySeconds, boolean skipCache, ImageSize size, final boolean ignoreView) {
        final String keyFinal;
        final ImageSize szFinal;
        if (ignoreView || size != null) {
            keyFinal = key;
            szFinal = size;
        } else {
            szFinal = ImageSizeCalculator.forViewFallback(view);
            keyFinal = KeyUtils.hash(url + szFinal.toString());
        }
        Bitmap bitmap = this.getFromMemory(url, keyFinal);
        final int hashCode = view.hashCode();

        if (Logger.enabled) {
            Logger.debug(">>>>> request image: %s", url);
        }

        // not cached in memory and loading is not skipped
        if (!skipCache && bitmap == null) {
            final ViewRequest request = new ViewRequest(view, keyFinal);
            // The key is recorded before the task starts so that deliver accepts the result for
            // this view.
            viewKeys.put(hashCode, keyFinal);

            List<ViewRequest> list = pendingRequests.get(keyFinal);
            if (list == null) {
                list = new ArrayList<ViewRequest>(3);
                pendingRequests.put(keyFinal, list);
            }
            list.add(request);

            // another request is pending, refuse to create new loading task
            if (list.size() > 1) {
                Logger.debug(">>>>> There's already a task running: %d, %s", list.size(), url);
                return;
            }

            if (Logger.enabled) {
                Logger.debug(">>>>> try loading from disk cache: %s", url);
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ImageSize size = szFinal;
                    if (!ignoreView && size == null) {
                        size = ImageSizeCalculator.forViewFallback(view);
                    }
                    // Runs on the executor thread; fetchBitmap blocks on disk and network I/O.
                    deliver(fetchBitmap(view.getContext(), url, keyFinal, expirySeconds, size));
                }

                private void deliver(final Bitmap bitmap) {
                    ImageCache.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Removing the list lets the next request for this key start a new
                            // task. Every queued view is checked, newest first. A view reused for
                            // another key has a different entry in viewKeys and is skipped. On
                            // failure the placeholder is shown and the key cleared; with
                            // placeholder -1 the view is left as is.
                            List<ViewRequest> list = pendingRequests.remove(keyFinal);
                            String vk;
                            for (int i = list.size() - 1; i >= 0; --i) {
                                ViewRequest req = list.get(i);
                                vk = viewKeys.get(req.view.hashCode());
                                if (req.key.equals(vk)) {
                                    if (bitmap != null) {
                                        req.view.setImageBitmap(bitmap);
                                    } else if (placeholder != -1) {
                                        req.view.setImageResource(placeholder);
                                        viewKeys.remove(req.view.hashCode());
                                    }
                                }
                            }
                        }
                    });
                }
            });
        } else {
            if (Logger.enabled && bitmap != null) {
                Logger.debug(">>>>> hit memory cache: %dx%d, %s", bitmap.getWidth(), bitmap.getHeight(), url);
            }
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                viewKeys.put(hashCode, keyFinal);
            } else {
                viewKeys.remove(hashCode);
            }
        }
    }

    /**
     * A disk miss stores the raw source bytes under hash(url), not the size-specific key, then
     * decodes from disk again. URLs starting with neither http nor assets/ write nothing, so they
     * yield null.
     */
    private Bitmap fetchBitmap(final Context context, final String url, final String key, final int expirySeconds, final ImageSize size) {
        Bitmap bitmap = loadFromDisk(url, key, expirySeconds, size);
        if (bitmap == null) {
            String hashedKey = KeyUtils.hash(url);
            boolean cached = diskCache.put(hashedKey, expirySeconds, new DiskCache.Writer2() {
                @Override
                public boolean write(OutputStream out) {
                    if (out == null) {
                        return false;
                    }

                    if (url.startsWith("http")) {
                        return DownloadHelper.download(url, out, ImageCache.this.timeoutMillis);
                    } else if (url.startsWith("assets/")) {
                        InputStream in = null;
                        try {
                            in = context.getAssets().open(url.substring(7));
                            return IoUtils.copy(in, out);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            IoUtils.closeQuietly(in);
                        }
                    }
                    return false;
                }
            });
            if (cached) {
                bitmap = loadFromDisk(url, key, expirySeconds, size);
            }
        }
        return bitmap;
    }

    /**
     * An expired entry is still returned for this call; its memory and disk removal is scheduled
     * on the executor. Expiry is compared in epoch seconds.
     */
    private Bitmap getFromMemory(final String url, final String key) {
        CacheEntry entry = memoryCache.get(key);
        if (entry != null) {
            if (entry.expiryTime < System.currentTimeMillis() / 1000) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        memoryCache.remove(key);
                        String hashedKey = KeyUtils.hash(url);
                        diskCache.remove(hashedKey);
                    }
                });
            }
            return entry.bitmap;
        }
        return null;
    }

    /**
     * Load image from disk
     */
    private Bitmap loadFromDisk(final String url, final String key, final int expirySeconds, final ImageSize size) {
        // read directly from file path
        if (url.startsWith("/")) {
            try {
                int i = url.indexOf("?");
                String path = i != -1 ? url.substring(0, i) : url;
                FileInputStream fis = new FileInputStream(path);
                Pair<String, Bitmap> pair = decodeStream(url, key, fis, size, true);
                if (pair != null) {
                    CacheEntry entry = new CacheEntry(pair.second, expirySeconds + (int)(System.currentTimeMillis() / 1000));
                    memoryCache.put(pair.first, entry);
                    return pair.second;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        // wait until the disk cache is available
        if (diskCache == null) {
            synchronized (BitmapHelper.lock) {
                while (diskCache == null) {
                    try {
                        BitmapHelper.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        final String hashedKey = KeyUtils.hash(url);
        // This entry is the Reader2 for diskCache.get. readBody decodes the stream and stores the
        // entry itself in memory under the key decodeStream returns.
        CacheEntry entry = new CacheEntry() {
            @Override
            public boolean readBody(FileInputStream fis) {
                if (fis == null) {
                    return false;
                }
                Pair<String, Bitmap> pair = decodeStream(url, key, fis, size, false);
                if (pair != null) {
                    bitmap = pair.second;
                    memoryCache.put(pair.first, this);
                    return true;
                }
                return false;
            }

            @Override
            public void onExpiry(int expiryTime) {
                super.onExpiry(expiryTime);
                if (expiryTime < System.currentTimeMillis() / 1000) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            diskCache.remove(hashedKey);
                        }
                    });
                }
            }
        };
        // entry.bitmap is only returned when get reports success.
        if (diskCache.get(hashedKey, entry)) {
            return entry.bitmap;
        }
        return null;
    }

    /**
     * RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, with no alpha. The stream is
     * closed here only when closeStream is true; disk cache streams are left to DiskCache.
     */
    private Pair<String, Bitmap> decodeStream(String url, String key, FileInputStream fis, ImageSize size, boolean closeStream) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = false;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inInputShareable = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
            Bitmap bitmap;
            boolean keyOrigin = true;
            if (size != null) {
                bitmap = decodeSampled(fis, size, opts);
                // A sample size of 1 or less means full resolution, so the caller's key is kept.
                // Any real down-sampling keys the result by hash(url + size).
                keyOrigin = opts.inSampleSize <= 1;
                if (Logger.enabled) {
                    Logger.debug(">>>>>>> decodeBitmap, inSampleSize: %d", opts.inSampleSize);
                }
            } else {
                if (Logger.enabled) {
                    Logger.debug(">>>>>>> decodeBitmap w/o down-sampling");
                }
                bitmap = BitmapFactory.decodeStream(fis, null, opts);
            }
            // decoding failed
            if (bitmap == null) {
                return null;
            }
            // update cache key
            String bitmapKey = keyOrigin ? key : KeyUtils.hash(url + size.toString());
            return new Pair<String, Bitmap>(bitmapKey, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (closeStream) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Decodes in two passes over one stream. The bounds-only pass reads the header, and the
     * channel position is restored so the second pass starts at the same byte. Without the reset,
     * the pixel decode would start past the header and fail. An inSampleSize of 2 halves each
     * dimension.
     */
    private Bitmap decodeSampled(FileInputStream fis, ImageSize size, BitmapFactory.Options opts) throws IOException {
        opts.inJustDecodeBounds = true;
        FileChannel channel = fis.getChannel();
        long oldPos = channel.position();
        BitmapFactory.decodeStream(fis, null, opts);

        // reset stream
        channel.position(oldPos);

        opts.inSampleSize = ImageSizeCalculator.calculate(opts.outWidth, opts.outHeight, size.width, size.height);
        opts.inJustDecodeBounds = false;

        if (Logger.enabled) {
            Logger.debug(">>>>> decodeBitmap inSampleSize: %d, %s", opts.inSampleSize, size.toString());
        }
        return BitmapFactory.decodeStream(fis, null, opts);
    }

    /**
     * Serves both as the memory-cache value and as the default DiskCache reader. expiryTime is
     * absolute epoch seconds.
     */
    class CacheEntry implements DiskCache.Reader2 {
        protected Bitmap bitmap;
        protected int expiryTime;

        public CacheEntry() {
        }

        public CacheEntry(Bitmap bitmap, int expiryTime) {
            this.bitmap = bitmap;
            this.expiryTime = expiryTime;
        }

        /**
         * Counts decoded pixel memory, e.g. 100x100 in RGB_565 gives 200 row bytes × 100 = 20000.
         * A missing bitmap counts as 0.
         */
        public int byteSize() {
            if (bitmap == null) {
                return 0;
            }
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        public void onExpiry(int expiryTime) {
            this.expiryTime = expiryTime;
        }

        @Override
        public boolean readBody(FileInputStream fis) {
            // The base entry cannot read disk data; loadFromDisk overrides this.
            return false;
        }
    }

    /**
     * Pairs a waiting view with the key it asked for; deliver compares this key with viewKeys to
     * reject stale results.
     */
    class ViewRequest {
        ImageView view;
        String key;

        public ViewRequest(ImageView view, String key) {
            this.view = view;
            this.key = key;
        }
    }
}
