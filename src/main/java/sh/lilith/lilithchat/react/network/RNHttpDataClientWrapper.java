/*
 * Sends any API request from JavaScript. sendRequest converts the map to JSON and passes the key
 * and body to ApiClient. It resolves with a map of code, message and converted data. A failed
 * conversion, or a non-numeric request_id, rejects with E_INVALID_REQUEST.
 */
package sh.lilith.lilithchat.react.network;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiCallback;
import sh.lilith.lilithchat.common.api.ApiClient;
import sh.lilith.lilithchat.react.util.ReactJsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNHttpDataClientWrapper extends ReactContextBaseJavaModule {

  public RNHttpDataClientWrapper(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void sendRequest(String key, ReadableMap data, final Promise promise) {
    JSONObject jsonObject = null;
    try {
      jsonObject = ReactJsonConverter.toJsonObject(data);

      // For these three friend-request endpoints request_id arrives as a string and is sent as a
      // long: "42" becomes 42, and "abc" rejects through NumberFormatException.
      if (key.equals("/whmp/friend.acceptRequest") || key.equals("/whmp/friend.rejectRequest")
          || key.equals("/whmp/friend.cancelRequest")) {
        jsonObject.put("request_id", Long.valueOf(jsonObject.getString("request_id")));
      }

    } catch (NumberFormatException e) {
      e.printStackTrace();
      promise.reject("E_INVALID_REQUEST", e);
      return;
    } catch (JSONException e) {
      e.printStackTrace();
      if (jsonObject == null) {
        promise.reject("E_INVALID_REQUEST", e);
        return;
      }
    }

    // If conversion failed no request is sent and the promise has been rejected.
    if (jsonObject != null) {
      ApiClient.requestAsync(key, jsonObject.toString(), new ApiCallback() {
        @Override
        public void onResponse(JSONObject response, int statusCode, String errorString) {
          WritableMap res = ReactMapFactory.createMap();
          // Without a map the promise is never resolved.
          if (res == null) {
            return;
          }
          res.putInt("code", statusCode);
          res.putString("message", errorString);

          try {
            WritableMap d = ReactJsonConverter.toWritableMap(response);
            res.putMap("data", d);
          } catch (JSONException e) {
            e.printStackTrace();
          }

          promise.resolve(res);
        }
      });
    }
  }

  @Override
  public String getName() {
    return "LLCHttpDataClient";
  }

}
