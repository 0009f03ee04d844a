/*
 * Handles only action 321 and decodes its values array: index 0 is the success flag and 1 the
 * request params. On success, a JSON object at 3 and a player object at 4 are parsed into
 * ActionData; on failure, index 3 holds an Integer code. onError and onSuccess do nothing here,
 * and subclasses override them to react.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class LoginResultListener extends AbstractActionParser {

    @Override
    public void onUpdate(int actionType, Object[] values) {
        if (actionType != 321) {
            return;
        }

        if (values == null || values.length < 3) {
            return;
        }

        boolean success = (Boolean) values[0];
        if (success) {
            JSONObject jsonObject = (JSONObject) values[3];
            JSONObject playerObject = (JSONObject) values[4];
            ActionData actionData = parseAction(jsonObject, playerObject);
            onSuccess((Map<String, String>) values[1], actionData);
        } else {
            onError((Map<String, String>) values[1], ((Integer) values[3]).intValue());
        }
    }

    public void onError(Map<String, String> params, int retCode) {
    }

    public void onSuccess(Map<String, String> params, ActionData actionData) {
    }
}
