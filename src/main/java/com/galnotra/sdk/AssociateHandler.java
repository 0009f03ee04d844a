/*
 * Sends and handles two account-association requests: code 5 verifies a code to bind a phone or
 * email to the signed-in user, and code 60 looks up the associations of a player id. Requests go
 * out through BaseProtoHandler.sendRequest and their responses come back to onResult. onResult
 * updates the current user where needed and republishes the outcome through notifyUpdate under the
 * same code, appending phone and email on success.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AssociateHandler extends BaseProtoHandler {

    public static final String TAG = "AssociateHandler";

    public AssociateHandler() {
    }

    @Override
    public void onResult(int requestCode, Map<String, String> params, Bundle extras, boolean status, int errCode, JSONObject data) {
        switch (requestCode) {
            case 5:
                // Failures are published with the error code and the original request map, without
                // phone or email.
                if (!status) {
                    notifyUpdate(requestCode, false, errCode, params);
                    return;
                }
                String phone = null;
                String email = null;
                User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
                // Phone and email stay null, and are published as null, unless a user is signed in
                // and the response carries an id.
                if (user != null && data.has("id")) {
                    String id = data.optString("id");
                    if (params != null && params.containsKey("assoc_type")) {
                        int assocType = -1;
                        try {
                            // A missing or non-numeric assoc_type leaves -1, which matches no
                            // case, so nothing is stored, but the user's current phone and email
                            // are still read and published.
                            assocType = Integer.parseInt(params.get("assoc_type"));
                        } catch (NumberFormatException ex) {
                            LLog.w(TAG, "onReceive:", ex);
                        }
                        switch (assocType) {
                            case 0:
                                // assoc_type 0 stores the returned id as the associated phone, 1
                                // as the associated email; verifyAssociateCode always sends 0.
                                user.userInfo.setAssociatePhone(id);
                                break;
                            case 1:
                                user.userInfo.setAssociateEmail(id);
                                break;
                        }
                        phone = user.userInfo.getAssociatePhone();
                        email = user.userInfo.getAssociateEmail();
                    }
                }
                notifyUpdate(requestCode, true, 0, params, phone, email);
                break;
            case 60:
                if (status) {
                    // Each field is null, not an empty string, when the response lacks its key.
                    String phone_ = data.has("phone") ? data.optString("phone") : null;
                    String email_ = data.has("email") ? data.optString("email") : null;
                    notifyUpdate(requestCode, true, 0, params, phone_, email_);
                } else {
                    notifyUpdate(requestCode, false, errCode, params);
                }
                break;
        }
    }

    /**
     * Returns for a null or empty player id without sending anything, so no event is published.
     */
    public void requestAssociateByPlayerId(String playerId) {
        if (TextUtils.isEmpty(playerId)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("player_id", playerId);
        sendRequest(60, params);
    }

    /**
     * Both values must be non-empty, else it returns silently. The request carries the user's app
     * uid and token, so a signed-in user is required.
     */
    public void verifyAssociateCode(String id, String code) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(code)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user != null) {
            params.put("app_uid", "" + user.getAppUid());
            params.put("app_token", user.getAppToken());
            params.put("id", id);
            params.put("code", code);
            params.put("assoc_type", "0");
            sendRequest(5, params);
        } else {
            // Without a user no request is sent; onResult is called directly so listeners still
            // get a code-5 failure with error 11025 and the still-empty map.
            onResult(5, params, null, false, 11025, null);
        }
    }
}
