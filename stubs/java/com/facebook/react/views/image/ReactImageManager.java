// Stand-in for React Native (com.facebook.react.views.image.ReactImageManager).
package com.facebook.react.views.image;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

public class ReactImageManager extends ViewManager<ReactImageView, Object> {
    private final AbstractDraweeControllerBuilder draweeControllerBuilder;
    private final GlobalImageLoadListener globalImageLoadListener;
    private final Object callerContext;

    public ReactImageManager() {
        this(null, null, null);
    }

    public ReactImageManager(AbstractDraweeControllerBuilder draweeControllerBuilder, Object callerContext) {
        this(draweeControllerBuilder, null, callerContext);
    }

    public ReactImageManager(AbstractDraweeControllerBuilder draweeControllerBuilder,
                             GlobalImageLoadListener globalImageLoadListener, Object callerContext) {
        this.draweeControllerBuilder = draweeControllerBuilder;
        this.globalImageLoadListener = globalImageLoadListener;
        this.callerContext = callerContext;
    }

    @Override
    public String getName() {
        return "RCTImageView";
    }

    /**
     * Returns the builder as given, null after the no-argument constructor, unlike React Native,
     * which creates one from Fresco when none was set.
     */
    public AbstractDraweeControllerBuilder getDraweeControllerBuilder() {
        return draweeControllerBuilder;
    }

    public Object getCallerContext() {
        return callerContext;
    }

    @Override
    public ReactImageView createViewInstance(ThemedReactContext context) {
        return new ReactImageView(context, draweeControllerBuilder, globalImageLoadListener, callerContext);
    }
}
