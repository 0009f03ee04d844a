/*
 * Sends a token check for a user as request 324 with the app id, uid and token. The matching reply
 * becomes an update event whose array holds success, the error code, the response fields and the
 * i18n JSON, the layout the event listeners unpack.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.model.ConfigParmsInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TokenVerifier extends BaseProtoHandler {

    @Override
    public void onResult(int type, Map<String, String> params, Bundle other,
                         boolean success, int errorCode, JSONObject i18n) {
        // Replies for other request types are ignored here.
        if (type == 324) {
            notifyUpdate(type, new Object[]{success, errorCode ,params, i18n});
        }
    }

    public void verifyToken(String uid, String token) {
        Map<String, String> params = new HashMap<>();
        ConfigParmsInfo cfg = SdkRuntime.getInstance().getAppConfig();
        params.put("app_id", cfg.getAppId());
        params.put("app_uid", uid);
        params.put("app_token", token);

        sendRequest(324, params);
    }
}
