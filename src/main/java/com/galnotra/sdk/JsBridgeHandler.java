/*
 * Base class for native modules that a web page calls. It holds the page's activity weakly and the
 * web view strongly, and pushes events into the page by loading a javascript: URL.
 */
package com.galnotra.sdk;

import android.app.Activity;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * 网页桥接模块的基类。子类用 {@code @JSCall} 标注的 {@code void xxx(JSONObject, JsCallback)} 方法即为网页可调用的功能，
 * 由 {@link LilithSDKWebApi} 按模块名注册。
 */
public abstract class JsBridgeHandler {

    /**
     * Weak so that a module held by the bridge does not keep a closed activity alive; getActivity
     * returns null after the activity is collected.
     */
    private final WeakReference<Activity> activityRef;
    private final LilithSDKWebApi.ILilithWebView webView;

    public JsBridgeHandler(Activity activity, LilithSDKWebApi.ILilithWebView webView) {
        this.activityRef = new WeakReference<>(activity);
        this.webView = webView;
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Sends an event the page did not ask for: window.lilithBridge.handleNotify(action, params), on
     * the UI thread of the page's activity.
     */
    public void notifyJs(String action, JSONObject params) {
        if (webView == null) {
            return;
        }
        // JSONObject.quote escapes the action into a JS string literal, and params is inserted as
        // JSON text; for example, action login with {"ok":true} gives handleNotify("login",
        // {"ok":true}).
        final String js = "javascript:window.lilithBridge.handleNotify(" + JSONObject.quote(action) + ", "
                + (params == null ? "null" : params.toString()) + ")";
        Activity activity = getActivity();
        // Without an activity the script is loaded on the calling thread, which must then be the
        // UI thread, as web view calls require.
        if (activity == null) {
            webView.llhLoadUrl(js);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.llhLoadUrl(js);
            }
        });
    }

    /**
     * Answer to one page call; LilithSDKWebApi turns it into window.lilithBridge.handleCallbacks.
     */
    public interface JsCallback {
        void onResult(String name, LilithSDKWebApi.ILilithWebView view, JSONObject result);
    }
}
