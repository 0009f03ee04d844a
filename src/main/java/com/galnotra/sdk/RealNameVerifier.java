/*
 * Sends real-name identity details to the server as request 320 and handles its reply.
 * submitRealNameInfo puts app info, the current user's id and token and the identity fields into
 * one map and calls sendRequest; onResult then reports the outcome through notifyUpdate and, on
 * success, marks the matching user as identified.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.widget.Toast;

import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Real Name info sender
 */
public class RealNameVerifier extends BaseProtoHandler {

    @Override
    public void onResult(int proto, Map<String, String> param, Bundle extra,
                         boolean success, int errorNo, JSONObject data) {
        // Replies for any other proto are ignored here.
        if (proto == 320) {
            try {
                // A null reply shows the real-name toast and reports failure with the incoming
                // error number.
                if (data == null) {
                    Toast.makeText(SdkRuntime.getInstance().getContext(),
                            SdkRuntime.getInstance().getContext().getString(R.string.lilith_sdk_new_real_name_toast_content),
                            Toast.LENGTH_LONG).show();
                    notifyUpdate(proto, false, errorNo, param);
                } else {
                    if ("success".equals(data.optString("result"))) {
                        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
                        // The flag is set only when the request's app_uid matches the user logged
                        // in now, so a reply for a user who has since switched leaves the new user
                        // untouched; success is reported either way.
                        if (user != null && param != null && String.valueOf(user.getAppUid()).equals(param.get("app_uid"))) {
                            user.userInfo.setIdentified(true);
                        }
                        notifyUpdate(proto, true, 0, param);
                    } else {
                        notifyUpdate(proto, false, errorNo, param);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void submitRealNameInfo(String name, String birthday, String identityCode, String sex,
                                   String identityPlace, String identityDate, String identityEmail, String identityPhone) {
        // Nothing is sent and nothing is reported when identityCode is null or no user is logged
        // in.
        if (identityCode == null) {
            return;
        }

        Map<String, String> param = new HashMap<>();
        // App info is added first, so the fixed keys below overwrite any with the same name.
        SdkRuntime.getInstance().putAppInfo(param);

        //get user info
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        if (user == null) {
            return;
        }

        param.put("app_id", SdkRuntime.getInstance().getAppConfig().getAppId());
        param.put("app_uid", String.valueOf(user.getAppUid()));
        param.put("app_token", user.getAppToken());
        param.put("name", name);
        param.put("birthday", birthday);
        param.put("identity_code", identityCode);
        param.put("sex", sex);
        param.put("identity_place", identityPlace);
        param.put("identity_date", identityDate);
        param.put("identity_email", identityEmail);
        param.put("identity_phone", identityPhone);

        sendRequest(320, param);
    }
}
