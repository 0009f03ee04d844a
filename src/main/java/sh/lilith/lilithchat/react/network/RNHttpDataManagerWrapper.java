/*
 * Lets JavaScript manage the native response cache by key. It can register an endpoint with a
 * cache duration in minutes and tags, write or delete cached data, read from cache only, or load
 * through the cache with an optional forced refresh. The two load methods look the key up with
 * ApiEndpoints.findEndpoint and reject with code 1001 when nothing is found.
 */
package sh.lilith.lilithchat.react.network;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiEndpoints;
import sh.lilith.lilithchat.common.api.HttpResponseCache;
import sh.lilith.lilithchat.lib.cache.ApiEndpoint;
import sh.lilith.lilithchat.lib.cache.ResponseCallback;
import sh.lilith.lilithchat.react.util.ReactJsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNHttpDataManagerWrapper extends ReactContextBaseJavaModule {

  public RNHttpDataManagerWrapper(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void addCacheConfig(String key, int cacheMinutes, ReadableArray array, Promise promise) {
    // The cast succeeds only if toObjectArray returns an actual String[]; otherwise it throws
    // ClassCastException before anything is registered.
    String[] tags = (String[]) ReactJsonConverter.toObjectArray(array);
    ApiEndpoints.registerEndpoint(key, cacheMinutes, tags);
    promise.resolve(true);
  }

  @ReactMethod
  public void setCacheData(String key, ReadableMap data, ReadableArray tags, Promise promise) {
    // The finally block resolves false in every case, after success as well as after a conversion
    // error.
    try {
      JSONObject object = ReactJsonConverter.toJsonObject(data);
      Object[] tagArray = ReactJsonConverter.toObjectArray(tags);
      ApiEndpoints.sendRequestByKeyWithBody(key, object, tagArray);
    } catch (JSONException e) {
      e.printStackTrace();
    } finally {
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void deleteCacheData(String key, ReadableArray tags, Promise promise) {
    Object[] tagArray = ReactJsonConverter.toObjectArray(tags);
    // Resolves true right after the call, without waiting for or checking any result.
    ApiEndpoints.sendRequestByKey(key, tagArray);
    promise.resolve(true);
  }

  @ReactMethod
  public void loadFromCacheOnly(String key, ReadableArray tags, Promise promise) {
    Object[] tagArray = ReactJsonConverter.toObjectArray(tags);
    ApiEndpoint endpoint = ApiEndpoints.findEndpoint(key);
    if (endpoint != null) {
      // Reads the cache only, with no network request; if converting the entry throws, the promise
      // resolves with null.
      JSONObject object = HttpResponseCache.getCache().loadFromCache(endpoint, tagArray);
      try {
        promise.resolve(ReactJsonConverter.toWritableMap(object));
      } catch (JSONException e) {
        promise.resolve(null);
      }
    } else {
      promise.reject("1001", "CacheConfig can not be found", new Throwable("CacheConfig can not be found"));
    }
  }

  @ReactMethod
  public void loadCache(String key, boolean forceRefresh, ReadableArray tags, final Promise promise) {
    Object[] tagArray = ReactJsonConverter.toObjectArray(tags);
    ApiEndpoint endpoint = ApiEndpoints.findEndpoint(key);
    if (endpoint != null) {
      // The result map has the same fields as the cached replies in the cache client module: code,
      // message, hitCache, expireAt and data.
      HttpResponseCache.getCache().loadWithCallback(endpoint, forceRefresh, false, true,
          new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject jsonObject, boolean isCache, int expire, int statusCode, String errorString) {
              WritableMap res = ReactMapFactory.createMap();
              if (res == null) {
                return;
              }
              res.putInt("code", statusCode);
              res.putString("message", errorString);
              res.putBoolean("hitCache", isCache);
              res.putInt("expireAt", expire);

              try {
                WritableMap d = ReactJsonConverter.toWritableMap(jsonObject);
                res.putMap("data", d);
              } catch (JSONException e) {
                e.printStackTrace();
              }

              promise.resolve(res);
            }
          }, tagArray);
    } else {
      promise.reject("1001", "CacheConfig can not be found", new Throwable("CacheConfig can not be found"));
    }
  }

  @Override
  public String getName() {
    // Module name under which JavaScript finds these methods.
    return "LLCHttpDataManager";
  }

}
