/*
 * Holds the process-wide SDK runtime: a lazily created singleton that owns the centers for
 * threads, HTTP, protocol handlers, managers, databases, reporters and activities, and hands them
 * out by tag. init must run first; it calls onCreate on each center once, registers a connectivity
 * receiver, then moves state from STATE_NONE to STATE_CREATED and wakes threads blocked in
 * waitUntilReady, while most getters throw LilithSDKException until then. initParkWay fetches
 * remote parameters, merges them into the writable config and ConfigParmsInfo, and announces the
 * outcome by broadcast. Remote callbacks are kept in a keyed map and removed after their result;
 * destroy tears the centers down and sets STATE_DESTROYED.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.Toast;

import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.model.ConfigParmsInfo;
import com.galnotra.sdk.base.receiver.NetworkInfoReceiver;
import com.galnotra.sdk.common.exception.LilithSDKException;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.core.LilithCoreCenter;
import com.galnotra.sdk.core.bean.ParkWayInfo;
import com.galnotra.sdk.core.libcoreInterface.ParmsCallbackListener;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkRuntime extends ConfigAssembler {
    public static final String TAG = "SDKRuntime";

    /**
     * Boolean switches copied from the app's configuration into writableConfig by
     * putSwitchesToConfig during the first init.
     */
    public static final String[] SWITCH_KEYS = new String[]{
            "lilith_sdk_is_foreign",
            "lilith_sdk_switcher_pay_union",
            "lilith_sdk_switcher_pay_google",
            "lilith_sdk_switcher_pay_my_card",
            "lilith_sdk_switcher_pay_huawei_abroad",
            "lilith_sdk_switcher_pay_paypal"
    };

    // runtime states: not yet created, created, destroyed
    public static final int STATE_NONE = 0;
    public static final int STATE_CREATED = 1;
    public static final int STATE_DESTROYED = 2;

    public static SdkRuntime instance;

    public boolean debugMode = false;
    public Locale locale = null;

    /**
     * stateLock guards the writes in setState and the waiting loop in waitUntilReady;
     * stateCondition is signalled whenever state leaves STATE_NONE.
     */
    public final Lock stateLock = new ReentrantLock();
    public final Condition stateCondition = stateLock.newCondition();

    /**
     * Live config filled at init from SWITCH_KEYS and later by the ParkWay feature switches;
     * copyWritableConfig hands out copies, getWritableConfig the bundle itself.
     */
    public final Bundle writableConfig = new Bundle();
    /**
     * Values merged in by addOuterConfig; readers get a copy through copyOuterConfig.
     */
    public final Bundle outerConfig = new Bundle();
    public String parkWayKey = "";

    /**
     * Volatile so the unlocked reads in the getters and in waitUntilReady's fast path see the
     * latest value written under stateLock.
     */
    public volatile int state = STATE_NONE;

    /**
     * Serialises registerCallback's scan-then-put with removals, so two registerCallback calls in
     * the same millisecond cannot pick the same key.
     */
    public final Lock callbackLock = new ReentrantLock();

    /**
     * Callbacks keyed "<millis>_<n>" as built by registerCallback; each is removed after its
     * result arrives in onRemoteResult or through removeCallback.
     */
    public final Map<String, RemoteCallback> remoteCallbacks = new ConcurrentHashMap<>();

    public NetworkInfoReceiver networkReceiver;

    public HttpEngine httpsEngine = new HttpEngine();

    public ObserverRegistry eventDispatcher = new ObserverRegistry();
    public ThreadManager threadManager = new ThreadManager();
    public HandlerCenter handlerCenter = new HandlerCenter();
    public ManagerCenter managerCenter = new ManagerCenter();
    public DatabaseManager dbCenter = new DatabaseManager();
    public ReporterCenter reporterCenter = new ReporterCenter();
    public final ActivityStack callbackCenter = new ActivityStack();
    public VoucherPuller pullGameVoucher = new VoucherPuller();
    /**
     * Set in init from managerCenter tag 2 with a cast, so a manager of another type under that
     * tag fails there with ClassCastException.
     */
    public VersionCheckManager handlerCenter2;
    public DeviceInfoCollector helper;
    public ConfigParmsInfo configInfo;
    /**
     * Held weakly; getContext and everything built on it return null or do nothing once the
     * context is collected.
     */
    public WeakReference<Context> contextRef;
    /**
     * Lazily creates the singleton, taking the class lock only while the instance is still null.
     */
    public static SdkRuntime getInstance() {
        if (instance == null) {
            synchronized (SdkRuntime.class) {
                if (instance == null) {
                    instance = new SdkRuntime();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when init has not stored a context or the context was collected.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        final Context context = getContext();
        if (context != null) {
            return context.getSharedPreferences(name, mode);
        }
        return null;
    }

    /**
     * Only STATE_NONE is rejected; after destroy the lookup still goes to dbCenter.
     */
    public SQLiteOpenHelper getDbHelper(int db) {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find DBHelper before create!");
        }

        return dbCenter.get(db);
    }

    /**
     * Builds a key from the current time and the highest index already used in that millisecond.
     * Example: at now=1000 with keys "1000_1", "1000_2" and "999_5" present, index becomes 2 and
     * the new key is "1000_3". A null callback registers nothing and returns null.
     */
    public String registerCallback(RemoteCallback callback) {
        callbackLock.lock();
        try {
            if (callback != null) {
                final long now = System.currentTimeMillis();

                int index = 0;

                // Keys that do not parse are skipped, and only keys with exactly the same
                // millisecond count toward the index.
                for (String key : remoteCallbacks.keySet()) {
                    final Pair<Long, Integer> callbackKey = parseRemoteCallbackKey(key);
                    if (callbackKey != null && callbackKey.first == now && index < callbackKey.second) {
                        index = callbackKey.second;
                    }
                }

                final String key = now + "_" + (index + 1);

                remoteCallbacks.put(key, callback);
                return key;
            }
            return null;
        } finally {
            callbackLock.unlock();
        }
    }

    /**
     * Splits on "_" and reads the first two parts as a long and an int; fewer than two parts, or a
     * non-numeric part, yields null, the latter also logged.
     */
    private Pair<Long, Integer> parseRemoteCallbackKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        } else {
            String[] keys = key.split("_");
            if (keys != null && keys.length >= 2) {
                try {
                    final long time = Long.parseLong(keys[0]);
                    final int index = Integer.parseInt(keys[1]);
                    return new Pair<>(time, index);
                } catch (NumberFormatException e) {
                    LLog.w(TAG, "parseRemoteCallbackKey:", e);
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Prepends the code so observers receive one array: dispatchEvent(7, "a", true) notifies with
     * {7, "a", true}, and a null args array gives just {7}.
     */
    public void dispatchEvent(int code, Object... args) {
        int length = args != null ? args.length : 0;
        Object[] event = new Object[length + 1];
        event[0] = code;

        for (int i = 0; i < length; ++i) {
            event[i + 1] = args[i];
        }

        eventDispatcher.notifyObservers(event);
    }

    /**
     * The kill runs on the main thread after delay milliseconds, and only if the state is still
     * STATE_CREATED at that moment.
     */
    public void killProcessDelayed(long delay) {
        final Handler handler = new Handler(Looper.getMainLooper());

        Runnable daemon = new Runnable() {
            @Override
            public void run() {
                if (getState(SdkRuntime.this) == 1) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        };
        handler.postDelayed(daemon, delay);
    }

    /**
     * Null contexts are ignored. Setup happens only while state is STATE_NONE, so repeated calls,
     * including after destroy, skip it and only reapply the runtime settings.
     */
    public void init(final Context context) {
        if (context == null) {
            return;
        }
        if (state == STATE_NONE) {
            installCrashHandler();

            // Stored first so getContext already works for every step that follows in this block.
            contextRef = new WeakReference<Context>(context);

            putSwitchesToConfig(context);

            networkReceiver = new NetworkInfoReceiver(this.eventDispatcher);
            // The current network state is read once before the receiver is registered for later
            // connectivity changes.
            networkReceiver.refreshNetworkInfo();
            context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            configInfo = new ConfigParmsInfo();
            handlerCenter2 = (VersionCheckManager) managerCenter.get(2);
            threadManager.onCreate();
            httpsEngine.onCreate();
            handlerCenter.onCreate();
            managerCenter.onCreate();
            dbCenter.onCreate();
            reporterCenter.onCreate();
            callbackCenter.onCreate();
            pullGameVoucher.onCreate();
            handlerCenter2.onCreate();
            helper = new DeviceInfoCollector(context);
            // The state moves last, so threads released from waitUntilReady find every center
            // already created.
            setState(STATE_CREATED);
        }

        // Runs on every call with a non-null context, not only the first.
        applyRuntimeSettings(context);
    }

    /**
     * 注意，
     * 程序正常运行时configInfo才会有值，
     * 一般使用本函数之前，需要先使用waitUntilReady
     */
    public ConfigParmsInfo getAppConfig() {
        return configInfo;
    }

    /**
     * The intent is dropped silently when no context is available.
     */
    public void sendBroadcastIntent(Intent broadcastIntent) {
        final Context context = getContext();
        if (context != null) {
            context.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Merges into the existing bundle; a key already present is overwritten by the new value.
     */
    public void addOuterConfig(Bundle config) {
        if (config != null) {
            outerConfig.putAll(config);
        }
    }

    /**
     * The three add methods ignore a null listener and otherwise register it with eventDispatcher,
     * plainly, with an event code, or with a Handler respectively.
     */
    public void addCallback(ThreadedUpdateListener listener) {
        if (listener == null) {
            return;
        }
        this.eventDispatcher.registerObserver(listener);
    }

    public void addCallbackWithCode(ThreadedUpdateListener listener, int code) {
        if (listener == null) {
            return;
        }
        this.eventDispatcher.registerObserver(listener, code);
    }

    public void addCallbackOnHandler(ThreadedUpdateListener listener, Handler handler) {
        if (listener == null) {
            return;
        }
        this.eventDispatcher.registerObserver(listener, handler);
    }

    /**
     * The key is kept for getParkWayKey before the asynchronous fetch starts. On failure a
     * broadcast with success false and no config goes out; on success the feature switches and
     * ConfigParmsInfo are filled and strategies registered for the foreign or domestic build
     * before the broadcast, so receivers see the finished config.
     */
    public void initParkWay(String parmsKey) {

        this.parkWayKey = parmsKey;

        LilithCoreCenter.parkWayInit(getContext(), parmsKey, new ParmsCallbackListener() {
            @Override
            public void getParmsFail() {
                LLog.e("test", "======= getParmsFail ======");
                notifyParkWayResult(SdkRuntime.this, null, false);
            }

            @Override
            public void getParmsSuccess(ParkWayInfo parkWayInfo) {
                putFeatureSwitches(getWritableConfigBundle(SdkRuntime.this), parkWayInfo);
                fillConfigParms(getConfigInfo(SdkRuntime.this), parkWayInfo);
                LLog.e("test", "======= getParmsSuccess ======");
                registerStrategies(isForeign());
                notifyParkWayResult(SdkRuntime.this, getConfigInfo(SdkRuntime.this), true);
            }
        });
    }

    /**
     * The action name comes from a helper given the context; the extras carry success, type
     * 10000001 and, only when non-null, the config as the serializable "park_way_info".
     */
    private void sendParkWayResult(ConfigParmsInfo configInfo, boolean flag) {
        String broadActionName = BroadcastActions.StorageNames.getSdkDirName(SdkRuntime.getInstance().getContext());
        Intent broadcastIntent = new Intent(broadActionName);
        if (configInfo != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("park_way_info", configInfo);
            broadcastIntent.putExtras(bundle);
        }
        broadcastIntent.putExtra("success", flag);
        broadcastIntent.putExtra("type", 10000001);
        SdkRuntime.getInstance().sendBroadcastIntent(broadcastIntent);

    }

    /**
     * Unknown keys do nothing. The callback is removed in the finally block, so it is dropped
     * after one result even if delivery throws RemoteException; the callback itself runs outside
     * callbackLock.
     */
    public void onRemoteResult(String callbackKey, boolean success, int resultCode, Bundle resultData) {
        final RemoteCallback callback = remoteCallbacks.get(callbackKey);
        if (callback != null) {
            try {
                callback.onResult(success, resultCode, resultData);
            } catch (RemoteException e) {
                LLog.w(TAG, "callbackRemote:", e);
            } finally {
                callbackLock.lock();
                try {
                    remoteCallbacks.remove(callbackKey);
                } finally {
                    callbackLock.unlock();
                }
            }

        }
    }

    /**
     * Stores the locale and forwards it to the system manager; since getSystemManager goes through
     * getManager, calling this before init throws LilithSDKException.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        switchLanguage(locale);
    }

    /**
     * Calls invoke on manager tag 11 with the name "switchLanguage", the context and the locale;
     * nothing happens when that manager is null.
     */
    private void switchLanguage(Locale locale) {

        if (getSystemManager() != null) {
            getSystemManager().invoke("switchLanguage", getContext(), locale);
        }
    }

    /**
     * Adds pack_name, app_id and game_id from getAppConfig, which must not return null here, so
     * init has to have run first. A null map is ignored.
     */
    public void putAppInfo(Map<String, String> map) {
        if (map == null) {
            return;
        }
        map.put("pack_name", getAppConfig().getPackName());
        map.put("app_id", getAppConfig().getAppId());
        map.put("game_id", getAppConfig().getGameId());
    }

    /**
     * Same fields as putAppInfo, written into a JSON object; a JSONException is printed and
     * swallowed, leaving whatever keys were already added.
     */
    public void putAppInfoJson(JSONObject obj) {
        if (obj == null) {
            return;
        }
        try {
            obj.put("pack_name", getAppConfig().getPackName());
            obj.put("app_id", getAppConfig().getAppId());
            obj.put("game_id", getAppConfig().getGameId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the removed callback, or null if the key was unknown.
     */
    public RemoteCallback removeCallback(String key) {
        callbackLock.lock();

        try {
            return remoteCallbacks.remove(key);
        } finally {
            callbackLock.unlock();
        }
    }

    public ActivityStack getCallbackCenter() {
        return callbackCenter;
    }

    /**
     * Like the other center getters, this throws only in STATE_NONE.
     */
    public BaseProtoHandler getHandler(int actionType) {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find Handler before create!");
        }

        return handlerCenter.getHandler(actionType);
    }

    /**
     * The two toasts appear only when the debug switch is on and a context is given; WebView
     * remote debugging is enabled whenever the app is debuggable on API 19 or later, the first
     * level that offers setWebContentsDebuggingEnabled.
     */
    public void showDebugInfo(Context context) {

        if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_DEBUG) && context != null) {
            Toast.makeText(context.getApplicationContext(), "Attention!Debug Mode!!DONT PUBLISH THIS!!", Toast.LENGTH_SHORT).show();
            Toast.makeText(context.getApplicationContext(), "SDK Version: " + AppUtils.getSDKVersionName(context.getApplicationContext()) + "(" + AppUtils.getSDKVersionCode(context.getApplicationContext()) + ")", Toast.LENGTH_SHORT).show();
        }

        boolean isDebug = AppUtils.isDebuggable(context);
        if (isDebug && Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public void removeListener(ThreadedUpdateListener listener) {
        if (listener == null) {
            return;
        }
        this.eventDispatcher.unregisterObserver(listener);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public Context getContext() {
        if (contextRef == null) {
            return null;
        }
        return this.contextRef.get();
    }

    public AbstractInvocable getManager(int tag) {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find Manager before create!");
        }
        return managerCenter.get(tag);
    }

    public BaseReporter getReporter(int reporterCode) {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find Reporter before create!");
        }
        return reporterCenter.getReporter(reporterCode);
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public Locale getLocale() {
        return locale;
    }

    public HandlerCenter getHandlerCenter() {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find Handler Center before create!");
        }

        return handlerCenter;
    }

    public DeviceInfoCollector getHelper() {
        return handlerCenter == null ? null : helper;
    }

    public HttpEngine getHttpsEngine() {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find HttpsEngine before create!");
        }
        return httpsEngine;
    }

    public ManagerCenter getManagerCenter() {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find Manager Center before create!");
        }
        return managerCenter;
    }

    /**
     * Returns a new bundle with the same entries, so callers can change it without touching
     * outerConfig; the values themselves are shared, not cloned.
     */
    public Bundle copyOuterConfig() {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find OuterConfigInfo before create!");
        }

        final Bundle config = new Bundle();
        config.putAll(outerConfig);
        return config;
    }

    public String getPackageName() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        return context.getPackageName();
    }

    public AbstractInvocable getSystemManager() {
        return getInstance().getManager(11);
    }

    public String getParkWayKey() {
        return parkWayKey;
    }

    public VoucherPuller getPullGameVoucher() {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find PullGameVoucher before create!");
        }

        return pullGameVoucher;
    }

    /**
     * Copy counterpart of getWritableConfig, with the same sharing of values as copyOuterConfig.
     */
    public Bundle copyWritableConfig() {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find readable ConfigInfo before create!");
        }
        final Bundle config = new Bundle();
        config.putAll(writableConfig);
        return config;
    }

    public ReporterCenter getReporterCenter() {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find ReporterCenter before create!");
        }
        return reporterCenter;
    }

    public ThreadManager getThreadManager() {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find ThreadManager before create!");
        }
        return threadManager;
    }

    /**
     * Returns the live bundle; writes here are seen by every later copyWritableConfig.
     */
    public Bundle getWritableConfig() {
        if (state == STATE_NONE) {
            throw new LilithSDKException("Can not find writable ConfigInfo before create!");
        }
        return writableConfig;
    }

    /**
     * Reporters are created first, then the extra reporter, and only then is the context handed to
     * them all.
     */
    public void initReportCenter() {
        LLog.d("initReportCenter", "sdkruntime initReportCenter begin");
        /* 初始化Reporters */
        reporterCenter.initReporters();
        reporterCenter.initGdtReporter();
        reporterCenter.dispatchAttachContext(SdkRuntime.getInstance().getContext());
        LLog.d("initReportCenter", "sdkruntime initReportCenter end");
    }

    /**
     * Read from the app's configuration, with false as the default when the key is absent.
     */
    public boolean isFarLight() {
        return AppUtils.getConfigValue(getContext(), "lilith_sdk_is_far_light", false);
    }

    /**
     * 判断当前是否
     * 为国内版本: false
     * 为国外版本: true
     */
    public boolean isForeign() {
        return AppUtils.getConfigValue(getContext(), "lilith_sdk_is_foreign", false);
    }

    /**
     * The state is set first so a pending killProcessDelayed no longer fires. getContext may be
     * null here if the context was collected; the receiver is then only dropped.
     */
    public void destroy() {
        setState(STATE_DESTROYED);
        httpsEngine.onDestroy();
        eventDispatcher.removeAll();
        handlerCenter.onDestroy();
        managerCenter.onDestroy();
        dbCenter.onDestroy();
        reporterCenter.onDestroy();
        threadManager.onDestroy();
        callbackCenter.onDestroy();


        // networkReceiver is cleared afterwards, so a second destroy does not unregister it again,
        // which the platform rejects with IllegalArgumentException.
        if (networkReceiver != null) {
            final Context context = getContext();
            if (context != null) {
                context.unregisterReceiver(networkReceiver);
            }
            networkReceiver = null;
        }
    }

    public void sendStartBroadcast() {
        String broadActionName = BroadcastActions.StorageNames.getSdkDirName(SdkRuntime.getInstance().getContext());
        Intent broadcastIntent = new Intent(broadActionName);
        broadcastIntent.putExtra("type", 39);
        SdkRuntime.getInstance().sendBroadcastIntent(broadcastIntent);
    }

    /**
     * Returns once the state has left STATE_NONE, whether created or destroyed. The state is
     * checked under the lock, so a signal cannot be missed. An interrupt ends the wait early
     * without restoring the interrupt flag.
     */
    public void waitUntilReady() {
        // Fast path without the lock; the volatile read suffices once creation has finished.
        if (state == STATE_CREATED) {
            return;
        }

        stateLock.lock();
        try {
            while (state == STATE_NONE) {
                stateCondition.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            stateLock.unlock();

        }
    }

    /**
     * Runs after setup on every init call: starts all managers, loads the report JSON, copies the
     * main activity's orientation to BaseActivity, shows debug info, and switches the language,
     * passing the system default even if setLocale chose another locale earlier.
     */
    private void applyRuntimeSettings(Context context) {
        managerCenter.onCreateAll();
        reporterCenter.loadReportJson();

        final ActivityInfo mainActivityInfo = AppUtils.getMainActivityInfo(context);
        if (mainActivityInfo != null) {
            BaseActivity.setOrientation(mainActivityInfo.screenOrientation);
        }

        showDebugInfo(context);

        switchLanguage(Locale.getDefault());
    }

    /**
     * Copies each key in SWITCH_KEYS from the app's configuration into writableConfig as a
     * boolean.
     */
    private void putSwitchesToConfig(Context context) {
        if (context == null) {
            return;
        }
        for (String key : SWITCH_KEYS) {
            AppUtils.putBoolValueToConfig(context, writableConfig, key);
        }
    }

    /**
     * Static bridges used from the anonymous callbacks in initParkWay and killProcessDelayed to
     * reach this instance's members.
     */
    public static void notifyParkWayResult(SdkRuntime sdkRuntime, ConfigParmsInfo configInfo, boolean flag) {
        sdkRuntime.sendParkWayResult(configInfo, flag);
    }

    public static int getState(SdkRuntime sdkRuntime) {
        return sdkRuntime.state;
    }

    public static Bundle getWritableConfigBundle(SdkRuntime sdkRuntime) {
        return sdkRuntime.writableConfig;
    }

    public static ConfigParmsInfo getConfigInfo(SdkRuntime sdkRuntime) {
        return sdkRuntime.configInfo;
    }

    /**
     * Writes the state under stateLock and wakes all waiters whenever the new state is not
     * STATE_NONE, so a waiter woken by STATE_DESTROYED also returns.
     */
    private void setState(int state) {
        stateLock.lock();
        try {
            this.state = state;
            if (this.state != STATE_NONE) {
                stateCondition.signalAll();
            }
        } finally {
            stateLock.unlock();
        }
    }

}
