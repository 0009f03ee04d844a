/*
 * Supplies a lazily created singleton web API that adds one JavaScript interface,
 * UILessJSInterface, to those built by its parent class.
 */
package com.galnotra.sdk.special.uiless;

import android.app.Activity;

import androidx.core.util.Pair;

import com.galnotra.sdk.JsBridgeHandler;
import com.galnotra.sdk.LilithSDKWebApi;
import com.galnotra.sdk.special.uiless.js.UILessJSInterface;

import java.util.List;

/**
 * @desc LilithSDK web api
 */
public class UILessWebApi extends LilithSDKWebApi {

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    public static volatile UILessWebApi sInstance;

    public static UILessWebApi getInstance() {
        // The second null check inside the lock keeps two racing threads from creating two
        // instances.
        if (null == UILessWebApi.sInstance) {
            synchronized (UILessWebApi.class) {
                if (null == UILessWebApi.sInstance) {
                    UILessWebApi.sInstance = new UILessWebApi();
                }
            }
        }
        return UILessWebApi.sInstance;
    }

    @Override
    public List<Pair<JsBridgeHandler, String>> createJsInterfaces(Activity hostActivity,
                                                                     ILilithWebView hostWebView) {
        List<Pair<JsBridgeHandler, String>> jsInterfaceList = super.createJsInterfaces(hostActivity,
                hostWebView);
        // Appends the UILessJSInterface to the parent's list under the name "lilith".
        jsInterfaceList.add(new Pair<JsBridgeHandler, String>(new UILessJSInterface(hostActivity,
                hostWebView), "lilith"));
        return jsInterfaceList;
    }

}
