/*
 * Forwards four WebView page events (load progress, title, favicon and touch-icon URL) to an inner
 * WebChromeClient that can be swapped at any time. Each override first runs the base
 * WebChromeClient behaviour. Then, if a delegate is set, it repeats the same call on the delegate
 * with the same arguments. With no delegate, only the base behaviour runs, and callbacks not
 * overridden here never reach the delegate.
 */
package com.galnotra.sdk;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class DelegatingChromeClient extends WebChromeClient {
    /**
     * Set it to null to stop forwarding; a replacement takes effect from the next callback, since
     * each override reads the field afresh.
     */
    public WebChromeClient delegate;

    public WebChromeClient getDelegate() {
        return delegate;
    }

    public void setDelegate(WebChromeClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (delegate != null) {
            delegate.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (delegate != null) {
            delegate.onReceivedTitle(view, title);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        if (delegate != null) {
            delegate.onReceivedIcon(view, icon);
        }
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, url, precomposed);
        if (delegate != null) {
            delegate.onReceivedTouchIconUrl(view, url, precomposed);
        }
    }

}
