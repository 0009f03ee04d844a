/*
 * Turns the raw event array of a threaded update listener into typed hooks for login and token
 * refresh results. onUpdate drops other event types and arrays shorter than three, casts the
 * slots, and then takes exactly one path based on the success flag and the code. Every hook is
 * empty or forwarding by default, so subclasses override only the names they use. The three
 * special failure hooks fall through to the shared failure fan-out, so an override that does not
 * call super replaces the generic failure calls for that case.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.ErrorConstants;

import java.util.Map;

import org.json.JSONObject;

/**
 * Listener for the login handler's events: 1 (login) and 9 (app token refresh), each sent as
 * {success, code, params, result}.
 * <p>
 * The screens override the hooks under several names. A success reaches onLoginSuccess (login
 * only), then onSuccess, onSucceeded, onRequestSucceeded and onFinish, each with the event type. A
 * failure reaches onConnectionError when no server answer came (code -1 or -2), onAppTokenInvalid
 * when the login state (app token) is invalid (ERR_LOGIN_STATE_INVALID) and onCancel when the player
 * cancelled (ERR_LOGIN_THIRD_PARTY_USER_CANCELED); each by default hands it on like any other
 * failure: to onFailure, onFailed, onRequestFailed and onError, each with the error code.
 */
public abstract class AccountApiCallback extends ThreadedUpdateListener {

    public static final int TYPE_LOGIN = 1;
    public static final int TYPE_REFRESH_TOKEN = 9;

    @Override
    public void onUpdate(int what, Object[] args) {
        // Other event types sent to the same listener are not for this class.
        if (what != TYPE_LOGIN && what != TYPE_REFRESH_TOKEN) {
            return;
        }
        // A short array is dropped silently, so no hook runs at all, not even a failure hook.
        if (args == null || args.length < 3) {
            return;
        }
        // Slots 0 and 1 must hold a non-null Boolean and Integer; otherwise the cast or unboxing
        // throws here, before any hook runs.
        boolean success = (Boolean) args[0];
        int code = (Integer) args[1];
        @SuppressWarnings("unchecked")
        Map<String, String> params = (Map<String, String>) args[2];
        // The result slot is optional; with a three-slot array every hook receives a null result.
        JSONObject result = args.length > 3 ? (JSONObject) args[3] : null;
        if (success) {
            // Only login gets the extra hook; a token refresh (9) starts at onSuccess.
            if (what == TYPE_LOGIN) {
                onLoginSuccess(what, params, result);
            }
            // All four success hooks run for both event types, always in this order.
            onSuccess(what, params, result);
            onSucceeded(what, params, result);
            onRequestSucceeded(what, params, result);
            onFinish(what, params, result);
        } else if (code == -1 || code == -2) {
            onConnectionError(code, params, result);
        } else if (code == ErrorConstants.ERR_LOGIN_STATE_INVALID) {
            onAppTokenInvalid(code, params, result);
        } else if (code == ErrorConstants.ERR_LOGIN_THIRD_PARTY_USER_CANCELED) {
            onCancel(code, params, result);
        } else {
            // Any code not matched above goes straight to the four generic failure hooks.
            dispatchFailure(code, params, result);
        }
    }

    /**
     * Shared failure fan-out: each hook receives the same code, params and result, in a fixed
     * order.
     */
    private void dispatchFailure(int code, Map<String, String> params, JSONObject result) {
        onFailure(code, params, result);
        onFailed(code, params, result);
        onRequestFailed(code, params, result);
        onError(code, params, result);
    }

    /**
     * Runs before onSuccess, and only for event type 1.
     */
    public void onLoginSuccess(int type, Map<String, String> params, JSONObject result) {
    }

    public void onSuccess(int type, Map<String, String> params, JSONObject result) {
    }

    public void onSucceeded(int type, Map<String, String> params, JSONObject result) {
    }

    public void onRequestSucceeded(int type, Map<String, String> params, JSONObject result) {
    }

    public void onFinish(int type, Map<String, String> params, JSONObject result) {
    }

    /**
     * No answer from the server; by default handled like any other failure.
     */
    public void onConnectionError(int errCode, Map<String, String> params, JSONObject result) {
        // An override that does not call super stops the generic failure hooks for codes -1 and
        // -2.
        dispatchFailure(errCode, params, result);
    }

    public void onAppTokenInvalid(int errCode, Map<String, String> params, JSONObject result) {
        // The same fall-through applies to an invalid app token.
        dispatchFailure(errCode, params, result);
    }

    /**
     * The same fall-through applies to a cancelled third-party login.
     */
    public void onCancel(int errCode, Map<String, String> params, JSONObject result) {
        dispatchFailure(errCode, params, result);
    }

    /**
     * The four generic failure hooks are empty, and every failure that reaches dispatchFailure
     * runs all of them.
     */
    public void onFailure(int errCode, Map<String, String> params, JSONObject result) {
    }

    public void onFailed(int errCode, Map<String, String> params, JSONObject result) {
    }

    public void onRequestFailed(int errCode, Map<String, String> params, JSONObject result) {
    }

    public void onError(int errCode, Map<String, String> params, JSONObject result) {
    }
}
