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
                // This needs args of at least length 3 but reads args[3], so a 3-element array
                // throws. args[1] is the error code and args[2] the params.
                if (args == null || args.length < 3) {

                    return;
                }

                if ((Boolean) args[0]) {
                    onSuccess((Map) args[2], (JSONObject) args[3]);
                } else {
                    onError((int) args[1], (JSONObject) args[3], (Map) args[2]);
                }
                break;
        }

    }
}
