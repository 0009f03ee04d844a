/*
 * Sends view-level events (reload, back press, container size and UI edge changes) from native
 * code to the React Native side through the device event emitter. Each emit method returns true
 * once it has emitted and false when the inherited context check fails, so callers can tell
 * whether an event went out. The single instance is created lazily with double-checked locking on
 * a volatile field.
 */
package sh.lilith.lilithchat.react.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import sh.lilith.lilithchat.core.ConfigManager;
import sh.lilith.lilithchat.lib.util.DensityUtils;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class ReactViewEmitter extends ReactContextHolder {
    private static volatile ReactViewEmitter instance;
    public static ReactViewEmitter getInstance() {
        if(instance == null) {
            synchronized (ReactViewEmitter.class) {
                if (instance == null) {
                    instance = new ReactViewEmitter();
                }
            }
        }
        return instance;
    }

    private ReactViewEmitter() {
    }

    public boolean emitViewReloaded(WritableMap pop) {
        if(isContextActive()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LLCViewReloaded", pop);
            return true;
        }
        return false;
    }

    public boolean emitBackPressed() {
        if(isContextActive()) {
            // Sent with no payload; only the event name matters.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LLCBackPressed", null);
            return true;
        }
        return false;
    }

    public boolean emitContainerSizeChanged() {
        if(isContextActive()) {
            boolean isFull = ConfigManager.getInstance().getAvatarConfig().isFullScreen();
            Activity activity = ReactViewManager.getInstance().getActivity();
            // In full-screen mode sizes are converted using the base activity instead of the
            // current one.
            if (isFull) {
                activity = ReactViewManager.getInstance().getBaseActivity();
            }
            // A null map from buildContainerSizeMap is still emitted, and the method still returns
            // true.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LLCContainerSizeChanged", buildContainerSizeMap(activity));

            return true;
        }
        return false;
    }

    public boolean emitUiEdgeChanged(ReactViewManager.EdgeInsets edge) {
        if(isContextActive()) {
            WritableMap args = ReactMapFactory.createMap();

            if (args == null) {
                // Returns false here too, so false does not always mean the context was inactive.
                return false;
            }

            // Edge values are sent as given, with no px-to-dp conversion, unlike the container
            // size.
            args.putInt("top", edge.top);
            args.putInt("left", edge.left);
            args.putInt("bottom", edge.bottom);
            args.putInt("right", edge.right);

            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LLCUIEdgeChanged", args);

            return true;
        }
        return false;
    }

    /**
     * Returns null when there is no root view or context; width and height are the view's measured
     * size in dp, which is 0 before the view has been measured.
     */
    static WritableMap buildContainerSizeMap(Context context) {
        View reactView = ReactViewManager.getInstance().getReactRootView();
        // sanity check
        if(reactView == null || context == null) {
            return null;
        }
        WritableMap args = ReactMapFactory.createMap();

        if(args == null) {
            return null;
        }

        Resources resources = context.getResources();

        args.putInt("width", DensityUtils.pxToDp(context, reactView.getMeasuredWidth()));
        args.putInt("height", DensityUtils.pxToDp(context, reactView.getMeasuredHeight()));

        args.putDouble("scale", resources.getDisplayMetrics().density);
        args.putDouble("fontScale", resources.getConfiguration().fontScale);
        args.putInt("densityDpi", resources.getDisplayMetrics().densityDpi);

        return args;
    }
}
