/*
 * Base for protocol handlers that send HTTP requests on the SDK's worker thread and receive parsed
 * results in onResult. Paths come from ApiEndpoints.pathByCode keyed by request code, and an empty
 * path drops the request with no callback. The postRequest and postRequestUrl routes post a task
 * that hands the params to the helper first, then the https engine sends; dispatchRequest skips
 * that step, and dispatchRequestWhenReady runs the locale step first. Responses arrive through
 * ResponseCallback into the synchronized dispatchResult and on to onResult.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.network.JsonResponse;
import com.galnotra.sdk.common.util.LLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProtoHandler {
    public static final String TAG = "BaseProtoHandler";

    public BaseProtoHandler() {
    }

    /**
     * params is the map that was sent; status is true and errCode 0 only on success, and data is
     * null after a transport failure or an unparsable response.
     */
    public abstract void onResult(int code, Map<String, String> params, Bundle bundle, boolean status, int errCode, JSONObject data);

    private final void postRequest(int code, String host, int port, String path, Map<String, String> params, Bundle bundle) {
        // Codes with no path in pathByCode are dropped with no callback, so onResult never runs
        // for them.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The task runs on the worker thread and passes params to the helper before
        // RequestRunnable sends the request.
        SdkRuntime.getInstance().getThreadManager().getHandler().post(new RequestTask(this, params, host, port, path, code));
    }

    public void reportError(int code, String msg) {
        // Codes 903, 11027 and 11028 never produce a toast; every other code does.
        if (903 != code && 11027 != code && 11028 != code) {
            ValidationUtils.showToastMessage(code, msg, SdkRuntime.getInstance().getContext());
        }
    }

    public final void sendRequestByCode(int code, String host, int port, Map<String, String> params, Bundle bundle) {
        postRequest(code, host, port, BroadcastActions.ApiEndpoints.pathByCode.get(Integer.valueOf(code)), params, bundle);
    }

    public final void postRequestUrl(int code, String path, Map<String, String> params, Bundle bundle) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        SdkRuntime.getInstance().getThreadManager().getHandler().post(new UrlRequestTask(this, params, path, bundle, code));
    }

    public void handleJsonResponse(int code, String msg, JSONObject data) {
        try {
            // The toast is suppressed only when data holds a result object whose code is 144;
            // missing data or result, any other code, or a result that is not an object all report
            // the error.
            if ((data == null || !data.has("result") || 144 != data.getJSONObject("result").optInt("code"))) {
                reportError(code, msg);
            }
        } catch (JSONException e) {
            reportError(code, msg);
            LLog.e(TAG, e.toString());
        }
    }

    public final void sendRequest(int code, Map<String, String> params) {
        postRequestUrl(code, BroadcastActions.ApiEndpoints.pathByCode.get(Integer.valueOf(code)), params, null);
    }

    public final void sendRequestWithBundle(int code, Map<String, String> params, Bundle bundle) {
        postRequestUrl(code, BroadcastActions.ApiEndpoints.pathByCode.get(Integer.valueOf(code)), params, bundle);
    }

    /**
     * Synchronized on the handler, so two results for the same handler never run handleResult at
     * the same time.
     */
    public synchronized final void dispatchResult(int code, Map<String, String> params, Bundle bundle, boolean status, int errCode, JSONObject data, JSONObject result) {
        handleResult(code, params, bundle, status, errCode, data, result);
    }

    /**
     * Hook between dispatch and onResult; the default drops the raw result object and forwards the
     * rest.
     */
    public void handleResult(int code, Map<String, String> params, Bundle bundle, boolean status, int errCode, JSONObject data, JSONObject result) {
        onResult(code, params, bundle, status, errCode, data);
    }

    /**
     * Hands a trace log line to the reporters of the SDK process.
     */
    public void reportTraceLog(String tag, String action, int level, String msg) {
        SdkRuntime.getInstance().getReporterCenter().reportTraceLog(tag, action, level, msg);
    }

    public final void notifyUpdate(int type, Object... params) {

        // Publishes the values as one event of this type through SdkRuntime; listeners read them
        // by position, so the order of params is part of the contract.
        SdkRuntime.getInstance().dispatchEvent(type, params);
    }

    public final void dispatchRequest(final String host, final int port, final int requestCode, final String urlString, final Map<String, String> params, Bundle bundle) {
        if (TextUtils.isEmpty(urlString)) {
            return;
        }
        // Unlike postRequest, the params are sent without first passing through the helper's
        // addCommonParams.
        SdkRuntime.getInstance().getThreadManager().getHandler().post(new Runnable() {
            @Override
            public void run() {
                HttpEngine httpsEngine = SdkRuntime.getInstance().getHttpsEngine();
                httpsEngine.postHttpAsync(host, port, urlString, params, null, new ProxyCheckRequestListener(new ResponseCallback(requestCode, params), BroadcastActions.ApiEndpoints.getPort(), BroadcastActions.ApiEndpoints.pathByCode.get(Integer.valueOf(requestCode)), params));
            }
        });
    }

    public void dispatchRequestWhenReady(final String host, final int port, final int requestCode, final String urlString, final Map<String, String> params, Object bundle) {
        // The request is sent from the callback that addLocaleParamAsync runs after being given
        // the same params map.
        DeviceInfoCollector.addLocaleParamAsync(params, SdkRuntime.getInstance().getContext(), new Runnable() {
            @Override
            public void run() {
                HttpEngine httpsEngine = SdkRuntime.getInstance().getHttpsEngine();
                httpsEngine.postHttpAsync(host, port, urlString, params, null, new ProxyCheckRequestListener(new ResponseCallback(requestCode, params), BroadcastActions.ApiEndpoints.getPort(), BroadcastActions.ApiEndpoints.pathByCode.get(Integer.valueOf(requestCode)), params));
            }
        });
    }

    public final void sendRequestByName(String host, int port, int code, Map<String, String> params, Bundle bundle) {
        dispatchRequest(host, port, code, BroadcastActions.ApiEndpoints.pathByCode.get(Integer.valueOf(code)), params, bundle);
    }

    public final void sendRequestByNameWithObject(String host, int port, int code, Map<String, String> params, Object obj) {
        dispatchRequestWhenReady(host, port, code, BroadcastActions.ApiEndpoints.pathByCode.get(Integer.valueOf(code)), params, (Object) null);
    }

    public void putIfValid(Map<String, String> map, String key, String value) {
        // Skips the put for a null map or for a null or empty key or value, so absent values never
        // become empty parameters.
        if (map != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * An inner class, so each callback routes back into the handler instance that created it.
     */
    public class ResponseCallback implements HttpEngine.HttpCallback {
        public int requestCode;
        public Map<String, String> params;

        public ResponseCallback(int requestCode, Map<String, String> params) {
            this.requestCode = requestCode;
            this.params = params;
        }

        @Override
        public void onFailure(int code, Exception ex, Bundle bundle) {
            // Transport failures pass the engine's code as errCode, with no data or result.
            dispatchResult(requestCode, params, bundle, false, code, null, null);
        }

        @Override
        public void onResponse(int code, String resp, Bundle bundle) {
            JsonResponse jsonResponse;
            // Codes listed in codeSet are parsed with the V2 response format; all others use the
            // older format.
            if (BroadcastActions.ApiEndpoints.codeSet.contains(requestCode)) {
                jsonResponse = JsonResponse.parseDataV2(BroadcastActions.ApiEndpoints.pathByCode.get(requestCode), resp);
            } else {
                jsonResponse = JsonResponse.parseData(BroadcastActions.ApiEndpoints.pathByCode.get(requestCode), resp);
            }
            if (jsonResponse == null) {
                // An unparsable body is reported as a failure with errCode -1.
                dispatchResult(requestCode, params, bundle, false, -1, null, null);
            } else if (!jsonResponse.isSuccess()) {
                // The server's error may show a toast before the failure, with whatever data the
                // response carried, reaches onResult.
                handleJsonResponse(jsonResponse.getErrCode(), jsonResponse.getErrMsg(), jsonResponse.getData());
                LLog.re(TAG, "服务器异常" + jsonResponse.toString());
                dispatchResult(requestCode, params, bundle, false, jsonResponse.getErrCode(), jsonResponse.getData(), jsonResponse.getResult());
            } else {
                dispatchResult(requestCode, params, bundle, true, 0, jsonResponse.getData(), jsonResponse.getResult());
            }
        }
    }
}
