/*
 * Sends uncached API calls through the shared HttpResponseCache. requestSync does the fetch on the
 * caller's thread. request wraps that fetch in a worker task and hands the body, error code and
 * message to the callback. requestAsync and post are the same worker-thread call.
 */
package sh.lilith.lilithchat.common.api;

import org.json.JSONObject;

import sh.lilith.lilithchat.lib.cache.ApiResult;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;

/**
 * Uncached calls to the chat API: a POST of the packed JSON body to the API host (the prefix the
 * login sets on HttpResponseCache) plus the path.
 */
public final class ApiClient {

    private ApiClient() {
    }

    public static ApiResult requestSync(String path, String json) {
        return HttpResponseCache.getInstance().fetch(path, json);
    }

    /**
     * Runs on a worker thread; the callback runs on the main thread when onMainThread is set,
     * otherwise on the worker.
     */
    public static void request(final String path, final String json, final boolean onMainThread, final ApiCallback callback) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final ApiResult result = requestSync(path, json);
                // With no callback, the request still runs and its answer is dropped.
                if (callback == null)
                    return;
                if (!onMainThread) {
                    callback.onResponse(result.body, result.errCode, result.errMsg);
                    return;
                }
                // Posting to the main thread lets the callback update views directly.
                ThreadHelper.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result.body, result.errCode, result.errMsg);
                    }
                });
            }
        });
    }

    public static void requestAsync(String path, String json, ApiCallback callback) {
        // False here: the callback runs on the worker thread, not the main thread.
        request(path, json, false, callback);
    }

    public static void post(String path, String json, ApiCallback callback) {
        requestAsync(path, json, callback);
    }
}
