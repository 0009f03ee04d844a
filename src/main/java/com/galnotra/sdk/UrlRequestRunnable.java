/*
 * Second stage of a postRequestUrl call: after the helper has processed the parameters, sends an
 * HTTPS POST to the task's path with its bundle through the https engine. The reply reaches the
 * owning handler's ResponseCallback via a ProxyCheckRequestListener given the default port, the
 * code's path and the same params map.
 */
package com.galnotra.sdk;

import java.util.Map;

public class UrlRequestRunnable implements Runnable {
    public final UrlRequestTask task;

    public UrlRequestRunnable(UrlRequestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        HttpEngine httpsEngine = SdkRuntime.getInstance().getHttpsEngine();

        UrlRequestTask urlRequestTask = task;
        String path = urlRequestTask.path;
        Map<String, String> map = urlRequestTask.params;
        httpsEngine.postHttpsAsync(path, map, task.bundle, new ProxyCheckRequestListener(task.outer.new ResponseCallback(task.requestCode, map), BroadcastActions.ApiEndpoints.getPort(), BroadcastActions.ApiEndpoints.pathByCode.get(Integer.valueOf(task.requestCode)), task.params));
    }
}
