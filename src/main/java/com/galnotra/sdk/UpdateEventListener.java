package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * 事件监听器，根据 proto 和成功标志把 onUpdate 事件派发到各回调
 */
public class UpdateEventListener extends ThreadedUpdateListener {

    /**
     * 失败回调
     *
     * @param proto 请求的proto
     * @param param 请求的参数
     */
    public void onFailed(int proto, Map<String, String> param) {

    }

    /**
     * 失败回调，附带服务器返回数据
     *
     * @param proto   请求的proto
     * @param param   请求的参数
     * @param reponse 服务器返回数据
     */
    public void onFailedWithData(int proto, Map<String, String> param,
                                 JSONObject reponse) {

    }

    /**
     * 消息回调
     *
     * @param msg 消息
     */
    public void onMessage(String msg) {

    }

    /**
     * 失败回调
     *
     * @param proto 请求的proto
     * @param param 请求的参数
     */
    public void onError(int proto, Map<String, String> param) {

    }

    /**
     * 成功回调，附带服务器返回数据
     *
     * @param proto   请求的proto
     * @param param   请求的参数
     * @param reponse 服务器返回数据
     */
    public void onSuccessWithData(int proto, Map<String, String> param,
                                  JSONObject reponse) {

    }

    /**
     * 成功回调
     *
     * @param proto 请求的proto
     * @param param 请求的参数
     */
    public void onSuccess(int proto, Map<String, String> param) {

    }

    @Override
    public final void onUpdate(int module, Object[] event) {
        // Only modules 3, 6, 11, 312 and 318 are handled; events for other modules are dropped.
        switch (module) {
            case 3:
            case 11:
            case 312:
            case 6:
            case 318:
                break;
            default:
                return;
        }
        // Needs at least three entries; without a fourth the data callbacks get null data.
        if (event == null || event.length < 3) {
            return;
        }

        // event[0] is the success flag and must be a Boolean. event[1] is the proto (a message
        // string for a successful 318), and event[2] is the request parameters.
        if ((boolean) event[0]) {
            switch (module) {
                case 3:
                case 11:
                case 312:
                    onSuccessWithData((int) event[1], (Map<String, String>) event[2], (event.length > 3 ? (JSONObject) event[3] : null));
                    break;
                case 6:
                    onSuccess((int) event[1], (Map<String, String>) event[2]);
                    break;
                case 318:
                    String message = (String) event[1];
                    onMessage(message);
                    break;
            }
        } else {
            switch (module) {
                case 3:
                case 11:
                case 312:
                    onFailedWithData((int) event[1], (Map<String, String>) event[2], (event.length > 3 ? (JSONObject) event[3] : null));
                    break;
                case 6:
                    onError((int) event[1], (Map<String, String>) event[2]);
                    break;
                case 318:
                    onFailed((int) event[1], (Map<String, String>) event[2]);
                    break;
            }
        }
    }
}
