// Stand-in for React Native (com.facebook.react.modules.core.DeviceEventManagerModule): only the JS-side event
// emitter interface; ReactContext.getJSModule records what is emitted through it.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
