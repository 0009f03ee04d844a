package com.galnotra.sdk.base.web;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.galnotra.sdk.DelegatingChromeClient;
import com.galnotra.sdk.DelegatingWebViewClient;

/**
 * WebView that starts with JavaScript, DOM storage and an app cache under the files dir enabled,
 * and file access disabled. Client setters are routed into fixed delegating clients, so the view's
 * own clients are never replaced.
 */
public class BrowserView extends WebView {
    /**
     * listener notified on every scroll change whether the view is at the top
     */
    public interface ScrollTopListener {
        void onAtTopChanged(boolean atTop);
    }

    /**
     * Null means no listener; onScrollChanged then returns after the superclass handling.
     */
    public ScrollTopListener scrollTopListener;
    /**
     * delegating client to wrap the client given by outer user
     */
    public DelegatingWebViewClient viewClient;
    public DelegatingChromeClient chromeClient;
    /**
     * True between an ACTION_DOWN and the next ACTION_UP seen by this view; onTouchEvent uses it
     * to drop an ACTION_UP that had no ACTION_DOWN first.
     */
    public boolean touching = false;

    public BrowserView(Context context) {
        super(context);
        initSettings();
    }

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public BrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSettings();
    }

    @SuppressWarnings("deprecation")
    private void initSettings() {
        WebSettings settings = getSettings();
        // Overridden below by setDatabaseEnabled(true); the later call is the one that takes
        // effect.
        settings.setDatabaseEnabled(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setAppCachePath(getContext().getFilesDir() + "/webcache");
        settings.setAppCacheEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLightTouchEnabled(false);
        // html5 local storage support
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(getContext().getFilesDir() + "/localstorage");
        settings.setSavePassword(false);

        // On these API levels the platform itself registers this JavaScript interface; removing it
        // keeps pages from reaching it.
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <= 17) {
            removeJavascriptInterface("searchBoxJavaBridge_");
        }
        // Removal is wrapped in try so a failure here is only logged and the remaining setup still
        // runs.
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 17) {
            try {
                removeJavascriptInterface("accessibility");
                removeJavascriptInterface("accessibilityTraversal");
            }  catch (Exception e) {
                e.printStackTrace();
            }

        }

        // disallow file access in the WebView
        settings.setAllowFileAccess(false);
        // These two settings only exist from API 16, so older devices keep just the
        // setAllowFileAccess(false) above.
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Installed through super because this class overrides both setters to forward into the
        // delegates; calling the overrides here would set a delegate instead of the real client.
        viewClient = new DelegatingWebViewClient();
        super.setWebViewClient(viewClient);

        chromeClient = new DelegatingChromeClient();
        super.setWebChromeClient(chromeClient);
    }

    /**
     * Requests focus on tap below API 14 and swallows an ACTION_UP that was
     * not preceded by an ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = (event.getAction() & MotionEvent.ACTION_MASK);

        // Below API 14 a tap does not take focus by itself, so focus is requested on DOWN or UP
        // while unfocused.
        if (Build.VERSION.SDK_INT < 14
                && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
                && !hasFocus()) {
            // take focus on tap when not focused
            requestFocus();
        }

        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_UP) {
            // An UP with no DOWN first is reported as unhandled and never reaches the WebView.
            if (!touching) {
                return false;
            }
            touching = false;
        }

        return super.onTouchEvent(event);
    }

    /**
     * set listener to notify when scroll to top
     *
     * @param listener listener
     */
    public void setOnScrollTopListener(ScrollTopListener listener) {
        this.scrollTopListener = listener;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollTopListener == null) {
            return;
        }
        // Reads getScrollY() rather than t, and calls the listener on every scroll change, not
        // only when the at-top state flips.
        if (getScrollY() == 0) {
            this.scrollTopListener.onAtTopChanged(true);
        } else {
            this.scrollTopListener.onAtTopChanged(false);
        }
    }

    /**
     * passes the given client to the internal delegating client instead of
     * replacing it
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // The delegate can be replaced any number of times; viewClient itself stays installed.
        viewClient.setDelegate(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient chromeClient) {
        this.chromeClient.setDelegate(chromeClient);
    }

    /**
     * add a view with given height to WebView
     *
     * @param view   view to add
     * @param height height of given view
     */
    @SuppressWarnings("deprecation")
    public void addViewWithHeight(View view, int height) {
        // A null view is ignored. The view sits at x=0, y=0, fills the width and takes the given
        // height.
        if (view != null) {
            AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height, 0, 0);
            this.addView(view, param);
        }
    }
}
