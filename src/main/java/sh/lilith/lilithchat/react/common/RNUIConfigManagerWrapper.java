/*
 * Gives React Native JS, as module LLCUIConfigManager, the chat UI layout config and per-group
 * view configs. The load methods fetch through the managers and resolve inside their callbacks, so
 * the JS promise settles only when a callback runs. The get methods read from the managers'
 * getters synchronously. Each single-config path converts a GroupConfig with toWritableMap and
 * resolves null when none is available.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import sh.lilith.lilithchat.common.config.GroupConfigManager;
import sh.lilith.lilithchat.common.config.UiConfigManager;

public class RNUIConfigManagerWrapper extends ReactContextBaseJavaModule {
    public RNUIConfigManagerWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void loadChatUIConfig(final Promise promise) {
        UiConfigManager.getInstance().fetchConfig(new UiConfigManager.UiConfigCallback() {
            @Override
            public void onConfigLoaded(GroupConfigManager.GroupConfig config) {
                if (config != null) {
                    WritableMap writableMap = config.toWritableMap();
                    promise.resolve(writableMap);
                }
                else {
                    promise.resolve(null);
                }
            }
        });
    }

    @ReactMethod
    public void loadGroupViewConfig(double targetId, final Promise promise) {
        // The id from JS is a double and is truncated to long before the fetch, as in
        // getGroupPosition.
        long targetId_ = (long) targetId;
        GroupConfigManager.getInstance().fetchGroupConfig(targetId_, new GroupConfigManager.GroupConfigCallback() {
            @Override
            public void onGroupConfigLoaded(GroupConfigManager.GroupConfig config) {
                if (config != null) {
                    WritableMap writableMap = config.toWritableMap();
                    promise.resolve(writableMap);
                }
                else {
                    promise.resolve(null);
                }
            }
        });
    }

    @ReactMethod
    public void getUIConfigPosition(Promise promise) {
        GroupConfigManager.GroupConfig config = UiConfigManager.getInstance().getConfig();
        if (config != null) {
            WritableMap writableMap = config.toWritableMap();
            promise.resolve(writableMap);
        }
        else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void getGroupPosition(double targetId, Promise promise) {
        long targetId_ = (long) targetId;
        GroupConfigManager.GroupConfig config = GroupConfigManager.getInstance().getGroupConfig(targetId_);
        if (config != null) {
            WritableMap writableMap = config.toWritableMap();
            promise.resolve(writableMap);
        }
        else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void getAllGroupPosition(Promise promise) {
        // Resolves directly with the manager's toWritableArray result; this module does no
        // conversion or null check of its own.
        promise.resolve(GroupConfigManager.getInstance().toWritableArray());
    }

    @Override
    public String getName() {
        return "LLCUIConfigManager";
    }
}
