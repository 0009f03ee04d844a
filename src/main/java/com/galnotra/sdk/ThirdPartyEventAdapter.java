/*
 * Dispatches update type 300 to a success hook or a failure hook and ignores other types; both
 * hooks are empty by default for subclasses to override. Success passes only the error code and
 * parameter map, while failure first turns the optional JSON entries at args[3] and args[4] into
 * ActionData through parseAction.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class ThirdPartyEventAdapter extends AbstractActionParser {
    @Override
    public void onUpdate(int type, Object[] args) {
        switch (type) {
            case 300:
                // A failure without args[3] or args[4] parses null for the missing ones.
                if (args == null || args.length < 3)
                    return;
                // args[0] must be a non-null Boolean and args[1] a non-null Integer, or the cast
                // or unboxing throws.
                if ((Boolean) args[0]){
                    onSuccessWithParams(type, (Integer) args[1], (Map<String, String>) args[2]);
                }else{
                    ActionData data = parseAction((args.length > 3 ? (JSONObject) args[3] : null), (args.length > 4 ? (JSONObject) args[4] : null));
                    onResultWithCallback(type, (Integer) args[1], (Map<String, String>) args[2], data);
                }
                break;
        }

    }

    /**
     * 成功时的通知
     */
    public void onSuccessWithParams(int type, int errCode, Map<String, String> params) {

    }

    /**
     * 失败时的通知，附带从返回数据中解析出的ActionData
     */
    public void onResultWithCallback(int type, int errCode, Map<String, String> params,
                                     ActionData data) {

    }

}
