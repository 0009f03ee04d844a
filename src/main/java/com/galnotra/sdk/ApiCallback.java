/*
 * Applies the same unpacking as the login listener, but only for registration results. Event 2
 * with at least three slots reaches exactly one hook, and both hooks are empty defaults for
 * subclasses to override.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * Listener for the register handler's event 2, sent as {success, code, params[, result]}. A success
 * goes to onSuccess with the event type, a failure to onFailure with the error code.
 */
public abstract class ApiCallback extends ThreadedUpdateListener {

    public static final int TYPE_REGISTER = 2;

    @Override
    public void onUpdate(int what, Object[] args) {
        // Other events and short arrays are ignored, so no hook runs.
        if (what != TYPE_REGISTER || args == null || args.length < 3) {
            return;
        }
        // Slots 0 and 1 must hold a non-null Boolean and Integer, or unboxing throws before any
        // hook runs.
        boolean success = (Boolean) args[0];
        int code = (Integer) args[1];
        @SuppressWarnings("unchecked")
        Map<String, String> params = (Map<String, String>) args[2];
        JSONObject result = args.length > 3 ? (JSONObject) args[3] : null;
        if (success) {
            onSuccess(what, params, result);
        } else {
            onFailure(code, params, result);
        }
    }

    public void onSuccess(int type, Map<String, String> params, JSONObject result) {
    }

    public void onFailure(int errCode, Map<String, String> params, JSONObject result) {
    }
}
