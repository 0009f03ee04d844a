/*
 * Bridge module that lets JavaScript trigger a short device vibration through the VibratorHelper
 * singleton.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNVibratorManagerWrapper extends ReactContextBaseJavaModule {
    /**
     * Every vibrate call from JavaScript uses this fixed value; callers cannot choose a length.
     */
    private static final long DEFAULT_VIBRATOR_PERIOD = 40;

    public RNVibratorManagerWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void vibrate() {
        VibratorHelper.getInstance().vibrate(DEFAULT_VIBRATOR_PERIOD);
    }

    @Override
    public String getName() {
        return "LLCVibratorManager";
    }
}
