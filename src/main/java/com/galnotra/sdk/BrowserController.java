/*
 * Wraps the title view and the web view found in a given layout; either may be missing, and the
 * methods then do nothing for it. The title field, set through setTitle, decides whether the
 * page's own title may replace the bar text: only while it is null or empty does onReceivedTitle
 * write through.
 */
package com.galnotra.sdk;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Drives the SDK browser layout (lilith_sdk_browser): the title bar text and the web view. Links
 * open inside the view; without a given title the page's own title is shown.
 */
public class BrowserController {

    private final TextView titleView;
    private final WebView webView;
    private String title;

    public BrowserController(View root) {
        titleView = (TextView) root.findViewById(R.id.tv_browser_title);
        webView = (WebView) root.findViewById(R.id.browser_view);
        if (webView != null) {
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String pageTitle) {
                    // Reads the field when the callback fires, so a title set later still blocks
                    // the titles of pages loaded afterwards.
                    if (TextUtils.isEmpty(title) && titleView != null) {
                        titleView.setText(pageTitle);
                    }
                }
            });
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            // A null title clears the bar; a null or empty title also lets the next page title
            // show.
            titleView.setText(title == null ? "" : title);
        }
    }

    public String getTitle() {
        return title;
    }

    public void loadUrl(String url) {
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    public String getUrl() {
        return webView == null ? null : webView.getUrl();
    }

    /**
     * Goes one page back in the view's history; false when there is nothing to go back to.
     */
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void destroy() {
        if (webView != null) {
            // After destroy the view cannot load again, so this must be the last call, for example
            // when the screen is destroyed.
            webView.stopLoading();
            webView.destroy();
        }
    }
}
