// Stand-in for React Native (com.facebook.react.ReactInstanceManager). No JS engine runs: creating the React
// context checks that the JS bundle is there, creates every package's native modules on a
// ReactApplicationContext and follows the host lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final ReactInstanceManagerBuilder config;
    private final Application application;
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private Activity currentActivity;
    private LifecycleState lifecycleState;
    private ReactApplicationContext currentReactContext;

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    ReactInstanceManager(ReactInstanceManagerBuilder builder) {
        this.config = builder;
        this.application = builder.application;
        this.currentActivity = builder.currentActivity;
        this.lifecycleState = builder.initialLifecycleState;
    }

    /** Creates the React context once: loads the bundle's bytes and creates the native modules. */
    synchronized ReactApplicationContext createReactContext() {
        if (currentReactContext != null) {
            return currentReactContext;
        }
        checkBundle();
        ReactApplicationContext context = new ReactApplicationContext(application);
        context.setActive(true, currentActivity);
        // Only native modules are created; unlike React Native, createViewManagers is never called
        // and nothing runs the bundle.
        for (ReactPackage reactPackage : config.packages) {
            nativeModules.addAll(reactPackage.createNativeModules(context));
        }
        currentReactContext = context;
        return context;
    }

    private void checkBundle() {
        if (config.useDeveloperSupport) {
            return;
        }
        try {
            if (config.jsBundleFile != null) {
                if (!new File(config.jsBundleFile).isFile()) {
                    throw new IOException("no bundle file " + config.jsBundleFile);
                }
            } else {
                InputStream in = application.getAssets().open(config.bundleAssetName);
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to load script. " + e.getMessage(), e);
        }
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public List<NativeModule> getNativeModules() {
        return new ArrayList<>(nativeModules);
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    /**
     * The back button handler is ignored here; React Native keeps it for back presses the JS side
     * does not handle.
     */
    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        currentActivity = activity;
        lifecycleState = LifecycleState.RESUMED;
        if (currentReactContext != null) {
            currentReactContext.setActive(true, activity);
        }
    }

    /**
     * The activity argument is ignored here; React Native's onHostPause checks it against the
     * current activity and pauses the context.
     */
    public void onHostPause(Activity activity) {
        lifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
            lifecycleState = LifecycleState.BEFORE_CREATE;
            if (currentReactContext != null) {
                currentReactContext.setActive(true, null);
            }
        }
    }

    public void destroy() {
        if (currentReactContext != null) {
            currentReactContext.setActive(false, null);
            currentReactContext = null;
        }
        nativeModules.clear();
    }

    /** The developer menu exists only with developer support, which needs a packager; none runs here. */
    public void showDevOptionsDialog() {
    }
}
