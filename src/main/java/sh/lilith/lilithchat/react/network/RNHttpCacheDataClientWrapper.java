/*
 * Lets JavaScript read cached server data. Each exposed method casts its numeric arguments from
 * double to long and calls an ApiEndpoints fetch with forceRefresh. CachePromiseCallback turns the
 * reply into a map with code, message, hitCache, expireAt and data, then resolves the promise. The
 * two contact-list methods also pass successful friend lists to analyzeBasicInfo, which updates
 * the shared user info cache on a background executor. Promises are resolved, never rejected;
 * failures show in code and message, or as a null result when the id arrays cannot be converted.
 */
package sh.lilith.lilithchat.react.network;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiCallback;
import sh.lilith.lilithchat.common.api.ApiClient;
import sh.lilith.lilithchat.common.api.ApiEndpoints;
import sh.lilith.lilithchat.common.db.UserBasicInfoDao;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.cache.ResponseCallback;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.react.util.ReactJsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

/**
 * 将 HTTP 缓存数据请求封装为 Android 侧的 React Native Module
 */
public class RNHttpCacheDataClientWrapper extends ReactContextBaseJavaModule {

  public RNHttpCacheDataClientWrapper(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void loadUserConfig(double uid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchUserConfig((long) uid, forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadGroupMemberInfo(double gid, double uid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchGroupMemberInfo((long) gid, (long) uid, forceRefresh, true, new CachePromiseCallback(promise));
  }


  @ReactMethod
  public void loadGroupInfoBasic(double gid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchGroupBasicInfo((long) gid, forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadChatList(double uid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchChatList((long) uid, forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadUserInfoBasic(double uid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchUserBasicInfo((long) uid, forceRefresh, true, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadPersonalPageBasic(double uid, double targetUid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchPersonalPageBasic((long) uid, (long) targetUid, forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadUserPersonalPageRoc(double uid, double targetUid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchPersonalPageRoc((long) uid, (long) targetUid, forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadUserFriendSetting(double uid, double friendUid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchFriendSetting((long) uid, (long) friendUid, forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadContactList(double uid, boolean forceRefresh, final Promise promise) {
    // Uses its own callback so that fresh replies refresh stored user infos before the promise
    // resolves; the result map matches CachePromiseCallback's.
    ApiEndpoints.fetchContactList((long) uid, forceRefresh, false, new ResponseCallback<JSONObject>() {
      @Override
      public void onResult(JSONObject jsonObject, boolean isCache, int expire, int statusCode, String errorString) {
        // Cached replies and non-zero status codes leave the user info cache untouched.
        if (!isCache && jsonObject != null && statusCode == 0) {
          JSONArray jsonArray = jsonObject.optJSONArray("list");
          analyzeBasicInfo(jsonArray);
        }

        WritableMap res = ReactMapFactory.createMap();
        // When createMap returns null the method returns without resolving the promise.
        if (res == null) {
          return;
        }
        res.putInt("code", statusCode);
        res.putString("message", errorString);
        res.putBoolean("hitCache", isCache);
        res.putInt("expireAt", expire);

        // If conversion fails, the promise still resolves, just without a data entry.
        try {
          WritableMap d = ReactJsonConverter.toWritableMap(jsonObject);
          res.putMap("data", d);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        promise.resolve(res);
      }
    });
  }

  @ReactMethod
  public void loadContactListWithState(double uid, final Promise promise) {
    JSONObject data = new JSONObject();
    try {
      data.put("uid", (long)uid);
      data.put("presence", true);
    } catch (JSONException ignored) {}
    // Calls ApiClient directly rather than through the response cache, so this result has no
    // hitCache or expireAt fields.
    ApiClient.requestAsync("/whmp/friend.list", data.toString(), new ApiCallback() {
      @Override
      public void onResponse(JSONObject response, int statusCode, String errorString) {
        // Only a successful reply updates the user cache; every reply resolves the promise with its code.
        if (response != null && statusCode == 0) {
          JSONArray jsonArray = response.optJSONArray("list");
          analyzeBasicInfo(jsonArray);
        }

        WritableMap res = ReactMapFactory.createMap();
        if (res == null) {
          return;
        }
        res.putInt("code", statusCode);
        res.putString("message", errorString);
        try {
          WritableMap d = ReactJsonConverter.toWritableMap(response);
          res.putMap("data", d);
        } catch (JSONException ignored) {}

        promise.resolve(res);
      }
    });
  }

  /**
   * Runs on ThreadHelper's executor. For each entry it loads the stored info by uid, or starts a
   * new one, and keeps only entries newer than the stored timestamp. The kept entries go to
   * UserInfoCache in a single batch.
   */
  private void analyzeBasicInfo(final JSONArray jsonArray) {
    if (jsonArray == null) {
      return;
    }
    ThreadHelper.execute(new Runnable() {
      @Override
      public void run() {
        List<UserBasicInfo> userInfos = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject jo = jsonArray.optJSONObject(i);
          UserBasicInfo basicInfo = UserBasicInfoDao.getUserBasicInfo(jo.optLong("uid"));
          if (basicInfo == null) {
            basicInfo = new UserBasicInfo();
          }
          // server_time is in seconds and timestamp in milliseconds: server_time 1700 gives
          // 1700000, and a stored timestamp of 1700000 or more skips the entry.
          long updateTime = jo.optLong("server_time") * 1000;
          if (basicInfo.timestamp >= updateTime) { // skip old data
            continue;
          }
          basicInfo.userId = jo.optLong("uid");
          basicInfo.timestamp = updateTime;
          basicInfo.avatarUrl = jo.optString("avatar_url");
          basicInfo.nickname = jo.optString("nickname");
          basicInfo.avatarFrameUrl = jo.optString("avatar_frame_url");
          basicInfo.sex = jo.optInt("sex");
          userInfos.add(basicInfo);
        }
        // Called even when no entry was newer, with an empty list.
        UserInfoCache.getInstance().updateUserInfos(userInfos);
      }
    });
  }

  @ReactMethod
  public void loadMutiBasicInfo(ReadableArray uids, ReadableArray guids, boolean forceRefresh, final Promise promise) {
    try {
      JSONArray uidsJson = ReactJsonConverter.toJsonArray(uids);
      JSONArray guidJson = ReactJsonConverter.toJsonArray(guids);
      ApiEndpoints.fetchMultiBasicInfo(uidsJson, new JSONArray(), guidJson,
          forceRefresh, true, new CachePromiseCallback(promise));
    } catch (JSONException e) {
      e.printStackTrace();
      // A conversion failure resolves with null instead of rejecting, so JavaScript callers must
      // check for null.
      promise.resolve(null);
    }
  }

  @ReactMethod
  public void loadIsAddedToBlacklist(double uid, double targetUid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchBlacklistIsAdded((long) uid, (long) targetUid, forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadBlacklist(double uid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchBlacklist((long) uid, forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadChannelMemSettingList(double cid, double uid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchChannelMemSettingList((long) cid, (long) uid, forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadChannelInfo(double cid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchChannelInfo((long) cid, forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadGroupConfig(double cid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchGroupConfig((long) cid, forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadConfigInfoUI(boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchConfigInfoUI(forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadOfficialInformInfo(int type, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchOfficialInformInfo(type, forceRefresh, new CachePromiseCallback(promise));
  }

  @ReactMethod
  public void loadOfficialInformSetting(double cid, double uid, boolean forceRefresh, final Promise promise) {
    ApiEndpoints.fetchOfficialInformSetting((long) cid, (long) uid, forceRefresh, new CachePromiseCallback(promise));
  }

  @Override
  public String getName() {
    // Module name under which JavaScript finds these methods.
    return "LLCHttpCacheDataClient";
  }

  /**
   * Shared reply shape for the cached fetches: code and message, whether the cache served the
   * data, its expiry, and the data converted to a map. If createMap returns null, the promise is
   * left unresolved.
   */
  private class CachePromiseCallback implements ResponseCallback<JSONObject> {

    private Promise promise;

    public CachePromiseCallback(final Promise promise) {
      this.promise = promise;
    }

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
  }

}
