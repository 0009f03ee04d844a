/*
 * Sends HTTP and HTTPS GET and POST requests through HttpURLConnection and either returns an
 * HttpResponse or reports to an HttpCallback, always on the calling thread. Most public entry
 * points build a URL from a protocol, host, port and path, often taking the host from getFinalHost
 * and the port from BroadcastActions.ApiEndpoints. They then hand off to one of five workers:
 * getUrlSync, postUrlSync, getUrlAsync, postUrlAsync or postUrlAsyncRetry. Each worker rejects a
 * null URL or negative retry count, checks for a network, sets timeouts and a session header, and
 * writes any body. On a non-2xx code or I/O error it may recurse with the count lowered by one,
 * re-reading the host. The static finalHostUrl is rewritten by both host getters, so all instances
 * share it.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.logalihelper.helper.LogConfigSettingHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps only a request counter; the Lifecycle hooks reset it on create and do nothing
 * on destroy.
 */
public class HttpEngine implements Lifecycle {

    /**
     * onResponse is called only for status 200 or 206. onFailure gets either an HTTP code or a
     * negative local code, such as -1 for a bad URL or I/O error and -2 for no network in the
     * async workers. The extras Bundle the caller passed is handed back unchanged, or null in the
     * purchase paths.
     */
    public interface HttpCallback {
        void onFailure(int statusCode, Exception excep, Bundle extras);
        void onResponse(int statusCode, String response, Bundle extras);
    }

    /**
     * Result of a synchronous request. The body is set only for 200 or 206, and the exception only
     * when an IOException ended the request. On several failure paths extras is null even when the
     * caller passed a Bundle.
     */
    public static final class HttpResponse {
        public int statusCode;
        public String body;
        public Bundle extras;
        public Exception exception;

        public HttpResponse(int statusCode, String body, Bundle extras, Exception exception) {
            this.statusCode = statusCode;
            this.body = body;
            this.extras = extras;
            this.exception = exception;
        }

        public Exception getException() {
            return exception;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public void setExtras(Bundle extras) {
            this.extras = extras;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public Bundle getExtras(){
            return this.extras;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }

        /**
         * Only 200 and 206 count as success. Negative local codes and other 2xx codes such as 201
         * or 204 are treated as failure by postSyncWithCallback.
         */
        public boolean isSuccess() {
            return (statusCode == HttpURLConnection.HTTP_OK)
                    || (statusCode == HttpURLConnection.HTTP_PARTIAL);
        }
    }

    public static final String TAG = "HttpsEngine";
    /**
     * Default timeouts for most attempts: 5 s to connect and 10 s to read.
     */
    public static final int CONNECT_TIMEOUT_MS = 5000;
    public static final int READ_TIMEOUT_MS = 10000;

    /**
     * Longer timeouts, used only by postUrlAsyncRetry for attempts whose remaining count is
     * neither 0 nor 20.
     */
    public static final int LONG_CONNECT_TIMEOUT_MS = 8000;
    public static final int LONG_READ_TIMEOUT_MS = 50000;
    /**
     * buildRetryUrl compares the remaining retry count with this threshold. Below 10 it sleeps
     * LONG_RETRY_DELAY_MS (30 s); at 10 or above it sleeps SHORT_RETRY_DELAY_MS (5 s). So with a
     * large starting count, the early retries wait less than the late ones.
     */
    public static final int RETRY_SLEEP_THRESHOLD = 10;
    public static final int MAX_RETRY_COUNT = 10;

    public static final int LONG_RETRY_DELAY_MS = 30000;
    public static final int SHORT_RETRY_DELAY_MS = 5000;

    /**
     * Shown in getUrlSync's success log and incremented only there; onCreate sets it back to 0.
     */
    public volatile long requestSeq = 0;
    public int retryCount = 0;

    /**
     * Holds the host value last read from the app config. getFinalHost stores it without the
     * scheme and getFinalHostUrl stores it with the scheme, so its content depends on which of
     * them ran last.
     */
    public static String finalHostUrl = "";


    /**
     * 获取去掉协议头的SDK主机地址
     */
    public String getFinalHost() {
        // The host is re-read from the config on every call, so a changed host takes effect on the
        // next request or retry.
        finalHostUrl = SdkRuntime.getInstance().getAppConfig().getSdkHostUrl();
        if(!TextUtils.isEmpty(finalHostUrl)&&finalHostUrl.contains("https://")){
            finalHostUrl = finalHostUrl.replaceAll("https://","");
        }else {
            if(!TextUtils.isEmpty(finalHostUrl)&&finalHostUrl.contains("http://")){
                finalHostUrl = finalHostUrl.replaceAll("http://","");
            }
        }
        LLog.d("test","=== getFinalHost "+finalHostUrl);
        return finalHostUrl;
    }

    /**
     * Blocks the calling thread before a retry, then returns a URL that keeps the protocol, port
     * and file (path plus query) of currentUrl but takes its host from getFinalHost.
     */
    public URL buildRetryUrl(int reTryCount, URL currentUrl) throws MalformedURLException {
        try {
            // Example: a count of 20 sleeps 5 s, and a count of 9 sleeps 30 s. An interrupt ends
            // the sleep early and is only printed, so the retry still goes ahead.
            if (reTryCount < RETRY_SLEEP_THRESHOLD) {
                Thread.sleep(LONG_RETRY_DELAY_MS);
            } else {
                Thread.sleep(SHORT_RETRY_DELAY_MS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // May throw MalformedURLException if the re-read host cannot form a URL; postUrlAsyncRetry
        // passes that exception on to its caller.
        URL url = new URL(currentUrl.getProtocol(), getFinalHost(), currentUrl.getPort(), currentUrl.getFile());
        return url;
    }

    /**
     * Unlike getFinalHost, this returns the configured value with its scheme left in.
     */
    public static String getFinalHostUrl(){
        finalHostUrl = SdkRuntime.getInstance().getAppConfig().getSdkHostUrl();
        LLog.d("test","=== getFinalHostUrl "+finalHostUrl);
        return finalHostUrl;
    }

    /**
     * 同步HTTPS GET请求
     * 此方法必须在工作线程中进行
     */
    public HttpResponse getHttpsSync(String url, Bundle extras) {
        // A null, empty or malformed URL gives null. A parsed URL is fetched once, with no
        // retries.
        if (!TextUtils.isEmpty(url)) {
            try {
                return getUrlSync(new URL(url), extras, 0);
            } catch (MalformedURLException e) {
                LLog.w(TAG, "getHttpsRequestSync:", e);
            }
        }
        return null;
    }

    /**
     * 同步HTTPS POST请求
     * 此方法必须在工作线程中进行
     */
    public HttpResponse postHttpsSync(String hostAddr, int port, String path,
                                      Map<String, String> message, Bundle extras, int maxReTryCount) {
        // The body is the map encoded by buildQuery. An empty host or path, or a malformed URL,
        // gives null, and so do postUrlSync's own null returns, such as when there is no network.
        if (!TextUtils.isEmpty(hostAddr) && !TextUtils.isEmpty(path)) {
            URL url = null;
            try {
                url = new URL("https", hostAddr, port, path);
                // postUrlSync can also throw MalformedURLException from inside a retry when the
                // re-read host is unusable; it is caught here as well.
                return postUrlSync(url, BroadcastActions.ApiEndpoints.buildQuery(message), extras, maxReTryCount, false);
            } catch (MalformedURLException e) {
                LLog.w(TAG, "postHttpsRequestSync:", e);
            }
        }
        return null;
    }

    /**
     * 同步HTTPS POST请求
     * 此方法必须在工作线程中进行
     */
    public HttpResponse postHttpsSync(String hostAddr, int port, String path, Map<String, String> message) {
        return postHttpsSync(hostAddr, port, path, message, null, 0);
    }

    /**
     * @param path              请求的path
     * @param message           请求的参数
     */
    public HttpResponse postHttpsSync(String path, Map<String, String> message) {
        // Targets the SDK host on the endpoint port, with no extras and no retries.
        return postHttpsSync(getFinalHost(), BroadcastActions.ApiEndpoints.getPort(), path, message);
    }

    /**
     * @param path              请求的path
     * @param message           请求的参数
     */
    public HttpResponse postHttpsSync(String path, Map<String, String> message, Bundle extras) {
        // Same target as the two-argument form, but the caller's extras are carried into the
        // HttpResponse.
        return postHttpsSync(getFinalHost(), BroadcastActions.ApiEndpoints.getPort(), path, message, extras, 0);
    }

    /**
     * 同步HTTPS POST请求，结果交给回调
     * 此方法必须在工作线程中进行
     */
    public void postHttpsSync(String hostAddr, int port, String path,
                              String message, Bundle extras, HttpCallback callback) {
        // Runs on the calling thread; the callback has already been invoked when this returns.
        postSyncWithCallback("https", hostAddr, port, path, message, extras, callback);
    }

    public void postHttpsSync(String hostAddr, int port, String path,
                              Map<String, String> message, Bundle extras, HttpCallback callback) {
        // The map is first encoded by buildQuery into the body string.
        postSyncWithCallback("https", hostAddr, port, path, BroadcastActions.ApiEndpoints.buildQuery(message), extras, callback);
    }

    /**
     * 同步HTTPS POST请求到SDK主机，结果交给回调
     */
    public void postHttpsSync(String path, Map<String, String> message, HttpCallback callback) {
        postHttpsSync(getFinalHost(), BroadcastActions.ApiEndpoints.getPort(), path, message, null, callback);
    }

    /**
     * 同步HTTP POST请求，结果交给回调
     * 此方法必须在工作线程中进行
     */
    public void postHttpSync(String hostAddr, int port, String path,
                             String message, Bundle extras, HttpCallback callback) {
        postSyncWithCallback("http", hostAddr, port, path, message, extras, callback);
    }

    public void postHttpSync(String hostAddr, int port, String path,
                             Map<String, String> message, Bundle extras, HttpCallback callback) {
        postSyncWithCallback("http", hostAddr, port, path, BroadcastActions.ApiEndpoints.buildQuery(message), extras, callback);
    }

    /**
     * One attempt, no retry: a 2xx answer goes to onResponse, anything else (including a bad URL,
     * reported as -1) to onFailure.
     */
    private void postSyncWithCallback(String protocol, String hostAddr, int port, String path,
                                      String message, Bundle extras, HttpCallback callback) {
        HttpResponse response = null;
        // An empty host or path skips the request. response then stays null, so a non-null
        // callback sees onFailure(-1, null, extras).
        if (!TextUtils.isEmpty(hostAddr) && !TextUtils.isEmpty(path)) {
            try {
                response = postUrlSync(new URL(protocol, hostAddr, port, path), message, extras, 0, false);
            } catch (MalformedURLException e) {
                LLog.w(TAG, "postSyncWithCallback:", e);
                if (callback != null) {
                    callback.onFailure(-1, e, extras);
                }
                return;
            }
        }
        // With no callback the result is dropped, but the request has already been sent.
        if (callback == null) {
            return;
        }
        // Null also covers no network. Because postUrlSync is called with 0 retries, both a
        // non-2xx answer and an I/O error reach here as status -2; only the I/O error carries an
        // exception.
        if (response == null) {
            callback.onFailure(-1, null, extras);
        } else if (response.isSuccess()) {
            callback.onResponse(response.getStatusCode(), response.getBody(), extras);
        } else {
            callback.onFailure(response.getStatusCode(), response.getException(), extras);
        }
    }

    /**
     * 同步HTTP POST请求
     * 此方法必须在工作线程中进行
     */
    public HttpResponse postHttpSync(String hostAddr, int port, String path,
                                     Map<String, String> message, Bundle extras, int maxReTryCount) {
        if (!TextUtils.isEmpty(hostAddr) && !TextUtils.isEmpty(path)) {
            URL url = null;
            try {
                url = new URL("http", hostAddr, port, path);
                return postUrlSync(url, BroadcastActions.ApiEndpoints.buildQuery(message), extras, maxReTryCount, false);
            } catch (MalformedURLException e) {
                LLog.w(TAG, "postHttpRequestSync:", e);
            }
        }
        return null;
    }

    /**
     * 同步HTTP POST请求
     * 此方法必须在工作线程中进行
     */
    public HttpResponse postHttpSync(String url, Map<String, String> message, Bundle extras, int maxReTryCount) {
        // The scheme of the given string decides the protocol, so an https string works here too.
        if (!TextUtils.isEmpty(url)) {
            try {
                return postUrlSync(new URL(url), BroadcastActions.ApiEndpoints.buildQuery(message), extras, maxReTryCount, false);
            } catch (MalformedURLException e) {
                LLog.w(TAG, "postHttpRequestSync:", e);
            }
        }
        return null;
    }

    /**
     * 同步HTTP POST请求
     * 此方法必须在工作线程中进行
     */
    public HttpResponse postHttpSync(String hostAddr, int port, String path,
                                     String message, Bundle extras, int maxReTryCount, boolean isGzip) {
        if (!TextUtils.isEmpty(hostAddr) && !TextUtils.isEmpty(path)) {
            URL url = null;
            try {
                url = new URL("http", hostAddr, port, path);
                // isGzip selects writeGzipStream over writeStream for the body.
                return postUrlSync(url, message, extras, maxReTryCount, isGzip);
            } catch (MalformedURLException e) {
                LLog.w(TAG, "postHttpRequestSync:", e);
            }
        }
        return null;
    }

    /**
     * 同步HTTP POST请求
     * 此方法必须在工作线程中进行
     */
    public HttpResponse postHttpSync(String url, String message, Bundle extras, int maxReTryCount, boolean isGzip) {
        // Takes a full URL string; its scheme and port are used as given.
        if (!TextUtils.isEmpty(url)) {
            try {
                return postUrlSync(new URL(url), message, extras, maxReTryCount, isGzip);
            } catch (MalformedURLException e) {
                LLog.w(TAG, "postHttpRequestSync:", e);
            }
        }
        return null;
    }

    /**
     * 同步HTTP GET请求
     * 此方法必须在工作线程中进行
     */
    public HttpResponse getUrlSync(URL httpsUrl, Bundle extras, int maxReTryCount) {
        HttpURLConnection connection = null;
        // A negative count is rejected first, which is also what ends the retry recursion once the
        // count would drop below 0.
        if (null == httpsUrl || maxReTryCount < 0) {
            return null;
        }

        // 无网络时,直接返回失败
        if (DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext()) == null) {
            // Returning null here cannot be told apart from the null for a bad argument.
            return null;
        }

        // Used only for the interval printed in the success log below.
        long startTimeMs = System.currentTimeMillis();
        try {
            connection = (HttpURLConnection)httpsUrl.openConnection();
            // 设置http参数
            connection.setRequestMethod("GET");
            // Sends an empty Accept-Encoding header. readStream reads the body as plain text and
            // does no decompression of its own.
            connection.setRequestProperty("Accept-Encoding","");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Every request carries the current log session id from LogConfigSettingHelper in a
            // custom header.
            connection.setRequestProperty("x-log-llh-session-id", LogConfigSettingHelper.getInstance().getLogSessionId());

            connection.connect();
            int responseCode = connection.getResponseCode();
            // requestSeq++ runs inside the log message, so the counter advances once per status
            // code read by this method, whatever the code.
            LLog.d(TAG, "getHttpRequestSync: HttpsRequest received, seq="
                    + requestSeq++ + ",responseCode="
                    + responseCode + ",interval="
                    + (System.currentTimeMillis() - startTimeMs));

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL: {
                    String messageInbound =
                            readStream(connection.getInputStream());
                    return new HttpResponse(responseCode, messageInbound, extras, null);
                }
                default: {
                    // Each failed attempt is logged here, not only the last one.
                    logRequestFailure(httpsUrl, responseCode);
                    if (maxReTryCount > 0) {
                        // The retry keeps protocol, port and path-with-query but re-reads the
                        // host, and the recursion depth equals the count. Example: maxReTryCount 2
                        // against a steady 500 makes three requests and returns HttpResponse(500,
                        // null, extras, null).
                        URL newUrl = new URL(httpsUrl.getProtocol(), getFinalHost(),httpsUrl.getPort(),httpsUrl.getFile());
                        return getUrlSync(newUrl, extras, maxReTryCount - 1);
                    } else {
                        return new HttpResponse(responseCode, null, extras, null);
                    }
                }
            }
        } catch (IOException e) {
            LLog.re(TAG, "getHttpRequestSync:", e);
            // An I/O error ends the request with no retry: status -2, null extras and the
            // exception attached.
            return new HttpResponse(-2, null, null, e);
        }finally {
            if(connection != null){
                // Runs on every exit, including after a nested retry has returned, so each attempt
                // releases its own connection.
                connection.disconnect();
            }
        }
    }
    /**
     * 同步HTTP POST请求
     * 此方法必须在工作线程中进行
     */
    public HttpResponse postUrlSync(URL httpsUrl, String message, Bundle extras, int maxReTryCount, boolean isGzip) throws MalformedURLException {
        HttpURLConnection connection = null;
        // Same guards as getUrlSync: a null URL or negative count returns null.
        if (null == httpsUrl || maxReTryCount < 0) {
            return null;
        }

        // 无网络时,直接返回失败
        if (DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext()) == null) {
            // No network returns null, with no attempt made and nothing logged.
            return null;
        }

        long startTimeMs = System.currentTimeMillis();
        try {
            connection = (HttpURLConnection)httpsUrl.openConnection();

            // 设置http参数
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding","");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            // setDoOutput(true) must come before getOutputStream below. The writer helpers close
            // os once the body is written, so the whole body is in place before the response code
            // is requested.
            connection.setDoOutput(true);
            connection.setRequestProperty("x-log-llh-session-id", LogConfigSettingHelper.getInstance().getLogSessionId());

            // 设置body信息
            OutputStream os = connection.getOutputStream();
            if (isGzip) {
                // An empty or null message writes nothing, so the POST goes out with an empty
                // body.
                writeGzipStream(message, os);
            } else {
                writeStream(message, os);
            }

            // http连接
            connection.connect();
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL: {
                    String messageInbound =
                            readStream(connection.getInputStream());
                    return new HttpResponse(responseCode, messageInbound, extras, null);
                }
                default: {
                    logRequestFailure(httpsUrl, responseCode);
                    if (maxReTryCount > 0) {
                        URL newUrl = new URL(httpsUrl.getProtocol(), getFinalHost(),httpsUrl.getPort(),httpsUrl.getFile());
                        // A retry re-sends the same message with the same gzip choice and a host
                        // freshly read from the config.
                        return postUrlSync(newUrl, message, extras, maxReTryCount - 1, isGzip);
                    } else {
                        // When retries run out on a non-2xx code, the HTTP code is not kept. The
                        // result is -2 with null extras and no exception, so a caller sees the
                        // same status for this as for an I/O failure.
                        return new HttpResponse(-2, null, null, null);
                    }
                }
            }
        } catch (IOException e) {
            LLog.re(TAG, "postHttpRequestSync:", e);
            // Unlike getUrlSync, I/O errors are retried here too, immediately and with no delay.
            if (maxReTryCount > 0) {
                URL newUrl = new URL(httpsUrl.getProtocol(), getFinalHost(), httpsUrl.getPort(), httpsUrl.getFile());
                return postUrlSync(newUrl, message, extras, maxReTryCount - 1, isGzip);
            }
            // Only the last attempt's exception is returned; earlier ones are only logged.
            return new HttpResponse(-2, null, null, e);
        }finally {
            if(connection != null){
                connection.disconnect();
            }
        }
    }

    /**
     * 异步HTTPS GET请求
     */
    public boolean getHttpsAsync(String hostAddr, int port, String path,
                                 Map<String, String> message, Bundle extras,
                                 HttpCallback callback, int maxReTryCount) {
        // A negative count fails this check, so the method returns false without calling the
        // callback.
        if (!TextUtils.isEmpty(hostAddr)
                && !TextUtils.isEmpty(path)
                && maxReTryCount >= 0) {
            String query = BroadcastActions.ApiEndpoints.buildQuery(message);
            if (!TextUtils.isEmpty(query)) {
                // Example: path /p with a query a=1 becomes /p?a=1. An empty query leaves the path
                // as is.
                path += "?" + query;
            }

            URL url = null;
            try {
                url = new URL("https", hostAddr, port, path);
                // getUrlAsync can throw MalformedURLException from a retry with an unusable host.
                // That is caught below and reported as -1.
                return getUrlAsync(url, extras, callback, maxReTryCount);
            } catch (MalformedURLException e) {
                LLog.re(TAG, "getHttpsRequestAsync:", e);
                if (callback != null) {
                    callback.onFailure(-1, e, extras);
                }
            }
        }
        return false;
    }

    public boolean getHttpsAsync(String path,
                                 Map<String, String> message,
                                 HttpCallback callback) {
        // Goes to the five-argument overload, which sends the map as an HTTPS POST through
        // getHttpsAsyncRetry rather than as a GET.
        return getHttpsAsync(getFinalHost(),BroadcastActions.ApiEndpoints.getPort(),path,message,callback);
    }

    /**
     * 异步HTTPS POST请求，失败会重试5次
     */
    public boolean getHttpsAsync(String hostAddr, int port, String path,
                                 Map<String, String> message, HttpCallback callback) {
        // Passes no extras, so the callback receives null extras.
        return getHttpsAsyncRetry(hostAddr, port, path, message, null, callback);
    }

    /**
     * 异步HTTP GET请求
     */
    public boolean getUrlAsync(URL httpsUrl, Bundle extras,
                                HttpCallback callback, int maxReTryCount) throws MalformedURLException {
        HttpURLConnection connection = null;
        // Returns false without calling the callback; only the no-network case below also notifies
        // it.
        if (null == httpsUrl || maxReTryCount < 0) {
            return false;
        }

        // 无网络时,直接返回失败
        if (DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext()) == null) {
            // Here -2 means no network. Later in this method, -1 means an I/O error after the last
            // attempt.
            if (callback != null)
                callback.onFailure(-2, null, extras);
            return false;
        }

        long startTimeMs = System.currentTimeMillis();
        try {
            connection = (HttpURLConnection)httpsUrl.openConnection();
            // 设置http参数
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Encoding","");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("x-log-llh-session-id", LogConfigSettingHelper.getInstance().getLogSessionId());

            connection.connect();
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL: {
                    // With no callback, the response body is never read.
                    if (callback != null) {
                        String messageInbound = readStream(connection.getInputStream());
                        callback.onResponse(responseCode, messageInbound, extras);
                    }
                    return true;
                }
                default: {
                    // Every non-2xx attempt is logged, including those that will be retried.
                    logRequestFailure(httpsUrl, responseCode);
                    if (maxReTryCount > 0) {
                        URL url = new URL(httpsUrl.getProtocol(), getFinalHost(), httpsUrl.getPort(), httpsUrl.getFile()) ;
                        return getUrlAsync(url, extras, callback, maxReTryCount - 1);
                    } else if (callback != null) {
                        callback.onFailure(responseCode, null, extras);
                    }
                }
            }
            // Reached only after a non-2xx answer with no retries left, once onFailure has run. So
            // true means a response arrived, not that it was 200 or 206.
            return true;
        } catch (IOException e) {
            LLog.re(TAG, "getHttpRequestAsync:", e);
            // I/O errors are retried at once with the host re-read; onFailure waits until the
            // count reaches 0.
            if (maxReTryCount > 0) {
                URL url = new URL(httpsUrl.getProtocol(), getFinalHost(), httpsUrl.getPort(), httpsUrl.getFile()) ;
                return getUrlAsync(url, extras, callback, maxReTryCount - 1);
            }
            if (callback != null) {
                // onFailure is delivered once, after the last attempt.
                callback.onFailure(-1, e, extras);
            }
            return false;
        }finally {
            if(connection != null){
                connection.disconnect();
            }
        }
    }

    /**
     * 异步HTTP GET请求
     */
    public boolean getHttpAsync(String hostAddr, int port, String path,
                                Map<String, String> message, Bundle extras,
                                HttpCallback callback) {
        if (!TextUtils.isEmpty(hostAddr)
                && !TextUtils.isEmpty(path)) {
            String query = BroadcastActions.ApiEndpoints.buildQuery(message);
            if (!TextUtils.isEmpty(query)) {
                path += "?" + query;
            }

            URL url = null;
            try {
                url = new URL("http", hostAddr, port, path);
                // Plain HTTP GET with a count of 0, so a single attempt.
                return getUrlAsync(url, extras, callback, 0);
            } catch (MalformedURLException e) {
                LLog.re(TAG, "getHttpRequestAsync:", e);
                if (callback != null) {
                    callback.onFailure(-1, e, extras);
                }
            }
        }
        return false;
    }


    /**
     * 异步HTTP POST请求
     */
    public boolean postHttpAsync(String hostAddr, int port, String path,
                                 String message, Bundle extras,
                                 HttpCallback callback) {
        if (!TextUtils.isEmpty(hostAddr)
                && !TextUtils.isEmpty(path)) {
            URL url = null;
            try {
                url = new URL("http", hostAddr, port, path);
                // Single attempt over HTTP with the string body as given, uncompressed.
                return postUrlAsync(url, message, extras, callback, 0,false);
            } catch (MalformedURLException e) {
                LLog.re(TAG, "postHttpRequestAsync:", e);
                if (callback != null) {
                    callback.onFailure(-1, e, extras);
                }
            }
        }
        return false;
    }

    /**
     * 异步HTTPS POST请求，失败会重试5次
     */
    public boolean getHttpsAsyncRetry(String hostAddr, int port, String path,
                                 Map<String, String> message, Bundle extras,
                                 HttpCallback callback) {
        if (!TextUtils.isEmpty(hostAddr)
                && !TextUtils.isEmpty(path)) {
            URL url = null;
            try {
                url = new URL("https", hostAddr, port, path);
                String queryStr = BroadcastActions.ApiEndpoints.buildQuery(message);
                // Sends the encoded map as an HTTPS POST body with a count of 5, so up to six
                // attempts with no delay between them.
                return postUrlAsync(url, queryStr, extras, callback, 5, false);
            } catch (MalformedURLException e) {
                LLog.re(TAG, "postHttpsRequestAsync:", e);
                if (callback != null) {
                    callback.onFailure(-1, e, extras);
                }
            }
        }
        return false;
    }

    /**
     * 异步HTTP POST请求
     */
    public boolean postHttpAsync(String hostAddr, int port, String path,
                                 Map<String, String> message, Bundle extras,
                                 HttpCallback callback, boolean isGzip) {
        if (!TextUtils.isEmpty(hostAddr)
                && !TextUtils.isEmpty(path)) {
            URL url = null;
            try {
                url = new URL("http", hostAddr, port, path);
                String queryStr = BroadcastActions.ApiEndpoints.buildQuery(message);
                // Calls the seven-argument postUrlAsync with false in the gzip position and the
                // caller's isGzip in the last position. The body therefore goes out uncompressed,
                // and the first attempt uses the 2 s timeouts.
                return postUrlAsync(url, queryStr, extras, callback, 0, false, isGzip);
            } catch (MalformedURLException e) {
                LLog.re(TAG, "postHttpRequestAsync:", e);
                if (callback != null) {
                    callback.onFailure(-1, e, extras);
                }
            }
        }
        return false;
    }

    /**
     * 异步HTTP POST请求
     */
    public boolean postHttpAsync(String hostAddr, int port, String path,
                                 Map<String, String> message, Bundle extras,
                                 HttpCallback callback) {
        if (!TextUtils.isEmpty(hostAddr)
                && !TextUtils.isEmpty(path)) {
            URL url = null;
            try {
                url = new URL("http", hostAddr, port, path);
                return postUrlAsync(url, BroadcastActions.ApiEndpoints.buildQuery(message),
                        extras, callback, 0, false);
            } catch (MalformedURLException e) {
                LLog.re(TAG, "postHttpRequestAsync:", e);
                if (callback != null) {
                    callback.onFailure(-1, e, extras);
                }
            }
        }
        return false;
    }


    /**
     * 失败会重试5次
     * @param path              请求的path
     * @param message           请求的参数
     * @param callback          请求成功或失败后的回调
     */
    public boolean getHttpsAsyncRetry(String path,
                                 Map<String, String> message,
                                 Bundle extras,
                                 HttpCallback callback) {
        // Uses the SDK host and the endpoint port, with the caller's extras.
        return getHttpsAsyncRetry(getFinalHost(),BroadcastActions.ApiEndpoints.getPort(),path,message,extras,callback);
    }

    /**
     * 异步HTTP POST请求
     */
    public boolean postUrlAsync(URL httpsUrl, String message,
                                Bundle extras, HttpCallback callback,
                                int maxReTryCount,boolean isGzip) throws MalformedURLException {
        HttpURLConnection connection = null;
        // A negative count returns false with no callback, which ends the recursion below.
        if (null == httpsUrl || maxReTryCount < 0) {
            return false;
        }

        // 无网络时,直接返回失败
        if (DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext()) == null) {
            // No network is reported as -2, and no attempt is made.
            if (callback != null)
                callback.onFailure(-2, null, extras);
            return false;
        }

        long startTimeMs = System.currentTimeMillis();

        try {
            connection = (HttpURLConnection)httpsUrl.openConnection();

            // 设置http参数
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding","");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            // 设置body信息
            connection.setDoOutput(true);
            connection.setRequestProperty("x-log-llh-session-id", LogConfigSettingHelper.getInstance().getLogSessionId());
            OutputStream os = connection.getOutputStream();
            if (isGzip) {
                writeGzipStream(message, os);
            } else {
                writeStream(message, os);
            }

            // http连接
            connection.connect();
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL: {
                    if (callback != null) {
                        String messageInbound =
                                readStream(connection.getInputStream());
                        callback.onResponse(responseCode, messageInbound, extras);
                    }
                    return true;
                }
                default: {
                    // Non-2xx answers are retried without logging; only the final failing code is
                    // logged and reported.
                    if (maxReTryCount > 0) {
                        URL newUrl = new URL(httpsUrl.getProtocol(), getFinalHost(), httpsUrl.getPort(), httpsUrl.getFile());
                        return postUrlAsync(newUrl, message, extras, callback, maxReTryCount - 1, isGzip);
                    } else {
                        // Logs the URL of the last attempt, whose host may differ from the first
                        // if the config changed.
                        logRequestFailure(httpsUrl, responseCode);
                        if (callback != null)
                            callback.onFailure(responseCode, null, extras);
                    }
                }
            }

            // Also reached after a non-2xx answer with no retries left, so true does not mean
            // success.
            return true;
        } catch (IOException e) {
            LLog.re(TAG, "postHttpRequestAsync:", e);
            // I/O errors are retried immediately, and onFailure(-1) is sent only once, after the
            // last attempt.
            if (maxReTryCount > 0) {
                URL newUrl = new URL(httpsUrl.getProtocol(), getFinalHost(), httpsUrl.getPort(), httpsUrl.getFile());
                return postUrlAsync(newUrl, message, extras, callback, maxReTryCount - 1, isGzip);
            } else {
                if (callback != null)
                    callback.onFailure(-1, e, extras);
                return false;
            }
        }finally {
            if(connection != null){
                connection.disconnect();
            }
        }
    }

    /**
     * 异步HTTP POST请求，首次请求使用较短的超时
     */
    public boolean postUrlAsync(URL httpsUrl, String message,
                                Bundle extras, HttpCallback callback,
                                int maxReTryCount,boolean isGzip,boolean isFlushMaxReTry) throws MalformedURLException {
        HttpURLConnection connection = null;
        // Same guards as the six-argument overload, except that the trailing flag is not consulted
        // anywhere below.
        if (null == httpsUrl || maxReTryCount < 0) {
            return false;
        }

        // 无网络时,直接返回失败
        if (DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext()) == null) {
            if (callback != null)
                callback.onFailure(-2, null, extras);
            return false;
        }

        long startTimeMs = System.currentTimeMillis();

        try {
            connection = (HttpURLConnection)httpsUrl.openConnection();

            // 设置http参数
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding","");
            connection.setUseCaches(false);
            // The first attempt waits at most 2 s to connect and 2 s to read, instead of the 5 s
            // and 10 s defaults.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);

            // 设置body信息
            connection.setDoOutput(true);
            connection.setRequestProperty("x-log-llh-session-id", LogConfigSettingHelper.getInstance().getLogSessionId());
            OutputStream os = connection.getOutputStream();
            if (isGzip) {
                writeGzipStream(message, os);
            } else {
                writeStream(message, os);
            }

            // http连接
            connection.connect();
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL: {
                    if (callback != null) {
                        String messageInbound =
                                readStream(connection.getInputStream());
                        callback.onResponse(responseCode, messageInbound, extras);
                    }
                    return true;
                }
                default: {
                    if (maxReTryCount > 0) {
                        // 重试走普通超时的请求
                        URL newUrl = new URL(httpsUrl.getProtocol(), getFinalHost(), httpsUrl.getPort(), httpsUrl.getFile());
                        return postUrlAsync(newUrl, message, extras, callback, maxReTryCount - 1, isGzip);
                    } else {
                        logRequestFailure(httpsUrl, responseCode);
                        if (callback != null)
                            callback.onFailure(responseCode, null, extras);
                    }
                }
            }

            return true;
        } catch (IOException e) {
            LLog.re(TAG, "postHttpRequestAsync:", e);
            // I/O retries also go through the six-argument overload, so only the first attempt has
            // the short timeouts.
            if (maxReTryCount > 0) {
                URL newUrl = new URL(httpsUrl.getProtocol(), getFinalHost(), httpsUrl.getPort(), httpsUrl.getFile());
                return postUrlAsync(newUrl, message, extras, callback, maxReTryCount - 1, isGzip);
            } else {
                if (callback != null)
                    callback.onFailure(-1, e, extras);
                return false;
            }
        }finally {
            if(connection != null){
                connection.disconnect();
            }
        }
    }

    /**
     * 异步HTTPS POST请求
     */
    public boolean postHttpsAsync(String hostAddr, int port, String path,
                                  String message, Bundle extras,
                                  HttpCallback callback) {
        if (!TextUtils.isEmpty(hostAddr)
                && !TextUtils.isEmpty(path)) {
            URL url = null;
            try {
                url = new URL("https", hostAddr, port, path);
                // A single attempt with the string body sent uncompressed.
                return postUrlAsync(url, message, extras, callback, 0, false);
            } catch (MalformedURLException e) {
                LLog.re(TAG, "postHttpsRequestAsync:", e);
                if (callback != null) {
                    callback.onFailure(-1, e, extras);
                }
            }
        }
        return false;
    }

    /**
     * 异步HTTPS GET请求，不重试
     * @param hostAddr          请求的地址 ip或者域名
     * @param port              请求的端口
     * @param path              请求的path
     * @param message           请求的参数
     * @param callback          请求成功或失败后的回调
     */
    public boolean getHttpsAsync(String hostAddr, int port, String path,
                                 Map<String, String> message, Bundle extras,
                                 HttpCallback callback) {
        // A count of 0 gives a single attempt.
        return getHttpsAsync(hostAddr, port, path, message, extras, callback, 0);
    }

    /**
     * 异步HTTPS POST请求
     */
    public boolean postHttpsAsync(String hostAddr, int port, String path,
                                  Map<String, String> message, Bundle extras,
                                  HttpCallback callback, int maxReTryCount) {
        if (!TextUtils.isEmpty(hostAddr)
                && !TextUtils.isEmpty(path)) {
            URL url = null;
            try {
                url = new URL("https", hostAddr, port, path);
                // The caller's count gives up to count + 1 attempts, with no delay between them.
                return postUrlAsync(url, BroadcastActions.ApiEndpoints.buildQuery(message),
                        extras, callback, maxReTryCount, false);
            } catch (MalformedURLException e) {
                LLog.re(TAG, "postHttpsRequestAsync:", e);
                if (callback != null) {
                    callback.onFailure(-1, e, extras);
                }
            }
        }
        return false;
    }

    /**
     * 异步HTTPS POST请求到SDK主机，不重试
     * @param path              请求的path
     * @param message           请求的参数
     * @param callback          请求成功或失败后的回调
     */
    public boolean postHttpsAsync(String path, Map<String, String> message, Bundle extras, HttpCallback callback) {
        return postHttpsAsync(getFinalHost(), BroadcastActions.ApiEndpoints.getPort(), path, message, extras, callback, 0);
    }

    /**
     * 异步HTTPS POST请求
     * 用于支付，失败会重试20次
     */
    public boolean postHttpsAsyncPurchase(String hostAddr, int port, String path,
                                        Map<String, String> message, HttpCallback callback) {
        if (!TextUtils.isEmpty(hostAddr)
                && !TextUtils.isEmpty(path)) {
            URL url = null;
            try {
                url = new URL("https", hostAddr, port, path);
                // Uses 20 retries and null extras, so both callbacks receive null extras. A
                // malformed URL is likewise reported as -1 with null extras.
                return postUrlAsyncRetry(url, BroadcastActions.ApiEndpoints.buildQuery(message),
                        null, callback, 20, false);
            } catch (MalformedURLException e) {
                LLog.re(TAG, "postHttpsRequestAsyncPurchase:", e);
                if (callback != null) {
                    // Only a malformed initial URL lands here; later malformed retry URLs are
                    // thrown by postUrlAsyncRetry and caught here too.
                    callback.onFailure(-1, e, null);
                }
            }
        }
        return false;
    }

    /**
     * 异步HTTPS POST请求
     * 用于支付，失败会重试20次
     */
    public boolean postHttpsAsyncPurchase(String path, Map<String, String> message, HttpCallback callback) {
        return postHttpsAsyncPurchase(getFinalHost(),BroadcastActions.ApiEndpoints.getPort(),path,message,callback);
    }

    /**
     * 异步HTTP POST请求，网络异常时延时后重试
     */
    public boolean postUrlAsyncRetry(URL httpsUrl, String message,
                                Bundle extras, HttpCallback callback,
                                int maxReTryCount, boolean isGzip) throws MalformedURLException {
        HttpURLConnection connection = null;
        // A negative count returns false with no callback.
        if (null == httpsUrl || maxReTryCount < 0) {
            return false;
        }

        // 无网络时,直接返回失败
        if (DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext()) == null) {
            if (callback != null)
                callback.onFailure(-2, null, extras);
            return false;
        }

        long startTimeMs = System.currentTimeMillis();

        try {
            connection = (HttpURLConnection)httpsUrl.openConnection();

            // 设置http参数
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding","");
            connection.setUseCaches(false);

            // 重试请求使用更长的超时
            if (maxReTryCount > 0 && maxReTryCount != 20){
                // With the 20 used by postHttpsAsyncPurchase, attempt 20 takes the 5 s/10 s
                // branch, attempts 19 to 1 take 8 s/50 s, and a final attempt at 0 goes back to 5
                // s/10 s.
                connection.setConnectTimeout(LONG_CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(LONG_READ_TIMEOUT_MS);
            } else {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
            }
            // Same session header as the other workers, set here before setDoOutput, which does
            // not change the request.
            connection.setRequestProperty("x-log-llh-session-id", LogConfigSettingHelper.getInstance().getLogSessionId());

            // 设置body信息
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            if (isGzip) {
                writeGzipStream(message, os);
            } else {
                writeStream(message, os);
            }

            // http连接
            connection.connect();
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL: {
                    if (callback != null) {
                        String messageInbound =
                                readStream(connection.getInputStream());
                        callback.onResponse(responseCode, messageInbound, extras);
                    }
                    return true;
                }
                default: {
                    // A non-2xx answer switches to postUrlAsync. From then on, retries have no
                    // sleep, use default timeouts and send no early failure callback.
                    if (maxReTryCount > 0) {
                        URL newUrl = new URL(httpsUrl.getProtocol(), getFinalHost(), httpsUrl.getPort(), httpsUrl.getFile());
                        return postUrlAsync(newUrl, message, extras, callback, maxReTryCount - 1, isGzip);
                    } else {
                        logRequestFailure(httpsUrl, responseCode);
                        if (callback != null)
                            callback.onFailure(responseCode, null, extras);
                    }
                }
            }

            return true;
        } catch (IOException e) {
            LLog.re(TAG, "postHttpRequestAsyncPurchase:", e);
            // Every I/O failure is logged with code 0 and the request body before any retry
            // decision.
            logRequestFailureWithBody(httpsUrl, 0, message);
            // With the starting count of 20, the callback can receive onFailure(-1) on the first
            // I/O error and then, later, onResponse after a successful retry or onFailure again
            // after the last one.
            if (maxReTryCount > 0) {
                if (maxReTryCount == 20 && callback != null) {
                    // 首次异常立即回调
                    callback.onFailure(-1, e, extras);
                }
                // Sleeps before each I/O retry. Counts 20 down to 10 wait 5 s each and 9 down to 1
                // wait 30 s each, so twenty consecutive I/O failures block this thread for 11×5 +
                // 9×30 = 325 s, plus the attempts themselves.
                URL newUrl = buildRetryUrl(maxReTryCount, httpsUrl);
                return postUrlAsyncRetry(newUrl, message, extras, callback, maxReTryCount - 1, isGzip);
            } else {
                if (callback != null)
                    callback.onFailure(-1, e, extras);
                return false;
            }
        }finally {
            if(connection != null){
                connection.disconnect();
            }
        }
    }

    /**
     * Compresses message into os. An empty message or null stream writes nothing, not even a gzip
     * header. Errors are only logged, so the request proceeds with whatever was written.
     */
    private void writeGzipStream(String message, OutputStream os) {
        if (TextUtils.isEmpty(message) || os == null) {
            return;
        }
        BufferedWriter writer = null;
        try {
            // Uses the platform default charset. Closing the writer in finally finishes the gzip
            // stream, writing its trailer, and closes os, so a gzip body is complete only after
            // the close.
            writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(os)));
            writer.write(message);
            writer.flush();
        } catch (IOException e) {
            LLog.w(TAG, "writeStringToStreamWithGzip:", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LLog.w(TAG, "writeStringToStreamWithGzip:", e);
                }
            }
        }
    }

    /**
     * Writes message as text in the platform default charset. An empty message or null stream
     * writes nothing, and write errors are only logged.
     */
    private void writeStream(String message, OutputStream os) {
        if (TextUtils.isEmpty(message) || os == null) {
            return;
        }

        // Closing this writer also closes os, which must happen before the response is requested.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
        try {
            writer.write(message);
            writer.flush();
        } catch (IOException e) {
            LLog.w(TAG, "writeStringToStream:", e);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                LLog.w(TAG, "writeStringToStream:", e);
            }
        }
    }

    /**
     * Returns the response text, or null for a null stream or a read error.
     */
    private String readStream(InputStream is) {
        if (null == is) {
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder responseBuffer = new StringBuilder();
        try {
            String line;
            // readLine strips line terminators, so lines are joined with nothing between them.
            // Example: a body of "a", a newline, then "b" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                responseBuffer.append(line);
            }
        } catch (IOException e) {
            LLog.re(TAG, "handleInputStream:", e);
            // Returns null and drops whatever was already read; the finally block still closes the
            // reader.
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                LLog.w(TAG, "handleInputStream:", e);
            }
        }
        return responseBuffer.toString();
    }

    /**
     * Reports a failed attempt with the destination IP, resolved from the URL, in a JSON extra. A
     * null URL logs nothing.
     */
    private void logRequestFailure(URL httpsUrl, int responseCode) {
        if (httpsUrl == null)
            return;

        JSONObject custom = new JSONObject();
        try {
            String dstIp = BroadcastActions.ApiEndpoints.resolveHostAddress(httpsUrl);
            // An unresolved host is recorded as an empty string, so the extra always has an ip
            // key.
            custom.put("ip", dstIp == null ? "" : dstIp);
        } catch (JSONException e) {
            LLog.w(TAG, "onHttpRequestFailed:", e);
        }
        LLog.re(TAG,
                "onHttpRequestFailed: " + httpsUrl.getProtocol() + " request to "
                        + httpsUrl.getHost() + " path " + httpsUrl.getFile()
                        + " failed, responseCode = " + responseCode,
                custom);

    }

    /**
     * Same as logRequestFailure but also appends the request body. postUrlAsyncRetry calls it with
     * 0 as the code for I/O failures.
     */
    private void logRequestFailureWithBody(URL httpsUrl, int responseCode, String body) {
        if (httpsUrl == null)
            return;
        JSONObject custom = new JSONObject();
        try {
            String dstIp = BroadcastActions.ApiEndpoints.resolveHostAddress(httpsUrl);
            custom.put("ip", dstIp == null ? "" : dstIp);
        } catch (JSONException e) {
            LLog.w(TAG, "onHttpRequestFailed:", e);
        }
        // No separator is inserted before the body text, so it follows the code directly.
        LLog.re(TAG,
                "onHttpRequestFailed: " + httpsUrl.getProtocol() + " request to "
                        + httpsUrl.getHost() + " path " + httpsUrl.getFile()
                        + " failed, responseCode = " + responseCode
                        + "body-->" + body,
                custom);
    }

    /**
     * Resets the sequence number shown in getUrlSync's logs.
     */
    @Override
    public void onCreate() {
        requestSeq = 0;
    }

    /**
     * Connections are disconnected after each attempt, so nothing is left to release here.
     */
    @Override
    public void onDestroy() {

    }
}
