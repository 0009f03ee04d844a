/*
 * Sends the current user's app uid and token, together with the app info, under request code 302.
 * When the server answers "success", the stored user is marked as not identified and
 * abuse-prevented. The reply is applied only if the same user is still current, and every path of
 * onResult reports back through notifyUpdate.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 应用用户信息上报
 */
public class AppUserReporter extends BaseProtoHandler {

    public void sendAppUserInfo() {
        Map<String, String> params = new HashMap<>();
        SdkRuntime.getInstance().putAppInfo(params);

        UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
        User user = userManager.getCurrentUser();
        // With no current user nothing is sent, so no result ever arrives for this call.
        if (user != null) {
            params.put("app_uid", String.valueOf(user.getAppUid()));
            params.put("app_token", user.getAppToken());
            this.sendRequest(302, params);
        }
    }

    @Override
    public void onResult(int protoCode, Map<String, String> params, Bundle attachedInfo,
                         boolean ok, int errorCode, JSONObject resObj) {
        if (ok) {
            UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
            User user = userManager.getCurrentUser();
            // Guards against a user switch between request and reply: if params carried app_uid
            // "100" but the current user's uid is now 200, the reply is dropped and reported as a
            // failure with code -1.
            if (user == null || params == null || !String.valueOf(user.getAppUid()).equals(params.get("app_uid"))) {
                this.notifyUpdate(protoCode, false, -1, params);
                return;
            }

            String result = resObj.optString("result");
            // A reply marked ok whose result is anything other than "success" falls through to the
            // failure report below with the given errorCode.
            if (TextUtils.equals(result, "success")) {
                user.userInfo.setIdentified(false);
                user.userInfo.setAbusePrevented(true);
                this.notifyUpdate(protoCode, true, 0, params);
                return;
            }
        }
        this.notifyUpdate(protoCode, false, errorCode, params);
    }
}
