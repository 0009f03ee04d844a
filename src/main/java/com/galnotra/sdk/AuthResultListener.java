/*
 * Unpacks auth update events of type 307 from a positional array and routes them to success or
 * failure hooks that subclasses override.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class AuthResultListener extends ThreadedUpdateListener {

    @Override
    public void onUpdate(int type, Object[] params) {
        switch (type) {
            case 307:
                // An array with fewer than three entries drops the event silently. The fourth
                // entry, the i18n JSON, is optional and is passed as null when absent; for example
                // {false, 5, map} calls onFailure(307, 5, map, null).
                if (params == null || params.length < 3)
                    break;
                boolean success = (boolean) params[0];
                if (success) {
                    onSuccess(type, (int) params[1], (Map<String, String>) params[2], (params.length > 3 ? (JSONObject) params[3] : null));
                } else {
                    onFailure(type, (int) params[1], (Map<String, String>) params[2], (params.length > 3 ? (JSONObject) params[3] : null));
                }
                break;
        }
    }

    public void onSuccess(int type, int errorCode, Map<String, String> output, JSONObject i18n) {

    }

    public void onFailure(int type, int errorCode, Map<String, String> output, JSONObject i18n) {

    }
}
