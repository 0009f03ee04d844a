/*
 * Forwards a WebView's URL-loading decisions and page-finished events to an optional listener.
 */
package sh.lilith.lilithforum.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 封装的WebViewClient，将跳转和页面加载完成事件转发给监听器
 */

public final class ForumWebViewClient extends WebViewClient {
    public interface WebViewListener {
        boolean shouldOverrideUrlLoading(WebView view, String url);
        void onPageFinished(WebView view, String url);
    }

    /**
     * May stay null; then every URL loads in the WebView and page-finished events go nowhere.
     */
    public WebViewListener listener;

    public ForumWebViewClient() {
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // true from the listener stops the WebView from loading that URL itself.
        if (listener != null && listener.shouldOverrideUrlLoading(view, url)) {
            return true;
        }
        else {
            // 让WebView自己处理跳转
            return false;
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        if (listener != null) {
            listener.onPageFinished(view, url);
        }
    }
}
