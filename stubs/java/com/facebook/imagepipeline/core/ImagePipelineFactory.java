// Stand-in for Fresco (com.facebook.imagepipeline.core.ImagePipelineFactory). The memory cache registers with
// the config's trimmable registry, as Fresco's caches do.
package com.facebook.imagepipeline.core;

import com.facebook.cache.disk.FileCache;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;

import java.io.File;

public class ImagePipelineFactory {
    private final FileCache mainFileCache;
    private final ImagePipeline imagePipeline;

    /**
     * The memory cache params suppliers are never read, so no size limits apply; Fresco's caches
     * are sized from them.
     */
    public ImagePipelineFactory(ImagePipelineConfig config) {
        File dir = new File(config.context.getApplicationContext().getCacheDir(), "image_cache");
        dir.mkdirs();
        mainFileCache = new FileCache(dir);
        imagePipeline = new ImagePipeline(mainFileCache);
        if (config.memoryTrimmableRegistry != null) {
            config.memoryTrimmableRegistry.registerMemoryTrimmable(new MemoryTrimmable() {
                @Override
                public void trim(MemoryTrimType trimType) {
                    // Any trim type empties the whole memory cache here; Fresco's caches trim by a
                    // share that depends on the type.
                    imagePipeline.clearMemoryCaches();
                }
            });
        }
    }

    public FileCache getMainFileCache() {
        return mainFileCache;
    }

    public ImagePipeline getImagePipeline() {
        return imagePipeline;
    }
}
