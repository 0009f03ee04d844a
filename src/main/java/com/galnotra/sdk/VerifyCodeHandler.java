/*
 * Sends verification-code requests and forwards their results to observers. sendVerifyCodeRequest
 * issues request 308 and submitVerifyCode request 309. Each sends the app info, the current user's
 * uid and token when someone is logged in, the account and the type, and onResult relays the
 * outcome of both codes through notifyUpdate. The runtime must be created first, since both use
 * getManager and putAppInfo.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyCodeHandler extends BaseProtoHandler {
    public static final String HANDLER_NAME = "VerifyCodeHandler";


    @Override
    public void onResult(int requestCode, Map<String, String> requestParmsMap, Bundle requestParmsData, boolean success, int errorCode, JSONObject responseJson) {
        switch (requestCode) {
            case 308:
            case 309:
                // Observers receive success, errorCode, the original parameters and the response
                // JSON in that order; any other request code is ignored.
                notifyUpdate(requestCode, new Object[]{success, errorCode, requestParmsMap, responseJson});
                break;
        }
    }

    public void sendVerifyCodeRequest(String account, int type) {
        Map<String, String> params = new HashMap<>();

        SdkRuntime.getInstance().putAppInfo(params);

        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null) {
            params.put("app_uid", String.valueOf(user.getAppUid()));
            params.put("app_token", String.valueOf(user.getAppToken()));
        }
        // The account is encrypted with a key read through the context before it is put into the
        // parameters.
        String encryptAccount = RequestSigner.encryptWithKey(SdkRuntime.getInstance().getContext(), account);
        params.put("account", encryptAccount);
        params.put("type", String.valueOf(type));

        sendRequest(308, params);
    }

    public void submitVerifyCode(String account, int type, String code) {
        Map<String, String> params = new HashMap<>();

        SdkRuntime.getInstance().putAppInfo(params);

        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null) {
            params.put("app_uid", String.valueOf(user.getAppUid()));
            params.put("app_token", String.valueOf(user.getAppToken()));
        }
        params.put("account", account);
        params.put("type", String.valueOf(type));
        params.put("code", code);

        sendRequest(309, params);
    }
}
