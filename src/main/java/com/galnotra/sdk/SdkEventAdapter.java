/*
 * Turns untyped update events into two typed hooks that subclasses override; both hooks do nothing
 * by default. args[0] is read as the success flag, args[1] as the error code, args[2] as a
 * parameter map and args[3] as the JSON response; type 317 reaches onSimpleResult, and types 42
 * and 316 reach onDetailedResult.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class SdkEventAdapter extends ThreadedUpdateListener {
    @Override
    public void onUpdate(int type, Object[] args) {
        // With fewer than four args the event is dropped, even for 317, which reads only three of
        // them.
        if (args == null || args.length < 4)
            return;
        switch (type) {
            case 317:
                // A null args[0] or args[1] fails when unboxed, and a value of another type throws
                // ClassCastException.
                onSimpleResult((boolean) args[0], (int) args[1], (JSONObject) args[3]);
                break;
            case 42:
            case 316:
                onDetailedResult((boolean) args[0], (int) args[1], (Map<String, String>) args[2],
                        (JSONObject) args[3]);
                break;
            default:
                break;
        }
    }

    /**
     * Result of simple operation
     */
    public void onSimpleResult(boolean success, int errCode, JSONObject response) {

    }

    /**
     * Result of detailed operation
     */
    public void onDetailedResult(boolean success, int errCode, Map<String, String> params,
                                 JSONObject response) {

    }

}
