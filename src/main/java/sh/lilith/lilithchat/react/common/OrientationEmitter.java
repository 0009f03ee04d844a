/*
 * Holds the chat view's orientation and safe-area state and tells the React Native side when any
 * of it changes. The single instance seeds its state at class load from the orientation component,
 * falling back to the avatar config. The setters then update the fields and emit
 * LLCOrientationChanged, LLCActualOrientationChanged or LLCViewSafeAreaInsetsDidChanged when the
 * inherited context check passes. Fields are updated even when no event can be sent, so later
 * emits carry the latest values.
 */
package sh.lilith.lilithchat.react.common;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import sh.lilith.component.base.Components;
import sh.lilith.component.notch.NotchApi;
import sh.lilith.component.orientation.OrientationApi;
import sh.lilith.lilithchat.core.ConfigManager;
import sh.lilith.lilithchat.lib.util.DensityUtils;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class OrientationEmitter extends ReactContextHolder {

    private static final OrientationEmitter instance = new OrientationEmitter();
    public static OrientationEmitter getInstance() {
        return instance;
    }

    /**
     * Runs after the field initializers below, so orientation already holds the config value; it
     * is overwritten only when both activity and components exist at the moment the class is first
     * used, where a reported orientation of 1 gives portrait and any other value landscape.
     */
    private OrientationEmitter() {
        Activity activity = ReactViewManager.getInstance().getActivity();

        Components components = ReactViewManager.getInstance().getComponents();
        if(activity != null && components != null) {
            orientation = components.getComponent(OrientationApi.API).getActualOrientation()
                    == 1 ? "portrait" : "landscape";
            actualOrientation = components.getComponent(OrientationApi.API).getActualOrientation();

            Rect insets = components.getComponent(NotchApi.API).getSafeAreaInsets();
            if (insets != null) {
                safeAreaInsets = insets;
            }
        }
    }

    /**
     * Public and mutable; setPortrait and setLandscape overwrite it, while setActualOrientation
     * leaves it alone.
     */
    public String orientation = ConfigManager.getInstance().getAvatarConfig().getOrientation();

    public int actualOrientation = 0;

    // safe area edge insets
    private Rect safeAreaInsets = new Rect();

    public void setPortrait() {
        orientation = "portrait";
        // Only the JS emit is posted to the main thread; orientation is set at once on the calling
        // thread, and the context is checked when the post runs, not now.
        Handler mainHandler  = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!isContextActive()) {
                    return;
                }
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LLCOrientationChanged", "portrait");
            }
        });
    }

    public void setLandscape() {
        orientation = "landscape";
        // Unlike setPortrait, this emits synchronously on the caller's thread.
        if(!isContextActive()) {
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCOrientationChanged", "landscape");
    }

    public void setSafeAreaInsets(Rect safeAreaInsets) {
        // A null, or insets equal edge by edge to the stored ones, is ignored, so repeated calls
        // with the same insets do not re-emit.
        if (safeAreaInsets != null
                && !safeAreaInsets.equals(this.safeAreaInsets)) {
            // The caller's Rect itself is kept, and it is kept even when the context is inactive,
            // so the next build uses it.
            this.safeAreaInsets = safeAreaInsets;
            if (isContextActive()) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LLCViewSafeAreaInsetsDidChanged", buildSafeAreaInsetsArray());
                // 必须在跟新完inset后把方向变更通知给react native
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LLCOrientationChanged", orientation);
            }

        }
    }

    public WritableArray buildSafeAreaInsetsArray() {
        // [top, left, bottom, right]
        WritableArray pos = ReactMapFactory.createArray();

        if(pos == null) {
            // setSafeAreaInsets passes this null on as the event payload.
            return null;
        }

        Activity activity = ReactViewManager.getInstance().getActivity();

        pos.pushInt(DensityUtils.pxToDp(activity, safeAreaInsets.top));
        pos.pushInt(DensityUtils.pxToDp(activity, safeAreaInsets.left));
        pos.pushInt(DensityUtils.pxToDp(activity, safeAreaInsets.bottom));
        pos.pushInt(DensityUtils.pxToDp(activity, safeAreaInsets.right));

        return pos;
    }

    public String getActualOrientationName() {
        // 0 gives landscape_left, 8 landscape_right, 1 portrait_up, and every other value falls
        // through to portrait_down.
        if(actualOrientation == 0) {
            return "landscape_left";
        }
        if(actualOrientation == 8) {
            return "landscape_right";
        }
        if(actualOrientation == 1) {
            return "portrait_up";
        }
        return "portrait_down";
    }

    public void setActualOrientation(int actualOrientation) {
        if(this.actualOrientation == actualOrientation) {
            return;
        }
        this.actualOrientation = actualOrientation;
        if(isContextActive()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LLCActualOrientationChanged", getActualOrientationName());
        }
    }
}
