/*
 * Builds account requests as string maps and sends each under a numeric command code: binding a
 * player (4), logging in with a token (310) and changing a password (311). Every request starts
 * from the app info that the SdkRuntime singleton adds, and every password-like value is passed
 * through PasswordEncoder with the same "PassHandler" suffix. onResult receives the server outcome
 * for these codes and relays it to listeners through notifyUpdate, passing the original parameter
 * map along.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountApi extends BaseProtoHandler
{
    @Override
    public void onResult(int cmd, Map<String, String> param, Bundle result, boolean success, int errorCode,
                         JSONObject response)
    {
        // Codes 4, 310 and 311 match the requests sent below, and 7 is also relayed; any other
        // code is dropped silently.
        if (cmd == 4
                || cmd == 7
                || cmd == 310
                || cmd == 311)
        {
            // A successful result always reports error code 0, whatever errorCode held.
            if (success)
            {
                notifyUpdate(cmd, true, 0, param);
            }
            else
            {
                notifyUpdate(cmd, false, errorCode, param);
            }
        }
    }

    public void bindPlayer(String userId, String userPass, String code, int assocType)
    {
        // If any of the three strings is null or empty, no request is sent and no callback will
        // follow.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userPass) && !TextUtils.isEmpty(code))
        {
            Map<String, String> map = new HashMap<String, String>();
            SdkRuntime.getInstance().putAppInfo(map);
            map.put("player_id", userId);
            map.put("pass", PasswordEncoder.encode(userPass + "PassHandler"));
            map.put("code", code);
            // The association type is sent as its decimal text, e.g. 2 becomes "2".
            map.put("assoc_type", "" + assocType);
            sendRequest(4, map);
        }
    }

    public void loginByToken(String account, int type, String access_token, String id)
    {
        // Nothing is checked here, so null arguments go into the map as null values.
        Map<String, String> map = new HashMap<String, String>();
        SdkRuntime.getInstance().putAppInfo(map);
        map.put("account", account);
        map.put("type", String.valueOf(type));
        map.put("token", access_token);
        // The id, not the token, is what gets encoded into the "pass" field, with the same suffix
        // used for real passwords.
        map.put("pass", PasswordEncoder.encode(id + "PassHandler"));
        sendRequest(310, map);
    }

    public void changePassword(String account, int type, String oldPw, String newPw) {
        // The manager stored at index 0 is cast to UserManager; anything else there throws
        // ClassCastException.
        UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
        User user = userManager.getCurrentUser();
        Map<String, String> map = new HashMap<String, String>();
        SdkRuntime.getInstance().putAppInfo(map);
        // Without a current user, the uid and token are left out but the request is still sent.
        if (user != null) {
            map.put("app_uid", String.valueOf(user.getAppUid()));
            map.put("app_token", String.valueOf(user.getAppToken()));
        }
        map.put("account", account);
        map.put("type", String.valueOf(type));
        map.put("old_pass", PasswordEncoder.encode(oldPw + "PassHandler"));
        map.put("pass", PasswordEncoder.encode(newPw + "PassHandler"));
        if (user != null) {
            map.put("lilith_id", user.userInfo.getLilithId());
        }
        sendRequest(311, map);
    }
}
