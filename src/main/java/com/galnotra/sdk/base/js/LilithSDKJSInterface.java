/*
 * Answers two web-page calls, get_user_info and report. Each one builds a JSON result from
 * LilithSDK, either the current user or the outcome of forwarding an event. The result goes back
 * through the JsCallback under the same call name, together with the web view that was given at
 * construction.
 */
package com.galnotra.sdk.base.js;

import android.app.Activity;

import com.galnotra.sdk.JsBridgeHandler;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.LilithSDKWebApi;
import com.galnotra.sdk.base.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's default web-page module, registered as "lilith" by LilithSDKWebApi. Builds such as the
 * UI-less one add their own modules with {@link JSCall} methods.
 */
public class LilithSDKJSInterface extends JsBridgeHandler {

    /**
     * Kept here as well as passed to the superclass because answer() hands it to every callback.
     */
    private final LilithSDKWebApi.ILilithWebView webView;

    public LilithSDKJSInterface(Activity activity, LilithSDKWebApi.ILilithWebView webView) {
        super(activity, webView);
        this.webView = webView;
    }

    /**
     * The logged-in user: {appUid (string), appToken, loginType{loginTypeValue, authTypeValue}},
     * or {error{code: -1}} when nobody is logged in.
     */
    @JSCall(name = "get_user_info")
    public void getUserInfo(JSONObject params, JsCallback callback) {
        JSONObject result = new JSONObject();
        User user = LilithSDK.getInstance().queryCurrentUser();
        try {
            if (user != null) {
                // The uid is a long but is sent as text, e.g. 123456789012 becomes "123456789012",
                // so page script gets the exact digits even past 2^53, where JavaScript numbers
                // round.
                result.put("appUid", String.valueOf(user.getAppUid()));
                result.put("appToken", user.getAppToken());
                // Without a login type the loginType key is left out rather than sent as null.
                if (user.getLoginType() != null) {
                    JSONObject loginType = new JSONObject();
                    loginType.put("loginTypeValue", user.getLoginType().getLoginType());
                    loginType.put("authTypeValue", user.getLoginType().getAuthType());
                    result.put("loginType", loginType);
                }
            } else {
                result.put("error", new JSONObject().put("code", -1));
            }
        } catch (JSONException e) {
            // The keys are literals, so the answer is still sent afterwards, holding whatever was
            // put before the failure.
            e.printStackTrace();
        }
        answer(callback, "get_user_info", result);
    }

    /**
     * An event from the page to the reporters: params {tag, event, extra_infos: ["k1","v1",...]};
     * answers {result: true} once it went to the SDK.
     */
    @JSCall(name = "report")
    public void report(JSONObject params, JsCallback callback) {
        JSONObject result = new JSONObject();
        boolean reported = false;
        if (params != null) {
            JSONArray extras = params.optJSONArray("extra_infos");
            // A missing or non-array extra_infos gives an empty array; optString turns each
            // element into text, e.g. ["level", 3] becomes {"level", "3"}.
            String[] extraInfos = new String[extras == null ? 0 : extras.length()];
            for (int i = 0; i < extraInfos.length; i++) {
                extraInfos[i] = extras.optString(i);
            }
            // A missing tag or event is passed as an empty string; null params skip reporting, so
            // the page gets result false.
            reported = LilithSDK.getInstance().report(params.optString("tag"), params.optString("event"), extraInfos);
        }
        try {
            result.put("result", reported);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        answer(callback, "report", result);
    }

    /**
     * A null callback means the page gets no answer, though the call has already run.
     */
    private void answer(JsCallback callback, String name, JSONObject result) {
        if (callback != null) {
            callback.onResult(name, webView, result);
        }
    }
}
