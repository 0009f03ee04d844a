/*
 * Turns update events 325 and 326 into success and failure hooks that subclasses override. The
 * payload is read by position: status, optional request map, error code, then two JSON objects.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class ProtoEventHandler extends AbstractActionParser {
    public void onSuccess(int eventType, Map<String, String> args, JSONObject jsonObject, JSONObject data) {

    }

    public void onFailure(int eventType, Map<String, String> args, int errCode, JSONObject jsonObject, JSONObject data) {

    }

    @Override
    public void onUpdate(int eventType, Object[] params) {
        if (325 != eventType && 326 != eventType) {
            return;
        }
        // Null or shorter payloads are ignored without calling either hook.
        if (params != null && params.length >= 5) {

            boolean status = (Boolean) params[0];
            if (status) {
                // The map in params[1] is not passed on success, so args is always null there.
                onSuccess(eventType, null, (JSONObject) params[3], (JSONObject) params[4]);
            } else if (params[1] instanceof Map) {
                onFailure(eventType, (Map<String, String>) params[1], (Integer) params[2], (JSONObject) params[3], (JSONObject) params[4]);
            } else {
                onFailure(eventType, null, (Integer) params[2], (JSONObject) params[3], (JSONObject) params[4]);
            }
        }
    }
}
