/*
 * Connects a chat core, reached through the native methods declared at the end, to the Android
 * side: Activity, locale, network state, storage, React view and game callbacks. A lazily created
 * singleton holds per-process state such as the current Activity, network type, uploaders and
 * listeners, and almost every static method reads or writes it. Start-up needs an order: preInit
 * records the Activity, locale and network type and pushes device info; init applies the locale
 * and loads the server environment, then sets the IM host and network listener; setting a user id
 * rebuilds per-user databases and sessions. Numbered actions arrive as UTF-8 JSON bytes and are
 * dispatched in nativeCallbackExecuteAction; many answer through NativeNotifier.notifyActionResult
 * with the original request attached. Sequence numbers are requested through CallbackRegistry ids,
 * and two integer tables at the end map network and message types.
 */
package sh.lilith.lilithchat.jni;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.activities.ReactViewActivity;
import sh.lilith.lilithchat.command.CommandCache;
import sh.lilith.lilithchat.common.task.ActionManager;
import sh.lilith.lilithchat.common.task.TimedAction;
import sh.lilith.lilithchat.common.activity.ActivityTracker;
import sh.lilith.lilithchat.common.api.ApiCallback;
import sh.lilith.lilithchat.common.api.ApiClient;
import sh.lilith.lilithchat.common.api.ApiEndpoints;
import sh.lilith.lilithchat.common.api.HttpResponseCache;
import sh.lilith.lilithchat.common.avatar.AvatarUploader;
import sh.lilith.lilithchat.common.blacklist.UserBlacklistManager;
import sh.lilith.lilithchat.common.db.ConversationMessageDb;
import sh.lilith.lilithchat.common.db.DatabaseInitializer;
import sh.lilith.lilithchat.common.db.NewFriendReqDao;
import sh.lilith.lilithchat.common.db.NewFriendReqToOthersDao;
import sh.lilith.lilithchat.common.db.ShareMessageStore;
import sh.lilith.lilithchat.common.db.UnreadCountDao;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.avatar2.AvatarUrls;
import sh.lilith.lilithchat.common.locale.LocaleUtils;
import sh.lilith.lilithchat.common.network.AddressRotator;
import sh.lilith.lilithchat.common.network.ConnectivityReceiver;
import sh.lilith.lilithchat.common.network.NetworkMonitor;
import sh.lilith.lilithchat.common.official_inform.OfficialInformManager;
import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.common.state.SessionState;
import sh.lilith.lilithchat.common.upload.CustomImageUploader;
import sh.lilith.lilithchat.common.util.SdkPrefs;
import sh.lilith.lilithchat.common.util.ToastHelper;
import sh.lilith.lilithchat.common.verify.VerifyServiceManager;
import sh.lilith.lilithchat.config.ConfigHolder;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.ImCallback;
import sh.lilith.lilithchat.im.storage.ChatKey;
import sh.lilith.lilithchat.im.storage.ChatStorage;
import sh.lilith.lilithchat.im.storage.MessageCursor;
import sh.lilith.lilithchat.im.storage.MessageQuery2;
import sh.lilith.lilithchat.im.storage.MessageRange;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.http.HttpClientProvider;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.cache.ResponseCallback;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.util.DensityUtils;
import sh.lilith.lilithchat.lib.util.DeviceUtil;
import sh.lilith.lilithchat.lib.util.TimeAgoUtils;
import sh.lilith.lilithchat.open.LilithChat;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ClientBasicInfo;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.NewFriendReq;
import sh.lilith.lilithchat.pojo.NewFriendReqToOthers;
import sh.lilith.lilithchat.pojo.SimpleUserInfo;
import sh.lilith.lilithchat.pojo.UnreadCount;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.react.common.OrientationEmitter;
import sh.lilith.lilithchat.react.common.RNConfigWrapper;
import sh.lilith.lilithchat.react.util.ReactJsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.sdk.ConversationSync;
import sh.lilith.lilithchat.sdk.EnvConfigManager;
import sh.lilith.lilithchat.sdk.LocalizedStrings;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.SDKConfigLoader;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.sdk.logger.LoggerManager;
import sh.lilith.lilithchat.session.UserSession;
import sh.lilith.lilithchat.callback.ChatCallbacks;

/**
 * Instance state lives in one object reached through getInstance(); nearly every other member is
 * static and goes through that object's fields.
 */
public class LilithChatInternal {

    /**
     * Created on the first getInstance() call and never replaced.
     */
    private static LilithChatInternal instance;
    /**
     * Captured from OrientationEmitter each time the chat UI opens; closing the UI restores the
     * orientation only when this equals "landscape".
     */
    private static String orientation;

    static {
        // Runs once when the class loads, before the ActionManager sender below is installed, so
        // LilithChat.init() has completed before any action can request a sequence number.
        LilithChat.init();

        // Every timed action gets its sequence number through requestSeq: the reply bytes are read
        // as UTF-8 JSON and the "seq" field is taken, e.g. {"seq":42} gives 42.
        ActionManager.getInstance().setSender(new ActionManager.ActionSender() {
            @Override
            public void send(TimedAction action, final ActionManager.SeqCallback callback) {
                LilithChatInternal.requestSeq(new NativeCallback() {
                    @Override
                    public void run(byte[] data) {
                        // Stays 0 when the reply is null, is not UTF-8, is not JSON or has no
                        // "seq" key; the callback still receives that 0 rather than no call at
                        // all.
                        int seq = 0;
                        if (data != null) {
                            try {
                                String resultStr = new String(data, "utf-8");
                                JSONObject json = new JSONObject(resultStr);
                                if (json.has("seq")) {
                                    seq = json.optInt("seq");
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // A null callback is allowed; the fetched value is then discarded.
                        if (callback != null) {
                            callback.onSeqFetched(seq);
                        }
                    }
                });
            }
        });
    }

    /**
     * At most one uploader of each kind is kept: actions 4 and 5 release the previous avatar
     * uploader, and actions 9 and 10 destroy the previous image uploader, before creating a new
     * one.
     */
    private AvatarUploader avatarUploader;
    private CustomImageUploader imageUploader;

    /**
     * Set by setCurrentActivity, which always overwrites, and by nativeCallbackPreInit, which only
     * fills it while null. getAppContext() and pushBasicInfo() depend on it, so both need one of
     * these calls first.
     */
    private Activity currentActivity;

    /**
     * Used on API 21 and above, with connectivityReceiver used below that; a non-null value means
     * a listener is registered, which is how registerNetworkListener avoids registering twice.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private BroadcastReceiver connectivityReceiver = null;

    /**
     * Volatile because refreshGoogleAid writes it from a background task while other threads read
     * it through getGoogleAid().
     */
    private volatile String googleAid;

    /**
     * Holds the value returned by applyNetworkType, so an unknown input leaves -1 here.
     */
    private int networkType;

    /**
     * Set by applyLocale when the new locale differs from the saved one; refreshConversations
     * consumes it once and clears it, so a second refresh without a new locale change does
     * nothing.
     */
    private boolean needRefresh = false;

    /**
     * Counts connection errors with errno 2 or 3 and is reset to 0 when a new user is set. Only
     * the tenth error is logged, so errors 11 and later stay silent until the next reset.
     */
    private static int connectErrorCount = 0;

    /**
     * Weak references keep this list from holding Activities alive; addActivity does not check for
     * duplicates, so the same Activity can appear more than once.
     */
    private List<WeakReference<Activity>> activityRefs = new ArrayList<>();

    private boolean appVisible;

    /**
     * Built in nativeCallbackPreInit from the device locale as language + "_" + country, for
     * example "en" and "US" give "en_US".
     */
    private String localeString;

    private LilithChatInternal() {

    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads from both creating one.
     */
    public static LilithChatInternal getInstance() {
        if (instance == null) {
            synchronized (LilithChatInternal.class) {
                if (instance == null) {
                    instance = new LilithChatInternal();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps ActivityTracker pointing at the same Activity as this field and makes sure the toast
     * helper is set up for it.
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        ActivityTracker.setCurrentActivity(currentActivity);
        ToastHelper.ensureToast();
    }

    /**
     * Returns null until an Activity has been set; callers such as getLocale, applyLocale and
     * registerNetworkListener use the result directly, so they rely on preInit or
     * setCurrentActivity having run.
     */
    public static Context getAppContext() {
        Activity activity = getInstance().currentActivity;
        if (activity != null) {
            return activity.getApplicationContext();
        }

        return null;
    }

    public static String getGoogleAid() {
        return getInstance().googleAid;
    }

    public static int getNetworkType() {
        return getInstance().networkType;
    }

    public void addActivity(Activity activity) {
        activityRefs.add(new WeakReference<Activity>(activity));
    }

    /**
     * Iterates over a copy so that removing from activityRefs cannot disturb the iterator, and
     * stops after the first match. Matching is by identity on ref.get(), so passing null removes
     * the first reference whose Activity has already been collected.
     */
    public void removeActivity(Activity activity) {
        List<WeakReference<Activity>> temp = new ArrayList<>(activityRefs);
        Iterator<WeakReference<Activity>> iter = temp.iterator();
        while (iter.hasNext()) {
            WeakReference<Activity> ref = iter.next();
            if (ref != null && ref.get() == activity) {
                activityRefs.remove(ref);
                break;
            }
        }
    }

    /**
     * 申请序列号
     */
    public static void requestSeq(NativeCallback callback) {
        // Only the integer id from CallbackRegistry crosses into requestSeqId;
        // nativeCallbackRunnable(seid, data) is the path that hands an id and its reply bytes back
        // to CallbackRegistry.runCallback.
        int callbackId = CallbackRegistry.getInstance().register(callback);
        requestSeqId(callbackId);
    }

    /**
     * Sets the network type with no proxy: a null address and port 0.
     */
    public static void setNetworkType(int type) {
        setNetworkTypeAndProxy(type, null, 0);
    }

    /**
     * Throws IllegalArgumentException unless the context is an Activity; see nativeCallbackPreInit
     * for the set-up it performs.
     */
    public static void preInit(Object context, int networkType) {
        nativeCallbackPreInit(context, networkType);
    }

    /**
     * Loads the cached advertising id at once so callers have a value straight away, then fetches
     * a fresh one on a background thread.
     */
    private static void refreshGoogleAid(final Context context) {
        getInstance().googleAid = SdkPrefs.getGoogleAid(context);

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                String googleAidNew = DeviceUtil.fetchGoogleAid(context);
                // The stored value changes only when the fetched id is non-empty and differs from
                // the current one, so a failed or empty fetch keeps the cached id and skips the
                // write to SdkPrefs.
                if (!TextUtils.isEmpty(googleAidNew) && !googleAidNew.equals(getInstance().googleAid)) {
                    getInstance().googleAid = googleAidNew;
                    SdkPrefs.saveGoogleAid(context, getInstance().googleAid);
                }
            }
        });
    }

    public static void setAppVisible(boolean appVisible) {
        getInstance().appVisible = appVisible;
    }

    /**
     * Order matters: the Activity must be stored before getLocale(), which reaches resources
     * through getAppContext(), and before pushBasicInfo(), which builds device info from
     * currentActivity.
     */
    private static void nativeCallbackPreInit(Object context, int networkType) {
        Logger.debug("context=%s", context);
        // Rejects non-Activity contexts before any state is touched, so a failed call leaves the
        // instance unchanged.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("the context argument passed to PreInit() must be an Activity.");
        }

        // An Activity already set through setCurrentActivity wins over the one passed here.
        if (getInstance().currentActivity == null) {
            getInstance().currentActivity = (Activity) context;
        }

        String language = getLocale().getLanguage();
        String country = getLocale().getCountry();
        getInstance().localeString = language + "_" + country;

        // The caller's code is translated before storing, e.g. 2 becomes 7 and 9 becomes -1; see
        // applyNetworkType.
        int mappedNetworkType = applyNetworkType(networkType);
        getInstance().networkType = mappedNetworkType;

        //加载emotion信息
        EmotionManager.getInstance().loadPacks();

        //toast初始化
        ToastHelper.ensureToast();

        ActivityTracker.setCurrentActivity(getInstance().currentActivity);

        // The instanceof check at the top guarantees this cast succeeds.
        refreshGoogleAid((Context) context);

        // At this point the advertising id in the device info is usually still the cached one,
        // because refreshGoogleAid fetches the fresh id asynchronously; init pushes the info again
        // once the server environment loads.
        pushBasicInfo();
    }

    private static void nativeCallbackSetIMViewVersion(String version) {
        SdkSettings.getInstance().setVersion(version);
    }

    private static void nativeCallbackSetIsShowTranslation(boolean enable) {
        SdkSettings.getInstance().enabled = enable;
    }

    /**
     * API 24 and above take the first entry of the configuration's locale list; older versions
     * read the single locale field.
     */
    private static Locale getLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getAppContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            return getAppContext().getResources().getConfiguration().locale;
        }
    }

    /**
     * Applies the locale and starts loading the server environment; the remaining set-up runs only
     * after EnvConfigManager reports the configuration loaded.
     */
    private static void nativeCallbackInit(String serverEnvId, String localeStr) {
        // Both values are required; an empty one logs an error and leaves all state untouched.
        if (TextUtils.isEmpty(serverEnvId) || TextUtils.isEmpty(localeStr)) {
            Log.e("LilithChat", "serverEnvId or localeStr is empty!");
            return;
        }

        Log.d("LilithChat", "nativeCallbackInit serverEnvId = " + serverEnvId);
        Log.d("LilithChat", "nativeCallbackInit localeStr = " + localeStr);

        // SdkSettings.getServerUrl() holds whatever applyLocale last stored through setServerUrl,
        // which is the locale string, so this compares the old and new locale strings.
        String currentLocale = SdkSettings.getInstance().getServerUrl();

        // When startLoading returns false, the rest of init is skipped. Only a changed locale
        // string is handled: it is applied, conversation names are refreshed and the React view is
        // recreated.
        if (!EnvConfigManager.startLoading(serverEnvId)) {
            if (!localeStr.equals(currentLocale)) {
                //语言更改,重启view并刷新数据
                applyLocale(localeStr);
                refreshConversations();
                ReactViewManager.getInstance().recreateReactView();
            }
            return;
        }

        // Runs before the server host is chosen, so a locale change also marks conversations for
        // refresh even on first start.
        applyLocale(localeStr);

        NetworkCheckManager.getInstance().checkImageServer();

        HostConfig.getInstance().setHost(serverEnvId);

        // Everything in this runnable needs the loaded environment configuration, such as the IM
        // host and port from SdkSettings and the current host used by fetchServerVersion.
        EnvConfigManager.whenLoaded(new Runnable() {
            @Override
            public void run() {
                EmotionManager.getInstance().loadPacks();

                // Sends device info again, this time with whatever advertising id the background
                // fetch has stored by now.
                pushBasicInfo();

                LilithChatInternal.setIMHostAndPort(SdkSettings.getInstance().getImHost(), SdkSettings.getInstance().getImPort());

                // Does nothing if a listener is already registered, so repeated init calls do not
                // stack network callbacks.
                getInstance().registerNetworkListener();

                LoggerManager.getInstance().start();

                // Performs a blocking HTTP call on whatever thread runs this runnable.
                fetchServerVersion();
            }
        });
    }

    /**
     * Marks conversations for refresh when the locale differs from the saved one, then stores and
     * applies it. "zh_CN" gives language "zh" and country "CN"; "en" gives "en" with a null
     * country; "a_b_c" uses only "a" and "b".
     */
    private static void applyLocale(String localeStr) {
        if (!localeStr.equals(LocaleUtils.getSavedLocale(getAppContext()))) {
            getInstance().needRefresh = true;
        }

        // split("_") on a non-empty string always yields at least one element, so the branches
        // below cover every input this method receives from its callers.
        String[] args = localeStr.split("_");
        SdkSettings.getInstance().setServerUrl(localeStr);
        if (args.length >= 2) {
            LocalizedStrings.getInstance().setLocale(args[0], args[1]);
            LocaleUtils.wrapWithLocale(getAppContext(), args[0], args[1]);
        } else if (args.length == 1) {
            LocalizedStrings.getInstance().setLocale(args[0], null);
            LocaleUtils.wrapWithLocale(getAppContext(), args[0], null);
        }
    }

    /**
     * Looks up the server version from the current host, caching it in SharedPreferences named
     * after EnvConfigManager under "llc_server_version".
     */
    private static void fetchServerVersion() {
        try {
            SharedPreferences sp = getAppContext().getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);
            String cacheVersion = sp.getString("llc_server_version", "");
            String url = AddressRotator.getInstance().getCurrentHost() + "/server.version";
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            // A non-2xx response falls back to the cached version; any exception, including a
            // network, JSON or null-context failure, is printed and leaves the protocol string
            // unchanged.
            Response response = HttpClientProvider.getInstance().newCall(request).execute();
            if (response.isSuccessful()) {
                byte[] body = response.body().bytes();
                String resultStr = new String(body, "utf-8");
                JSONObject json = new JSONObject(resultStr);
                // optString yields "" when "server_version" is missing, so a reply without the
                // field stores an empty string as the version.
                String version = json.optString("server_version");
                SdkSettings.getInstance().setProtoString(version);
                // The preference is rewritten only when the version changed, compared ignoring
                // case, e.g. cached "V2" and fetched "v2" cause no write.
                if (!cacheVersion.equalsIgnoreCase(version)) {
                    sp.edit().putString("llc_server_version", version).apply();
                }
            } else {
                SdkSettings.getInstance().setProtoString(cacheVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers exactly one connectivity listener, a NetworkCallback on API 21 and above or a
     * CONNECTIVITY_ACTION receiver below that; every event ends in
     * NetworkMonitor.onNetworkChanged.
     */
    public void registerNetworkListener() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (networkCallback == null) {
                    networkCallback = new ConnectivityManager.NetworkCallback() {

                        @Override
                        public void onAvailable(Network network) { // a new network that satisfies the request has been found and connected
                            super.onAvailable(network);
                            Log.d("LilithChat", "network state onAvailable =============== ");
                            NetworkMonitor.onNetworkChanged(getAppContext());
                        }

                        @Override
                        public void onLost(Network network) { // the network has been disconnected
                            super.onLost(network);
                            Log.d("LilithChat", "network state onLost =============== ");
                            NetworkMonitor.onNetworkChanged(getAppContext());
                        }

                        @Override
                        public void onUnavailable() { // a requested network was not found within a timeout
                            super.onUnavailable();
                            Log.d("LilithChat", "network state onUnavailable =============== ");
                            NetworkMonitor.onNetworkChanged(getAppContext());
                        }

                        @Override
                        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                            super.onCapabilitiesChanged(network, networkCapabilities);
                            Log.d("LilithChat", "network state onCapabilitiesChanged ============== ");
                            // The validated check and the transport tests only choose which log
                            // line is written; NetworkMonitor is notified below whatever the
                            // capabilities are.
                            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                Log.d("LilithChat", "network state onCapabilitiesChanged: NET_CAPABILITY_VALIDATED");
                                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                    Log.d("LilithChat", "network state onCapabilitiesChanged: wifi");
                                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                    Log.d("LilithChat", "network state onCapabilitiesChanged: cell");
                                } else {
                                    Log.d("LilithChat", "network state onCapabilitiesChanged: other");
                                }
                            }
                            NetworkMonitor.onNetworkChanged(getAppContext());
                        }

                        @Override
                        public void onBlockedStatusChanged(Network network, boolean blocked) { // access to the network is blocked or unblocked
                            super.onBlockedStatusChanged(network, blocked);
                            Log.d("LilithChat", "network state onBlockedStatusChanged =============== blocked: " + blocked);
                            NetworkMonitor.onNetworkChanged(getAppContext());
                        }
                    };
                    // Matches a network with internet capability on Wi-Fi, cellular, Ethernet or
                    // VPN transport.
                    NetworkRequest.Builder builder = new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

                    NetworkRequest request = builder.build();
                    ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Fails if getAppContext() is null; the catch below then clears both fields so
                    // a later call can try again.
                    cm.registerNetworkCallback(request, networkCallback);
                }
            } else {
                if (connectivityReceiver == null) {
                    connectivityReceiver = new ConnectivityReceiver();
                    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    getAppContext().registerReceiver(connectivityReceiver, filter);
                }
            }
        } catch (Exception e) {
            // Clearing both references after a failure keeps the null checks above from treating a
            // failed registration as done.
            e.printStackTrace();
            connectivityReceiver = null;
            networkCallback = null;
        }
    }

    /**
     * Unregisters whichever listener this API level uses. A field is cleared only after its
     * unregister call returns, so if that call throws, the reference stays set.
     */
    public void unregisterNetworkListener() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (networkCallback != null) {
                    ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    cm.unregisterNetworkCallback(networkCallback);
                    networkCallback = null;
                }
            } else {
                if (connectivityReceiver != null) {
                    getAppContext().unregisterReceiver(connectivityReceiver);
                    connectivityReceiver = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs currentActivity to be non-null, since buildClientBasicInfo reads application info and
     * the package name from it.
     */
    private static void pushBasicInfo() {
        setBasicInfo(buildClientBasicInfo(getInstance().currentActivity));
    }

    /**
     * Collects device and app details for the core; each field is read at call time, so repeated
     * calls pick up values that changed, such as the advertising id or protocol version.
     */
    private static ClientBasicInfo buildClientBasicInfo(Context context) {
        ClientBasicInfo basicInfo = new ClientBasicInfo();
        // A fixed SDK version code sent with every call, unlike the app version read from the
        // package just below.
        basicInfo.setVersionCode(5005006);
        basicInfo.setAppDataRoot(context.getApplicationInfo().dataDir);
        basicInfo.setSdcardRoot(DeviceUtil.getSdcardRoot());
        basicInfo.setModel(Build.MODEL);
        basicInfo.setPackageName(context.getPackageName());
        basicInfo.setAppVersion(DensityUtils.getAppVersion(context));
        basicInfo.setOsVersion(DeviceUtil.getOsVersion());
        basicInfo.setAndroidId(DeviceUtil.getAndroidId(context));
        basicInfo.setOpenId(SdkPrefs.getAppInfo(context));
        basicInfo.setGoogleAid(getGoogleAid());
        basicInfo.setDeviceId(DeviceUtil.getDeviceId(context));
        basicInfo.setMac(DeviceUtil.getMacAddress(context));
        // Comes from SdkSettings, which nativeCallbackPostLogin updates, so info pushed before
        // login carries whatever version was stored earlier.
        basicInfo.setProtoVersion(SdkSettings.getInstance().getProtoVersion());
        basicInfo.setSourceFrom("official");
        return basicInfo;
    }

    /**
     * Changes locale after init. Unlike the init path, the React view is recreated only when a
     * root view exists, and nothing happens when the string matches the stored one.
     */
    public static void nativeCallbackSetLanguage(String localeStr) {
        if (TextUtils.isEmpty(localeStr)) {
            return;
        }
        Log.d("LilithChat", "nativeCallbackInit localeStr = " + localeStr);
        String serverUrl = SdkSettings.getInstance().getServerUrl();
        if (!localeStr.equals(serverUrl)) {
            applyLocale(localeStr);
            refreshConversations();
            if (ReactViewManager.getInstance().getReactRootView() != null) {
                ReactViewManager.getInstance().recreateReactView();
            }
        }
    }

    /**
     * Loads per-user room settings; on failure it retries every two minutes until a call succeeds.
     */
    private static void fetchRoomConfig(final long uid) {
        ApiEndpoints.requestRoomConfig(uid, false, new ResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject, boolean fromCache, int seqId, int errCode, String errMsg) {
                if (errCode == 0 && jsonObject != null) {
                    long roomInterval = jsonObject.optLong("room_interval");
                    // A missing, zero or negative "room_interval" keeps the previous
                    // SessionState.lastUpdate value.
                    if (roomInterval > 0) {
                        SessionState.lastUpdate = roomInterval;
                    }
                    boolean noticeEnable = jsonObject.optBoolean("official_msg_enable");
                    OfficialInformManager.getInstance().setOfficialSwitch(noticeEnable);
                } else {
                    // retry in two minutes
                    ThreadHelper.schedule(2 * 60 * 1000, new Runnable() {
                        @Override
                        public void run() {
                            // The retry reads the user currently in the session rather than the
                            // uid passed in, so after a user switch it fetches for the new user
                            // and stops when nobody is logged in.
                            UserInfo2 userInfo2 = UserSession.getInstance().getUser();
                            if (userInfo2 != null && userInfo2.uid > 0) {
                                fetchRoomConfig(userInfo2.uid);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Runs at most once per locale change, because the flag is cleared before the loop.
     */
    private static void refreshConversations() {
        if (getInstance().needRefresh) {
            getInstance().needRefresh = false;
            List<ConversationMessage> messages = ConversationMessageDb.getVisibleMessages();
            ConversationMessage msg;
            for (int i = 0; i < messages.size(); i++) {
                msg = messages.get(i);
                // Only conversations with message type 1 or 4 are touched: a
                // "/whmp/group.basicInfo" request is sent for the sender id and the stored sender
                // name is cleared to "".
                if (msg.msgType == 4 || msg.msgType == 1) {
                    ApiEndpoints.sendRequestByKey("/whmp/group.basicInfo", new Object[]{Long.valueOf(msg.senderId)});
                    ConversationMessageDb.setSenderName(msg.msgType, msg.senderId, "");
                }
            }
        }
    }

    /**
     * Stops at the first element that getLong cannot convert and returns what was converted so
     * far, e.g. [1, 2, "x", 4] gives [1, 2]; numeric strings such as "3" are converted by
     * org.json.
     */
    private static List<Long> toLongList(JSONArray jsonArr) {
        List<Long> longList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArr.length(); i += 1) {
                longList.add(jsonArr.getLong(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return longList;
    }

    /**
     * Switches the SDK to a new user; uid 0 is ignored, and a call for the uid already in the
     * session returns early, so duplicate calls rebuild nothing.
     */
    private static void nativeCallbackSetUserInfo(final long uid, final String sessionId, final String serverId) {
        if (uid == 0) {
            return;
        }

        UserInfo2 userInfo = UserSession.getInstance().getUser();
        if (userInfo != null && userInfo.uid == uid) {
            return;
        }
        // True when no user was set before; the socket is renewed below only when switching away
        // from an existing user.
        final boolean isNoUserCopy = (userInfo == null || userInfo.uid == 0);

        Logger.debug("setUserInfo(%d, %s, %s)", uid, "***", serverId);

        // The user id is stored before the per-user database, chat storage and official-inform
        // state are initialised, and those are set up before USER_SESSION_INITIALIZED is posted.
        UserSession.getInstance().setUserId(uid);
        DatabaseInitializer.initDatabase(LilithChatInternal.getAppContext(), uid);
        refreshConversations();
        ReactViewManager.getInstance().recreateReactView();
        ChatMessageBroker.reset();
        connectErrorCount = 0;
        ChatStorage.getInstance().init(getAppContext(), uid);

        OfficialInformManager.getInstance().reset();
        OfficialInformManager.getInstance().initOfficialInform(uid);

        UserInfoCache.getInstance().clearCache();

        VerifyServiceManager.getInstance().reset();

        MessageQueue.getInstance().post(Message2.MessageType.USER_SESSION_INITIALIZED);

        // Network requests wait for the server environment, since they need the current host and
        // API endpoints.
        EnvConfigManager.whenLoaded(new Runnable() {
            @Override
            public void run() {
                // Drops cached HTTP responses for the current host so the fetches below cannot
                // return the previous user's data.
                HttpResponseCache.getInstance().remove(AddressRotator.getInstance().getCurrentHost());

                ConversationSync.fetchUserInfo(uid);

                ApiEndpoints.sendRequestByKey(ApiEndpoints.FRIEND_LIST, Long.valueOf(uid));

                ConversationSync.fetchChatList(uid);

                UserBlacklistManager.getInstance().refresh(false);

                ChatMessageBroker.getInstance().notifyUnreadCount();

                // Renews the socket before the new uid, session and server id reach the core, so
                // the reconnect carries the new identity.
                if (!isNoUserCopy) {
                    renewSocket();
                }

                setCurUIDAndSessionIdAndServerId(uid, sessionId, serverId);

                // Passes the ordinal of NetworkMonitor's type directly, without applyNetworkType.
                setNetworkType(NetworkMonitor.getNetworkType(getAppContext()).ordinal());

                fetchRoomConfig(uid);

                //init 上报
                JSONObject object = new JSONObject();
                // Reports an "init" event with the current time through LoggerManager.canReport; a
                // JSON failure only skips the report.
                try {
                    object.put("source", "init");
                    object.put("event_time", TimeAgoUtils.now());
                    LoggerManager.getInstance().canReport(object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Not deferred: it runs at once, using the autoLogin flag set by IM config key 4.
        if (SdkSettings.getInstance().autoLogin) {
            ChatCallbacks.getInstance().init(getInstance().currentActivity);
        }
    }

    /**
     * Opens the chat UI on the main thread with a UI type and a parameter string; other methods
     * here use type 1001 for share content and type 10 for action 21.
     */
    private static void nativeCallbackStartLilithChatUI(final int uiType, final String info) {
        ThreadHelper.postOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = getInstance().currentActivity;
                // With no current Activity, the request is dropped without any reply.
                if (activity == null) {
                    return;
                }

                boolean isStandaloneRN = ConfigHolder.getInstance().getAvatarConfig().isStandalone();

                // The embedded view is bound to an Activity only when none is set; standalone mode
                // leaves it unbound because the chat runs in its own ReactViewActivity.
                if (ReactViewManager.getInstance().getActivity() == null
                        && !isStandaloneRN) {
                    ReactViewManager.getInstance().setActivity(activity);
                }

                Bundle bundle = new Bundle();
                bundle.putInt("nav_to_lilith_chat_ui_type", uiType);
                bundle.putString("nav_to_lilith_chat_ui_param", info);
                // Saved so nativeCallbackCloseLilithChatUI knows whether to restore orientation.
                orientation = OrientationEmitter.getInstance().orientation;

                if (isStandaloneRN) {
                    // The game's activity stays underneath the standalone chat activity.
                    ReactViewManager.getInstance().setBaseActivity(activity);
                    Intent intent = new Intent(activity, ReactViewActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } else {
                    ReactViewManager.getInstance().showReactView(bundle);
                }

            }
        });
    }

    /**
     * 通知对应层结果回调
     *
     * @param data
     */
    private static void nativeCallbackOnActionResult(byte[] data) {
        try {
            String resultStr = new String(data, "utf-8");

            Logger.debug("onActionResult: " + resultStr);

            JSONObject result = new JSONObject(resultStr);

            if (!handleAction(result)) {
                ActionManager.getInstance().dispatchResponse(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Claims only results whose ACTIONID is 201; any other id, or a result without ACTIONID,
     * returns false and goes on to ActionManager.
     */
    private static boolean handleAction(JSONObject result) {
        boolean handled = false;

        if (result.has("ACTIONID")) {
            int actionId = result.optInt("ACTIONID");
            JSONObject data = result.optJSONObject("DATA");

            switch (actionId) {
                // The history is stored even before the React library is loaded; it is posted as a
                // message only when the history exists, the library is loaded and conversion
                // succeeds.
                case 201: {
                    if (data != null) {
                        JSONArray history = data.optJSONArray("im_connect_history");
                        ReactViewManager.getInstance().setImConnectionHistory(history);
                        if (history != null && ReactViewManager.getInstance().isReactSoLoaded) {
                            WritableArray array = null;
                            try {
                                array = ReactJsonConverter.toWritableArray(history);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (array != null) {
                                MessageQueue.getInstance().post(Message2.MessageType.IM_CONNECT_HISTORY, array);
                            }
                        }
                    }
                }
                // Action 201 counts as handled even when DATA is missing, so such a result never
                // reaches ActionManager.
                handled = true;
                break;
                default:
                    break;
            }

            if (handled) {
                Logger.debug("action %d handled", actionId);
            }
        }

        return handled;
    }

    /**
     * 网络层请求错误
     *
     * @param seq       请求的序列号
     * @param errno     错误号
     * @param errstring 错误信息
     */
    private static void nativeCallbackOnActionError(int seq,
                                                    int errno, byte[] errstring) {
        // A null errstring throws at once and is caught below, so nothing is counted, posted or
        // failed for that seq.
        try {
            String es = new String(errstring, "utf-8");
            Logger.debug("onActionError: " + seq + ", " + errno + ", " + es);
            // Codes 2 and 3 are only counted here; they never reach the ActionManager. Codes
            // 300001 to 300003 are status notices, not request failures. Only the remaining codes
            // are reported as failures for the given seq.
            if (errno == 2 || errno == 3) {
                //网络连接问题
                connectErrorCount += 1;
                // Uses == rather than >=, so only the tenth error of a run produces a throttled
                // log entry.
                if (connectErrorCount == 10) {
                    ErrorLogger.logThrottled(es, "llc_log_type_tcp_connect_error");
                }
            } else if (errno == 300001) {
                //网络状态通知连接正常
                if (es.length() > 0) {
                    // An empty message is not appended; the connected notice is still posted.
                    NetworkCheckManager.getInstance().appendLog(es);
                }
                MessageQueue.getInstance().post(Message2.MessageType.NETWORK_STATE_CONNECTED);
            } else if (errno == 300002) {
                if (es.length() > 0) {
                    NetworkCheckManager.getInstance().appendLog(es);
                }
            } else if (errno == 300003) {
                //网络状态通知连接失败
                MessageQueue.getInstance().post(Message2.MessageType.NETWORK_STATE_CONNECT_FAILED);
            } else {
                ActionManager.getInstance().onActionFailed(seq, errno, es);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the UTF-8 JSON payload and dispatches on actionId. Each handled case returns;
     * unknown ids do nothing. The image bytes are never read, and regionId is only logged.
     * Exceptions, including JSONException from required getString calls, are printed, so that
     * action sends no reply.
     */
    private static void nativeCallbackExecuteAction(final int actionId, byte[] data, byte[] image, int regionId) {
        try {
            String jsonStr = new String(data, "utf-8");
            Logger.debug("executeAction: " + actionId + ", " + jsonStr + ", " + regionId);
            final JSONObject jsonObject = new JSONObject(jsonStr);

            switch (actionId) {
                case 1: {
                    // Builds share content of type 9: three required keys, subtitles and image
                    // URLs defaulting to "", then opens UI type 1001 with the JSON text. Missing
                    // required keys skip the action silently.
                    if (jsonObject.has("left_name") && jsonObject.has("right_name") && jsonObject.has("ext_content")) {
                        JSONObject shareContent = new JSONObject();
                        Context context = getAppContext();
                        // The localized "content" line is added only when an application context
                        // exists; the rest of the share is built either way.
                        shareContent.put("contentType", 9);
                        if (context != null) {
                            shareContent.put("content", LocalizedStrings.getString("battle_video_conversation_sub_title"));
                        }
                        JSONObject extContent = new JSONObject();
                        extContent.put("left_name", jsonObject.getString("left_name"));
                        extContent.put("right_name", jsonObject.getString("right_name"));
                        extContent.put("ext_content", jsonObject.getString("ext_content"));
                        extContent.put("left_subtitle", jsonObject.has("left_subtitle") ? jsonObject.getString("left_subtitle") : "");
                        extContent.put("right_subtitle", jsonObject.has("right_subtitle") ? jsonObject.getString("right_subtitle") : "");
                        extContent.put("left_img_url", jsonObject.has("left_img_url") ? jsonObject.getString("left_img_url") : "");
                        extContent.put("right_img_url", jsonObject.has("right_img_url") ? jsonObject.getString("right_img_url") : "");
                        shareContent.put("extContent", extContent);
                        nativeCallbackStartLilithChatUI(1001, shareContent.toString());
                    }
                }
                return;
                case 2: {
                    // Location-style share of type 8; "name" and "icon_url" are required and
                    // "ext_content" defaults to "".
                    if (jsonObject.has("name") && jsonObject.has("icon_url")) {
                        JSONObject shareContent = new JSONObject();
                        Context context = getAppContext();
                        shareContent.put("contentType", 8);
                        if (context != null) {
                            shareContent.put("content", LocalizedStrings.getString("location_message_type"));
                        }
                        String name = jsonObject.getString("name");
                        String iconUrl = jsonObject.getString("icon_url");
                        String ext = jsonObject.has("ext_content") ? jsonObject.getString("ext_content") : "";
                        JSONObject extContent = new JSONObject();
                        extContent.put("name", name);
                        extContent.put("icon_url", iconUrl);
                        // Takes the sharer name from the logged-in user, so this case needs a user
                        // in the session.
                        extContent.put("sharer_name", UserSession.getInstance().getUser().nickname);
                        extContent.put("ext_content", ext);
                        shareContent.put("extContent", extContent);
                        nativeCallbackStartLilithChatUI(1001, shareContent.toString());
                    }
                }
                return;
                case 3: {
                    // Sends a message that mentions all members: the localized mention text, a
                    // newline, then the given content, as message type 1 with the tip stored in
                    // extContent.
                    if (jsonObject.has("content") && jsonObject.has("target_id") && jsonObject.has("chat_type") && jsonObject.has("tip")) {
                        String at_all_content = jsonObject.getString("content");
                        long targetId = jsonObject.getLong("target_id");
                        int chatType = jsonObject.getInt("chat_type");
                        String at_all_tip = jsonObject.getString("tip");
                        ChatKey key = ChatKey.of(chatType, targetId);
                        try {
                            String sendContent = LocalizedStrings.getString("mention_all_members") + "\n" + at_all_content;
                            JSONObject extContent = new JSONObject();
                            extContent.put("chat_mention_all_members", true);
                            extContent.put("chat_mention_all_members_tip", at_all_tip);
                            ChatMessage message = ChatMessage.create(key, UserSession.getInstance().getUser().uid, 1, sendContent, extContent);
                            ConversationMessage item = ConversationMessageDb.getConversationMessage(chatType, targetId);
                            // Without a stored conversation for this target, the message goes out
                            // with an empty sender name and avatar.
                            String senderName = "", senderAvatar = "";
                            if (item != null) {
                                senderName = item.senderName;
                                senderAvatar = item.avatarUrl;
                            }
                            ChatMessageBroker.getInstance().sendMessage(message, senderName, senderAvatar);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return;
                case 4://拍照
                    // The previous uploader is released before being replaced, so only the newest
                    // capture can report a result.
                    if (getInstance().avatarUploader != null) {
                        getInstance().avatarUploader.release();
                    }

                    // The reply carries "avatar_url" on success, otherwise "code" plus a fixed
                    // "error" text that is added only when desc is non-empty; desc itself is never
                    // sent back.
                    getInstance().avatarUploader = new AvatarUploader(getInstance().currentActivity, new AvatarUploader.AvatarUploaderListener() {
                        @Override
                        public void onComplete(String avatarUrl, int errCode, String desc) {
                            try {
                                if (avatarUrl != null) {
                                    JSONObject json = new JSONObject();
                                    json.put("avatar_url", avatarUrl);
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, json);
                                } else {
                                    JSONObject json = new JSONObject();
                                    json.put("code", errCode);
                                    if (desc != null && desc.length() > 0) {
                                        json.put("error", "upload failed");
                                    }
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, json);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Case 4 starts camera capture; case 5 below is the same except that it picks
                    // from the album.
                    getInstance().avatarUploader.startCameraCapture();
                    return;
                case 5:
                    if (getInstance().avatarUploader != null) {
                        getInstance().avatarUploader.release();
                    }

                    getInstance().avatarUploader = new AvatarUploader(getInstance().currentActivity, new AvatarUploader.AvatarUploaderListener() {
                        @Override
                        public void onComplete(String avatarUrl, int errCode, String desc) {
                            try {
                                if (avatarUrl != null) {
                                    JSONObject json = new JSONObject();
                                    json.put("avatar_url", avatarUrl);
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, json);
                                } else {
                                    JSONObject json = new JSONObject();
                                    json.put("code", errCode);
                                    if (desc != null && desc.length() > 0) {
                                        json.put("error", "upload failed");
                                    }
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, json);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    getInstance().avatarUploader.pickAlbumImage();
                    return;
                case 6: {
                    // Needs a logged-in user with a positive uid; otherwise the action returns
                    // without any reply.
                    UserInfo2 user = UserSession.getInstance().getUser();
                    if (user == null || user.uid <= 0) {
                        return;
                    }
                    JSONObject req = new JSONObject();
                    // optLong yields 0 when "black_uid" is missing, and 0 is then sent to the
                    // server as the target.
                    final long targetId = jsonObject.optLong("black_uid");
                    final JSONObject finalJsonObject2 = jsonObject;
                    try {
                        req.put("uid", user.uid);
                        req.put("black_uid", targetId);
                        // The blacklist change is asynchronous; the reply is {"success":true}, or
                        // {"success":false,"error":code}, sent from the API callback.
                        ApiClient.requestAsync("/whmp/blacklist.add", req.toString(), new ApiCallback() {
                            @Override
                            public void onResponse(JSONObject response, int errCode, String errMsg) {
                                JSONObject resp = new JSONObject();
                                if (errCode == 0) {
                                    // On success, the local blacklist is refreshed with force and
                                    // the blacklist-status request is sent again for this user and
                                    // target, so later reads see the change.
                                    UserBlacklistManager.getInstance().refresh(true);
                                    ApiEndpoints.sendRequestByKey(ApiEndpoints.BLACKLIST_IS_ADDED, Long.valueOf(UserSession.getInstance().getUser().uid), Long.valueOf(targetId));
                                    try {
                                        resp.put("success", true);
                                        NativeNotifier.notifyActionResult(actionId, finalJsonObject2, resp);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        resp.put("success", false);
                                        resp.put("error", errCode);
                                        NativeNotifier.notifyActionResult(actionId, finalJsonObject2, resp);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return;
                case 7: {
                    UserInfo2 user = UserSession.getInstance().getUser();
                    if (user == null || user.uid <= 0) {
                        return;
                    }
                    JSONObject req = new JSONObject();
                    final long targetId = jsonObject.optLong("black_uid");
                    final JSONObject finalJsonObject3 = jsonObject;
                    try {
                        req.put("uid", user.uid);
                        req.put("black_uid", targetId);
                        // Mirror of case 6 that removes the user from the blacklist, with the same
                        // refresh and reply shape.
                        ApiClient.requestAsync("/whmp/blacklist.remove", req.toString(), new ApiCallback() {
                            @Override
                            public void onResponse(JSONObject response, int errCode, String errMsg) {
                                JSONObject resp = new JSONObject();
                                if (errCode == 0) {
                                    UserBlacklistManager.getInstance().refresh(true);
                                    ApiEndpoints.sendRequestByKey(ApiEndpoints.BLACKLIST_IS_ADDED, Long.valueOf(UserSession.getInstance().getUser().uid), Long.valueOf(targetId));
                                    try {
                                        resp.put("success", true);
                                        NativeNotifier.notifyActionResult(actionId, finalJsonObject3, resp);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        resp.put("success", false);
                                        resp.put("error", errCode);
                                        NativeNotifier.notifyActionResult(actionId, finalJsonObject3, resp);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return;
                case 8: {
                    final UserInfo2 user = UserSession.getInstance().getUser();
                    if (user == null || user.uid <= 0) {
                        return;
                    }
                    // "force" defaults to false, letting UserBlacklistManager serve cached
                    // contacts.
                    boolean isForce = jsonObject.optBoolean("force", false);
                    final JSONObject finalJsonObject4 = jsonObject;
                    UserBlacklistManager.getInstance().fetchContacts(isForce, new ResponseCallback<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response, boolean immediately, int seqId, int errCode, String errMsg) {
                            try {
                                JSONArray jsonArray = new JSONArray();
                                // The reply is built from UserBlacklistManager's list rather than
                                // from the response argument; null users or null JSON are skipped,
                                // and an empty list gives "black_list": [].
                                List<SimpleUserInfo> users = UserBlacklistManager.getInstance().getContacts();
                                if (users != null && !users.isEmpty()) {
                                    for (SimpleUserInfo u : users) {
                                        if (u != null) {
                                            JSONObject json = u.toJson();
                                            if (json != null) {
                                                jsonArray.put(json);
                                            }
                                        }
                                    }
                                }
                                JSONObject resp = new JSONObject();
                                resp.put("black_list", jsonArray);
                                NativeNotifier.notifyActionResult(actionId, finalJsonObject4, resp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                return;
                case 9: {
                    if (getInstance().imageUploader != null) {
                        getInstance().imageUploader.destroy();
                    }
                    // "max_image_side" defaults to 0 and is passed to CustomImageUploader as
                    // given.
                    final int maxEdge = jsonObject.optInt("max_image_side", 0);
                    getInstance().imageUploader = new CustomImageUploader(getInstance().currentActivity, maxEdge, new CustomImageUploader.CustomImageUploaderListener() {
                        @Override
                        public void onComplete(String imageUrl, boolean cancel, boolean terrorPorn) {
                            try {
                                if (imageUrl != null) {
                                    JSONObject json = new JSONObject();
                                    json.put("image_url", imageUrl);
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, json);
                                } else if (cancel) {
                                    JSONObject json = new JSONObject();
                                    json.put("error_code", 1);
                                    json.put("error_msg", "cancelled");
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, json);
                                } else if (terrorPorn) {
                                    JSONObject json = new JSONObject();
                                    json.put("error_code", 2);
                                    json.put("error_msg", "pornographic or terrorism");
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, json);
                                } else {
                                    JSONObject json = new JSONObject();
                                    json.put("error_code", 3);
                                    json.put("error_msg", "upload failed");
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, json);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    getInstance().imageUploader.takePhoto();
                }
                return;
                case 10: {
                    if (getInstance().imageUploader != null) {
                        getInstance().imageUploader.destroy();
                    }

                    // Same as case 9 except that the image comes from the album instead of the
                    // camera.
                    final int maxEdge = jsonObject.optInt("max_image_side", 0);
                    getInstance().imageUploader = new CustomImageUploader(getInstance().currentActivity, maxEdge, new CustomImageUploader.CustomImageUploaderListener() {
                        @Override
                        public void onComplete(String imageUrl, boolean cancel, boolean terrorPorn) {
                            try {
                                if (imageUrl != null) {
                                    JSONObject json = new JSONObject();
                                    json.put("image_url", imageUrl);
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, json);
                                } else if (cancel) {
                                    JSONObject json = new JSONObject();
                                    json.put("error_code", 1);
                                    json.put("error_msg", "cancelled");
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, json);
                                } else if (terrorPorn) {
                                    JSONObject json = new JSONObject();
                                    json.put("error_code", 2);
                                    json.put("error_msg", "pornographic or terrorism");
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, json);
                                } else {
                                    JSONObject json = new JSONObject();
                                    json.put("error_code", 3);
                                    json.put("error_msg", "upload failed");
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, json);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    getInstance().imageUploader.pickFromAlbum();
                }
                return;
                case 11: {
                    // optString yields "" for a missing "room_id", which is passed on as is.
                    String roomId = jsonObject.optString("room_id");
                    ChatCallbacks.getInstance().onData(roomId, null);
                }
                return;
                case 12: {
                    ChatCallbacks.getInstance().reset();
                }
                return;
                case 13: {
                    // Without "enable" nothing happens; with "uid" the flag applies to that user
                    // only, otherwise to all.
                    if (jsonObject.has("enable")) {
                        boolean enable = jsonObject.getBoolean("enable");
                        if (jsonObject.has("uid")) {
                            ChatCallbacks.getInstance().setEnabledFor(enable, jsonObject.getString("uid"));
                        } else {
                            ChatCallbacks.getInstance().setEnabled(enable);
                        }
                    }
                }
                return;
                case 14: {
                    if (jsonObject.has("enable")) {
                        boolean enable = jsonObject.getBoolean("enable");
                        if (jsonObject.has("uid")) {
                            ChatCallbacks.getInstance().setFlagFor(enable, jsonObject.getString("uid"));
                        } else {
                            ChatCallbacks.getInstance().setFlag(enable);
                        }
                    }
                }
                return;
                case 15: {
                    ChatCallbacks.getInstance().start();
                }
                return;
                // Cases 15 and 34 both call start(), and cases 16 and 33 both call stop().
                case 16: {
                    ChatCallbacks.getInstance().stop();
                }
                return;
                case 17: {
                    try {
                        // A missing "is_show" throws into the empty catch, so the action is
                        // skipped without any reply.
                        boolean isShowed = jsonObject.getBoolean("is_show");
                        UserInfo2 user = UserSession.getInstance().getUser();
                        // Mutates the shared session user object in place before posting it to
                        // listeners.
                        user.showGiftRedPoint = isShowed;
                        MessageQueue.getInstance().post(Message2.MessageType.UPDATE_USER_INFO, user);
                    } catch (JSONException e) {
                        // ignored
                    }
                }
                return;
                case 18: {
                    try {
                        long id = jsonObject.getLong("share_message_id");
                        int type = jsonObject.getInt("share_message_type");
                        int isRead = jsonObject.getBoolean("is_read") ? 1 : 0;
                        // is_read true gives isRead 1 and state 1280; false gives 0 and 1024.
                        int state = isRead != 0 ? 1280 : 1024;
                        ShareMessageStore.updateShareState(id, type, isRead);
                        WritableMap map = ReactMapFactory.createMap();
                        // The state-change event is posted only when ReactMapFactory can create a
                        // map, while the count-changed event is always posted.
                        if (map != null) {
                            map.putDouble("shareId", id);
                            map.putInt("type", type);
                            map.putInt("state", state);
                            MessageQueue.getInstance().post(Message2.MessageType.CHAT_MSG_STATE_CHANGED, map);
                        }
                        MessageQueue.getInstance().post(Message2.MessageType.SHARE_MSG_COUNT_CHANGED, (Object) null);
                    } catch (JSONException e) {
                        // ignored
                    }
                }
                return;
                case 19: {
                    final JSONObject reqData2 = new JSONObject();
                    // Replies are err_code -1 when "target_id" is missing, -2 for a recent
                    // duplicate, otherwise the server's code and message.
                    if (!jsonObject.has("target_id")) {
                        reqData2.put("err_code", -1);
                        reqData2.put("err_msg", "param invalid");
                        NativeNotifier.notifyActionResult(actionId, jsonObject, reqData2);
                        return;
                    }
                    final long target_id = jsonObject.optLong("target_id");
                    NewFriendReqToOthers others = NewFriendReqToOthersDao.getRequestToOthers(target_id);
                    // a request sent within the last three days is not sent again
                    if (others != null && (System.currentTimeMillis() - others.timestamp <= 259200000L)) {
                        reqData2.put("err_code", -2);
                        reqData2.put("err_msg", "friend request already sent");
                        NativeNotifier.notifyActionResult(actionId, jsonObject, reqData2);
                        return;
                    }
                    JSONObject reqData = new JSONObject();
                    reqData.put("uid", UserSession.getInstance().getUser().uid);
                    reqData.put("target_uid", jsonObject.opt("target_id"));
                    // The request source is sent as 1 under the key exactly as written here.
                    reqData.put("request_rource", 1);
                    ApiClient.requestAsync("/whmp/friend.sendRequest", reqData.toString(), new ApiCallback() {
                        @Override
                        public void onResponse(final JSONObject response, final int errCode, final String errMsg) {
                            try {
                                if (errCode == 0) {
                                    // The send time and the server's request id are saved off-thread
                                    // only after a successful send. That saved record drives the
                                    // three-day check above, status 2 in case 30 and the cancel.
                                    ThreadHelper.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            NewFriendReqToOthers req = new NewFriendReqToOthers();
                                            req.timestamp = System.currentTimeMillis();
                                            req.uid = target_id;
                                            req.requestId = response.optLong("request_id");
                                            NewFriendReqToOthersDao.saveRequestToOthers(req);
                                        }
                                    });
                                }
                                // The reply goes out without waiting for the background save, so a
                                // check made right after it may not yet see the new record.
                                reqData2.put("err_code", errCode);
                                reqData2.put("err_msg", errMsg);
                                NativeNotifier.notifyActionResult(actionId, jsonObject, reqData2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                return;
                case 20: {
                    final JSONObject reqData = new JSONObject();
                    // Without "target_id" the reply is {"is_friend": false} immediately, without a
                    // request.
                    if (!jsonObject.has("target_id")) {
                        reqData.put("is_friend", false);
                        NativeNotifier.notifyActionResult(actionId, jsonObject, reqData);
                        return;
                    }
                    final long target_id = jsonObject.optLong("target_id");
                    // When the friend list response is null, no reply is sent for this action.
                    ApiEndpoints.requestFriendList(UserSession.getInstance().getUser().uid, false, false, new ResponseCallback<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response, boolean fromCache, int seqId, int errCode, String errMsg) {
                            if (response != null) {
                                try {
                                    JSONArray array = response.optJSONArray("list");
                                    boolean is_friend = false;
                                    if (array != null && array.length() > 0) {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject item = array.optJSONObject(i);
                                            if (item != null) {
                                                // Entries without "uid" read as -1, and the scan
                                                // stops at the first matching uid.
                                                long uid = item.optLong("uid", -1);
                                                if (target_id == uid) {
                                                    is_friend = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    reqData.put("is_friend", is_friend);
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, reqData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                return;
                case 21:
                    // Passes the raw JSON text unchanged as the UI parameter, with UI type 10.
                    nativeCallbackStartLilithChatUI(10, jsonStr);
                    return;
                case 22: {
                    // Both "enable" and "uid" are required; otherwise the action is ignored.
                    if (jsonObject.has("enable") && jsonObject.has("uid")) {
                        boolean enable = jsonObject.getBoolean("enable");
                        ChatCallbacks.getInstance().setCountFor(enable, jsonObject.getString("uid"));
                    }
                }
                return;
                case 23: {
                    if (jsonObject.has("team_id")) {
                        int teamId = jsonObject.getInt("team_id");
                        ChatCallbacks.getInstance().setState(teamId);
                    }
                }
                return;
                case 24: {
                    if (jsonObject.has("range_mode")) {
                        int mode = jsonObject.getInt("range_mode");
                        ChatCallbacks.getInstance().setLevel(mode);
                    }
                }
                return;
                case 25: {
                    if (jsonObject.has("range")) {
                        int range = jsonObject.getInt("range");
                        ChatCallbacks.getInstance().setCount(range);
                    }
                }
                return;
                case 26: {
                    if (jsonObject.has("position")) {
                        // Each element must be an integer; one bad element throws and is caught by
                        // the outer handler, so onIds is not called at all.
                        JSONArray array = jsonObject.getJSONArray("position");
                        int[] data3 = new int[array.length()];
                        for (int i = 0; i < array.length(); i += 1) {
                            data3[i] = array.getInt(i);
                        }

                        ChatCallbacks.getInstance().onIds(data3);
                    }
                }
                return;
                case 27: {
                    // Cases 27 to 29 read a single state from ChatCallbacks and reply with it
                    // under the key shown.
                    boolean isRoomEntered = ChatCallbacks.getInstance().isEnabled();
                    final JSONObject reqData4 = new JSONObject();
                    reqData4.put("is_room_entered", isRoomEntered);
                    NativeNotifier.notifyActionResult(actionId, jsonObject, reqData4);
                }
                return;
                case 28: {
                    boolean isReady = ChatCallbacks.getInstance().isReady();
                    final JSONObject reqData5 = new JSONObject();
                    reqData5.put("is_mic_enable", isReady);
                    NativeNotifier.notifyActionResult(actionId, jsonObject, reqData5);
                }
                return;
                case 29: {
                    boolean isOpen = ChatCallbacks.getInstance().isOpen();
                    final JSONObject reqData6 = new JSONObject();
                    reqData6.put("is_speaker_enable", isOpen);
                    NativeNotifier.notifyActionResult(actionId, jsonObject, reqData6);
                }
                return;
                case 30: {
                    final JSONObject reqData1 = new JSONObject();
                    // Replies with friendship_status 0 when no target is given; otherwise 1 for a
                    // friend, 2 for a non-friend with a saved outgoing request, and 0 for neither.
                    if (!jsonObject.has("target_id")) {
                        reqData1.put("friendship_status", 0);
                        NativeNotifier.notifyActionResult(actionId, jsonObject, reqData1);
                        return;
                    }
                    final long target_id = jsonObject.optLong("target_id");
                    ApiEndpoints.requestFriendList(UserSession.getInstance().getUser().uid, false, false, new ResponseCallback<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response, boolean fromCache, int seqId, int errCode, String errMsg) {
                            if (response != null) {
                                JSONArray array = response.optJSONArray("list");
                                int friendStatus = 0;
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject item = array.optJSONObject(i);
                                        if (item != null) {
                                            long uid = item.optLong("uid", -1);
                                            if (target_id == uid) {
                                                friendStatus = 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Unlike case 19, any saved outgoing request counts here whatever
                                // its age, and the database read and reply run on a background
                                // thread.
                                if (friendStatus == 0) {
                                    ThreadHelper.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            NewFriendReqToOthers others = NewFriendReqToOthersDao.getRequestToOthers(target_id);
                                            try {
                                                if (others != null) {
                                                    reqData1.put("friendship_status", 2);
                                                } else {
                                                    reqData1.put("friendship_status", 0);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            NativeNotifier.notifyActionResult(actionId, jsonObject, reqData1);
                                        }
                                    });
                                } else {
                                    try {
                                        reqData1.put("friendship_status", friendStatus);
                                    } catch (JSONException e) {
                                        // ignored
                                    }
                                    NativeNotifier.notifyActionResult(actionId, jsonObject, reqData1);
                                }
                            }
                        }
                    });
                }
                return;
                case 31: {
                    try {
                        boolean enable = jsonObject.getBoolean("enable");
                        JSONArray jsonArray = jsonObject.getJSONArray("target_ids");
                        // Duplicate ids collapse into the set; a JSON error at any point skips the
                        // update with no reply.
                        HashSet<Long> set = new HashSet<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            set.add(jsonArray.getLong(i));
                        }
                        // The conversation list refresh is posted only when updateUids returns
                        // true.
                        if (SdkSettings.getInstance().updateUids(set, enable)) {
                            MessageQueue.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, (Object) null);
                        }
                    } catch (JSONException e) {
                        // ignored
                    }
                }
                return;
                case 32: {
                    try {
                        int send_type = jsonObject.getInt("audio_send_type");
                        int accept_type = jsonObject.getInt("audio_recv_type");
                        // The two types are required; each id list stays null when absent and is
                        // truncated at its first bad element by toLongList.
                        List<Long> send_list = null, accept_list = null;
                        if (jsonObject.has("audio_open_ids_for_send")) {
                            send_list = toLongList(jsonObject.getJSONArray("audio_open_ids_for_send"));
                        }

                        if (jsonObject.has("audio_open_ids_for_recv")) {
                            accept_list = toLongList(jsonObject.getJSONArray("audio_open_ids_for_recv"));
                        }

                        ChatCallbacks.getInstance().syncRange(send_type, send_list, accept_type, accept_list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return;
                case 33: {
                    ChatCallbacks.getInstance().stop();
                }
                return;
                case 34: {
                    ChatCallbacks.getInstance().start();
                }
                return;
                case 35: {
                    String roomId = jsonObject.optString("room_id");
                    ChatCallbacks.getInstance().onText(roomId);
                }
                return;
                case 36: {
                    // Avatar menu data is forwarded only while the React root view is visible;
                    // otherwise it is dropped.
                    if (ReactViewManager.getInstance().isRootViewVisible()) {
                        MessageQueue.getInstance().post(Message2.MessageType.RECEIVE_AVATAR_MENU_DATA, ReactJsonConverter.toWritableMap(jsonObject));
                    }
                }
                return;
                case 37: {
                    // Cases 37 to 40 delegate to the friend request helpers below, which send
                    // their own replies.
                    pushFriendRequestList();
                }
                return;
                case 38: {
                    acceptFriendRequest(jsonObject);
                }
                return;
                case 39: {
                    rejectFriendRequest(jsonObject);
                }
                return;
                case 40: {
                    cancelFriendRequest(jsonObject);
                }
                return;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores orientation only when the UI was opened in landscape, then hides the view; any
     * exception is printed.
     */
    private static void nativeCallbackCloseLilithChatUI() {
        try {
            if ("landscape".equals(orientation)) {
                ReactViewManager.getInstance().restoreOrientation();
            }
            ReactViewManager.getInstance().hideReactView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the UTF-8 bytes and hands the JSON text to CommandCache.
     */
    public static void nativeCallbackAddChatSelectCommand(byte[] data) {
        try {
            String command = new String(data, "utf-8");
            CommandCache.getInstance().addCommandFromJson(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Levels 2 to 6 follow android.util.Log priorities (verbose, debug, info, warn, error); any
     * other level is dropped, and tag and message are joined without a separator.
     */
    public static void nativeCallbackLog(int level, byte[] tag, byte[] msg) {
        try {
            String tagStr = new String(tag, "utf-8");
            String msgStr = new String(msg, "utf-8");
            if (level == 2) {
                Logger.verbose(tagStr + msgStr);
            } else if (level == 3) {
                Logger.debug(tagStr + msgStr);
            } else if (level == 4) {
                Logger.info(tagStr + msgStr);
            } else if (level == 5) {
                Logger.warn(tagStr + msgStr);
            } else if (level == 6) {
                Logger.error(tagStr + msgStr);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds incoming friend requests enriched with cached user info; returns an empty array when
     * no React array can be created.
     */
    private static JSONArray buildNewFriendRequests() {
        JSONArray array = new JSONArray();

        List<NewFriendReq> requests = NewFriendReqDao.getAllRequests();
        WritableArray uids = ReactMapFactory.createArray();
        if (uids == null) {
            return array;
        }
        for (NewFriendReq req : requests) {
            uids.pushDouble(req.uid);
        }
        // One batched lookup for all uids, which are carried as doubles because the React array
        // holds numbers.
        WritableArray userInfos = UserInfoCache.getInstance().getUserInfoMaps(uids);
        for (NewFriendReq req : requests) {
            JSONObject json = req.toJson();
            for (int i = 0; i < userInfos.size(); i += 1) {
                ReadableMap map = userInfos.getMap(i);
                if (map != null) {
                    if (!map.hasKey("userId")) {
                        continue;
                    }
                    // Matching compares the double userId with the long uid, so the first map
                    // whose value equals it is used and the inner loop stops there.
                    if (map.getDouble("userId") == req.uid) {
                        try {
                            String name = null;
                            if (map.hasKey("nickname")) {
                                name = map.getString("nickname");
                                // An empty cached nickname or avatar falls back to the value saved
                                // in the request record.
                                if (TextUtils.isEmpty(name)) {
                                    name = req.nickname;
                                }
                                json.put("nickname", name);
                            }
                            if (map.hasKey("avatar_url")) {
                                name = map.getString("avatar_url");
                                if (TextUtils.isEmpty(name)) {
                                    name = req.avatarUrl;
                                }
                                json.put("avatar_url", name);
                            }
                            if (map.hasKey("avatar_frame_url")) {
                                json.put("avatar_frame_url", map.getString("avatar_frame_url"));
                            }
                            if (map.hasKey("badge_url")) {
                                json.put("badge_url", map.getString("badge_url"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
            array.put(json);
        }

        return array;
    }

    /**
     * Same merge as buildNewFriendRequests but for outgoing requests, and without a fallback: an
     * empty cached nickname or avatar is copied as is.
     */
    private static JSONArray buildFriendRequestsToOthers() {
        JSONArray array = new JSONArray();
        List<NewFriendReqToOthers> requests = NewFriendReqToOthersDao.getAllRequestsToOthers();
        WritableArray uids = ReactMapFactory.createArray();
        if (uids == null) {
            return array;
        }
        for (NewFriendReqToOthers req : requests) {
            uids.pushDouble(req.uid);
        }
        WritableArray userInfos = UserInfoCache.getInstance().getUserInfoMaps(uids);
        for (NewFriendReqToOthers req : requests) {
            JSONObject json = req.toJson();
            for (int i = 0; i < userInfos.size(); i += 1) {
                ReadableMap map = userInfos.getMap(i);
                if (map != null) {
                    if (!map.hasKey("userId")) {
                        continue;
                    }
                    if (map.getDouble("userId") == req.uid) {
                        try {
                            if (map.hasKey("nickname")) {
                                json.put("nickname", map.getString("nickname"));
                            }
                            if (map.hasKey("avatar_url")) {
                                json.put("avatar_url", map.getString("avatar_url"));
                            }
                            if (map.hasKey("avatar_frame_url")) {
                                json.put("avatar_frame_url", map.getString("avatar_frame_url"));
                            }
                            if (map.hasKey("badge_url")) {
                                json.put("badge_url", map.getString("badge_url"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
            array.put(json);
        }

        return array;
    }

    private static void pushFriendRequestList() {
        JSONArray requestsNew = buildNewFriendRequests();
        JSONArray requestsToOthers = buildFriendRequestsToOthers();
        // Sends both lists with the unread count of NEW_FRIEND_REQUEST stored under id 0.
        NativeNotifier.notifyFriendRequestList(requestsNew, requestsToOthers,
                UnreadCountDao.getUnreadCount(UnreadCount.UnreadCountType.NEW_FRIEND_REQUEST, 0L));
    }

    /**
     * Accepts a stored incoming request; "uid" and "target_id" are required, and the stored record
     * supplies the server's request id.
     */
    private static void acceptFriendRequest(final JSONObject request) {
        if (request != null && request.has("uid") && request.has("target_id")) {
            final long targetId = request.optLong("target_id");
            final long uid = request.optLong("uid");
            NewFriendReq req = NewFriendReqDao.getRequest(targetId);
            if (req == null) {
                NativeNotifier.notifyAcceptResult(request, -1, String.format("can't find record for : %s", request.toString()));
                return;
            }
            try {
                // Writes "request_id" into the caller's object, so the same object, now carrying
                // it, is sent to the server and returned in the notification.
                request.put("request_id", req.requestId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.requestAsync("/whmp/friend.acceptRequest", request.toString(), new ApiCallback() {
                @Override
                public void onResponse(JSONObject response, int errCode, String errMsg) {
                    // Success refreshes the friend list, deletes the incoming record, zeroes the
                    // unread count for that sender and deletes any outgoing request to the same
                    // user.
                    if (errCode == 0) {
                        ApiEndpoints.sendRequestByKey("/whmp/friend.list", new Object[]{Long.valueOf(uid)});//接受新的好友就拉一下好友列表
                        NewFriendReqDao.deleteRequest(targetId);//将消息从请求列表移除
                        UnreadCountDao.saveUnreadCount(UnreadCount.UnreadCountType.NEW_FRIEND_REQUEST, targetId, 0);
                        NewFriendReqToOthersDao.deleteRequestToOthers(targetId);
                    }
                    NativeNotifier.notifyAcceptResult(request, errCode, errMsg);
                }
            });
        } else {
            // A null request is reported with an empty message; one missing keys gets its JSON
            // text in the message.
            NativeNotifier.notifyAcceptResult(request, -1, request == null ? "" : String.format("invalid params of : %s", request.toString()));
        }
    }

    /**
     * Same steps as accepting, but success neither refreshes the friend list nor touches outgoing
     * requests.
     */
    private static void rejectFriendRequest(final JSONObject request) {
        if (request != null && request.has("uid") && request.has("target_id")) {
            final long targetId = request.optLong("target_id");
            NewFriendReq req = NewFriendReqDao.getRequest(targetId);
            if (req == null) {
                NativeNotifier.notifyRejectResult(request, -1, String.format("can't find record for : %s", request.toString()));
                return;
            }
            try {
                request.put("request_id", req.requestId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.requestAsync("/whmp/friend.rejectRequest", request.toString(), new ApiCallback() {
                @Override
                public void onResponse(JSONObject response, int errCode, String errMsg) {
                    if (errCode == 0) {
                        NewFriendReqDao.deleteRequest(targetId);//将消息从请求列表移除
                        UnreadCountDao.saveUnreadCount(UnreadCount.UnreadCountType.NEW_FRIEND_REQUEST, targetId, 0);
                    }
                    NativeNotifier.notifyRejectResult(request, errCode, errMsg);
                }
            });
        } else {
            NativeNotifier.notifyRejectResult(request, -1, request == null ? "" : String.format("invalid params of : %s", request.toString()));
        }
    }

    /**
     * Cancels an outgoing request using the record saved by action 19; deleting it on success lets
     * action 19 send again and makes action 30 report 0.
     */
    private static void cancelFriendRequest(final JSONObject request) {
        if (request != null && request.has("uid") && request.has("target_id")) {
            final long targetId = request.optLong("target_id");
            NewFriendReqToOthers req = NewFriendReqToOthersDao.getRequestToOthers(targetId);
            if (req == null) {
                NativeNotifier.notifyCancelResult(request, -1, String.format("can't find record for : %s", request.toString()));
                return;
            }
            try {
                request.put("request_id", req.requestId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.requestAsync("/whmp/friend.cancelRequest", request.toString(), new ApiCallback() {
                @Override
                public void onResponse(JSONObject response, int errCode, String errMsg) {
                    if (errCode == 0) {
                        NewFriendReqToOthersDao.deleteRequestToOthers(targetId);
                    }
                    NativeNotifier.notifyCancelResult(request, errCode, errMsg);
                }
            });
        } else {
            NativeNotifier.notifyCancelResult(request, -1, request == null ? "" : String.format("invalid params of : %s", request.toString()));
        }
    }

    /**
     * Returns an empty object for null input or when any of title, content, title_bg_color or
     * content_img_url is missing.
     */
    private static JSONObject buildShareContent(final JSONObject blizzActionPb) {
        JSONObject data = new JSONObject();

        if (blizzActionPb == null) {
            return data;
        }

        try {
            if (blizzActionPb.has("title") && blizzActionPb.has("content")
                    && blizzActionPb.has("title_bg_color") && blizzActionPb.has("content_img_url")) {
                String title = blizzActionPb.getString("title");
                String content = blizzActionPb.getString("content");
                String titleBgColor = blizzActionPb.getString("title_bg_color");
                String contentImgUrl = blizzActionPb.getString("content_img_url");
                // optString yields "" when the key is missing, and putOpt stores "" because it
                // skips only null values.
                String contentImgReadUrl = blizzActionPb.optString("content_read_img_url");
                JSONObject languageList = blizzActionPb.optJSONObject("language_list");
                String extContent = blizzActionPb.optString("ext_content", "");
                data.put("title", title);
                data.put("content", content);
                data.put("content_img_url", contentImgUrl);
                data.put("title_bg_color", titleBgColor);
                // putOpt leaves "language_list" out when the input has none.
                data.putOpt("language_list", languageList);
                data.put("ext_content", extContent);
                data.putOpt("content_read_img_url", contentImgReadUrl);
                // The share id and type are copied only when both keys are present, and are
                // renamed to the chat_ext_share_* keys.
                if (blizzActionPb.has("share_message_id") && blizzActionPb.has("share_message_type")) {
                    long id = blizzActionPb.optLong("share_message_id");
                    int type = blizzActionPb.optInt("share_message_type");
                    data.putOpt("chat_ext_share_id", id);
                    data.putOpt("chat_ext_share_type", type);
                }
                if (blizzActionPb.has("is_show_translation_button")) {
                    data.putOpt("is_show_translation_button", blizzActionPb.optBoolean("is_show_translation_button"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private static void sendSystemMessage(final ChatKey key, final int msgType, JSONObject extContent) {
        // The text content is the title in brackets, e.g. title "Event" gives "[Event]"; an empty
        // object gives "[]".
        ChatMessage message = ChatMessage.create(key, UserSession.getInstance().getUser().uid, msgType, String.format("[%s]", extContent.optString("title", "")), extContent);
        ConversationMessage conversationMessage = ConversationMessageDb.getConversationMessage(key.chatType, key.targetId);
        // A missing conversation or an empty name or avatar sends the message at once with the
        // target id as its name and an empty avatar, then fetches real values only to update the
        // conversation record.
        if (conversationMessage == null
                || conversationMessage.senderName == null
                || conversationMessage.avatarUrl == null
                || conversationMessage.senderName.length() <= 0
                || conversationMessage.avatarUrl.length() <= 0) {
            // no usable local conversation yet: send with a placeholder name and fetch the real one
            ChatMessageBroker.getInstance().sendMessage(message, String.format(Locale.getDefault(), "%d", key.targetId), "");
            // Chat type 2 reads a user profile, types 1 and 4 read group info, type 5 builds a
            // composite avatar from member uids; any other type fetches nothing.
            if (key.chatType == 2) {
                ApiEndpoints.requestUserProfile(key.targetId, true, true, new ResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response, boolean fromCache, int seqId, int errCode, String errMsg) {
                        if (errCode == 0 && response != null) {
                            ThreadHelper.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String name = response.optString("nickname");
                                    String url = response.optString("avatar_url");
                                    ConversationMessageDb.setSenderAndAvatar(key.chatType, key.targetId, name, url);
                                }
                            });
                        }
                    }
                });
            } else if (key.chatType == 4 || key.chatType == 1) {
                ApiEndpoints.requestGroupInfo(key.targetId, true, new ResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response, boolean fromCache, int seqId, int errCode, String errMsg) {
                        if (errCode == 0 && response != null) {
                            ThreadHelper.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String name = response.optString("group_name");
                                    String url = response.optString("group_avatar_url");
                                    ConversationMessageDb.setSenderAndAvatar(key.chatType, key.targetId, name, url);
                                }
                            });
                        }
                    }
                });
            } else if (key.chatType == 5) {
                ApiEndpoints.requestGroupMembers(key.targetId, true, new ResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response, boolean fromCache, int seqId, int errCode, String errMsg) {
                        if (errCode == 0 && response != null) {
                            ThreadHelper.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String groupName = response.optString("name");
                                    JSONArray members = response.optJSONArray("members");
                                    List<Long> uids = new ArrayList<>();
                                    for (int i = 0; i < members.length(); i += 1) {
                                        JSONObject user = members.optJSONObject(i);
                                        if (user != null) {
                                            long uid = user.optLong("uid");
                                            uids.add(uid);
                                        }
                                    }
                                    // AvatarUrls combines the member uids into one avatar string;
                                    // members that are not objects are left out.
                                    String avatarUrls = AvatarUrls.buildAvatarUrls(uids);
                                    ConversationMessageDb.setSenderAndAvatar(key.chatType, key.targetId, groupName, avatarUrls);
                                }
                            });
                        }
                    }
                });
            }
        } else {
            ChatMessageBroker.getInstance().sendMessage(message, conversationMessage.senderName, conversationMessage.avatarUrl);
        }
    }

    /**
     * Share type 1 (the default) opens the chat UI so a target can be picked; type 2 sends
     * directly to the given chat; any other type does nothing.
     */
    private static void handleShareMessage(JSONObject param, JSONArray array) {
        int shareType = param.optInt("share_type", 1);
        // Only the value 1 enables mention-all; a missing key reads as 0.
        int atAll = param.optInt("is_at_all");
        boolean isAtAll = atAll == 1 ? true : false;
        try {
            if (shareType == 1) {
                JSONArray idList = param.optJSONArray("target_id_list");
                int otherType = param.has("other_target_type") ? param.getInt("other_target_type") : 1;
                JSONObject shareContent = new JSONObject();
                shareContent.put("contentType", 10);
                shareContent.putOpt("targetIdList", idList);
                shareContent.put("otherTargetType", otherType);
                shareContent.put("isMentionAll", isAtAll);
                shareContent.put("extArray", array);
                nativeCallbackStartLilithChatUI(1001, shareContent.toString());
            } else if (shareType == 2) {
                // Direct sending needs both "target_id" and "chat_type"; otherwise nothing is
                // sent.
                if (!param.has("target_id") || !param.has("chat_type")) {
                    return;
                }
                long targetId = param.getLong("target_id");
                int chatType = param.getInt("chat_type");
                ChatKey key = ChatKey.of(chatType, targetId);
                if (isAtAll) {
                    try {
                        // The mention-all text uses the title of the first share item, or an empty
                        // title when there is none.
                        JSONObject first = array.optJSONObject(0);
                        String title = first != null ? first.optString("title", "") : "";
                        String sendContent = String.format("%s %s", LocalizedStrings.getString("mention_all_members"), title);
                        JSONObject extContent = new JSONObject();
                        extContent.put("chat_mention_all_members", true);
                        extContent.put("chat_mention_all_members_with_share_message", true);
                        ChatMessage message = ChatMessage.create(key, UserSession.getInstance().getUser().uid, 1, sendContent, extContent);
                        ConversationMessage item = ConversationMessageDb.getConversationMessage(chatType, key.targetId);
                        String senderName = "", senderAvatar = "";
                        if (item != null) {
                            senderName = item.senderName;
                            senderAvatar = item.avatarUrl;
                        }
                        ChatMessageBroker.getInstance().sendMessage(message, senderName, senderAvatar);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Each non-null item becomes its own system message with type 10, sent after the
                // optional mention-all message.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject value = array.optJSONObject(i);
                    if (value != null) {
                        sendSystemMessage(key, 10, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts either a batch under "message_list" or a single share payload; both paths produce an
     * array of share contents for handleShareMessage.
     */
    private static void nativeCallbackExecuteShareMessage(byte[] data) {
        try {
            String resultStr = new String(data, "utf-8");
            JSONObject jsonObject = new JSONObject(resultStr);
            if (jsonObject.has("message_list")) {
                JSONArray list = jsonObject.getJSONArray("message_list");
                JSONArray shareList = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    // Non-object items reach buildShareContent as null and become empty objects in
                    // the list.
                    shareList.put(buildShareContent(item));
                }

                handleShareMessage(jsonObject, shareList);
            } else {
                JSONArray array = new JSONArray();
                array.put(buildShareContent(jsonObject));
                // The whole payload doubles as the share parameters and the single share item.
                handleShareMessage(jsonObject, array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scans visible conversations for the first one matching both sender id and message type and
     * returns its unread count, or 0 when none matches.
     */
    public static int nativeCallbackGetChatUnreadCount(long id, int type) {
        Logger.debug("timestap java begin = %d", System.currentTimeMillis());
        List<ConversationMessage> messages = ConversationMessageDb.getVisibleMessages();
        ConversationMessage item;
        for (int i = 0; i < messages.size(); i++) {
            item = messages.get(i);
            if (item.senderId == id && item.msgType == type) {
                Logger.debug("timestap java end = %d", System.currentTimeMillis());
                return item.unreadCount;
            }
        }
        Logger.debug("timestap java end = %d", System.currentTimeMillis());
        return 0;
    }

    /**
     * Counts messages first; an empty chat replies with an empty array at once without building a
     * query.
     */
    public static void nativeCallbackGetChatMessageList(final long callbackId, final long targetId, final int chatType,
                                                        final long index, final int count, final int selfFrom, final int contentType) {
        ChatKey key = ChatKey.of(chatType, targetId);
        ChatStorage.getInstance().countMessages(key, new ImCallback() {
            @Override
            public void onCount(int total) {
                if (total <= 0) {
                    NativeNotifier.notifyChatMessages(callbackId, new JSONArray());
                    return;
                }
                // index 0 builds a cursor from fixed arguments (1, 0L, 0, 1 - count), any other
                // index from (index, 1, 1 - count); count 20 gives -19 as the last argument.
                MessageCursor cursor = index == 0
                        ? ChatStorage.getInstance().getIndexFactory().queryIndex(1, 0L, 0, 1 - count)
                        : ChatStorage.getInstance().getIndexFactory().queryIndex(index, 1, 1 - count);

                MessageRange range = ChatStorage.getInstance().getRangeFactory().buildQuery(cursor, count);

                pushChatMessages(callbackId, targetId, chatType, range, selfFrom, contentType);
            }
        });
    }

    /**
     * Runs and removes nothing itself; CallbackRegistry decides how the id maps to a registered
     * callback.
     */
    public static void nativeCallbackRunnable(int seid, byte[] data) {
        CallbackRegistry.getInstance().runCallback(seid, data);
    }

    /**
     * Stores the protocol version for later device info, then pulls common messages from the last
     * known point and the latest message ids.
     */
    public static void nativeCallbackPostLogin(byte[] data, int protoVersion) {
        SdkSettings.getInstance().setProtoVersion(protoVersion);
        String sessionId = null;
        if (data != null) {
            try {
                sessionId = new String(data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The session id is decoded only for this log line and is masked as "***".
        Logger.debug("post login, im_sid = " + (sessionId == null ? null : "***"));
        ChatMessageBroker.getInstance().pullCommonMessagesFromLast();
        ChatMessageBroker.getInstance().pullLastMsgIds();
    }

    /**
     * Both payload parts are optional: "chat_msg_push_m" is an array of chat messages and
     * "common_msg_push" an object of sync messages; invalid JSON leaves both unhandled.
     */
    public static void nativeCallbackHeartbeatResp(byte[] respData) {
        JSONObject resp = null;
        if (respData != null) {
            try {
                String json = new String(respData, "utf-8");
                resp = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        Logger.debug("heartbeart resp, resp = " + (resp == null ? null : resp.toString()));
        if (resp != null) {
            JSONArray chatMessages = resp.optJSONArray("chat_msg_push_m");
            if (chatMessages != null) {
                ChatMessageBroker.getInstance().handleArray(chatMessages);
            }
            JSONObject commonMessages = resp.optJSONObject("common_msg_push");
            if (commonMessages != null) {
                ChatMessageBroker.getInstance().handleSyncMessage(commonMessages);
            }
        }
    }

    /**
     * Queries a stored range and replies once, from onResult, with every message that passed the
     * filters.
     */
    private static void pushChatMessages(final long callbackId, final long targetId,
                                         int chatType, MessageRange range, final int selfFrom, final int contentType) {

        ChatStorage.getInstance().queryRange(ChatKey.of(chatType, targetId), range, new MessageQuery2.QueryCallback() {
            // One array per query callback, so concurrent queries do not mix results.
            private JSONArray resultArray = new JSONArray();

            @Override
            public void onMessage(ChatMessage msg) {
                // selfFrom 1 drops the user's own messages, 2 keeps only them, any other value
                // keeps all.
                if (selfFrom == 1 && msg.isSelf()) {
                    return;
                }
                if (selfFrom == 2 && !msg.isSelf()) {
                    return;
                }
                // A contentType of 0 or less disables content filtering.
                if (contentType > 0 && msg.getContentType() != contentType) {
                    return;
                }

                MessageCursor cursor = msg.getCursor();
                JSONObject msgJson = new JSONObject();
                try {
                    msgJson.put("target_id", msg.targetId);
                    // Messages without a cursor get -1 as their index.
                    msgJson.put("message_index", cursor == null ? -1L : cursor.getPacked());
                    msgJson.put("uid", msg.senderUid);
                    msgJson.put("name", msg.getNickname());
                    msgJson.put("avatar_url", msg.getAvatarUrl());
                    msgJson.put("content", msg.content == null ? "" : msg.content);
                    msgJson.put("ext_content", msg.extContent == null ? new JSONObject() : msg.extContent);
                    msgJson.put("timestamp", msg.timestamp);
                    msgJson.put("msg_type", msg.msgType);
                    msgJson.put("content_type", msg.getContentType());

                    // JSONObject.put with a null value removes the key, so ext fields missing from
                    // extContent are left out rather than sent as null.
                    if (msg.extContent != null) {
                        msgJson.put("vip_level", msg.extContent.opt("chat_ext_vip_level"));
                        msgJson.put("guild_name", msg.extContent.opt("chat_ext_guild_name"));
                        msgJson.put("guild_abbr_name", msg.extContent.opt("chat_ext_guild_abbr_name"));
                    }
                } catch (JSONException e) {
                    // ignore
                }
                resultArray.put(msgJson);
            }

            @Override
            public void onResult(int resultCode, ChatMessage head, ChatMessage tail, MessageQuery2.QueryResult rawResult) {
                // The collected array is sent whatever resultCode reports.
                NativeNotifier.notifyChatMessages(callbackId, resultArray);
            }
        });
    }

    /**
     * Both activity callbacks are packed into an Object[] and posted together with the current
     * Activity; the int 1 passed along is used as is.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MessageQueue.getInstance().post(Message2.MessageType.REQUEST_PERMISSION_CALLBACK, new Object[]{Integer.valueOf(requestCode), permissions, grantResults}, 1, currentActivity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MessageQueue.getInstance().post(Message2.MessageType.ACTIVITY_RESULT_CALLBACK, new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode), data}, 1, currentActivity);
    }

    /**
     * Sends a message as the logged-in user; a non-null ext string is wrapped as {"ext_content":
     * ext}, and a null one leaves extContent null.
     */
    public static void nativeCallbackSendMessage(long targetId, int chatType, int msgType, String content, String ext) {
        ChatKey key = ChatKey.of(chatType, targetId);
        JSONObject extContent = null;
        if (ext != null) {
            try {
                extContent = new JSONObject();
                extContent.put("ext_content", ext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ChatMessage message = ChatMessage.create(key, UserSession.getInstance().getUser().uid, msgType, content, extContent);
        ConversationMessage item = ConversationMessageDb.getConversationMessage(chatType, key.targetId);
        String senderName = "";
        String senderAvatar;
        // A stored conversation supplies sender name and avatar; without one, the source depends
        // on the chat type.
        if (item != null) {
            senderName = item.senderName;
            senderAvatar = item.avatarUrl;
        } else if (chatType == 2) {
            UserBasicInfo info = UserInfoCache.getInstance().getUserInfo(targetId);
            if (info != null) {
                senderName = info.nickname;
                senderAvatar = info.avatarUrl;
            } else {
                senderAvatar = "";
            }
        } else if (chatType != 1 && chatType != 4 && chatType != 5) {
            Log.e("LilithChatInternal", "the chattype=" + chatType + "is not supported");
            senderAvatar = "";
        } else {
            // Types 1, 4 and 5 read the cached group info response; without one, name and avatar
            // are "".
            JSONObject groupInfo = HttpResponseCache.getDefault().get(ApiEndpoints.GROUP_INFO, Long.valueOf(targetId));
            if (groupInfo != null) {
                senderName = groupInfo.optString("group_name");
                senderAvatar = groupInfo.optString("group_avatar_url");
            } else {
                senderAvatar = "";
            }
        }
        ChatMessageBroker.getInstance().sendMessage(message, senderName, senderAvatar);
    }

    /**
     * Applies a JSON array of {"key": n, "value": {...}} entries; a payload that fails to parse
     * applies nothing, and a failing entry does not stop later ones.
     */
    private static void nativeCallbackSetIMConfig(byte[] data) {
        JSONArray configs;
        try {
            String json = new String(data, "utf-8");
            configs = new JSONArray(json);
            // The whole configuration text is written to the error log on every call.
            Log.e("LilithChatInternal", "SetIMConfig json = " + json);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < configs.length(); i++) {
            JSONObject config = configs.optJSONObject(i);
            if (config == null) {
                continue;
            }
            int key = config.optInt("key", 0);
            // Reset for each entry, so one entry's other_target_type never carries into the next.
            boolean toGroup = true;
            try {
                if (key == 1) {
                    JSONObject value = config.optJSONObject("value");
                    if (value != null) {
                        float density = DensityUtils.getDensity(getAppContext());
                        // Values are divided by screen density and truncated, e.g. 300 at density
                        // 3.0 gives 100, and 100 at 1.5 gives 66.
                        int top = (int) (value.optInt("top", 0) / density);
                        int left = (int) (value.optInt("left", 0) / density);
                        int bottom = (int) (value.optInt("bottom", 0) / density);
                        int right = (int) (value.optInt("right", 0) / density);
                        ReactViewManager.getInstance().setReactViewEdge(top, left, bottom, right);
                    }
                } else if (key == 2) {
                    JSONObject value = config.optJSONObject("value");
                    if (value != null) {
                        // Target ids and type are read only when "is_show" is true; the React
                        // config update below is posted either way once the library is loaded.
                        SdkSettings.getInstance().verbose = value.optBoolean("is_show", false);
                        if (SdkSettings.getInstance().verbose) {
                            JSONArray targetIds = value.optJSONArray("target_id_list");
                            if (targetIds != null) {
                                SdkSettings.getInstance().imConfigs = targetIds;
                            }
                            if (value.has("other_target_type")) {
                                int otherType = value.optInt("other_target_type", 1);
                                // other_target_type 1 gives (true, true), 2 gives (true, false), 3
                                // gives (false, true), and any other value (false, false).
                                boolean toSingle = otherType == 1 || otherType == 2;
                                if (otherType != 1 && otherType != 3) {
                                    toGroup = false;
                                }
                                SdkSettings.getInstance().useBackupHost = toSingle;
                                SdkSettings.getInstance().forceUpdate = toGroup;
                            }
                        }
                        if (ReactViewManager.getInstance().isReactSoLoaded) {
                            MessageQueue.getInstance().post(Message2.MessageType.UPDATE_CONFIG, RNConfigWrapper.getConfig());
                        }
                    }
                } else if (key == 3) {
                    JSONObject value = config.optJSONObject("value");
                    if (value != null) {
                        // Key 3 follows the same pattern as key 2 but fills a separate set of
                        // SdkSettings fields, reading two of them from "share_message_type" and
                        // "is_collect_send_message".
                        SdkSettings.getInstance().customServer = value.optBoolean("is_show", false);
                        if (SdkSettings.getInstance().customServer) {
                            SdkSettings.getInstance().retryCount = value.optInt("share_message_type");
                            SdkSettings.getInstance().isTest = value.optBoolean("is_collect_send_message");
                            JSONArray targetIds = value.optJSONArray("target_id_list");
                            if (targetIds != null) {
                                SdkSettings.getInstance().bizConfigs = targetIds;
                            }
                            if (value.has("other_target_type")) {
                                int otherType = value.optInt("other_target_type", 1);
                                boolean toSingle = otherType == 1 || otherType == 2;
                                if (otherType != 1 && otherType != 3) {
                                    toGroup = false;
                                }
                                SdkSettings.getInstance().showLog = toSingle;
                                SdkSettings.getInstance().offline = toGroup;
                            }
                        }
                        if (ReactViewManager.getInstance().isReactSoLoaded) {
                            MessageQueue.getInstance().post(Message2.MessageType.UPDATE_CONFIG, RNConfigWrapper.getConfig());
                        }
                    }
                } else if (key == 4) {
                    JSONObject value = config.optJSONObject("value");
                    if (value != null) {
                        // Read by nativeCallbackSetUserInfo, which starts ChatCallbacks only when
                        // this is true, so it must be set before the user is set.
                        SdkSettings.getInstance().autoLogin = value.optBoolean("is_open", false);
                    }
                } else if (key == 5) {
                    JSONObject value = config.optJSONObject("value");
                    if (value != null) {
                        // Logging follows "open_log" on every key 5 entry, defaulting to off.
                        Logger.logEnabled = value.optBoolean("open_log", false);
                        // Replaces the whole default host list with one fixed development entry.
                        if (value.optBoolean("open_dev_conf", false)) {
                            SdkSettings.defaultHosts.clear();
                            SdkSettings.defaultHosts.add("conf-dev.vendor.example");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * JNI 接口区
     */

    public static native void initJNI();

    /**
     * 申请序列号
     */
    public static native void requestSeqId(int data);

    /**
     * 设置网络连接方式
     *
     * @param accessType 网络连接方式
     */
    public static native void setAccessType(int accessType);

    /**
     * 设置代理服务器信息
     *
     * @param ip   代理服务器ip地址
     * @param port 代理服务器端口号
     */
    public static native void setNetworkTypeAndProxy(int networkType, String ip, int port);

    /**
     * 重新连接服务器
     */
    public static native void renewSocket();

    /**
     * Returns an untyped Object; callers must know what the core returns for a given module.
     */
    public static native Object sendWhmpJsonRequest(String module, int flag, int type, String data);

    /**
     * chat消息
     *
     * @param seq  请求的序列号
     * @param data 请求数据
     */
    public static native void sendChatMessage(int seq, byte[] data);

    public static native void pullCommonMessage(int seq, byte[] data);

    public static native void pullChatMessage(int seq, byte[] data);

    public static native void sendSubmitCaptchaMessage(int seq, byte[] data);

    public static native void sendActivedCaptchaMessage(int seq, byte[] data);

    public static native void pullLastMsgId(int seq);

    public static native void pullLastMsgIdV2(int seq, int type);

    public static native void sendMarkReadMessage(int seq, byte[] data);

    /**
     * 加密
     *
     * @param src
     * @param offset 偏移
     * @param len    加密长度
     */
    public static native void encrypt(byte[] src, int offset, int len);

    /**
     * 解密
     *
     * @param src
     * @param offset 偏移
     * @param len    解密长度
     */
    public static native void decrypt(byte[] src, int offset, int len);

    public static native byte[] makeCommonRequestPacket(String jsonReq);

    public static native byte[] parseCommonResponsePacket(int region_id, byte[] packet);

    public static native void notifyNative(int seId, byte[] res);

    /**
     * Called from nativeCallbackSetUserInfo only after the environment configuration has loaded.
     */
    private static native void setCurUIDAndSessionIdAndServerId(long curUId, String sessionId, String serverId);

    /**
     * Called from the init runnable with host and port read from SdkSettings after the
     * configuration loads.
     */
    private static native void setIMHostAndPort(String host, int port);

    /**
     * Receives the object built by buildClientBasicInfo through pushBasicInfo.
     */
    private static native void setBasicInfo(ClientBasicInfo clientBasicInfo);

    public static native void resume();

    public static native void stop();

    public static native String[] resolveDomain(String domain, int timeout);

    public static native void setProtoVersion(int version);

    public static native void setBackupHosts(List<SDKConfigLoader.IMConfigModel> model);

    /**
     * Fixed translation table: 1→1, 2→7, 3→0, 4→8, 5→6, 6→10; every other input, including 0 and
     * negatives, gives -1.
     */
    public static int applyNetworkType(int networkType) {
        switch (networkType) {
            case 1:
                networkType = 1;
                break;
            case 2:
                networkType = 7;
                break;
            case 3:
                networkType = 0;
                break;
            case 4:
                networkType = 8;
                break;
            case 5:
                networkType = 6;
                break;
            case 6:
                networkType = 10;
                break;
            default:
                networkType = -1;
                break;
        }
        return networkType;
    }

    /**
     * Fixed translation table: 0→3, 1→1, 6→5, 7→2, 8→4; every other value, including 2 to 5, gives
     * 6.
     */
    public static int mapMessageType(int type) {
        switch (type) {
            case 0:
                return 3;
            case 1:
                return 1;
            case 6:
                return 5;
            case 7:
                return 2;
            case 8:
                return 4;
            default:
                return 6;
        }
    }

}
