/*
 * Sends a payment report request under code 321, carrying app info, user credentials, amount and
 * pay type, and relays the matching result to listeners through notifyUpdate. reportPayment builds
 * and sends the request, and handleResult filters responses for code 321. onResult is left empty.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.PayType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayReportManager extends BaseProtoHandler {
    @Override
    public void onResult(int i, Map<String, String> map, Bundle bundle, boolean z, int i2, JSONObject jSONObject) {
    }

    public void reportPayment(int orderAmount, PayType payType) {
        Map<String, String> params = new HashMap<>();
        SdkRuntime.getInstance().putAppInfo(params);
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        // With no current user, nothing is sent.
        if (user != null) {
            params.put("app_uid", String.valueOf(user.getAppUid()));
            params.put("app_token", user.getAppToken());
            params.put("amount", String.valueOf(orderAmount));
            // Pay type code 101 is sent as "3"; every other code is sent unchanged, for example 5
            // becomes "5".
            params.put("pay_type", String.valueOf(101 == payType.getPayType() ? 3 : payType.getPayType()));
            String faceOpenApiAppId = SdkRuntime.getInstance().getAppConfig().getFaceOpenApiAppId();
            // qcloud_face_app_id is included only when a non-empty id is configured.
            if (!TextUtils.isEmpty(faceOpenApiAppId)) {
                params.put("qcloud_face_app_id", faceOpenApiAppId);
            }
            sendRequestWithBundle(321, params, null);
        }
    }

    @Override
    public void handleResult(int i, Map<String, String> map, Bundle bundle, boolean z, int i2, JSONObject jSONObject, JSONObject jSONObject2) {
        // Other request codes are ignored. On failure the error code i2 is inserted before the
        // JSON objects, so listeners receive a different argument list for each outcome.
        if (i == 321) {
            if (z) {
                notifyUpdate(i, true, map, bundle, jSONObject, jSONObject2);
            } else {
                notifyUpdate(i, false, map, bundle, Integer.valueOf(i2), jSONObject, jSONObject2);
            }
        }
    }
}
