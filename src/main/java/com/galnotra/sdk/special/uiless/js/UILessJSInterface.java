/*
 * Connects a web page to the UILess SDK's account switching. The page calls "switch_or_link",
 * which starts the native switch-or-link flow on the current activity. The outcome comes back
 * later through an observer that the constructor registers with the SDK. That observer builds a
 * JSON payload and pushes it to the page with notifyJs under the action "switch". A success
 * payload carries the uid, the token and the login type values. A failure payload carries an error
 * object, holding the code and an empty message, plus the login type.
 */
package com.galnotra.sdk.special.uiless.js;

import android.app.Activity;

import com.galnotra.sdk.JsBridgeHandler;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.LilithSDKWebApi;
import com.galnotra.sdk.base.js.JSCall;
import com.galnotra.sdk.base.observer.UILessSDKObserver;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.special.uiless.LilithUILess;

import org.json.JSONException;
import org.json.JSONObject;

public class UILessJSInterface extends JsBridgeHandler {


    public UILessJSInterface(Activity activity, LilithSDKWebApi.ILilithWebView iLilithWebView) {
        super(activity, iLilithWebView);
        // Field initializers run right after super(), so accountSwitchObserver is already non-null
        // here. Each instance adds its own observer, and nothing shown removes it.
        LilithSDK.getInstance(LilithUILess.class).addSDKObserver(accountSwitchObserver);
    }

    @JSCall(name = "switch_or_link")
    public void switchOrLink(JSONObject params, final JsCallback jsCallback) {
        Activity activity = getActivity();
        // Nothing is returned to the page here; the result arrives later through
        // accountSwitchObserver as a "switch" notification.
        LilithSDK.getInstance(LilithUILess.class).switchOrLinkAccount(activity);
    }


    /**
     * 切换账号成功
     */
    private void sendSwitchFinish(String action, JSONObject params) {
        notifyJs(action, params);
    }


    /**
     * 切换账号失败
     */
    private void sendSwitchError(String action, JSONObject params) {
        notifyJs(action, params);
    }


    public final UILessSDKObserver accountSwitchObserver = new UILessSDKObserver() {
        @Override
        public void onSwitchAccountFinish(long appUid, String appToken, LoginType loginType) {
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject jsonLoginType = new JSONObject();
                jsonLoginType.put("loginTypeValue", loginType.getLoginType());
                jsonLoginType.put("authTypeValue", loginType.getAuthType());
                jsonObject.put("loginType", jsonLoginType);
                // The uid is sent as a string so the page receives the exact value, since a long
                // can exceed the integers a JavaScript number holds exactly.
                jsonObject.put("appUid", String.valueOf(appUid));
                jsonObject.put("appToken", appToken);
            } catch (JSONException e) {
                // If a put fails, the partly filled object is still sent below.
                e.printStackTrace();
            }
            sendSwitchFinish("switch", jsonObject);
        }

        @Override
        public void onSwitchAccountFailed(LoginType loginType, int code) {
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject error = new JSONObject();
                error.put("code", code);
                // The message is always empty, so the page has only the numeric code to tell
                // failures apart.
                error.put("message", "");
                jsonObject.put("error", error);

                JSONObject jsonLoginType = new JSONObject();
                jsonLoginType.put("loginTypeValue", loginType.getLoginType());
                jsonLoginType.put("authTypeValue", loginType.getAuthType());
                jsonObject.put("loginType", jsonLoginType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendSwitchError("switch", jsonObject);
        }
    };
}
