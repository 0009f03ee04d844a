/*
 * Forwards WebView page-finished and URL-override events to one optional, replaceable callback.
 */
package sh.lilith.lilithpsp.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LilithPSPWebViewClient extends WebViewClient {

  public interface PageLoadCallback {
    public void onPageFinished(WebView view, String url);

    public boolean shouldOverrideUrlLoading(WebView view, String url);
  }

  public PageLoadCallback mCallback;

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // With no callback set, this returns false, so the WebView loads the URL itself.
    return (mCallback != null) && mCallback.shouldOverrideUrlLoading(view, url);
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    // A null callback means finished page loads are ignored.
    if (mCallback != null) {
      mCallback.onPageFinished(view, url);
    }
  }

  public void setCallback(PageLoadCallback callback) {
    mCallback = callback;
  }
}
