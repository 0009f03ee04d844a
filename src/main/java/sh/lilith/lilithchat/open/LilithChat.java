/*
 * Static facade that a host Activity calls from its own lifecycle and input callbacks; most
 * methods forward to the ReactViewManager singleton, and several also forward to
 * LilithChatInternal or ChatCallbacks. Loading the native library and initializing JNI happen once
 * in the static initializer, before any method here can run. The host calls preInit and
 * init(Activity) first, then mirrors each Activity callback (creation through destruction,
 * permission and activity results, key and back events) into the matching method. The listener
 * setters hand host callbacks for orientation, touchable area and back events to the view manager.
 */
package sh.lilith.lilithchat.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bumptech.glide.request.target.ViewTarget;
import com.facebook.soloader.SoLoader;

import java.io.IOException;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.callback.ChatCallbacks;
import sh.lilith.lilithchat.common.locale.LocaleUtils;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.jni.NetworkCheckManager;
import sh.lilith.lilithchat.lib.util.DensityUtils;

public class LilithChat {

    static {
        // The library is loaded before initJNI is called; a load failure aborts class
        // initialization and leaves every method of this class unusable.
        System.loadLibrary("lilithchat");
        LilithChatInternal.initJNI();
        try {
            // Sets Glide's ViewTarget tag id to an SDK resource id; any exception is only printed,
            // so it cannot break class loading.
            ViewTarget.setTagId(R.id.lilithchat_sdk_glide_tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void preInit(Object sensitiveApiRef, int filterType) {
        LilithChatInternal.preInit(sensitiveApiRef, filterType);
    }

    public static void checkNetwork() {
        NetworkCheckManager.getInstance().checkHosts();
    }

    /**
     * Sets up the view manager with the activity, then SoLoader with the application context and
     * flags 0. An IOException from SoLoader is only printed, so init still returns normally.
     */
    public static void init(Activity activity) {
        ReactViewManager.getInstance().init(activity);
        try {
            SoLoader.init(activity.getApplicationContext(), 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void init() {
    }

    @Deprecated
    public static void resume() {
    }

    @Deprecated
    public static void stop() {
    }

    public static void setLilithChatNativeEventListener(LilithChatNativeEventListener listener) {
        ReactViewManager.getInstance().setLilithChatNativeEventListener(listener);
    }

    public static void onCreate(Bundle b) {
        ReactViewManager.getInstance().onCreate(b);
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        ReactViewManager.getInstance().onWindowFocusChanged(hasFocus);
    }

    public static void onNewIntent(Intent intent) {
        ReactViewManager.getInstance().onNewIntent(intent);
    }

    public static void onStart() {
        // onStart resumes the internal layer unconditionally, while onStop below stops it only
        // when the app has left the foreground.
        LilithChatInternal.resume();
    }

    public static void onResume() {
        ReactViewManager.getInstance().onResume();
        ChatCallbacks.getInstance().isConnected();
    }

    public static void onPause() {
        ReactViewManager.getInstance().onPause();
        ChatCallbacks.getInstance().isBusy();
    }

    public static void onStop() {
        // only stop when the app is no longer in the foreground
        if (!DensityUtils.isAppInForeground(LilithChatInternal.getAppContext())) {
            LilithChatInternal.stop();
        }
        // The snackbar is dismissed on every onStop, whether or not the internal layer was
        // stopped.
        DensityUtils.dismissSnackbar();
    }

    public static void onDestroy() {
        // Teardown order: the view manager first, then the callbacks are released and the network
        // listener is unregistered.
        ReactViewManager.getInstance().onDestroy();
        ChatCallbacks.getInstance().release();
        LilithChatInternal.getInstance().unregisterNetworkListener();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The view manager and the internal layer both receive the same arguments, in this order.
        ReactViewManager.getInstance().onViewRequestPermissionsResult(requestCode, permissions, grantResults);
        LilithChatInternal.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Intended for the host's attachBaseContext: the context is wrapped with the default locale,
     * handed to the view manager, and the wrapped context is returned for the caller to pass on.
     */
    public static Context attachBaseContext(Context context) {
        final Context newContext = LocaleUtils.wrapWithDefaultLocale(context);
        ReactViewManager.getInstance().attachContext(newContext);
        return newContext;
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        ReactViewManager.getInstance().onConfigurationChanged(newConfig);
    }

    public static void onBackPressed() {
        ReactViewManager.getInstance().onBackPressed();
    }

    public static boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returns the view manager's answer, so the host can report whether the key event was
        // consumed.
        return ReactViewManager.getInstance().onKeyUp(keyCode, event);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ReactViewManager.getInstance().onActivityResult(requestCode, resultCode, data);
        LilithChatInternal.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void setOrientationRequestListener(OrientationRequestListener listener) {
        ReactViewManager.getInstance().setOrientationRequestListener(listener);
    }

    public static void setTouchableAreaChangedListener(TouchableAreaChangedListener listener) {
        ReactViewManager.getInstance().setTouchableAreaChangedListener(listener);
    }

    public interface OrientationRequestListener {
        /**
         * @return whether the orientation request should be intercepted
         */
        boolean onInterceptOrientationRequest(int function);
    }

    public interface LilithChatNativeEventListener {
        void onDefaultBackEventShouldBeHandled();
    }

    public interface TouchableAreaChangedListener {
        void onTouchableAreaChanged(List<RectF> areas);
    }

    /**
     * Forwarded only when a status bar rect and at least one cutout are given; null input or an
     * empty cutout list is silently dropped.
     */
    public static void onSafeAreaInsetsChanged(Rect statusBar, List<Rect> cutouts) {
        if (null != statusBar && null != cutouts && cutouts.size() > 0) {
            ReactViewManager.getInstance().onSafeAreaInsetsChanged(statusBar, cutouts);
        }
    }
}
