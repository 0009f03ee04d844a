/*
 * Asks the server, under request key 307, whether an account exists for a given type, and relays
 * the reply unchanged. checkAccount adds the current user's app uid and token when there is a
 * user, then the account, its type and app info; onResult hands success, error, params and
 * response for key 307 to notifyUpdate and ignores other keys.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckAccountHandler extends BaseProtoHandler {
    public static final String TAG13 = "CheckAccountHandler";


    /**
     * 检测账号是否存在
     *
     * @param account      账号
     * @param passwordType 账号类型
     */
    public void checkAccount(String account, int passwordType) {
        Map<String, String> params = new HashMap<>();
        User user = ((UserManager) SdkRuntime.getInstance().getManager(ManagerCenter.USER_MANAGER)).getCurrentUser();
        // Without a current user the check is still sent, just without uid and token.
        if (user != null) {
            params.put("app_uid", user.getAppUid() + "");
            params.put("app_token", user.getAppToken() + "");
        }
        params.put("account", account);
        params.put("type", String.valueOf(passwordType));
        SdkRuntime.getInstance().putAppInfo(params);
        sendRequest(307, params);
    }

    @Override
    public void onResult(int key, Map<String, String> params, Bundle extraBundle, boolean success, int err, JSONObject response) {
        switch (key) {
            case 307:
                notifyUpdate(key, success, err, params, response);
                break;
        }
    }
}
