// Stand-in for React Native (com.facebook.react.views.image.ReactImageView): a plain ImageView that keeps its
// sources (Fresco does not run here).
package com.facebook.react.views.image;

import android.content.Context;
import android.widget.ImageView;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.react.bridge.ReadableArray;

public class ReactImageView extends ImageView {
    private ReadableArray sources;

    public ReactImageView(Context context, AbstractDraweeControllerBuilder draweeControllerBuilder,
                          GlobalImageLoadListener globalImageLoadListener, Object callerContext) {
        super(context);
    }

    public void setSource(ReadableArray sources) {
        // Only stores the array, unlike React Native, which parses it into image sources to load.
        this.sources = sources;
    }

    public ReadableArray getSources() {
        return sources;
    }
}
