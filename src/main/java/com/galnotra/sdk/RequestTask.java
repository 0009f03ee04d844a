/*
 * First stage of a postRequest call, run on the SDK worker thread: passes the params map to the
 * helper's addCommonParams together with a RequestRunnable that sends the request. Fields are
 * fixed at construction, and the same map later goes to the response callback.
 */
package com.galnotra.sdk;

import java.util.Map;

public class RequestTask implements Runnable {
    public final Map params;
    public final String host;
    public final int port;
    public final String path;
    public final int requestCode;
    public final BaseProtoHandler outer;

    public RequestTask(BaseProtoHandler outer, Map<String, String> params, String host, int port, String path, int code) {
        this.outer = outer;
        this.params = params;
        this.host = host;
        this.port = port;
        this.path = path;
        this.requestCode = code;
    }


    @Override
    public void run() {
        SdkRuntime.getInstance().getHelper().addCommonParams(this.params, new RequestRunnable(this));
    }
}
