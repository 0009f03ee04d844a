/*
 * Sends a coded request to the server and routes its reply back through the base handler.
 * requestCheck copies the caller's values, looks up the path for code 319 and hands it to
 * postRequest, which queues a RequestTask on the work handler. The task passes its params and a
 * SendRequestTask to the runtime helper's addCommonParams; the SendRequestTask posts the params
 * over HTTPS with a ResponseCallback wrapped in a ProxyCheckRequestListener. Replies arrive in
 * onResult, which passes on only code 319, through notifyUpdate.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountRequester extends BaseProtoHandler {

    /**
     * Carries one request's path, params and code from the caller's thread to the work handler;
     * the params map is the same one later sent by SendRequestTask.
     */
    class RequestTask implements Runnable {

        String path;
        Map params;
        final AccountRequester owner;
        final int code;

        public RequestTask(AccountRequester owner, Map params, String path, int code) {
            this.owner = owner;
            this.params = params;
            this.path = path;
            this.code = code;
        }

        @Override
        public void run() {
            // The send step is not run here; it is given to addCommonParams as a Runnable together
            // with the params it is meant to extend.
            SdkRuntime.getInstance().getHelper().addCommonParams(this.params, new SendRequestTask(this));
        }

        private class SendRequestTask implements Runnable {

            private final AccountRequester.RequestTask context;

            SendRequestTask(AccountRequester.RequestTask requestTask) {
                this.context = requestTask;
            }

            @Override
            public void run() {
                HttpEngine httpEngine = SdkRuntime.getInstance().getHttpsEngine();
                // The reply goes through ResponseCallback to onResult under the same code. code and
                // params are read from the enclosing RequestTask, the same values as this.context.
                httpEngine.postHttpsAsync(this.context.path, this.context.params, null,
                        new ProxyCheckRequestListener(owner.new ResponseCallback(
                        code, params),
                        BroadcastActions.ApiEndpoints.getPort(),
                        BroadcastActions.ApiEndpoints.pathByCode.get(code),
                        params));
            }
        }
    }

    /**
     * An empty path, such as a code with no entry in pathByCode, silently drops the request.
     */
    private void postRequest(int code, String path, Map<String, String> params) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Queuing on the work handler keeps the parameter step and the HTTPS call off the caller's
        // thread.
        SdkRuntime.getInstance().getThreadManager().getWorkHandler().post(
                new RequestTask(this, params, path, code));
    }

    @Override
    public void onResult(int requestCode, Map<String, String> inputParams, Bundle extraArgs,
                         boolean success, int errCode, JSONObject dataResponse) {
        // Replies for any other code are dropped here, so a new request code also needs its own
        // branch.
        if (requestCode == 319) {
            notifyUpdate(requestCode, success, inputParams, errCode, dataResponse);
        }
    }

    public void requestCheck(Map<String, String> eventValue) {
        // A null eventValue still sends a request, with an empty map that addCommonParams can
        // fill.
        Map<String, String> params = new HashMap();
        if (null != eventValue) {
            params.putAll(eventValue);
        }
        postRequest(319, BroadcastActions.ApiEndpoints.pathByCode.get(319), params);
    }
}
