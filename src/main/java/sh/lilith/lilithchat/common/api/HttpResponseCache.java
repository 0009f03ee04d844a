/*
 * Keeps one process-wide CacheManager for API responses and gives it a NetworkFetcher that
 * performs the real request whenever the cache needs fresh data. The fetcher sends a packet built
 * by the native layer as an octet-stream POST, unpacks the reply through the same layer, and
 * splits the "RESULT" object off the JSON into an error code and message. The remaining JSON
 * becomes the result body. getInstance, getCache and getDefault all reach the same lazily built
 * instance, and get and fetch delegate to its cache.
 */
package sh.lilith.lilithchat.common.api;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.cache.ApiEndpoint;
import sh.lilith.lilithchat.lib.cache.ApiResult;
import sh.lilith.lilithchat.lib.cache.CacheListener;
import sh.lilith.lilithchat.lib.cache.CacheManager;
import sh.lilith.lilithchat.lib.http.HttpClientProvider;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.sdk.LocalizedStrings;
import sh.lilith.lilithchat.common.task.ActionManager;

public final class HttpResponseCache {

    /**
     * The check is repeated inside the lock so that two threads racing past the first check cannot
     * both construct an instance.
     */
    public static HttpResponseCache getInstance() {
        if (null == instance) {
            synchronized (HttpResponseCache.class) {
                if (null == instance) {
                    instance = new HttpResponseCache(LilithChatInternal.getAppContext());
                }
            }
        }
        return instance;
    }

    public static CacheManager getCache() {
        return getInstance().cache;
    }

    public static HttpResponseCache getDefault() {
        return getInstance();
    }

    /**
     * Despite the name, this sets the prefix (the API host) that request paths are joined to;
     * nothing here deletes entries.
     */
    public void remove(String keyPrefix) {
        cache.setKeyPrefix(keyPrefix);

    }

    /** The cached answer of the endpoint for these arguments, or null. */
    public JSONObject get(ApiEndpoint api, Object... args) {
        // A null endpoint returns null without consulting the cache.
        return api == null ? null : cache.getCachedJson(api, args);
    }

    /** An uncached call: POSTs json to the API host plus path. */
    public ApiResult fetch(String path, String json) {
        return cache.fetch(path, json);
    }

    /**
     * The memory cache gets 15% of the app's memory class, so a 256 MB class gives roughly 38 MB;
     * the disk cache is fixed at 31457280 bytes.
     */
    private HttpResponseCache(Context context) {
        //磁盘缓存地址
        String path = context.getFilesDir().getAbsolutePath() + "/cache/data";

        //内存缓存大小
        int memSize = (int) (((ActivityManager) context.getSystemService("activity")).getMemoryClass() * 1024 * 1024 * 0.15f);

        //磁盘缓存大小
        int diskSize = 1024 * 1024 * 30;

        File cacheDir = new File(path);
        // Creates the directory before the CacheManager uses it; an existing directory is left as
        // is, and the boolean result is ignored.
        cacheDir.mkdirs();
        cache = new CacheManager(cacheDir, new NetworkFetcher(), memSize, diskSize);
    }

    private CacheManager cache;

    private static HttpResponseCache instance;

    /**
     * 默认为缓存响应的实时获取器
     */
    class NetworkFetcher implements CacheListener {

        /**
         * The cache key is used as the request URL, and the request key is packed by the native
         * layer into the POST body.
         */
        @Override
        public ApiResult fetch(String cacheKey, String requestKey) {
            // Every branch below sets errCode, so callers can always test it.
            ApiResult result = new ApiResult();
            try {
                Request request = new Request.Builder().url(cacheKey)
                        .post(RequestBody.create(octetStreamType, LilithChatInternal.makeCommonRequestPacket(requestKey)))
                        .build();
                Response response = HttpClientProvider.getInstance().newCall(request).execute();
                Logger.log("received data response <<<<: %d, %s", response.code(), response.message());

                if (response.isSuccessful()) { //处理正常返回
                    byte[] bytes = response.body().bytes();
                    byte[] payload = LilithChatInternal.parseCommonResponsePacket(0, bytes);
                    if (payload != null && payload.length > 0) {
                        JSONObject resultObj = new JSONObject(new String(payload, "utf-8"));
                        // If "RESULT" holds something other than a JSON object, the cast throws
                        // and the catch reports errCode 551.
                        JSONObject ret = (JSONObject) resultObj.remove("RESULT");
                        if (ret != null) {
                            result.errCode = ret.optInt("err_code"); //0表示正常
                            result.errMsg = ret.optString("err_msg");
                            result.body = resultObj; //不含RESULT的数据体
                            ActionManager.logSeq(result.errCode);
                        } else {
                            // A reply without "RESULT" counts as success, and the whole object
                            // becomes the body.
                            result.errCode = 0;
                            result.errMsg = null;
                            result.body = resultObj;
                        }
                    } else {
                        // A null or empty unpacked payload reports the raw byte count, so a
                        // 128-byte reply that fails to unpack gives "parsing data failed: 128".
                        result.errCode = 551;
                        result.errMsg = "parsing data failed: " + bytes.length;
                        ErrorLogger.logThrottled(response.message(), "llc_log_type_http_error");
                    }
                } else {
                    // The HTTP status doubles as the error code, so a 404 yields errCode 404 and
                    // the localized network error text followed by 404.
                    result.errCode = response.code();
                    result.errMsg = LocalizedStrings.getString("network_error") + response.code();
                    ErrorLogger.logThrottled(response.message(), "llc_log_type_http_error");
                    response.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Transport, JSON and cast failures all end here with the same code 551 used for
                // unparseable payloads.
                result.errCode = 551;
                result.errMsg = LocalizedStrings.getString("network_error") + e.getLocalizedMessage();
                ErrorLogger.logThrottled(result.errMsg, "llc_log_type_http_error");
            }
            // Callers never receive a null body; failures carry an empty object.
            if (result.body == null) result.body = new JSONObject();
            return result;
        }
    }

    private static final MediaType octetStreamType = MediaType.parse("application/octet-stream");
}
