/*
 * Turns update 320 into onSuccess or onFailure: args[0] is read as the success flag, args[1] as
 * the action type and args[2] as a map, and any other code is ignored.
 */
package com.galnotra.sdk;

import java.util.Map;

public class PayResultListener extends ThreadedUpdateListener {

    /**
     * Does nothing by default; subclasses override it to react to the result.
     */
    public void onSuccess(int requestCode, int actionType, Map<String, String> args) {
    }

    public void onFailure(int requestCode, int actionType, Map<String, String> args) {
    }

    @Override
    public final void onUpdate(int what, Object[] args) {
        if (what != 320) {
            return;
        }
        boolean success = (Boolean) args[0];
        if (success) {
            onSuccess(what, (Integer) args[1], (Map) args[2]);
        } else {
            onFailure(what, (Integer) args[1], (Map) args[2]);
        }
    }
}
