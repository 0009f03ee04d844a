/*
 * Replaces React Native's stock image view manager with a subclass whose views rewrite each source
 * URI before loading. createViewManagers takes the parent package's managers, drops every
 * ReactImageManager and appends ReactImageManagerCompat. That manager creates ReactImageViewCompat
 * instances, handing each one the controller builder, the caller context and, when one was given,
 * a global load listener. ReactImageViewCompat.setSource copies every source map, swaps its "uri"
 * for the result of parseUri, and passes the copies to the stock setSource, so paths without a
 * scheme reach the loader as file-provider URIs.
 */
package sh.lilith.lilithchat.react.compat;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.image.GlobalImageLoadListener;
import com.facebook.react.views.image.ReactImageManager;
import com.facebook.react.views.image.ReactImageView;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import sh.lilith.lilithchat.providers.SDKFileProvider;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class MainReactPackageCompat extends MainReactPackage {
    public MainReactPackageCompat(MainPackageConfig config) {
        super(config);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext catalystApplicationContext) {
        // The list returned by the parent must be mutable, because entries are removed through its
        // iterator and one is appended.
        List<ViewManager> managers = super.createViewManagers(catalystApplicationContext);
        Iterator<ViewManager> iter = managers.iterator();
        while (iter.hasNext()) {
            ViewManager vm = iter.next();
            // instanceof also matches subclasses, which is why the loop runs before the add:
            // appending ReactImageManagerCompat first would get it removed as well.
            if (vm instanceof ReactImageManager) {
                iter.remove();
            }
        }
        managers.add(new ReactImageManagerCompat());
        return managers;
    }

    private static class ReactImageManagerCompat extends ReactImageManager {
        /**
         * Held here so createViewInstance can pass it to every view it builds; it stays null
         * unless the three-argument constructor is used.
         */
        private GlobalImageLoadListener mGlobalImageLoadListener = null;

        public ReactImageManagerCompat() {
            super();
        }
        public ReactImageManagerCompat(
                AbstractDraweeControllerBuilder draweeControllerBuilder,
                @Nullable GlobalImageLoadListener globalImageLoadListener,
                Object callerContext) {
            super(draweeControllerBuilder, globalImageLoadListener, callerContext);
            mGlobalImageLoadListener = globalImageLoadListener;
        }
        public ReactImageManagerCompat(
                AbstractDraweeControllerBuilder draweeControllerBuilder,
                Object callerContext) {
            super(draweeControllerBuilder, callerContext);
        }
        @Override
        public ReactImageView createViewInstance(ThemedReactContext context) {
            return new ReactImageViewCompat(
                    context,
                    getDraweeControllerBuilder(),
                    mGlobalImageLoadListener,
                    getCallerContext());
        }
    }

    private static class ReactImageViewCompat extends ReactImageView {

        public ReactImageViewCompat(
                Context context,
                AbstractDraweeControllerBuilder draweeControllerBuilder,
                @Nullable GlobalImageLoadListener globalImageLoadListener,
                @Nullable Object callerContext) {
            super(context, draweeControllerBuilder, globalImageLoadListener, callerContext);
        }

        @Override
        public void setSource(@Nullable ReadableArray sources) {
            // Only this copy reaches the stock setSource, so the caller's array is left as it was.
            // If sources is null or empty, the fresh array goes through with nothing pushed; if
            // the factory returns null, null is passed on.
            WritableArray copy = ReactMapFactory.createWritableArray();
            if (sources != null && sources.size() != 0 && copy != null) {
                // Both branches copy and rewrite each map the same way; a source whose copy comes
                // back null is left out of the array.
                if (sources.size() == 1) {
                    ReadableMap source = sources.getMap(0);
                    WritableMap mutableSource = ReactMapFactory.copyMap(source);
                    if (mutableSource != null) {
                        String uri = mutableSource.getString("uri");
                        Uri parsedUri = parseUri(uri);
                        // When parseUri returns null, the copied map keeps its original uri
                        // string.
                        if (parsedUri != null) {
                            mutableSource.putString("uri", parsedUri.toString());
                        }
                        copy.pushMap(mutableSource);
                    }

                } else {
                    for (int i = 0; i < sources.size(); i++) {
                        ReadableMap source = sources.getMap(i);
                        WritableMap mutableSource = ReactMapFactory.copyMap(source);
                        if (mutableSource != null) {
                            String uri = mutableSource.getString("uri");
                            Uri parsedUri = parseUri(uri);
                            if (parsedUri != null) {
                                mutableSource.putString("uri", parsedUri.toString());
                            }
                            copy.pushMap(mutableSource);
                        }
                    }
                }
            }

            super.setSource(copy);
        }

        // Paths without a scheme are served through the SDK file provider
        private Uri parseUri(String uriStr) {
            try {
                Uri uri = Uri.parse(uriStr);
                // Example: a plain absolute file path parses with no scheme and is turned into a
                // provider URI for that file; a string that starts with a scheme such as https: or
                // content: is returned as parsed.
                if (uri.getScheme() == null) {
                    uri = SDKFileProvider.getUriForFile(getContext(), uriStr);
                }

                return uri;
            } catch (Exception ex) {
                // Any exception, from parsing or from the provider, yields null, so setSource
                // keeps that source's uri unchanged.
                return null;
            }
        }
    }
}
