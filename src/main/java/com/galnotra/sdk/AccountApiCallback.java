package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * Listener for the login handler's events: 1 (login) and 9 (app token refresh), each sent as
 * {success, code, params, result}. A success goes to onSuccess (and, for a login, first to
 * onLoginSuccess) with the event type; a failure goes to onFailure with the error code.
 */
public abstract class AccountApiCallback extends ThreadedUpdateListener {

    public static final int TYPE_LOGIN = 1;
    public static final int TYPE_REFRESH_TOKEN = 9;

    @Override
    public void onUpdate(int what, Object[] args) {
        if (what != TYPE_LOGIN && what != TYPE_REFRESH_TOKEN) {
            return;
        }
        if (args == null || args.length < 4) {
            return;
        }
        boolean success = (Boolean) args[0];
        int code = (Integer) args[1];
        @SuppressWarnings("unchecked")
        Map<String, String> params = (Map<String, String>) args[2];
        JSONObject result = (JSONObject) args[3];
        if (success) {
            if (what == TYPE_LOGIN) {
                onLoginSuccess(what, params, result);
            }
            onSuccess(what, params, result);
        } else {
            onFailure(code, params, result);
        }
    }

    public void onLoginSuccess(int type, Map<String, String> params, JSONObject result) {
    }

    public void onSuccess(int type, Map<String, String> params, JSONObject result) {
    }

    public void onFailure(int errCode, Map<String, String> params, JSONObject result) {
    }
}
