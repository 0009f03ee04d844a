package com.galnotra.sdk.base.js;

import android.app.Activity;

import com.galnotra.sdk.JsBridgeHandler;
import com.galnotra.sdk.LilithSDKWebApi;

/**
 * The SDK's default web-page module, registered as "lilith" by LilithSDKWebApi. Builds such as the
 * UI-less one add their own modules with {@link JSCall} methods; this one exposes none.
 */
public class LilithSDKJSInterface extends JsBridgeHandler {

    public LilithSDKJSInterface(Activity activity, LilithSDKWebApi.ILilithWebView webView) {
        super(activity, webView);
    }
}
