/*
 * Relays UI events from React Native JS to the native host as module LLCNotifier. Most methods
 * forward straight to a static NativeNotifier call or a manager singleton and then resolve true.
 * notifyForOpenLink instead resolves with whatever OfficialInformManager.dispatchUrl returns.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.official_inform.OfficialInformManager;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.react.util.ReactJsonConverter;
import sh.lilith.lilithchat.sdk.NativeNotifier;

public class RNNotifierWrapper extends ReactContextBaseJavaModule {
    public RNNotifierWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void notifyUnreadMessageCount(Promise promise) {
        ChatMessageBroker.getInstance().notifyUnreadCount();
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForLilithChatUIEntering(Promise promise) {
        NativeNotifier.notifyLoggedOut();
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForLilithChatUIQuitting(Promise promise) {
        NativeNotifier.notifyLoggedIn();
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForChatSelectCommand(String commandStr, String id, String extContent, Promise promise) {
        // The three strings are packed into one JSON object under command_str, id and ext_content,
        // and sent as its string form. Under org.json, a null argument leaves its key out. If
        // building the object throws, the exception is only printed and the partly filled object
        // is still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command_str", commandStr);
            jsonObject.put("id", id);
            jsonObject.put("ext_content", extContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NativeNotifier.notifyRawEvent(jsonObject.toString());
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForLocationSelected(String locationStr, Promise promise) {
        NativeNotifier.notifyExtContent(locationStr);
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForGameShareCard(double targetId, int type, ReadableMap data, Promise promise) {
        // JS numbers arrive as doubles, so the id is cast to long, which drops any fraction
        // (12345.0 becomes 12345). If converting data to JSON throws, no share is sent, yet the
        // promise still resolves true.
        long targetId_ = (long) targetId;
        try {
            NativeNotifier.notifyShareMessage(targetId_, type, ReactJsonConverter.toJsonObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForOpenLink(int type, String url, Promise promise) {
        promise.resolve(OfficialInformManager.dispatchUrl(type, url));
    }

    @ReactMethod
    public void notifyForAvatarMenuItemClicked(double targetId, double option, Promise promise) {
        // Both values are truncated to long the same way before they are passed on.
        NativeNotifier.notifyMenuOption((long)targetId, (long)option);
        promise.resolve(true);
    }

    @Override
    public String getName() {
        return "LLCNotifier";
    }
}
