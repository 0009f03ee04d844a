/*
 * Reacts to update ids 305 and 306, reading params[0] as a Boolean outcome and passing the request
 * map, with either the JSON result or an int error code, to empty hooks that subclasses override.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class VerifyListener extends ThreadedUpdateListener {
    @Override
    public void onUpdate(int id, Object[] params) {
        // Both ids need three params: the Boolean outcome, the map, and then a JSONObject or an
        // Integer.
        if (id == 305 || id == 306) {
            Boolean success = (Boolean) params[0];
            // A null outcome throws NullPointerException when unboxed.
            if (success) {
                onVerifySuccess((Map<String, String>) params[1], (JSONObject) params[2]);
            } else {
                onVerifyFailure((Map<String, String>) params[1], ((Integer) params[2]).intValue());
            }
        }
    }

    public void onVerifySuccess(Map<String, String> param, JSONObject data) {
    }

    public void onVerifyFailure(Map<String, String> param, int error) {
    }
}
