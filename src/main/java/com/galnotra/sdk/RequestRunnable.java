/*
 * Second stage of a postRequest call: after the helper has processed the parameters, sends a POST
 * to the task's host, port and path through the https engine. The reply goes to a ResponseCallback
 * bound to the task's handler, wrapped in a ProxyCheckRequestListener that also gets the default
 * port, the code's path and the same params map.
 */
package com.galnotra.sdk;

import java.util.Map;

public class RequestRunnable implements Runnable {
    public final RequestTask task;

    public RequestRunnable(RequestTask task) {
        this.task = task;
    }


    @Override
    public void run() {

        HttpEngine httpsEngine = SdkRuntime.getInstance().getHttpsEngine();
        RequestTask requestTask = task;
        String host = requestTask.host;
        int port = requestTask.port;
        String path = requestTask.path;
        Map map = requestTask.params;
        httpsEngine.postHttpAsync(host, port, path, map, null, new ProxyCheckRequestListener(task.outer.new ResponseCallback(task.requestCode, map),
                BroadcastActions.ApiEndpoints.getPort(), BroadcastActions.ApiEndpoints.pathByCode.get(Integer.valueOf(task.requestCode)), task.params));
    }
}
