package com.galnotra.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnotra.sdk.common.util.LLog;

import java.net.URISyntaxException;

public class DelegatingWebViewClient extends WebViewClient {

    public static final String TAG = DelegatingWebViewClient.class.getSimpleName();

    /**
     * Optional client that receives the forwarded callbacks; null means none.
     */
    public WebViewClient delegate;

    public WebViewClient getDelegate() {
        return delegate;
    }

    public void setDelegate(WebViewClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Only the delegate sees history updates; the base implementation is not called here.
        if (delegate != null) {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (delegate != null) {
            delegate.onPageFinished(view, url);
        }
        // 每次网页加载结束之后，都同步cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later write cookies to persistent storage with CookieManager.flush;
            // older releases need the CookieSyncManager instead.
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The "http" prefix covers both http and https. Any other URL stops the load and is not
        // reported to the delegate, so the delegate only sees starts of web pages.
        if (url != null && url.startsWith("http")) {
            super.onPageStarted(view, url, favicon);
            if (delegate != null) {
                delegate.onPageStarted(view, url, favicon);
            }
        } else {
            view.stopLoading();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (delegate != null) {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
        LLog.e(TAG, "received error: " + errorCode + ", desc: " + description);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // The delegate gets the first chance to consume a key event; only when it declines does
        // the base class decide.
        if ((delegate != null) && delegate.shouldOverrideKeyEvent(view, event)) {
            return true;
        } else {
            return super.shouldOverrideKeyEvent(view, event);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith("http")) {
            // Returning false lets the WebView load http and https pages itself; the delegate is
            // never consulted for URL overrides.
            return false;
        }
        if (url.startsWith("intent://")) {
            try {
                Context context = view.getContext();
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // web content may only open browsable activities, not arbitrary components
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // Loading stops before dispatch so the WebView does not try to display the
                    // intent URL itself.
                    view.stopLoading();
                    if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        context.startActivity(intent);
                    } else {
                        // If no activity matches, the page loads the browser_fallback_url extra,
                        // but only when it is an http or https address.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (URLUtil.isNetworkUrl(fallbackUrl)) {
                            view.loadUrl(fallbackUrl);
                        }
                    }
                    // true tells the WebView the URL was handled, whether an activity started, the
                    // fallback loaded, or nothing matched at all.
                    return true;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        // Any other scheme, or an intent link that failed to parse, is left to the WebView's
        // default handling.
        return false;
    }
}
