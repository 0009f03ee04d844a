// Stand-in for Fresco (com.facebook.imagepipeline.core.ImagePipeline): bitmap memory cache plus disk cache.
package com.facebook.imagepipeline.core;

import com.facebook.cache.disk.FileCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImagePipeline {
    final Map<String, byte[]> memoryCache = new ConcurrentHashMap<>();
    private final FileCache mainFileCache;

    ImagePipeline(FileCache mainFileCache) {
        this.mainFileCache = mainFileCache;
    }

    public void clearMemoryCaches() {
        memoryCache.clear();
    }

    public void clearCaches() {
        clearMemoryCaches();
        // Only the main disk cache is cleared; Fresco's clearCaches also clears its small-image
        // disk cache.
        mainFileCache.clearAll();
    }
}
