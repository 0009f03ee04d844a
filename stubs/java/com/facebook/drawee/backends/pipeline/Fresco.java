// Stand-in for Fresco (com.facebook.drawee.backends.pipeline.Fresco).
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;

public class Fresco {
    private static volatile ImagePipelineFactory factory;

    public static synchronized void initialize(Context context, ImagePipelineConfig config) {
        // Only the pipeline factory is built here; Fresco's initialize also sets up Drawee.
        factory = new ImagePipelineFactory(config != null ? config : ImagePipelineConfig.newBuilder(context).build());
    }

    public static boolean hasBeenInitialized() {
        return factory != null;
    }

    public static ImagePipelineFactory getImagePipelineFactory() {
        if (factory == null) {
            throw new NullPointerException("ImagePipelineFactory was not initialized!");
        }
        return factory;
    }

    public static ImagePipeline getImagePipeline() {
        return getImagePipelineFactory().getImagePipeline();
    }
}
