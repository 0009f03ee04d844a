/*
 * Maps commands 309 and 308 onto onSuccess or onFailure, both receiving the command, the integer
 * in args[1], the params in args[2] and optional JSON in args[3]. The two commands are handled the
 * same way.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * 结果通知回调
 */
public class ResultUpdateListener extends ThreadedUpdateListener {


    public void onSuccess(final int type, final int errorCode, final Map<String, String> params,
                          final JSONObject data) {

    }

    public void onFailure(final int type, final int errorCode,
                          final Map<String, String> params, final JSONObject data) {

    }

    @Override
    public void onUpdate(final int command, final Object[] args) {

        if (command == 309) {

            // Without args[3] the response JSON is null.
            if (args == null || args.length < 3) {

                return;
            }

            if ((Boolean) args[0]) {
                onSuccess(command, (Integer) args[1], (Map) args[2], (args.length > 3 ? (JSONObject) args[3] : null));
            } else {
                onFailure(command, (Integer) args[1], (Map) args[2], (args.length > 3 ? (JSONObject) args[3] : null));
            }
        }

        // Same rule as for 309, in one condition: a null args array or one shorter than three
        // entries is ignored.
        if (command == 308 && args != null && args.length >= 3) {

            if ((Boolean) args[0]) {
                onSuccess(command, (Integer) args[1], (Map) args[2], (args.length > 3 ? (JSONObject) args[3] : null));
            } else {
                onFailure(command, (Integer) args[1], (Map) args[2], (args.length > 3 ? (JSONObject) args[3] : null));
            }
        }
    }
}
