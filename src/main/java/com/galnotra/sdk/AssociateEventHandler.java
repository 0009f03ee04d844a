/*
 * Adapts event 322 from the SDK's update dispatch into two overridable hooks, chosen by a boolean
 * status in the first parameter; other event types are ignored. Parameters are read by position:
 * status, error code, request map, then an optional JSON object.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class AssociateEventHandler extends ThreadedUpdateListener {
    public AssociateEventHandler() {

    }

    @Override
    public void onUpdate(int eventType, Object[] params) {
        switch (eventType) {
            case 322: {
                // Without a fourth entry the json data is null.
                if (params != null && params.length >= 3) { // status, err_code, params, json_data
                    // Unboxing assumes params[0] is a non-null Boolean; any other type throws
                    // ClassCastException.
                    boolean status = (Boolean) params[0];
                    if (status) {
                        onSuccess((Map<String, String>) params[2], (params.length > 3 ? (JSONObject) params[3] : null));
                    } else {
                        onFailure((Integer) params[1], (params.length > 3 ? (JSONObject) params[3] : null), (Map<String, String>) params[2]);
                    }
                }
            }
        }
    }

    /**
     * Empty by default; subclasses override this and onFailure to react to the event.
     */
    public void onSuccess(Map<String, String> params, JSONObject data) {

    }

    public void onFailure(int errCode, JSONObject data, Map<String, String> params) {

    }


}
