// Stand-in for Fresco (com.facebook.imagepipeline.core.ImagePipelineConfig).
package com.facebook.imagepipeline.core;

import android.content.Context;

import com.facebook.common.internal.Supplier;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.imagepipeline.cache.MemoryCacheParams;

public class ImagePipelineConfig {
    public final Context context;
    public final MemoryTrimmableRegistry memoryTrimmableRegistry;
    public final Supplier<MemoryCacheParams> bitmapMemoryCacheParamsSupplier;
    public final Supplier<MemoryCacheParams> encodedMemoryCacheParamsSupplier;

    /**
     * Unset settings stay null here; Fresco's config fills in default cache-params suppliers and a
     * no-op trimmable registry.
     */
    private ImagePipelineConfig(Builder builder) {
        this.context = builder.context;
        this.memoryTrimmableRegistry = builder.memoryTrimmableRegistry;
        this.bitmapMemoryCacheParamsSupplier = builder.bitmapMemoryCacheParamsSupplier;
        this.encodedMemoryCacheParamsSupplier = builder.encodedMemoryCacheParamsSupplier;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private MemoryTrimmableRegistry memoryTrimmableRegistry;
        private Supplier<MemoryCacheParams> bitmapMemoryCacheParamsSupplier;
        private Supplier<MemoryCacheParams> encodedMemoryCacheParamsSupplier;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setMemoryTrimmableRegistry(MemoryTrimmableRegistry registry) {
            this.memoryTrimmableRegistry = registry;
            return this;
        }

        public Builder setBitmapMemoryCacheParamsSupplier(Supplier<MemoryCacheParams> supplier) {
            this.bitmapMemoryCacheParamsSupplier = supplier;
            return this;
        }

        public Builder setEncodedMemoryCacheParamsSupplier(Supplier<MemoryCacheParams> supplier) {
            this.encodedMemoryCacheParamsSupplier = supplier;
            return this;
        }

        public ImagePipelineConfig build() {
            return new ImagePipelineConfig(this);
        }
    }
}
