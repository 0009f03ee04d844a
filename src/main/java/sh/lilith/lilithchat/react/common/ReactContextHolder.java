/*
 * Base for objects that receive a React context after construction and check it before bridge
 * calls.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactContextHolder {
    protected ReactApplicationContext reactContext;

    public void setReactContext(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected boolean isContextActive() {
        // The context must be set and have an active bridge instance.
        return reactContext != null && reactContext.hasActiveCatalystInstance();
    }
}
