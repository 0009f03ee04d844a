/*
 * Sends face-verification and VIP-info requests through BaseProtoHandler. Replies to protocols
 * 316, 42 and 317 are forwarded to listeners through notifyUpdate as [success, resultCode,
 * request, data]; replies with any other protocol id are ignored.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FaceVerifyHandler extends BaseProtoHandler {
    @Override
    public void onResult(int protoId, Map<String, String> request, Bundle plainPayload, boolean success, int resultCode, JSONObject data) {
        switch (protoId) {
            case 316:
            case 42:
            case 317:
                notifyUpdate(protoId, new Object[]{success, resultCode, request, data});
                break;
        }
    }

    /**
     * Copies extraParams into a fresh map so the caller's map stays unchanged. It then picks
     * protocol 42 when the TYPE_IS_VIETNAM switch is on, and otherwise 316 with the face app id
     * added when one is configured.
     */
    public void requestFaceVerification(Map<String, String> extraParams) {
        Map<String, String> params = new HashMap();
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        int protoId;

        if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_IS_VIETNAM)) {
            protoId = 42;
        } else {
            String qcloudAppId = SdkRuntime.getInstance().getAppConfig().getFaceOpenApiAppId();
            if (!TextUtils.isEmpty(qcloudAppId)) {
                params.put("qcloud_face_app_id", qcloudAppId);
            }
            protoId = 316;
        }
        sendRequestWithBundle(protoId, params, null);
    }

    public void requestVipInfo(Map<String, String> extraParams) {
        String host = SdkRuntime.getInstance().getAppConfig().getVipApi();
        int port = -1; // -1: the URL keeps the default port of its scheme
        sendRequestByCode(317, host, port, extraParams, null);
    }
}
