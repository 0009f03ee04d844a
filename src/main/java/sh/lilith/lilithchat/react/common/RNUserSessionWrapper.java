/*
 * Exposes the current session user and the verification service to React Native JS as module
 * LLCUserSession. It reads state from the UserSession and VerifyServiceManager singletons.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import sh.lilith.lilithchat.common.verify.VerifyServiceManager;
import sh.lilith.lilithchat.session.UserSession;

public class RNUserSessionWrapper extends ReactContextBaseJavaModule {
    public RNUserSessionWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void userInfo(Promise promise) {
        promise.resolve(UserSession.getInstance().getUser().toWritableMap());
    }

    @ReactMethod
    public void startVerifyService(int type, Promise promise) {
        VerifyServiceManager.getInstance().startVerify(type);
        promise.resolve(true);
    }

    @ReactMethod
    public void shouldTriggerCaptcha(Promise promise) {
        // Resolves true exactly when getCurrentVerify returns an object, and false when it returns
        // null.
        promise.resolve(VerifyServiceManager.getInstance().getCurrentVerify() != null);
    }

    @Override
    public String getName() {
        return "LLCUserSession";
    }
}
