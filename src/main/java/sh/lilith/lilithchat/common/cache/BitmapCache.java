/*
 * An eager singleton that fetches BitmapHelper's memory cache on every put instead of holding it,
 * so a cache built after this class loads is still the one used.
 */
package sh.lilith.lilithchat.common.cache;

import android.graphics.Bitmap;

import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.lib.image.cache.ImageCache;

/**
 * The bitmap cache as callers name it: BitmapHelper's ImageCache. Bitmaps put before
 * BitmapHelper.init has built the cache are dropped.
 */
public final class BitmapCache {

    private static final BitmapCache INSTANCE = new BitmapCache();

    private BitmapCache() {
    }

    public static BitmapCache getInstance() {
        return INSTANCE;
    }

    public void put(String key, Bitmap bitmap) {
        ImageCache cache = BitmapHelper.getMemoryCache();
        if (cache != null)
            cache.put(key, bitmap);
    }
}
