/*
 * Dispatches numbered update commands to three overridable callbacks. Command 601 yields a string;
 * 600 and 602 yield JSON on success or an error code on failure; 304 does the same but also passes
 * the params map on success. The callbacks are empty by default, so a subclass overrides only the
 * ones it needs.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * 回调
 */
public class CodeResultListener extends ThreadedUpdateListener {


    public void onJsonResult(final int type, final Map<String, String> params,
                             final JSONObject data) {
    }

    public void onCodeResult(final int type, final Map<String, String> params,
                             final int errorCode) {

    }

    public void onStringResult(final int type, final String result) {
    }

    @Override
    public void onUpdate(final int command, final Object[] args) {

        switch (command) {
            case 601:
                // args[1] carries the string; an array with fewer than two entries drops the
                // update silently.
                if (args == null || args.length < 2) {

                    return;
                }
                this.onStringResult(command, (String) args[1]);
                break;
            case 600:
            case 602:
                if (args == null || args.length < 3) {

                    return;
                }

                // On success params are never passed; args[3] is optional, and its absence gives
                // null data.
                if ((Boolean) args[0]) {
                    this.onJsonResult(command, null, (args.length > 3 ? (JSONObject) args[3] : null));
                } else {
                    if (args[1] instanceof Map) {
                        this.onCodeResult(command, (Map) args[1], (Integer) args[2]);
                    } else {
                        this.onCodeResult(command, null, (Integer) args[2]);
                    }
                }
                break;
            case 304:
                // There is no length check here; a null or short args array, or a wrong element
                // type, throws inside this try and is only printed.
                try {
                    if ((Boolean) args[0]) {
                        this.onJsonResult(command, (Map) args[2], (args.length > 3 ? (JSONObject) args[3] : null));
                    } else {
                        this.onCodeResult(command, null, (Integer) args[1]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            default:
                return;
        }
    }
}
