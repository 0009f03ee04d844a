/*
 * React Native bridge module that lets JavaScript load the official inform list for a given type.
 * loadOfficialInformList hands a callback to the OfficialInformManager singleton's
 * fetchInformList. The callback parses the JSON reply into MessageSync, has the manager build
 * ChatMessage objects from its informs, and settles the JavaScript promise with the converted
 * messages.
 */
package sh.lilith.lilithchat.common.official_inform;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

import org.json.JSONObject;

import sh.lilith.lilithchat.lib.cache.ResponseCallback;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.MessageSync;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNOfficialInformStorageManagerWrapper extends ReactContextBaseJavaModule {

    public RNOfficialInformStorageManagerWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this string, so renaming it breaks existing callers.
        return "LLCOfficialInformStorageManager";
    }

    @ReactMethod
    public void loadOfficialInformList(final int type, final Promise promise) {
        ResponseCallback<JSONObject> callback = new ResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, boolean isFromCache, int statusCode, int errCode, String errMsg) {
                // On an empty body or any error code the promise is rejected with the error code
                // and message.
                if (response == null || response.length() == 0 || errCode != 0) {
                    promise.reject(String.valueOf(errCode), errMsg);
                    return;
                }
                MessageSync sync = new MessageSync(response);
                List<MessageSync.Inform> msgList = sync.getMessages();
                List<ChatMessage> imList = OfficialInformManager.getInstance().buildInformMessages(msgList);

                WritableArray msgArray = ReactMapFactory.createArray();

                // If the factory returns null, the conversion loop is skipped and null is stored
                // under "msgs".
                if (msgArray != null) {
                    for (ChatMessage msg : imList) {
                        msgArray.pushMap(msg.toWritableMap());
                    }
                }

                WritableMap resultMap = ReactMapFactory.createMap();

                if (resultMap == null) {
                    return;
                }

                try {
                    // errCode is always 0 here, since any nonzero code was rejected above.
                    resultMap.putInt("code", errCode);
                    resultMap.putArray("msgs", msgArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // JavaScript receives an object shaped like code 0 with msgs holding one map per
                // built message.
                promise.resolve(resultMap);
            }
        };
        // The promise is settled only inside the callback, not by this method itself.
        OfficialInformManager.getInstance().fetchInformList(type, false, callback);
    }
}
