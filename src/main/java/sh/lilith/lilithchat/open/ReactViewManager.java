/*
 * Hosts a React Native chat screen inside a host activity and relays that activity's lifecycle,
 * permission, camera, album and orientation events between native code and JavaScript. A single
 * shared instance keeps the current activity and root view, plus one ReactInstanceManager that is
 * built lazily once a JS bundle has loaded. init must run before onCreate and the later callbacks,
 * because almost every path starts from getActivity() and returns early when it is null. The root
 * view is built and attached by createAndshowReactView or createReactView. After that,
 * showReactView and hideReactView only toggle its visibility and emit JS events, and
 * clearReactView tears it down. buildLaunchBundle turns native state and the caller's navigation
 * parameters into the initial props and reload params that JavaScript receives.
 */
package sh.lilith.lilithchat.open;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bolan9999.SpringScrollViewPackage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.facebook.common.internal.Supplier;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.facebook.react.shell.MainPackageConfig;
import com.facebook.soloader.DirectorySoSource;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.SoSource;
import com.github.amarcruz.rntextsize.RNTextSizePackage;
import com.google.android.material.snackbar.Snackbar;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.neevek.android.lib.lightimagepicker.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.component.base.Components;
import sh.lilith.component.camera.CameraApi;
import sh.lilith.component.notch.NotchApi;
import sh.lilith.component.orientation.OrientationApi;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.IPermissionCheck;
import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.callback.ChatCallbacks;
import sh.lilith.lilithchat.common.verify.VerifyServiceManager;
import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageListener;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.common.util.ToastHelper;
import sh.lilith.lilithchat.config.ConfigHolder;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.jni.HostConfig;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.util.DensityUtils;
import sh.lilith.lilithchat.lib.util.DeviceUtil;
import sh.lilith.lilithchat.lib.util.FileUtils;
import sh.lilith.lilithchat.lib.util.ImageSizeUtil;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.react.LilithReactPackage;
import sh.lilith.lilithchat.react.convert.ReactBundleConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.react.common.OrientationEmitter;
import sh.lilith.lilithchat.react.common.ReactViewEmitter;
import sh.lilith.lilithchat.react.common.RNConfigWrapper;
import sh.lilith.lilithchat.react.common.VibratorHelper;
import sh.lilith.lilithchat.react.common.VoiceRecordManager;
import sh.lilith.lilithchat.react.compat.MainReactPackageCompat;
import sh.lilith.lilithchat.react.loader.BundleLoader.BundleInfo;
import sh.lilith.lilithchat.react.loader.BundleLoader.BundleLoadCallback;
import sh.lilith.lilithchat.react.loader.BundleLoader.BundleLoadConfig;
import sh.lilith.lilithchat.react.loader.JsBundleLoadManager;
import sh.lilith.lilithchat.sdk.EnvConfigManager;
import sh.lilith.lilithchat.sdk.ForumLoginReceiver;
import sh.lilith.lilithchat.sdk.LocalizedStrings;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.session.UserSession;

/**
 * Held as one eagerly built singleton, so every field below is process-wide state shared by all
 * callers, and a new activity replaces the stored one through setActivity. It registers itself as
 * camera, notch and orientation listener, permission-check host and MessageQueue listener.
 */
public class ReactViewManager implements CameraApi.CameraComponentListener2, NotchApi.NotchComponentListener, OrientationApi.OrientationComponentListener, IPermissionCheck, MessageListener {

    /**
     * Request code for the image picker. onActivityResult only handles this code itself and passes
     * every other code to the components.
     */
    public static final int REQUEST_CODE_FOR_OPENING_ALBUM = 1;
    /**
     * Passed to the camera component in startTakingPhoto. Results for it come back through
     * onPictureTaken rather than through onActivityResult's switch.
     */
    public static final int REQUEST_CODE_FOR_TAKING_PHOTO = 2;

    /**
     * Extras read by buildLaunchBundle: the int screen type, a JSON string of options, and a third
     * key that is not read anywhere in this class.
     */
    public static final String KEY_NAVIGATE_TO_LILITH_CHAT_UI_TYPE = "nav_to_lilith_chat_ui_type";
    public static final String KEY_NAVIGATE_TO_LILITH_CHAT_UI_PARAM = "nav_to_lilith_chat_ui_param";
    public static final String KEY_NAVIGATE_TO_LILITH_CHAT_UI_BUNDLE = "nav_to_lilith_chat_ui_bundle";

    public static final String KEY_RN_SCREEN_PARAM_NAME = "key_rn_screen_param_name";
    public static final String KEY_RN_SCREEN_PARAM_BUNDLE = "key_rn_screen_param_bundle";
    public static final String KEY_RN_SCREEN_PARAM_PROPS = "key_rn_screen_param_props";
    public static final String KEY_RN_SCREEN_PARAM_TAB_INDEX = "key_rn_screen_param_tab_index";
    public static final int OVERLAY_PERMISSION_REQ_CODE = 10001;
    /**
     * Held weakly so the singleton does not keep a finished activity alive. A collected activity
     * reads as null and makes most methods return early.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<Activity> baseActivityRef; // 用于头像模式，记录base层的activity
    /**
     * Created when the class loads, so the field initializers below, including the Handler, also
     * run at that moment.
     */
    private static final ReactViewManager instance = new ReactViewManager();
    private LilithChat.LilithChatNativeEventListener nativeEventListener;
    private Components components;
    /**
     * In non-avatar mode the root view is reached through this weak reference. In avatar mode it
     * is held strongly in the next field. setReactRootView and getReactRootView pick the field by
     * the same config flag.
     */
    private WeakReference<TouchableRootView> reactRootViewRef;
    private TouchableRootView reactRootView;
    private JSONArray imConnectionHistory;
    private IPermissionCheck.PermissionChecker permissionChecker;
    /**
     * Set from an RN_WRITE_STORAGE message and read only when permission request 1005 is granted.
     * A newer message replaces it before the older request is answered.
     */
    private String pendingStoragePath;
    private BroadcastReceiver typeReceiver;
    private BroadcastReceiver sdkReceiver;
    /**
     * Written by the SoChecker listener in init and prepended to SoLoader just before the instance
     * manager is built. When it is null, the default library locations are used.
     */
    private SoSource soSource;

    /**
     * Bundle metadata from the last load. buildLaunchBundle adds its meta as the "meta" prop, so
     * launches before the first load carry no meta.
     */
    private BundleInfo loadedBundleInfo;

    public static ReactViewManager getInstance() {
        return instance;
    }

    /**
     * Binds a new host activity. In non-avatar mode it also drops any existing root view and
     * instance synchronously, so the next create call builds a fresh one for this activity.
     */
    public void init(Activity activity) {
        setActivity(activity);

        LilithChatInternal.getInstance().setCurrentActivity(activity);

        // clearReactView(false) runs the teardown right here on the caller's thread instead of
        // posting it.
        if(!ConfigHolder.getInstance().getAvatarConfig().isEnabled()) {
            clearReactView(false);
        }

        // Native libraries may live in the app's private files directory. The checker reports
        // whether they are present there, and only then is the directory used as an extra library
        // source.
        final File reactNativeLibsDir = new File(activity.getFilesDir(), "react_native_libs");
        SoChecker.SoCheckerListener listener = new SoChecker.SoCheckerListener() {
            @Override
            public void onSoChecked(boolean soExist) {
                if (soExist) {
                    soSource = new DirectorySoSource(reactNativeLibsDir, 1);
                }else {
                    soSource = null;
                }
            }
        };

        // The listener may fire later than this call. createReactInstance uses whatever soSource
        // holds at the moment the bundle finishes loading.
        SoChecker checker = new SoChecker(activity, "react_native_libs", reactNativeLibsDir.getPath(), listener);
        checker.check();
    }

    /**
     * @param bundle 需要传入UI页面的参数
     */
    public void createAndshowReactView(final Bundle bundle) {
        // 如果每次新creat判断是否已经被回收，没被回收则直接展示
        final ReactRootView reactRootView = getReactRootView();

        // With no live root view, it builds one through createReactInstance. Otherwise it
        // re-attaches the existing view to the current activity and emits a reload with the new
        // launch params.
        if (reactRootView == null) {
            final Activity activity = getActivity();
            // Nothing is created unless the user is logged in and an activity is bound. The same
            // check repeats inside the callback, because the bundle loads asynchronously and
            // either condition can change meanwhile.
            if (!EnvConfigManager.getInstance().isLoggedIn() || activity == null) {
                return;
            }

            // Right-to-left layout is turned off for the activity before React starts, so layout
            // mirroring is not applied.
            I18nUtil sharedI18nUtilInstance = I18nUtil.getInstance();
            sharedI18nUtilInstance.allowRTL(activity, false);

            // The callback runs only if no ReactInstanceManager exists yet. If one exists but the
            // root view is gone, createReactInstance returns without ever invoking it.
            createReactInstance(new ReactInstanceCreateListener() {
                @Override
                public void onReactInstanceReady(final ReactInstanceManager reactInstanceManager) {
                    // The flag is set on the singleton once any instance is ready, and it is never
                    // reset to false in this class.
                    getInstance().isReactSoLoaded = true;

                    final Activity activity = getActivity();
                    if (!EnvConfigManager.getInstance().isLoggedIn() || activity == null) {
                        return;
                    }
                    final TouchableRootView reactRootView = new TouchableRootView(activity);
                    final Bundle launchBundle = buildLaunchBundle(bundle);
                    // The field is used instead of the callback argument, so it depends on
                    // createReactInstance assigning the field before calling the listener, which
                    // it does.
                    reactRootView.startReactApplication(ReactViewManager.this.reactInstanceManager, "MyReactNativeApp", launchBundle);
                    // Added on top of the activity's content as a full-size overlay, so it covers
                    // the host UI.
                    activity.addContentView(
                            reactRootView,
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));

                    // Stored before the edge event is emitted, so listeners that look the view up
                    // already find it.
                    setReactRootView(reactRootView);

                    // The "edgeInsets" prop exists only when the caller passed edge_insets.
                    // Without it, JS receives the stored edgeInsets through the emitter instead.
                    if(launchBundle.getBundle("edgeInsets") == null){
                        ReactViewEmitter.getInstance().emitUiEdgeChanged(edgeInsets);
                    }

                    NativeNotifier.notifyLoggedOut();

                    // The dev menu callback reads the manager field at call time, so after
                    // clearReactView sets it to null the callback does nothing.
                    JsBundleLoadManager.getInstance().bindDevView(activity, new JsBundleLoadManager.DevViewListener() {
                        @Override
                        public void shouldShowDevMenu() {
                            if (ReactViewManager.this.reactInstanceManager != null) {
                                ReactViewManager.this.reactInstanceManager.showDevOptionsDialog();
                            }
                        }
                    });
                }
            });

        } else {

            // 已存在reactRootView时，在主线程中重新挂载并展示
            ThreadHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    // This runs later on the main thread, so login and activity are checked again
                    // here rather than relying on the earlier check.
                    final Activity activity = getActivity();
                    if (!EnvConfigManager.getInstance().isLoggedIn() || activity == null) {
                        return;
                    }

                    // The params are converted before the view is moved, so the reload event
                    // posted below carries this call's launch state.
                    final Bundle launchBundle = buildLaunchBundle(bundle);
                    final WritableMap params = ReactBundleConverter.toWritableMap(launchBundle);
                    // A view can have only one parent. It is detached from its old container
                    // first, and the cast assumes that container is a FrameLayout, as
                    // addContentView provides.
                    if(reactRootView.getParent() != null){
                        ((FrameLayout)reactRootView.getParent()).removeView(reactRootView);
                    }
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    // The existing view goes into the current activity, so a view first shown in
                    // an earlier activity moves to the new one.
                    activity.addContentView(reactRootView, layoutParams);
                    reactRootView.setVisibility(View.VISIBLE);

                    // Posted once more so the JS events go out after the re-attach and layout pass
                    // have been queued.
                    ThreadHelper.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            ReactViewEmitter.getInstance().emitViewReloaded(params);
                            if (launchBundle.getBundle("edgeInsets") == null) {
                                ReactViewEmitter.getInstance().emitUiEdgeChanged(edgeInsets);
                            }
                            NativeNotifier.notifyLoggedOut();
                        }
                    });
                }
            });
        }
    }

    /**
     * 如果已有initialized的ReactInstanceManager，则直接调用该接口获取已经创建好的\
     * 无则需要调用createAndshowReactView
     * @param bundle 需要传入UI页面的参数
     */
    public void showReactView(final Bundle bundle) {
        // Everything runs on the main thread. When no root view exists, nothing happens, and
        // callers must use createAndshowReactView to build one.
        ThreadHelper.postOnMain(new Runnable() {
            public void run() {
                if (!EnvConfigManager.getInstance().isLoggedIn()) {
                    return;
                }

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                ReactRootView reactRootView = getReactRootView();
                // The launch bundle is built only here, after the view check, so an absent view
                // costs no work.
                if (reactRootView != null) {
                    Bundle launchBundle = buildLaunchBundle(bundle);
                    final WritableMap params = ReactBundleConverter.toWritableMap(launchBundle);

                    reactRootView.setVisibility(View.VISIBLE);
                    reactRootView.requestLayout();
                    reactRootView.invalidate();

                    ReactViewEmitter.getInstance().emitViewReloaded(params);

                    // As in createAndshowReactView, the stored insets are emitted only when the
                    // caller supplied none.
                    if(launchBundle.getBundle("edgeInsets") == null){
                        ReactViewEmitter.getInstance().emitUiEdgeChanged(edgeInsets);
                    }

                    NativeNotifier.notifyLoggedOut();

                }

            }
        });
    }

    /**
     * 创建ReactInstanceManager，并添加一个隐藏的ReactRootView
     */
    public void createReactView(){
        // Preloads the React instance and attaches an INVISIBLE full-size root view, so a later
        // showReactView only has to make it visible. Unlike createAndshowReactView, this path does
        // not require a logged-in user.
        if (getReactRootView() == null) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            I18nUtil sharedI18nUtilInstance = I18nUtil.getInstance();
            sharedI18nUtilInstance.allowRTL(activity, false);

            createReactInstance(new ReactInstanceCreateListener() {
                @Override
                public void onReactInstanceReady(final ReactInstanceManager reactInstanceManager) {

                    getInstance().isReactSoLoaded = true;
                    final Activity activity = getActivity();
                    // Unlike the other create path, the activity is not checked for null again
                    // inside the callback.
                    final TouchableRootView reactRootView = new TouchableRootView(activity);
                    Bundle launchBundle = buildLaunchBundle(null);
                    reactRootView.startReactApplication(ReactViewManager.this.reactInstanceManager, "MyReactNativeApp", launchBundle);
                    FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                    // Visibility is set before the view is attached, so it never appears on screen
                    // until showReactView or createAndshowReactView makes it VISIBLE.
                    reactRootView.setVisibility(View.INVISIBLE);
                    activity.addContentView(reactRootView, layoutParam);
                    setReactRootView(reactRootView);

                    JsBundleLoadManager.getInstance().bindDevView(activity, new JsBundleLoadManager.DevViewListener() {
                        @Override
                        public void shouldShowDevMenu() {
                            if (ReactViewManager.this.reactInstanceManager != null) {
                                ReactViewManager.this.reactInstanceManager.showDevOptionsDialog();
                            }
                        }
                    });
                    // The hook is called after the view is stored, and its body is empty.
                    onReactInstanceCreated(activity.getApplication(), reactInstanceManager);
                }
            });
        }
    }

    /**
     * Posted to the main thread. It does nothing when there is no view or the view is not VISIBLE,
     * so repeated hides send the close events only once.
     */
    public void hideReactView() {
        ThreadHelper.postOnMain(new Runnable() {
            public void run() {
                ReactRootView reactRootView = getReactRootView();
                if (reactRootView == null || reactRootView.getVisibility() != View.VISIBLE) {
                    return;
                }
                // In avatar mode the view stays VISIBLE, yet the close events below still go out.
                // The following call therefore returns early only in non-avatar mode.
                if(!ConfigHolder.getInstance().getAvatarConfig().isEnabled()) {
                    reactRootView.setVisibility(View.INVISIBLE);
                }

                // Tells listeners the UI closed, notifies the host, and pushes the current unread
                // count.
                MessageQueue.getInstance().post(Message2.MessageType.UI_CLOSED);
                NativeNotifier.notifyLoggedIn();

                ChatMessageBroker.getInstance().notifyUnreadCount();
            }
        });
    }

    /**
     * Both steps run in one main-thread task. The teardown inside is synchronous, so
     * createReactView always sees the view and manager already cleared.
     */
    public void recreateReactView() {
        ThreadHelper.postOnMain(new Runnable() {
            public void run() {
                clearReactView(false);
                createReactView();
            }
        });
    }

    /**
     * With recycle true, the teardown is posted to the main thread. With false, it runs
     * immediately on the calling thread, which then must be safe for view work.
     */
    public void clearReactView(boolean recycle) {
        Runnable runnable = new Runnable() {
            public void run() {
                ReactRootView reactRootView = getReactRootView();
                if (reactRootView != null) {
                    ViewGroup viewGroup = (ViewGroup) reactRootView.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(reactRootView);
                    }
                    // The view is detached and its React application unmounted before the manager
                    // is destroyed, so the app is not left running on a destroyed instance.
                    reactRootView.unmountReactApplication();
                    setReactRootView((TouchableRootView)null);
                }

                // onHostDestroy is called before destroy, and the field is nulled, so later create
                // calls build a new instance. Exceptions are printed and swallowed.
                try {
                    if (reactInstanceManager != null) {
                        reactInstanceManager.onHostDestroy(getActivity());
                        reactInstanceManager.destroy();
                        reactInstanceManager = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (recycle) {
            ThreadHelper.postOnMain(runnable);
        } else {
            runnable.run();
        }

    }

    /**
     * True from the moment a bundle load builds the manager until clearReactView destroys it.
     */
    public boolean isReactInstanceInitialized() {
        return reactInstanceManager != null;
    }

    public void setLilithChatNativeEventListener(LilithChat.LilithChatNativeEventListener listener) {
        this.nativeEventListener = listener;
    }

    private ReactInstanceManager reactInstanceManager;
    /**
     * Set to true when an instance becomes ready and never cleared here.
     */
    public boolean isReactSoLoaded = false;
    /**
     * The stored insets become the "uiEdgeInsets" prop of later launch bundles and the payload of
     * emitUiEdgeChanged when the caller supplies no insets.
     */
    public void setReactViewEdge(int top, int left, int bottom, int right){
        edgeInsets = new EdgeInsets(top, left, bottom, right);
    }

    /**
     * Plain mutable holder of four integer insets in the order top, left, bottom, right.
     */
    public static class EdgeInsets{
        public int top;
        public int left;
        public int bottom;
        public int right;

        public EdgeInsets(int top, int left, int bottom, int right){
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
        }
    }
    /**
     * Starts at all zeros until setReactViewEdge replaces it.
     */
    private EdgeInsets edgeInsets = new EdgeInsets(0, 0, 0, 0);

    /**
     * Wires all per-activity services for the bound activity. It returns at once without an
     * activity, and then none of the registrations below happen. onDestroy undoes the component,
     * callback and receiver registrations.
     */
    public void onCreate(Bundle in) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // This singleton is registered as the listener for camera, orientation and notch
        // components, which report back through the interface methods further down.
        components = new Components.Builder(activity)
                .withComponent(CameraApi.API, this)
                .withComponent(OrientationApi.API, this)
                .withComponent(NotchApi.API, this).build();

        AndroidBug5497Workaround.assistActivity(activity);

        // Lets the system's trim-memory levels reach the Fresco caches collected in
        // memoryTrimmables.
        activity.registerComponentCallbacks(componentCallbacks);

        LilithChatInternal.setAppVisible(true);

        // The checker calls back into this class through the IPermissionCheck methods.
        this.permissionChecker = new IPermissionCheck.PermissionChecker(this);
        permissionChecker.resumeListen();
        VoiceRecordManager.getInstance().init(activity);
        VibratorHelper.getInstance().init(activity);

        // These four message types are handled in onReceiveMessage.
        MessageQueue.getInstance().addListener(Message2.MessageType.RN_OPEN_CAMERA, this);
        MessageQueue.getInstance().addListener(Message2.MessageType.RN_OPEN_IMAGE_PICKER, this);
        MessageQueue.getInstance().addListener(Message2.MessageType.RN_CALL_CLOSE_UI, this);
        MessageQueue.getInstance().addListener(Message2.MessageType.RN_WRITE_STORAGE, this);

        if (components != null)
            components.onActivityCreate(activity, in);

        // Receives broadcasts on the package-scoped action registered below. The int extra "type"
        // selects the branch, -1 when absent, and unknown types are ignored.
        typeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Type 1001 forwards the "success" flag, false when missing, as a
                // BIND_ACCOUNT_SUCCESS message. Type 1005 hands the whole intent to
                // VerifyServiceManager.
                int type = intent.getIntExtra("type", -1);
                if (type == 1001) {
                    boolean bind_success = intent.getBooleanExtra("success", false);
                    WritableMap map = ReactMapFactory.createMap();
                    if (map != null) {
                        map.putBoolean("success", bind_success);
                    }
                    MessageQueue.getInstance().post(Message2.MessageType.BIND_ACCOUNT_SUCCESS, map);
                } else if (type == 1005) {
                    VerifyServiceManager.getInstance().handleIntent(intent);
                }
            }
        };
        // Registered as not exported, so only broadcasts from within the app reach it. The action
        // is the package name plus a fixed suffix.
        ContextCompat.registerReceiver(activity, typeReceiver, new IntentFilter(activity.getPackageName() + ".lilith.outside"), ContextCompat.RECEIVER_NOT_EXPORTED);

        String intentFilterAction = ForumLoginReceiver.getLoginAction();
        sdkReceiver = new ForumLoginReceiver();
        // The login receiver is registered with the plain platform call and its own action from
        // ForumLoginReceiver.
        activity.registerReceiver(sdkReceiver, new IntentFilter(intentFilterAction));

    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (components != null)
            components.onActivityWindowFocusChanged(getActivity(), hasFocus);
    }

    /**
     * APP_DID_BECOME_ACTIVE is posted here and again from onResume, so listeners may see it twice
     * per foreground transition.
     */
    public void onStart() {
        MessageQueue.getInstance().post(Message2.MessageType.APP_DID_BECOME_ACTIVE);
    }

    /**
     * The bundle manager resumes even without an activity. The React host resume needs both a
     * manager and an activity, and it passes no back-button handler.
     */
    public void onResume() {
        final Activity activity = getActivity();
        JsBundleLoadManager.getInstance().resume();
        try {
            if (reactInstanceManager != null && activity != null) {
                // Exceptions from the host resume are printed and swallowed, and then the active
                // message is not posted.
                reactInstanceManager.onHostResume(activity, null);
            }
            MessageQueue.getInstance().post(Message2.MessageType.APP_DID_BECOME_ACTIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns early without an activity, so nothing is paused in that case.
     */
    public void onPause() {
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // When the activity is finishing, the host gets the same closed notifications as from
        // hideReactView.
        if (activity.isFinishing()) {
            NativeNotifier.notifyLoggedIn();
            ChatMessageBroker.getInstance().notifyUnreadCount();
        }

        VoiceRecordManager.getInstance().stopPlaying();
        JsBundleLoadManager.getInstance().pause();
        ChatCallbacks.getInstance().isBusy();

        try {
            MessageQueue.getInstance().post(Message2.MessageType.APP_WILL_RESIGN_ACTIVE);
            // onHostPause is called only when the current React context has an activity, so
            // pausing a context that was never resumed is avoided.
            if (reactInstanceManager != null && reactInstanceManager.getCurrentReactContext() != null && reactInstanceManager.getCurrentReactContext().getCurrentActivity() != null)
                reactInstanceManager.onHostPause(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Also posts the resign message already posted from onPause, so listeners may receive it
     * twice.
     */
    public void onStop() {
        VoiceRecordManager.getInstance().stopPlaying();
        MessageQueue.getInstance().post(Message2.MessageType.APP_WILL_RESIGN_ACTIVE);
    }

    /**
     * Teardown for the bound activity, wrapped in one try, so the first failure skips every
     * remaining step.
     */
    public void onDestroy() {
        try {
            LilithChatInternal.setAppVisible(false);

            VoiceRecordManager.getInstance().releaseActionQueue();

            final Activity activity = getActivity();

            // Receivers are unregistered and the fields nulled only when the activity is still
            // reachable. A collected activity leaves them registered with the old context.
            if (activity != null) {
                if (reactInstanceManager != null) {
                    reactInstanceManager.onHostDestroy(activity);
                }

                activity.unregisterComponentCallbacks(componentCallbacks);
                if (typeReceiver != null) {
                    activity.unregisterReceiver(typeReceiver);
                    typeReceiver = null;
                }
                if (sdkReceiver != null) {
                    activity.unregisterReceiver(sdkReceiver);
                    sdkReceiver = null;
                }
            }

            // The view is only detached here. It is not unmounted, and the manager is not
            // destroyed, so clearReactView is still needed to release the instance.
            ReactRootView reactRootView = getReactRootView();
            if (reactRootView != null) {
                ViewGroup viewGroup = (ViewGroup) reactRootView.getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(reactRootView);
                }
            }

            if (permissionChecker != null) {
                permissionChecker.pauseListen();
            }

            // This part runs even when the activity is null, and that null activity is passed to
            // onActivityDestroy.
            if (components != null) {
                components.onActivityDestroy(activity);
                components.unregisterComponent(CameraApi.API, this);
                components.unregisterComponent(OrientationApi.API, this);
                components.unregisterComponent(NotchApi.API, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * The result is posted as REQUEST_PERMISSION_CALLBACK with the code, permissions and grants.
     * The last argument is the activity in avatar mode and this manager otherwise.
     */
    public void onViewRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(ConfigHolder.getInstance().getAvatarConfig().isEnabled()) {
            MessageQueue.getInstance().post(Message2.MessageType.REQUEST_PERMISSION_CALLBACK, new Object[]{requestCode, permissions, grantResults}, 1, getOwnerActivity());
        }else {
            MessageQueue.getInstance().post(Message2.MessageType.REQUEST_PERMISSION_CALLBACK, new Object[]{requestCode, permissions, grantResults}, 1, this);
        }

    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (components != null)
            components.onActivityConfigurationChanged(getActivity(), newConfig);
    }

    /**
     * The back press goes to JavaScript while a manager exists and the root view is not GONE.
     * INVISIBLE still counts as shown. In every other case the host listener handles it.
     */
    public void onBackPressed() {
        if (reactInstanceManager != null) {
            ReactRootView reactRootView = getReactRootView();
            if (reactRootView != null && reactRootView.getVisibility() != View.GONE)
                ReactViewEmitter.getInstance().emitBackPressed();
            else
                invokeDefaultBackEvent();
        } else {
            invokeDefaultBackEvent();
        }
    }

    protected void attachContext(Context base) {
    }

    /**
     * That key code opens the React dev options dialog when an instance exists, and returns true
     * to consume the event. Other keys, or no instance, return false.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == 82) {
            if (reactInstanceManager != null) {
                reactInstanceManager.showDevOptionsDialog();
                return true;
            }
        }

        return false;
    }

    /**
     * Album results are parsed on a worker thread. The components receive every result afterwards,
     * including the album's, and cancelled album results return before reaching them.
     */
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_FOR_OPENING_ALBUM:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // 在子线程中处理，所以需要考虑到线程安全的问题
                ThreadHelper.execute(new Runnable() {

                    @Override
                    public void run() {
                        List<String> selectedImagePathList = data.getStringArrayListExtra(
                                "result_selected_images");
                        // Each selected path becomes its own SEND_IMAGE_DATA message. A null map
                        // from the factory is still posted.
                        if (selectedImagePathList != null && selectedImagePathList.size() > 0) {
                            for (String path : selectedImagePathList) {
                                WritableMap map = ReactMapFactory.createMap();
                                if (map != null) {
                                    if (path != null) {
                                        // The normalized path is both measured and reported. Width
                                        // and height are omitted when the size cannot be read.
                                        path = FileUtils.normalizePath(path);
                                        ImageSize imageSize = ImageSizeUtil.getImageSize(path);

                                        if (imageSize != null) {
                                            map.putInt("width", imageSize.width);
                                            map.putInt("height", imageSize.height);
                                        }
                                    }
                                    map.putString("path", path);
                                }
                                MessageQueue.getInstance().post(Message2.MessageType.SEND_IMAGE_DATA, map);

                            }
                        }
                    }
                });
                break;
        }

        if (components != null)
            components.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    /**
     * Posted through the handler, so the listener runs on that handler's looper thread. With no
     * listener set, the back press is dropped.
     */
    public void invokeDefaultBackEvent() {
        // The Handler was built with no looper argument when the singleton was created, so it is
        // bound to the thread that first loaded this class.
        this.handler.post(new Runnable() {
            public void run() {
                if (nativeEventListener != null)
                    nativeEventListener.onDefaultBackEventShouldBeHandled();

            }
        });
    }

    /**
     * Maps JS requests to permission checks. Request codes 1002 (camera), 1001 (album) and 1005
     * (save image) reappear in the rationale methods and in onRequestPermissionsResult, so they
     * must stay in step.
     */
    @Override
    public void onReceiveMessage(Message2 msg) {
        // Each branch dereferences permissionChecker, which exists only after onCreate has run.
        if (msg.type == Message2.MessageType.RN_OPEN_CAMERA) {
            permissionChecker.checkPermission(1002, new String[] { Manifest.permission.CAMERA });
        } else if (msg.type == Message2.MessageType.RN_OPEN_IMAGE_PICKER){
            permissionChecker.checkPermission(1001, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
        } else if (msg.type == Message2.MessageType.RN_CALL_CLOSE_UI) {
            hideReactView();

            if(ConfigHolder.getInstance().getAvatarConfig().isEnabled()){
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }

        } else if (msg.type == Message2.MessageType.RN_WRITE_STORAGE) {
            // The message object must be a String image path or URL. It is kept until the storage
            // permission result arrives.
            pendingStoragePath = (String)msg.obj; // 存储图片地址

            // 保存图片到本地相册功能
            permissionChecker.checkPermission(1005, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    @Override
    public Activity getOwnerActivity() {
        return getActivity();
    }

    /**
     * Returns the explanation text per request code: 1001 and 1005 share the album text, 1002 gets
     * the camera text, and other codes or a missing activity give null.
     */
    @Override
    public String onShowRationalDialog(int requestCode, String[] permissions) {

        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        if (requestCode == 1001 || requestCode == 1005) { // 存储空间权限申请
            return LocalizedStrings.getString("extension_menu_album_permission_explain");
        } else if (requestCode == 1002) {//相机权限弹窗提示文字
            return LocalizedStrings.getString("extension_menu_camera_permission_explain");
        }

        return null;
    }

    @Override
    public String onShowRationalGuide(int requestCode, String[] permissions) {

        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        if (requestCode == 1001 || requestCode == 1005) { // 存储空间权限申请
            return LocalizedStrings.getString("extension_menu_storage_permission_guide");
        } else if (requestCode == 1002) {//相机权限弹窗提示文字
            return LocalizedStrings.getString("extension_menu_camera_permission_guide");
        }

        return null;
    }

    @Override
    public String onShowRationalTips(int requestCode, String[] permissions) {

        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        if (requestCode == 1001 || requestCode == 1005) { // 存储空间权限申请
            return LocalizedStrings.getString("extension_menu_storage_permission_request");
        } else if (requestCode == 1002) {//相机权限弹窗提示文字
            return LocalizedStrings.getString("extension_menu_camera_permission_request");
        }

        return null;
    }

    /**
     * Handles only the first grant entry. An empty grant array does nothing, and a grant opens the
     * picker, saves the pending image or starts the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, final boolean showStatusAction, final boolean showReSettingsAction) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Request 1001 opens the image picker for one image, and its result returns to
        // onActivityResult under REQUEST_CODE_FOR_OPENING_ALBUM.
        if (requestCode == 1001) { // 存储空间权限申请
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImagePickerActivity.show(activity, REQUEST_CODE_FOR_OPENING_ALBUM, ImagePickerActivity.OpeningOption.IMAGE_PICKER, 1);
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // When showStatusAction is false, a plain snackbar shows the request tip.
                // Otherwise a guide snackbar offers a settings action.
                if(!showStatusAction){
                    Snackbar snackbar = DensityUtils.makeSnackbar(activity, onShowRationalTips(requestCode, null));
                    snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));

                    snackbar.show();
                }else {
                    Snackbar snackbar = DensityUtils.makeSnackbar(activity, onShowRationalGuide(requestCode, null))
                            .setAction(LocalizedStrings.getString("settings"), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The settings page is opened with code 1003, which both
                                    // storage flows use. The camera flow below uses 1004.
                                    permissionChecker.gotoSettings(1003);

                                }
                            })
                            .setActionTextColor(activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                    snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));

                    snackbar.show();
                }
            }
            return;
        } else if (requestCode == 1005) { // 保存图片到本地相册功能
            // The save reads pendingStoragePath as set by the latest RN_WRITE_STORAGE message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage(pendingStoragePath);
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if(!showStatusAction){
                    Snackbar snackbar = DensityUtils.makeSnackbar(activity, onShowRationalTips(requestCode, null));
                    snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));

                    snackbar.show();
                }else {
                    Snackbar snackbar = DensityUtils.makeSnackbar(activity, onShowRationalGuide(requestCode, null))
                            .setAction(LocalizedStrings.getString("settings"), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    permissionChecker.gotoSettings(1003);

                                }
                            })
                            .setActionTextColor(activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                    snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));

                    snackbar.show();
                }

            }
        } else if (requestCode == 1002) {//相机权限弹窗提示文字
            // A grant leads straight into startTakingPhoto, and a denial follows the same snackbar
            // pattern as the storage flows.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startTakingPhoto();

            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if(!showStatusAction){
                    Snackbar snackbar = DensityUtils.makeSnackbar(activity, onShowRationalTips(requestCode, null));
                    snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));

                    snackbar.show();
                }else {
                    Snackbar snackbar = DensityUtils.makeSnackbar(activity, onShowRationalGuide(requestCode, null))
                            .setAction(LocalizedStrings.getString("settings"), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    permissionChecker.gotoSettings(1004);

                                }
                            })
                            .setActionTextColor(activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                    snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));

                    snackbar.show();
                }
            }

            return;
        }

    }


    /**
     * Starts the camera component with a request whose result arrives in onPictureTaken. It needs
     * the components from onCreate, or no camera is opened.
     */
    public void startTakingPhoto() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A missing SD card only shows a toast, and the camera is still started.
        if (!FileUtils.isSdCardAvailable()) {
            ToastHelper.showToast(LocalizedStrings.getString("sdcard_not_installed"));
        }

        // An existing path is reused. onPictureTaken clears it, so each completed capture gets a
        // fresh path on the next call.
        if (cameraOutputPath == null) {

            cameraOutputPath = FileUtils.createPhotoPath(activity);

        }

        CameraApi.CameraRequest request = new CameraApi.CameraRequest();
        // JPEG quality 80, and both maximum dimensions are set to the screen's longer side. For a
        // 1080 by 2340 display, maxWidth and maxHeight both become 2340.
        request.quality = 80;
        request.outputPath = cameraOutputPath;

        Point outSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(outSize);
        // A zero size, for example from an unmeasured display, leaves the request's default limits
        // in place.
        int max = Math.max(outSize.x, outSize.y);
        if (max > 0) {
            request.maxWidth = max;
            request.maxHeight = max;
        }

        if (components != null)
            components.getComponent(CameraApi.API).startCamera(REQUEST_CODE_FOR_TAKING_PHOTO, request, DensityUtils.getCameraOptions());
    }

    /**
     * Runs on a worker thread and reports the single output path as one SEND_IMAGE_DATA message.
     * It carries width and height when readable, and nothing is sent when no path was recorded.
     */
    @Override
    public void onPictureTaken(sh.lilith.component.camera.CameraApi.CameraRequest request) {
        ThreadHelper.execute(new Runnable() {

            @Override
            public void run() {
                // The path is read and cleared first, so a later startTakingPhoto creates a new
                // file instead of overwriting this one.
                String outputPath = cameraOutputPath;
                cameraOutputPath = null;
                List<String> imgList = null;
                if(outputPath != null){
                    imgList = new ArrayList<>();
                    imgList.add(outputPath);
                }

                if (imgList != null && imgList.size() > 0) {
                    for (String path : imgList) {
                        WritableMap map = ReactMapFactory.createMap();
                        if (map != null) {
                            if (path != null) {
                                ImageSize imageSize = ImageSizeUtil.getImageSize(path);

                                if (imageSize != null) {
                                    map.putInt("width", imageSize.width);
                                    map.putInt("height", imageSize.height);
                                }
                            }
                            map.putString("path", path);
                        }
                        MessageQueue.getInstance().post(Message2.MessageType.SEND_IMAGE_DATA, map);

                    }
                }
            }
        });
    }

    @Override
    public void onPictureTakeFail(int errorCode, sh.lilith.component.camera.CameraApi.CameraRequest request) {

    }

    /**
     * Camera open, close and error events are logged, and a failed capture sends nothing.
     */
    @Override
    public void onCameraOpened(sh.lilith.component.camera.CameraApi.CameraConfigs configs) {
        ErrorLogger.logDetailed("llc_log_type_info_open_camera", configs.toString());
    }

    @Override
    public void onCameraClosed() {
        ErrorLogger.logMessage("llc_log_type_info_open_camera");
    }

    @Override
    public void onCameraError(String message) {
        ErrorLogger.logDetailed("llc_log_type_info_camera_error", message);
    }


    private static void onReactInstanceCreated(Application application, ReactInstanceManager reactInstanceManager) {

    }

    @Override
    public void onDeviceOrientationChanged(int deviceOrientation) {

    }

    @Override
    public Set<String> getDisabledBrands() {
        return null;
    }

    @Override
    public void onRequestedOrientationChanged(int orientation) {

    }

    /**
     * Invoked once the bundle has loaded and the instance manager is built.
     */
    private interface ReactInstanceCreateListener{
        void onReactInstanceReady(ReactInstanceManager reactInstanceManager);
    }

    /**
     * Loads the JS bundle and builds the single ReactInstanceManager. When a manager already
     * exists it does nothing and never calls the listener.
     */
    private void createReactInstance(final ReactInstanceCreateListener reactInstanceCreateListener) {

        // Two calls made before the first load completes both start a load, and each assigns the
        // field when its callback runs.
        if (reactInstanceManager == null) {
            final Activity activity = getActivity();

            JsBundleLoadManager.getInstance().initialize(activity);
            BundleLoadConfig bundleLoadConfig = new BundleLoadConfig();
            bundleLoadConfig.env = HostConfig.getInstance().getHost();
            bundleLoadConfig.version = SdkSettings.getSdkVersionName();
            UserInfo2 userInfo = UserSession.getInstance().getUser();
            if (userInfo != null) {
                // The uid is sent only when a user session exists. The other fields describe the
                // host, SDK version and device for the bundle loader.
                bundleLoadConfig.uid = "" + userInfo.uid;
            }
            bundleLoadConfig.androidId = DeviceUtil.getDeviceId(activity);
            bundleLoadConfig.googleAid = LilithChatInternal.getGoogleAid();
            bundleLoadConfig.brand = Build.BRAND;
            bundleLoadConfig.model = Build.MODEL;
            bundleLoadConfig.osVersion = "" + Build.VERSION.SDK_INT;

            JsBundleLoadManager.getInstance().loadBundle(bundleLoadConfig, new BundleLoadCallback() {
                @Override
                public void onBundleLoaded(ReactInstanceManagerBuilder builder, BundleInfo bundleInfo, boolean needsPackages) {

                    // The bundle info is stored even when the builder turns out to be null, so
                    // later launch bundles still carry its meta.
                    loadedBundleInfo = bundleInfo;

                    final Activity activity = getActivity();
                    // Without a builder or an activity, no manager is built and the listener is
                    // never called.
                    if (builder == null || activity == null) {
                        return;
                    }

                    // The loader decides whether packages are needed. When they are, the app,
                    // activity, five React packages and a RESUMED starting state are set.
                    if (needsPackages) {
                        builder.setApplication(activity.getApplication())
                                .setCurrentActivity(activity)
                                .addPackage(new MainReactPackageCompat(buildPackageConfig(activity)))
                                .addPackage(new LilithReactPackage())
                                .addPackage(new RNTextSizePackage())
                                .addPackage(new SpringScrollViewPackage())
                                .addPackage(new AsyncStoragePackage())
                                .setInitialLifecycleState(LifecycleState.RESUMED);
                    }

                    // The private library directory is prepended so SoLoader searches it before
                    // the default locations. This must happen before build, and a failure only
                    // prints.
                    if (soSource != null){
                        try {
                            SoLoader.prependSoSource(soSource);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // The field is assigned before the listener runs, because the listeners read
                    // this field rather than their argument.
                    reactInstanceManager = builder.build();
                    if (reactInstanceCreateListener != null) {
                        reactInstanceCreateListener.onReactInstanceReady(reactInstanceManager);
                    }
                }
            });
        }
    }


    /**
     * Limits Fresco's bitmap and encoded memory caches and collects its trimmable caches,
     * so that system trim-memory callbacks can be forwarded to them.
     */
    private MainPackageConfig buildPackageConfig(Activity activity) {
        // The registry puts every Fresco trimmable into memoryTrimmables, and componentCallbacks
        // trims them. The suppliers hand out the fixed limits declared below.
        ImagePipelineConfig frescoConfig = ImagePipelineConfig.newBuilder(activity)
                .setMemoryTrimmableRegistry(new MemoryTrimmableRegistry() {
                    @Override
                    public void registerMemoryTrimmable(MemoryTrimmable trimmable) {
                        // Lock on the set itself, because registration may come from Fresco
                        // threads while onTrimMemory copies the set.
                        synchronized (memoryTrimmables) {
                            memoryTrimmables.add(trimmable);
                        }
                    }

                    @Override
                    public void unregisterMemoryTrimmable(MemoryTrimmable trimmable) {
                        synchronized (memoryTrimmables) {
                            memoryTrimmables.remove(trimmable);
                        }
                    }
                })
                .setBitmapMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {
                    // The same object is returned on every call, so the cache limits never change
                    // while the app runs.
                    @Override
                    public MemoryCacheParams get() {
                        return bitmapCacheParams;
                    }
                })
                .setEncodedMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {
                    @Override
                    public MemoryCacheParams get() {
                        return encodedCacheParams;
                    }
                })
                .build();

        // The resulting config goes to MainReactPackageCompat, so React's image views use these
        // limits.
        return new MainPackageConfig.Builder()
                .setFrescoConfig(frescoConfig)
                .build();
    }

    /**
     * Decoded bitmap cache limits: 31457280 bytes is 30 MiB and up to 120 entries, with the same
     * caps for the eviction queue, and 512000 bytes (500 KiB) as the last value.
     */
    private final MemoryCacheParams bitmapCacheParams = new MemoryCacheParams(
            31457280, // Maximum total size of the cache, in bytes.
            120,                                           // Maximum number of entries in the cache.
            31457280,            // Maximum total size of cache evicton queue, in bytes.
            120,                                           // Maximum number of cache evicton queue entries.
            512000);                       // Size of a single cache entry eviction queue.

    /**
     * Encoded image cache limits: 20971520 bytes is 20 MiB and up to 100 entries for both cache
     * and eviction queue, and 409600 bytes (400 KiB) last.
     */
    private final MemoryCacheParams encodedCacheParams = new MemoryCacheParams(
            20971520, // Maximum total size of the cache, in bytes.
            100,                                           // Maximum number of entries in the cache.
            20971520,            // Maximum total size of cache evicton queue, in bytes.
            100,                                           // Maximum number of cache evicton queue entries.
            409600);

    /**
     * Maps system trim levels onto Fresco trim types. Configuration changes and low-memory calls
     * are ignored here.
     */
    private final ComponentCallbacks2 componentCallbacks = new ComponentCallbacks2() {
        public void onTrimMemory(int level) {
            Set<MemoryTrimmable> trimmables;
            // A copy is taken under the lock, and trimming happens outside it, so a trimmable that
            // unregisters during trim cannot break the iteration.
            synchronized (memoryTrimmables) {
                if (memoryTrimmables.isEmpty()) {
                    trimmables = null;
                } else {
                    trimmables = new LinkedHashSet<>(memoryTrimmables);
                }
            }

            if (trimmables != null) {
                for (MemoryTrimmable trimmable : trimmables) {
                    if (trimmable != null) {
                        // The checks run from the highest level down. TRIM_MEMORY_MODERATE and
                        // TRIM_MEMORY_COMPLETE count as background, TRIM_MEMORY_RUNNING_CRITICAL
                        // falls into the running-low branch, and TRIM_MEMORY_RUNNING_MODERATE
                        // reaches the last branch.
                        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                            trimmable.trim(MemoryTrimType.OnSystemLowMemoryWhileAppInBackground);
                        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                            trimmable.trim(MemoryTrimType.OnAppBackgrounded);
                        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                            trimmable.trim(MemoryTrimType.OnSystemLowMemoryWhileAppInForeground);
                        } else {
                            trimmable.trim(MemoryTrimType.OnCloseToDalvikHeapLimit);
                        }
                    }
                }
            }
        }

        public void onConfigurationChanged(Configuration newConfig) {

        }

        public void onLowMemory() {

        }
    };
    /**
     * Insertion-ordered and guarded by its own monitor, and it is filled only through the Fresco
     * registry.
     */
    private final Set<MemoryTrimmable> memoryTrimmables = new LinkedHashSet<>();

    public Components getComponents() {
        return components;
    }

    private Handler handler = new Handler();

    /**
     * Output file for the current capture, set in startTakingPhoto and cleared in onPictureTaken.
     */
    private String cameraOutputPath;

    /**
     * Builds the initial props: user, config, meta, orientation and safe areas, RTL flag, stored
     * edge insets and RAM. With a caller bundle, it adds a screenName and screenProps chosen by
     * the navigation type. It needs a bound activity, since the RTL flag reads its decor view.
     */
    private Bundle buildLaunchBundle(Bundle callBundle) {
        Bundle bundle = new Bundle();
        UserInfo2 userInfo = UserSession.getInstance().getUser();
        if (userInfo != null) {
            bundle.putBundle("userInfo", ReactBundleConverter.toBundle(userInfo.toWritableMap()));
        }

        if (RNConfigWrapper.getConfig() != null) {
            bundle.putBundle("config", ReactBundleConverter.toBundle(RNConfigWrapper.getConfig()));
        }
        Log.e("ReactViewManager", "RNConfigWrapper.getConfig():" + RNConfigWrapper.getConfig());
        if(loadedBundleInfo != null && loadedBundleInfo.meta != null) {
            bundle.putBundle("meta", ReactBundleConverter.toBundle(loadedBundleInfo.meta));
        }

        // Safe-area insets come from OrientationEmitter's latest values, and the key is left out
        // when conversion yields null.
        Bundle safeAreaInsets = ReactBundleConverter.toBundle(OrientationEmitter.getInstance().buildSafeAreaInsetsArray());
        if(safeAreaInsets != null) {
            bundle.putBundle("safeAreaInsets", safeAreaInsets);
        }

        bundle.putString("orientation", OrientationEmitter.getInstance().orientation);
        bundle.putString("actualOrientation", OrientationEmitter.getInstance().getActualOrientationName());

        // "configOrientation" is "portrait" only when getNetworkType returns 1, and "landscape"
        // for any other value.
        bundle.putString("configOrientation",  LilithChatInternal.getNetworkType() == 1  ? "portrait" : "landscape");
        bundle.putBoolean("rtl", ViewCompat.getLayoutDirection(getActivity().getWindow().getDecorView()) == ViewCompat.LAYOUT_DIRECTION_RTL);
        bundle.putBoolean("isPad", false);

        // "uiEdgeInsets" always carries the values stored by setReactViewEdge, unlike
        // "edgeInsets", which comes only from the caller's JSON.
        Bundle uiEdgeBundle = new Bundle();
        uiEdgeBundle.putInt("top", edgeInsets.top);
        uiEdgeBundle.putInt("left", edgeInsets.left);
        uiEdgeBundle.putInt("bottom", edgeInsets.bottom);
        uiEdgeBundle.putInt("right", edgeInsets.right);

        bundle.putBundle("uiEdgeInsets", uiEdgeBundle);

        // Total RAM in bytes divided twice by 1024 gives MiB. For example, 4294967296 bytes gives
        // 4096, and 0 is sent without an activity.
        bundle.putInt("systemMemSize", (int) (getTotalRAM() / 1024 / 1024));

        // Without a caller bundle, JS gets only the shared state above, with no screenName.
        if (callBundle == null)
            return bundle;

        // Any JSON error is printed and the bundle is returned as filled so far. A missing field
        // in the 1001 branch therefore leaves out screenName and screenProps.
        try {
            int type = callBundle.getInt(KEY_NAVIGATE_TO_LILITH_CHAT_UI_TYPE);
            String params = callBundle.getString(KEY_NAVIGATE_TO_LILITH_CHAT_UI_PARAM);
            JSONObject tempObject;
            // A missing param string acts as an empty JSON object, so only the type decides the
            // screen.
            if (params != null) {
                tempObject = new JSONObject(params);
            } else {
                tempObject = new JSONObject();
            }
            if (tempObject.has("edge_insets")) {
                JSONObject tempJsonObject = tempObject.optJSONObject("edge_insets");
                if (tempJsonObject != null) {
                    Activity activity = getActivity();
                    if(activity != null) {

                        // Caller insets are in pixels and become density-independent units. With a
                        // top of 60 and density 3.0, top becomes 20, and the int cast drops
                        // fractions.
                        float scale = DensityUtils.getDensity(getActivity());
                        int top = (int) (tempJsonObject.optInt("top", 0) / scale);
                        int left = (int) (tempJsonObject.optInt("left", 0) / scale);
                        int bottom = (int) (tempJsonObject.optInt("bottom", 0) / scale);
                        int right = (int) (tempJsonObject.optInt("right", 0) / scale);

                        Bundle uiEdge = new Bundle();
                        uiEdge.putInt("top", top);
                        uiEdge.putInt("right", right);
                        uiEdge.putInt("bottom", bottom);
                        uiEdge.putInt("left", left);
                        // Its presence tells the show paths not to emit the stored edgeInsets.
                        bundle.putBundle("edgeInsets", uiEdge);
                    }
                }
            }

             // Both flags are forwarded only when their key is present, so JS can tell absent
             // apart from false.
             if (tempObject.has("show_close_button")) {
                boolean isShow = tempObject.optBoolean("show_close_button");
                bundle.putBoolean("showCloseButton", isShow);
            }

            if (tempObject.has("display_conv_list")) {
                boolean isShowChatList = tempObject.optBoolean("display_conv_list");
                bundle.putBoolean("displayConvList", isShowChatList);
            }

            Bundle bundle1;
            // Types 1, 2, 3, 4 and 8 open "Chat", 6 and 7 open "ChatInfo", 9 "Profile", 10
            // "InviteContact", and 1001 "SelectShareTarget". Any other type adds no screen.
            switch (type) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 8:
                    bundle.putString("screenName", "Chat");

                    long targetId = tempObject.optLong("target_id");
                    // A missing target_id becomes 0, and a missing msg_index becomes -1.
                    long index = tempObject.optLong("msg_index", -1L);

                    // Types 1 to 4 keep their own number as msgType, and type 8 maps to 5. For
                    // example, type 8 yields msgType 5 with screenName "Chat".
                    int messageType = 2;
                    switch (type) {
                        case 1:
                            messageType = 1;
                            break;
                        case 4:
                            messageType = 4;
                            break;
                        case 3:
                            messageType = 3;
                            break;
                        case 8:
                            messageType = 5;
                            break;
                        case 2:
                            messageType = 2;
                            break;
                        default:
                            break;
                    }

                    bundle1 = new Bundle();
                    bundle1.putInt("msgType", messageType);
                    bundle1.putLong("targetId", targetId);
                    bundle1.putLong("msgIndex", index);
                    bundle.putBundle("screenProps", bundle1);
                    break;
                // Type 6 opens chat info with from 0 and forwards request_source, 0 when absent.
                case 6:
                    bundle.putString("screenName", "ChatInfo");
                    long targetIdForForum = tempObject.optLong("target_id");
                    int requestSource = tempObject.optInt("request_source");

                    bundle1 = new Bundle();
                    bundle1.putLong("targetId", targetIdForForum);
                    bundle1.putInt("msgType", 2);
                    bundle1.putInt("from", 0);
                    bundle1.putInt("requestSource", requestSource);

                    bundle.putBundle("screenProps", bundle1);

                    break;
                // Type 7 opens chat info with from 1 and no request source.
                case 7:
                    bundle.putString("screenName", "ChatInfo");
                    Bundle tmpBundle2 = new Bundle();
                    long targetIdForOther = tempObject.optLong("target_id");
                    tmpBundle2.putLong("targetId", targetIdForOther);
                    tmpBundle2.putInt("msgType", 2);
                    tmpBundle2.putInt("from", 1);

                    bundle.putBundle("screenProps", tmpBundle2);
                    break;
                case 9:
                    bundle.putString("screenName", "Profile");
                    break;
                case 10: // 邀请群成员
                    bundle.putString("screenName", "InviteContact");
                    bundle1 = new Bundle();
                    ArrayList<String> invitedIds = null;
                    // Each uid is read as a long and stored as a decimal string. Without
                    // "invited_uids", a null list is put into the props.
                    JSONArray invitedIdsJson = tempObject.optJSONArray("invited_uids");
                    if (invitedIdsJson != null) {
                        invitedIds = new ArrayList<>();
                        for (int i = 0; i < invitedIdsJson.length(); i++) {
                            invitedIds.add(String.valueOf(invitedIdsJson.optLong(i)));
                        }
                    }
                    bundle1.putStringArrayList("invitedIds", invitedIds);
                    bundle.putBundle("screenProps", bundle1);
                    break;
                case 1001:

                    // getInt, getJSONArray and getBoolean throw when the field is missing, which
                    // ends the whole try in the catch below.
                    int contentType = tempObject.getInt("contentType");
                    JSONArray extArray = tempObject.getJSONArray("extArray");
                    if (contentType == 10) {
                        bundle.putString("screenName", "SelectShareTarget");

                        int otherTargetType = tempObject.getInt("otherTargetType");
                        // otherTargetType 1 shows both private and custom-group targets, 2 only
                        // private, 3 only custom groups, and any other value neither.
                        boolean showPrivate = otherTargetType == 1 || otherTargetType == 2;
                        boolean showCustomGroup = otherTargetType == 1 || otherTargetType == 3;

                        boolean mentionAll = tempObject.getBoolean("isMentionAll");
                        ArrayList<String> targetIdList = null;
                        JSONArray targetIdJsonArray = tempObject.optJSONArray("targetIdList");
                        if (targetIdJsonArray != null) {
                            targetIdList = new ArrayList<>();
                            for (int i = 0; i < targetIdJsonArray.length(); i++) {
                                targetIdList.add(String.valueOf(targetIdJsonArray.optLong(i)));
                            }
                        }
                        bundle1 = new Bundle();
                        bundle1.putInt("contentType", contentType);
                        bundle1.putBoolean("showPrivate", showPrivate);
                        bundle1.putBoolean("showCustomGroup", showCustomGroup);
                        bundle1.putBoolean("mentionAll", mentionAll);
                        bundle1.putStringArrayList("shareTargetArray", targetIdList);
                        // extArray is sent as its JSON text, and in the content type 10 branch,
                        // targetIdList ids become decimal strings.
                        bundle1.putString("extArray", extArray.toString());

                        bundle.putBundle("screenProps", bundle1);
                    } else {
                        bundle.putString("screenName", "SelectShareTarget");

                        bundle1 = new Bundle();
                        bundle1.putInt("contentType", contentType);
                        bundle1.putString("extArray", extArray.toString());

                        bundle.putBundle("screenProps", bundle1);
                    }

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bundle;
    }

    /**
     * Runs on a worker thread. It fetches the image through Glide at original size, copies the
     * file to the target, registers it with MediaStore, and reports each outcome by toast.
     */
    private void downloadImageTo(final String url, final File target) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {

                Activity activity = ReactViewManager.getInstance().getActivity();
                try {

                    ToastHelper.showToast(LocalizedStrings.getString("image_saving"));

                    // get() blocks this worker thread until the download completes or throws, and
                    // a throw ends in the failure toast.
                    File file = Glide.with(activity).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                    if (file != null && file.exists()) {
                        // A false result from this call ends the save with the failure toast,
                        // before anything is written to MediaStore.
                        if (!Util.a(file, target)) {
                            ToastHelper.showToast(LocalizedStrings.getString("image_saving_failed"));
                            return;
                        }

                        // Save the image to gallery on android
                        ContentValues values = new ContentValues();

                        // The MediaStore row records the time, a JPEG MIME type and the target
                        // file's absolute path.
                        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());

                        try {
                            // Without legacy storage, a new MediaStore entry is created and filled
                            // by decoding the copied file and re-encoding it as JPEG at quality
                            // 100.
                            if (!DeviceUtil.usesLegacyStorage()) {
                                Uri url = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                OutputStream imageOut = activity.getContentResolver().openOutputStream(url);
                                Bitmap bitmap = BitmapFactory.decodeFile(target.getPath());
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
                                imageOut.close();
                            } else {
                                // With legacy storage, only the row pointing at the copied file is
                                // inserted.
                                activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        } catch (Exception e) {
                        }

                        // Errors in the gallery step above are caught and dropped, so this success
                        // toast follows them as well.
                        ToastHelper.showToast(LocalizedStrings.getString("image_saved"));
                    } else {
                        ToastHelper.showToast(LocalizedStrings.getString("image_saving_failed"));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showToast(LocalizedStrings.getString("image_saving_failed"));

                }
            }
        });
    }

    /**
     * The path must contain a '/', or nothing happens and no toast is shown. The last segment
     * names the copy, so ".../img/cat.png" becomes "lip_cat.png".
     */
    private void saveImage(String path) {

        int lastIndex = path.lastIndexOf('/');
        if (lastIndex == -1) {
            return;
        }

        File targetFile;
        // Without legacy storage, the copy goes to the app-specific external Pictures directory,
        // and any exception there shows the failure toast.
        if (!DeviceUtil.usesLegacyStorage()) {
            Context context = LilithChatInternal.getAppContext();
            try {
                File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                targetFile = new File(dir, "lip_" + path.substring(lastIndex + 1));
            } catch (Exception e) {

                ToastHelper.showToast(LocalizedStrings.getString("image_saving_failed"));
                return;
            }
        } else {
            // With legacy storage, the public Pictures directory is used and created when missing.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            targetFile = new File(dir, "lip_" + path.substring(lastIndex + 1));
        }

        downloadImageTo(path, targetFile);
    }

    /**
     * Returns the root view's measured size, or the display size when there is no view, or null
     * when there is no activity. Before layout, the measured size can be 0 by 0.
     */
    private ImageSize getContentSize() {
        View reactRootView = getInstance().getReactRootView();
        Activity activity = getActivity();
        if (reactRootView == null || activity == null) {
            if(activity != null) {
                // 取不到值的取默认值
                DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
                return new ImageSize(dm.widthPixels, dm.heightPixels);
            }
            return null;
        }
        int w = reactRootView.getMeasuredWidth();
        int h = reactRootView.getMeasuredHeight();

        return new ImageSize(w, h);
    }

    /**
     * Optional host callbacks. One can veto orientation changes, and the other receives normalized
     * touchable areas from setTouchableArea.
     */
    private LilithChat.OrientationRequestListener orientationRequestListener;
    private LilithChat.TouchableAreaChangedListener touchableAreaListener;

    /**
     * A React root view that handles touches only inside touchableArea. In avatar mode it forwards
     * other touches to the base activity, so the layer below stays usable.
     */
    public static class TouchableRootView extends ReactRootView {
        /**
         * The default spans from the origin to Float.MAX_VALUE, so every touch is accepted until
         * setTouchableArea narrows it.
         */
        private RectF touchableArea = new RectF(0, 0, Float.MAX_VALUE, Float.MAX_VALUE);

        public TouchableRootView(Context context) {
            super(context);
        }
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // The bounds are inclusive on all four sides, in the view's own coordinates.
            if (x >= touchableArea.left && x <= touchableArea.right && y >= touchableArea.top && y <= touchableArea.bottom) {
                return super.dispatchTouchEvent(event);
            } else {
                if(ConfigHolder.getInstance().getAvatarConfig().isEnabled()) {
                    Activity activity = getInstance().getBaseActivity();
                    if(activity != null) {
                        return activity.dispatchTouchEvent(event);
                    }
                }
            }
            // Outside the area, and in non-avatar mode or without a base activity, the event is
            // not consumed and goes to views behind this one.
            return false;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Each measure pass notifies JavaScript of a possible container size change, even when
            // the size is the same.
            ReactViewEmitter.getInstance().emitContainerSizeChanged();
        }
    }

    /**
     * Updates the root view's area and reports it to the host listener as fractions of the content
     * size. A null area is ignored.
     */
    public void setTouchableArea(RectF touchableArea) {
        if (touchableArea != null) {
            TouchableRootView reactRootView = getReactRootView();
            if (reactRootView != null) {
                reactRootView.touchableArea = touchableArea;
            }

            if (touchableAreaListener != null) {
                List<RectF> touchableAreaList = new ArrayList<>();
                ImageSize contentSize = getContentSize();
                if (contentSize != null) {
                    float left, top, right, bottom;
                    // An area that reaches the content's right and bottom edges is reported as a
                    // single zero rectangle. For example, (0,0,1080,1920) on 1080 by 1920 content
                    // gives (0,0,0,0).
                    if (touchableArea.right >= contentSize.width && touchableArea.bottom >= contentSize.height) {
                        left = 0;
                        top = 0;
                        right = 0;
                        bottom = 0;

                        RectF tmpRect = new RectF(left, top, right, bottom);
                        touchableAreaList.add(tmpRect);
                        Log.i("jstest","onTouchableAreaChanged left = 0, top = 0, right = 0, bottom = 0");
                    } else {
                        // Otherwise the left edge is the area's width over the content width,
                        // capped at 1, with the rest fixed. For example, a 540 wide area on 1080
                        // wide content gives (0.5,0,1,1).
                        left = touchableArea.width() / contentSize.width;
                        if (left > 1.0f) {
                            left = 1.0f;
                        }
                        top = 0.0f;
                        right = 1.0f;
                        bottom = 1.0f;

                        RectF tmpRect = new RectF(left, top, right, bottom);

                        Log.i("jstest","onTouchableAreaChanged left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
                        touchableAreaList.add(tmpRect);
                    }
                } else {
                    // 为空，则需要展示完整的页面
                    // 目前只能添加一个不可用的区域了
                    RectF tmpRect = new RectF(0, 0, 0, 0);
                    // Without a content size, a single zero rectangle is reported, as in the
                    // full-screen case.
                    touchableAreaList.add(tmpRect);
                }

                touchableAreaListener.onTouchableAreaChanged(touchableAreaList);
            }
        }
    }

    /**
     * The listener can veto the request, which it receives as 1. Otherwise immersive mode is
     * entered and portrait is forced.
     */
    public void switchToPortrait() {
        boolean intercept = false;
        if (orientationRequestListener != null) {
            intercept = orientationRequestListener.onInterceptOrientationRequest(1);
        }

        if (intercept) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            hideSystemUI();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    /**
     * Acts only when the requested orientation differs from getNetworkType's value. It restores
     * reverse landscape if the device is in it, and normal landscape otherwise.
     */
    public void restoreOrientation() {
        Activity activity = getActivity();
        if (activity != null && activity.getRequestedOrientation() != LilithChatInternal.getNetworkType()) {
            int orientationToRestore = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            if (components != null) {
                if (components.getComponent(OrientationApi.API).getDeviceOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    orientationToRestore = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            }
            boolean intercept = false;
            if (orientationRequestListener != null) {
                // The listener receives the chosen orientation as mapped by
                // LilithChatInternal.mapMessageType and can veto it.
                intercept = orientationRequestListener.onInterceptOrientationRequest(LilithChatInternal.mapMessageType(orientationToRestore));
            }

            if (intercept) {
                return;
            }
            activity.setRequestedOrientation(orientationToRestore);
        }
    }

    public void setOrientationRequestListener(LilithChat.OrientationRequestListener listener) {
        this.orientationRequestListener = listener;
    }

    public void setTouchableAreaChangedListener(LilithChat.TouchableAreaChangedListener listener) {
        this.touchableAreaListener = listener;
    }

    /**
     * Only portrait and landscape update OrientationEmitter, and square or undefined
     * configurations are ignored.
     */
    @Override
    public void onConfigurationOrientationChanged(int configurationOrientation) {
        switch (configurationOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                OrientationEmitter.getInstance().setPortrait();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                OrientationEmitter.getInstance().setLandscape();
                break;
            case Configuration.ORIENTATION_SQUARE:
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                break;
        }
    }

    @Override
    public void onActualOrientationChanged(int actualOrientation) {
        OrientationEmitter.getInstance().setActualOrientation(actualOrientation);
    }

    /**
     * Only the overall insets are kept, and the detail areas are dropped.
     */
    @Override
    public void onSafeAreaInsetsChanged(Rect safeAreaInsets, List<Rect> detailAreas) {
        OrientationEmitter.getInstance().setSafeAreaInsets(safeAreaInsets);
    }

    /**
     * Runs on the main thread from KitKat on, setting sticky immersive flags that hide both system
     * bars while the layout stays full-screen.
     */
    public void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ThreadHelper.postOnMain(new Runnable() {
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    Window window = activity.getWindow();
                    if (window != null) {
                        View vDecor = window.getDecorView();
                        if (vDecor != null)
                            vDecor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
            });
        }
    }

    /**
     * Returns null when no activity was set or the one set has been collected.
     */
    public Activity getActivity() {
        if(activityRef != null && activityRef.get() != null){
            return activityRef.get();
        } else {
            return null;
        }
    }
    public void setActivity(Activity activity) {
        if(activity == null) {
            activityRef = null;
        }else {
            activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * The base-layer activity used in avatar mode, which receives touches outside the touchable
     * area.
     */
    public Activity getBaseActivity() {
        if(baseActivityRef != null && baseActivityRef.get() != null){
            return baseActivityRef.get();
        } else {
            return null;
        }
    }

    public void setBaseActivity(Activity activity) {
        if(activity == null) {
            baseActivityRef = null;
        }else {
            baseActivityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Which field is read depends on the avatar flag at call time. Changing the flag between set
     * and get makes the stored view unreachable.
     */
    public TouchableRootView getReactRootView() {
        if (ConfigHolder.getInstance().getAvatarConfig().isEnabled()) {
            return reactRootView;
        } else if (reactRootViewRef != null && reactRootViewRef.get() != null) {
            return reactRootViewRef.get();
        }
        return null;
    }

    public boolean isRootViewVisible() {
        View rootView = getReactRootView();
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * In avatar mode the view is held strongly. Otherwise only weakly, so it can be collected once
     * its activity's hierarchy lets go of it.
     */
    private void setReactRootView(TouchableRootView reactRootView) {
        if (ConfigHolder.getInstance().getAvatarConfig().isEnabled()) {
            this.reactRootView = reactRootView;
        } else {
            if (reactRootView == null) {
                this.reactRootViewRef = null;
            } else {
                this.reactRootViewRef = new WeakReference<>(reactRootView);
            }
        }
    }


    public JSONArray getImConnectionHistory() {
        return imConnectionHistory;
    }

    public void setImConnectionHistory(JSONArray imConnectionHistory) {
        this.imConnectionHistory = imConnectionHistory;
    }

    /**
     * Total device memory in bytes from ActivityManager, and 0 without an activity or service.
     */
    public long getTotalRAM() {
        Activity activity = getActivity();
        if(activity == null) {
            return 0;
        }
        ActivityManager actManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (actManager != null) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            return memInfo.totalMem;
        } else {
            return 0;
        }
    }

}
