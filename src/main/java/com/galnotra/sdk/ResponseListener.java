/*
 * Turns update command 324 into onSuccess with params and JSON, or into onError with the error
 * code, optional error JSON and params; other commands are ignored.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * 请求结果回调
 */
public class ResponseListener extends ThreadedUpdateListener {


    public void onSuccess(final Map<String, String> params, final JSONObject data) {

    }

    public void onError(final int errorCode,
                        final JSONObject errorObject, final Map<String, String> params) {

    }

    @Override
    public void onUpdate(int command, Object[] args) {

        switch (command) {
            case 324:
                // Without args[3] the response is null. args[1] is the error code and args[2] the
                // params.
                if (args == null || args.length < 3) {

                    return;
                }

                if ((Boolean) args[0]) {
                    onSuccess((Map) args[2], (args.length > 3 ? (JSONObject) args[3] : null));
                } else {
                    onError((int) args[1], (args.length > 3 ? (JSONObject) args[3] : null), (Map) args[2]);
                }
                break;
        }

    }
}
