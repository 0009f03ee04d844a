/*
 * Wraps an HTTP callback so that responses pass through on the executor, while failures in foreign
 * mode are retried once through the host from getFinalHost. Requests go out through the HTTPS
 * engine on the main handler, with postHttpsSync when useProxy is set and postHttpSync otherwise.
 * A backup path walks a list of hosts one by one and falls back to the same proxy retry when the
 * list runs out. Results reach the wrapped listener through deliverSuccess or deliverError, which
 * do nothing when that listener is null.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.galnotra.sdk.base.network.JsonResponse;
import com.galnotra.sdk.common.util.LLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络请求回调，失败时改走代理或备用服务器重新请求
 */
public class ProxyCheckRequestListener implements HttpEngine.HttpCallback {

    public static final String TAG = "ProxyCheckRequestListener";

    /**
     * The caller's callback, and the only receiver of final results.
     */
    public HttpEngine.HttpCallback listener;
    public String path;
    public String query;
    /**
     * Also used as the port of the proxy retry and, through tryBackupServer's timeout parameter,
     * as the port given to postProxy for backup hosts.
     */
    public int errorCode;

    /**
     * Set to true by the constructor; only requestViaProxy reads it.
     */
    public boolean useProxy;

    /**
     * @param path,          不带域名的
     * @param query:         请求的query
     */
    public ProxyCheckRequestListener(HttpEngine.HttpCallback listener, int errorCode, String path, String query) {
        this.listener = listener;
        this.path = path;
        this.query = query;
        this.errorCode = errorCode;
        this.useProxy = true;
    }

    public ProxyCheckRequestListener(HttpEngine.HttpCallback listener, int errorCode, String path, Map<String, String> queryParams) {
        // The map is turned into a query string with buildQuery at construction time.
        this(listener, errorCode, path, BroadcastActions.ApiEndpoints.buildQuery(queryParams));
    }

    private void deliverError(final int code, final Exception e, final Bundle bundle) {
        if (null == listener) {

            return;
        }
        listener.onFailure(code, e, bundle);
    }

    private void deliverSuccess(final int code, final String response, final Bundle bundle) {
        if (null == listener) {

            return;
        }
        listener.onResponse(code, response, bundle);
    }

    /**
     * 直接网络请求
     */
    private final void postDirect(final String host, final int port, final String path, final String query,
                                  final Bundle bundle, final HttpEngine.HttpCallback callback) {

        // An empty path drops the request without calling the callback, so the wrapped listener
        // never hears back.
        if (TextUtils.isEmpty(path)) {

            return;
        }

        // The synchronous HTTP call runs on whichever thread backs the main handler, not on the
        // caller's thread.
        SdkRuntime.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                SdkRuntime.getInstance().getHttpsEngine().postHttpSync(host, port, path,
                        query, bundle, callback);
            }
        });
    }

    private final void postDirectWithParams(final String host, final int port, final String path, final Map<String, String> params,
                                            final Bundle bundle, final HttpEngine.HttpCallback callback) {

        if (TextUtils.isEmpty(path)) {

            return;
        }

        SdkRuntime.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                SdkRuntime.getInstance().getHttpsEngine().postHttpSync(host, port, path,
                        params, bundle, callback);
            }
        });
    }

    private boolean requestServerList(final Pair<String, Integer> host, final Bundle bundle) {
        if (host == null || TextUtils.isEmpty(host.first) || host.second <= 0) {

            return false;
        }

        final String url = "/serverlist.txt";
        final HttpEngine.HttpCallback serverListCallback = new HttpEngine.HttpCallback() {
            @Override
            public void onFailure(int code, Exception e, Bundle bundle) {

                requestViaProxyFrom(ProxyCheckRequestListener.this, new Pair(SdkRuntime.getInstance().getHttpsEngine().getFinalHost(),
                        getErrorCode(ProxyCheckRequestListener.this)), bundle);
            }

            @Override
            public void onResponse(int code, String response, Bundle bundle) {
                JsonResponse res = JsonResponse.parseData(url, response);
                if (res != null && res.isSuccess()) {
                    JSONObject jsonResp = res.getData();
                    if (jsonResp.has("server_list")) {
                        JSONArray serverList = jsonResp.optJSONArray("server_list");
                        if (serverList != null && serverList.length() > 0) {
                            Set<String> serverSet = new LinkedHashSet<String>();
                            String remoteHost;
                            for (int i = 0; i < serverList.length(); i++) {
                                remoteHost = serverList.optString(i);
                                if (TextUtils.isEmpty(remoteHost)) {

                                    continue;
                                }
                                serverSet.add(remoteHost);
                            }
                            if (!serverSet.isEmpty()) {
                                if (tryBackupServerFrom(ProxyCheckRequestListener.this, serverSet.iterator(),
                                        getErrorCode(ProxyCheckRequestListener.this), bundle)) {
                                    // 请求备用服务器列表中的地址
                                    return;
                                }
                            }
                        }
                    }
                }
                deliverSuccess(code, response, bundle);
            }
        };

        postDirectWithParams(host.first, host.second, url, null, bundle, serverListCallback);
        return true;
    }

    private boolean tryBackupServer(final Iterator<String> lists, final int timeout, final Bundle bundle) {
        // Consumes the next host from the shared iterator. Each failure below calls this again
        // with the same iterator, so hosts are tried in list order until one succeeds or the list
        // ends. A timeout of zero or less also returns false.
        if (timeout <= 0 || lists == null || !lists.hasNext()) {

            return false;
        }

        final String host = lists.next();
        // An empty entry ends the walk with false instead of skipping to the next host.
        if (TextUtils.isEmpty(host)) {

            return false;
        }

        final HttpEngine.HttpCallback backupCallback = new HttpEngine.HttpCallback() {

            @Override
            public void onResponse(int code, String response, Bundle bundle) {
                LLog.re(TAG, "backup server request to " + path + " succeed, host = " + host);
                deliverSuccess(code, response, bundle);
            }

            @Override
            public void onFailure(int code, Exception e, Bundle bundle) {

                if (tryBackupServerFrom(ProxyCheckRequestListener.this, lists, timeout, bundle)) {
                    return;
                }

                // When no host is left, the request falls back to a single proxy retry.
                requestViaProxyFrom(ProxyCheckRequestListener.this, new Pair(SdkRuntime.getInstance().getHttpsEngine().getFinalHost(),
                        getErrorCode(ProxyCheckRequestListener.this)), bundle);
            }
        };

        postProxy(host, timeout, path, query, bundle, backupCallback);
        return true;
    }

    /**
     * 代理请求
     *
     * @param host
     * @param bundle
     * @return ture | false
     */
    private boolean requestViaProxy(final Pair<String, Integer> host, final Bundle bundle) {
        // With an unusable proxy, for example an errorCode of 0 giving port 0, the listener gets
        // error -1 and no request is made.
        if (host == null || TextUtils.isEmpty(host.first) || host.second <= 0) {
            deliverError(-1, null, bundle);

            return false;
        }

        final HttpEngine.HttpCallback proxyCallback = new HttpEngine.HttpCallback() {
            @Override
            public void onFailure(int code, Exception e, Bundle bundle) {
                // A failed proxy retry is final; the proxy's own code and exception are passed on.
                deliverError(code, e, bundle);
            }

            @Override
            public void onResponse(int code, String response, Bundle bundle) {
                LLog.re(TAG, "proxy request to " + path + " succeed, proxy = " + host.first);
                deliverSuccess(code, response, bundle);
            }
        };

        // useProxy only chooses between postProxy (postHttpsSync) and postDirect (postHttpSync);
        // host, port, path and query are the same.
        if (useProxy) {
            postProxy(host.first, host.second, path, query, bundle, proxyCallback);
        } else {
            postDirect(host.first, host.second, path, query, bundle, proxyCallback);
        }
        return true;
    }

    public ProxyCheckRequestListener setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
        return this;
    }

    /**
     * 代理请求
     */
    private final void postProxy(final String host, final int port, final String path, final String query,
                                 final Bundle bundle, final HttpEngine.HttpCallback callback) {

        // Same empty-path rule as postDirect.
        if (TextUtils.isEmpty(path)) {

            return;
        }

        SdkRuntime.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                // 走代理
                SdkRuntime.getInstance().getHttpsEngine().postHttpsSync(host, port, path,
                        query, bundle, callback);
            }
        });
    }

    @Override
    public void onFailure(final int code, final Exception e, final Bundle bundle) {

        // Both callbacks hop onto the executor, so the wrapped listener and any retry logic are
        // called from there.
        SdkRuntime.getInstance().getThreadManager().getExecutor().execute(new Runnable() {

            @Override
            public void run() {

                if (code >= HttpURLConnection.HTTP_MULT_CHOICE && code < HttpURLConnection.HTTP_BAD_REQUEST ||
                        code >= HttpURLConnection.HTTP_BAD_REQUEST && code < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                } else if (e != null && (e instanceof IOException)) {
                }

                // Only in foreign mode does a failure get retried through the proxy at
                // getFinalHost, with errorCode as the port. Otherwise the original error passes
                // straight through.
                if (SdkRuntime.getInstance().isForeign()) {
                    requestViaProxyFrom(ProxyCheckRequestListener.this, new Pair(SdkRuntime.getInstance().getHttpsEngine().getFinalHost(),
                            getErrorCode(ProxyCheckRequestListener.this)), bundle);
                } else {
                    deliverError(code, e, bundle);
                }
            }
        });
    }

    @Override
    public void onResponse(final int code, final String response, final Bundle bundle) {

        SdkRuntime.getInstance().getThreadManager().getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                deliverSuccess(code, response, bundle);
            }
        });
    }

    /**
     * These static accessors let the anonymous callbacks reach the private members; each one just
     * forwards to the given instance.
     */
    public static int getErrorCode(ProxyCheckRequestListener proxyCheckRequestListener) {

        return proxyCheckRequestListener.errorCode;
    }

    public static void deliverErrorTo(ProxyCheckRequestListener proxyCheckRequestListener,
                                      int code, Exception e, Bundle bundle) {
        proxyCheckRequestListener.deliverError(code, e, bundle);
    }

    public static void deliverSuccessTo(ProxyCheckRequestListener proxyCheckRequestListener,
                                        int code, String html, Bundle bundle) {
        proxyCheckRequestListener.deliverSuccess(code, html, bundle);
    }

    public static boolean requestViaProxyFrom(ProxyCheckRequestListener proxyCheckRequestListener,
                                              Pair host, Bundle bundle) {
        return proxyCheckRequestListener.requestViaProxy(host, bundle);
    }

    public static boolean tryBackupServerFrom(ProxyCheckRequestListener proxyCheckRequestListener,
                                              Iterator lists, int timeout, Bundle bundle) {
        return proxyCheckRequestListener.tryBackupServer(lists, timeout, bundle);
    }

    public static String getPath(ProxyCheckRequestListener proxyCheckRequestListener) {
        return proxyCheckRequestListener.path;
    }
}
