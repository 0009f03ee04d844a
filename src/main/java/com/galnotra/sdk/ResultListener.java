/*
 * Turns message 40 into an onSuccess or onFailure call for subclasses to override; onUpdate is
 * final, so this dispatch cannot be replaced. params[0] holds the success flag, params[1] the
 * request map and params[2] the response Bundle. params[3] is the result JSON on success or an
 * Integer error code on failure.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

public class ResultListener extends ThreadedUpdateListener {

    @Override
    public final void onUpdate(int message, Object[] params) {
        switch (message) {
            case 40: {
                // A null or short array is ignored, and any other message id matches no case, so
                // nothing is called.
                if (params == null || params.length < 4) return;
                boolean success = (Boolean) params[0];

                if (success) {
                    onSuccess((Map<String, String>) params[1], (Bundle) params[2], (JSONObject) params[3]);
                } else {
                    onFailure((Map<String, String>) params[1], (Bundle) params[2], (Integer) params[3]);
                }
            } break;
        }
    }

    /**
     * 成功返回
     *
     * @param request_info 请求参数
     * @param response     响应参数
     * @param result       响应数据
     */
    public void onSuccess(Map<String, String> request_info, Bundle response, JSONObject result) {}

    /**
     * 失败返回
     *
     * @param request_info 请求参数
     * @param response     响应参数
     * @param error_code   错误代码
     */
    public void onFailure(Map<String, String> request_info, Bundle response, int error_code) {}
}
