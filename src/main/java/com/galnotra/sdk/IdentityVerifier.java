/*
 * Sends real-name, face and adult-status requests for the logged-in user and applies the answers
 * to that user's info. The request methods fill a string map with the user's app uid and token
 * plus request-specific fields, then call sendRequest with id 300 or 323. handleResult later
 * routes each response by that same id. Both result handlers reject a response whose app_uid no
 * longer matches the current user. Otherwise they copy is_rn into the identified flag and the
 * inverse of is_adult into the abuse-prevention flag, then call notifyUpdate.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IdentityVerifier extends BaseProtoHandler {
    /**
     * Handles id 300, which both requestRealNameVerify and requestFaceVerify use. A successful
     * response with null data still reports success but leaves user info untouched. Example: data
     * {"is_rn":true,"is_adult":false} sets identified to true, nFullAge to 0 and abuse-prevention
     * to true; with is_adult true, nFullAge becomes 1 and abuse-prevention false.
     */
    private void onIdentifyResult(int request_id, Map<String, String> request_info, boolean bSuccess, int error_code, JSONObject data, JSONObject result) {
        LLog.d("bSuccess = " + bSuccess + ", errcode = " + error_code + ",data = " + data + ", result = " + result);

        int nFullAge = 0;
        if (bSuccess) {
            UserManager um = (UserManager) SdkRuntime.getInstance().getManager(0);
            User user = um.getCurrentUser();
            // request_info carries the app_uid captured when the request was built. If the user
            // has logged out, or another user has logged in since, the response is reported as
            // failed with code -1 rather than applied to the wrong user.
            if (user == null || request_info == null || !String.valueOf(user.getAppUid()).equals(request_info.get("app_uid"))) {
                notifyUpdate(request_id, false, -1, request_info, null, null);
                return;
            }
            if (data != null) {
                boolean isFullAge = false;
                // Each key is checked with has() first, so a field the server omits leaves the
                // stored flag as it was instead of resetting it to false.
                if (data.has("is_rn")) {
                    isFullAge = data.optBoolean("is_rn", false);
                    user.userInfo.setIdentified(isFullAge);
                }
                if (data.has("is_adult")) {
                    nFullAge = !data.optBoolean("is_adult", false) ? 0 : 1;
                    user.userInfo.setAbusePrevented(nFullAge == 0 ? true : false);
                }
            }

            notifyUpdate(request_id, true, 0, request_info);
        } else {
            notifyUpdate(request_id, false, error_code, request_info, data, result);
        }
    }

    /**
     * Handles id 323. Unlike onIdentifyResult, null data counts as failure even when bSuccess is
     * true. Every failure path passes nFullAge's initial -1 where onIdentifyResult passes the
     * error code, and no server error_code reaches this method.
     */
    private void onAdultCheckResult(int request_id, Map<String, String> request_info, boolean bSuccess, JSONObject data, JSONObject result) {
        int nFullAge = -1;

        if (data == null) {
            notifyUpdate(request_id, false, nFullAge, request_info);
            return;
        }
        if (bSuccess) {
            UserManager um = (UserManager) SdkRuntime.getInstance().getManager(0);
            // Like onIdentifyResult, this drops the result when no user is logged in or the
            // app_uid does not match the current user.
            User user = um.getCurrentUser();
            if (user == null || request_info == null || !String.valueOf(user.getAppUid()).equals(request_info.get("app_uid"))) {
                notifyUpdate(request_id, false, nFullAge, request_info);
                return;
            }
            boolean isFullAge = false;
            if (data.has("is_rn")) {
                isFullAge = data.optBoolean("is_rn", false);
                user.userInfo.setIdentified(isFullAge);
            }
            if (data.has("is_adult")) {
                nFullAge = !data.optBoolean("is_adult", false) ? 0 : 1;
                user.userInfo.setAbusePrevented(nFullAge == 0 ? true : false);
            }
            // Success passes isFullAge, the is_rn value, which stays false when that field is
            // absent; nFullAge is not passed here, and the adult result is recorded in user info
            // instead.
            notifyUpdate(request_id, true, 0, isFullAge, request_info);
        } else {
            notifyUpdate(request_id, false, nFullAge, request_info);
        }
    }

    /**
     * Sends id 323 with only app_uid and app_token; unlike the verification requests, it adds no
     * app info through putAppInfo. When no user is logged in, nothing is sent.
     */
    public void requestAdultCheck() {
        UserManager um = (UserManager) SdkRuntime.getInstance().getManager(0);
        User user = um.getCurrentUser();
        if (user == null) {
            return;
        }
        Map<String, String> request_info = new HashMap<String, String>();
        request_info.put("app_uid", String.valueOf(user.getAppUid()));
        request_info.put("app_token", user.getAppToken());

        sendRequest(323, request_info);
    }

    /**
     * Does nothing; all response handling in this class lives in handleResult.
     */
    @Override
    public void onResult(int request_id, Map<String, String> request_info, Bundle response, boolean bSuccess, int error_code, JSONObject data) {

    }

    /**
     * A null identity_code aborts silently, while a null strRealName is still put into the map.
     * App info is added before the user check, so a logged-out call builds a map and then discards
     * it.
     */
    public void requestRealNameVerify(String strRealName, String identity_code) {
        if (identity_code == null) {
            return;
        }

        Map<String, String> request_info = new HashMap<String, String>();
        SdkRuntime.getInstance().putAppInfo(request_info);
        UserManager um = (UserManager) SdkRuntime.getInstance().getManager(0);
        User user = um.getCurrentUser();
        if (user == null) {
            return;
        }
        request_info.put("app_uid", String.valueOf(user.getAppUid()));
        request_info.put("app_token", user.getAppToken());
        request_info.put("name", strRealName);
        request_info.put("identity_code", identity_code);

        sendRequest(300, request_info);
    }

    /**
     * Writes into the caller's map, so the app info, uid, token and face app id added here stay
     * visible to the caller afterwards. It uses id 300 like requestRealNameVerify, so its answer
     * also goes through onIdentifyResult.
     */
    public void requestFaceVerify(HashMap<String, String> request_info) {
        if (request_info == null) {
            return;
        }
        SdkRuntime.getInstance().putAppInfo(request_info);
        UserManager um = (UserManager) SdkRuntime.getInstance().getManager(0);
        User user = um.getCurrentUser();
        if (user == null) {
            return;
        }

        request_info.put("app_uid", String.valueOf(user.getAppUid()));
        request_info.put("app_token", user.getAppToken());
        String faceAppId = SdkRuntime.getInstance().getAppConfig().getFaceOpenApiAppId();
        LLog.d("faceAppId = " + faceAppId);
        // The qcloud_face_app_id key is added only when the configured id is non-empty; otherwise
        // it is left out entirely.
        if (!TextUtils.isEmpty(faceAppId)) {
            request_info.put("qcloud_face_app_id", faceAppId);
        }
        sendRequest(300, request_info);
    }

    @Override
    public void handleResult(int request_id, Map<String, String> request_info, Bundle response, boolean bSuccess, int error_code, JSONObject data, JSONObject result) {
        LLog.d("identify " + bSuccess);
        // Ids other than 300 and 323 are ignored, so a new request type needs both a sendRequest
        // call and a case here.
        switch (request_id) {
            case 300: // 实名认证
                onIdentifyResult(request_id, request_info, bSuccess, error_code, data, result);
                break;
            case 323: {
                onAdultCheckResult(request_id, request_info, bSuccess, data, result);
            } break;
            default:
                break;
        }
    }
}
