package com.galnotra.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.galnotra.sdk.base.service.SDKRemoteService;
import com.galnotra.sdk.common.callback.ParkInitCallback;
import com.galnotra.sdk.logalihelper.PreferenceStore;
import com.galnotra.sdk.server.AccountServer;

import org.robolectric.Robolectric;

import sh.lilith.lilithchat.activities.LilithChatUnityPlayerActivity;
import sh.lilith.lilithchat.common.util.DiagnoseManager;
import sh.lilith.lilithchat.lib.qiniu.upload.UploadManager;
import sh.lilith.lilithchat.react.loader.JSBundleUpdater;
import sh.lilith.lilithchat.sdk.logger.LoggerManager;
import sh.lilith.lilithchat.server.ChatServer;
import sh.lilith.lilithchat.server.ChatSocialRoutes;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The game app started as Android would start it, for the account SDK's tests and GameLauncher.
 * Robolectric has already created the game's Application (which called LilithSDK.init and bound
 * SDKRemoteService; surefire runs with -Drobolectric.bindRealServices=true). The SDK it starts is
 * the UI-less variant (LilithUILess), whose own start calls open the UI-less screens; the UI
 * variant's screens (chooser, switch, bind) are started through its proxy, as below.
 *
 * <pre>
 * AppTestKit kit = AppTestKit.start();          // server up, trust installed, launcher resumed
 * try {
 *     kit.initConfig("game_abroad_dev");         // initSDKConfig, waits for initSuccess/initFail
 *     LilithSDK.getInstance().proxy.startLogin(kit.activity());
 *     Activity screen = kit.launchStarted();     // builds the SDK activity the code started
 *     kit.idleUntil(() -> kit.hasUpdate(3), 10_000);
 *     kit.server.requests / kit.server.log ...   // what the stand-in server saw
 * } finally {
 *     kit.close();
 * }
 * </pre>
 *
 * {@link #updates} holds every observer callback (code and args), {@link #broadcasts} every SDK
 * broadcast, {@link #initResults} the ParkInitCallback results, {@link #events} all of them (and
 * the screens launched, results returned) as text in order. {@link #prepare()} then
 * {@link #launch} lets a test call the SDK before it is bound. {@link #drive} runs started screens
 * and hands back their results until things go quiet. Switch the launcher with {@link #LAUNCHER}.
 */
public final class AppTestKit {

    /** The game's launcher activity (the manifest's MAIN/LAUNCHER). */
    public static final Class<? extends Activity> LAUNCHER = LilithChatUnityPlayerActivity.class;

    /**
     * Upper bound in ms on the waits for init results and SDK updates.
     */
    public static final long WAIT_MS = 20_000;

    public final Application app;
    public final AccountServer server;
    /** The chat's env and API hosts. */
    public final ChatServer chatServer;
    /**
     * Each entry is {Integer code, Object[] args}; update reads them back in this shape.
     */
    public final List<Object[]> updates = new CopyOnWriteArrayList<>();
    public final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    public final List<Boolean> initResults = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let SDK threads append while the test thread iterates, as show and drive
     * do.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** Held here: the SDK keeps observers weakly. */
    public final SDKObserver observer = new SDKObserver() {
        @Override
        public void onUpdate(int updateCode, Object... args) {
            updates.add(new Object[] {updateCode, args});
            events.add("observer " + updateCode + " " + Arrays.deepToString(args));
            // The base observer is called after recording, so its own handling still runs.
            super.onUpdate(updateCode, args);
        }
    };
    public final ParkInitCallback initCallback = new ParkInitCallback() {
        @Override
        public void initSuccess() {
            initResults.add(true);
            events.add("initSuccess");
        }

        @Override
        public void initFail() {
            initResults.add(false);
            events.add("initFail");
        }
    };
    private final BroadcastReceiver capture = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // A missing type extra prints as -1, the same default hasBroadcast uses.
            events.add("broadcast type=" + intent.getIntExtra("type", -1) + " " + intent.getExtras());
        }
    };
    /**
     * Set by launch; activity() throws NullPointerException until launch has run.
     */
    public ActivityController<? extends Activity> launcher;
    /** The running screens, the launcher first; callers: the screen each one returns a result to. */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * A screen gets an entry only if it was started for a result with a non-negative request code.
     * returnResults removes the entry when it delivers that result.
     */
    private final Map<ActivityController<? extends Activity>, Activity> callers = new HashMap<>();

    private AppTestKit(Application app, AccountServer server, ChatServer chatServer) {
        this.app = app;
        this.server = server;
        this.chatServer = chatServer;
    }

    /** Starts the server and the launcher activity; the app is bound to the SDK service after it. */
    public static AppTestKit start() throws Exception {
        // Null launch data leaves the launcher intent with no data.
        return start(null);
    }

    /** As {@link #start()}, the launcher getting launchData as its intent's data. */
    public static AppTestKit start(Uri launchData) throws Exception {
        AppTestKit kit = prepare();
        kit.launch(launchData);
        return kit;
    }

    /**
     * Everything but the launcher: trust installed, debug port set, servers started, observer and
     * broadcast capture added. The main looper has not run, so the SDK service is not bound yet.
     */
    public static AppTestKit prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric keeps the SDK's statics from an earlier test, whose app process is gone:
        // its binder is dropped as Android drops a dead service's.
        if (LilithSDK.getInstance().getRemoteService() != null) {
            LilithSDK.getInstance().serviceConnection.onServiceDisconnected(null);
        }
        installTrust();
        // The string resource is looked up by name at run time in the app's package.
        String host = app.getString(app.getResources().getIdentifier("lilith_sdk_park_way_host", "string", app.getPackageName()));
        // Only the port of that host is stored; for example, a host on port 8443 stores 8443.
        // Uri.getPort gives -1 for a host written without a port.
        PreferenceStore.getInstance(app).putInt(BroadcastActions.ApiEndpoints.DEV_PORT_KEY, Uri.parse(host).getPort());
        AppTestKit kit = new AppTestKit(app, AccountServer.start(app), ChatServer.start(app));
        // the chat's log, diagnosis, bundle update and upload hosts are the chat stand-in's
        String hosts = ChatSocialRoutes.of(kit.chatServer).getHostsOrigin();
        // These are static fields, so the redirect applies to every later chat call in this JVM
        // until they are set again.
        LoggerManager.reportUrl = hosts + "/log/im_client_log";
        DiagnoseManager.uploadUrl = hosts + "/diag/upload";
        UploadManager.uploadUrl = hosts + "/upload";
        JSBundleUpdater.updateUrl = hosts + "/api/curpatch";
        // The capture receiver's filter action comes from getSdkDirName, the same call the SDK's
        // broadcasts are matched against here.
        app.registerReceiver(kit.capture, new IntentFilter(BroadcastActions.StorageNames.getSdkDirName(app)));
        // Registered before any launch, so updates caused by the first bind are recorded; close
        // removes it.
        LilithSDK.getInstance().addSDKObserver(kit.observer);
        return kit;
    }

    /** Launches the launcher activity through create, start and resume, then idles. */
    public Activity launch(Uri launchData) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(app, LAUNCHER.getName()).setData(launchData);
        // setup runs the activity through create, start, postCreate, resume and visible in order.
        launcher = Robolectric.buildActivity(LAUNCHER, intent).setup();
        screens.add(launcher);
        // Idling lets the service bind and any work posted during the lifecycle finish before the
        // caller continues.
        idle();
        return launcher.get();
    }

    /**
     * Trusts the project's test authority besides the JVM's own, as a device trusts an installed
     * authority: the default SSL context and HttpsURLConnection's default factory.
     */
    public static void installTrust() throws Exception {
        // The store starts empty. Every issuer the JVM's default trust managers accept is copied
        // in as system0, system1 and so on, and then the project authority is added.
        KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
        anchors.load(null, null);
        TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore loads the JVM's default trust anchors.
        system.init((KeyStore) null);
        int i = 0;
        for (TrustManager tm : system.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers()) {
                    anchors.setCertificateEntry("system" + i++, cert);
                }
            }
        }
        anchors.setCertificateEntry("project-authority", AccountServer.authorityCertificate());
        // Clients that read the platform's trust store (OkHttp) see the same anchors.
        File store = File.createTempFile("trust", ".p12");
        store.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(store)) {
            anchors.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", anchors.getType());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(anchors);
        // A TLS context over the combined anchors becomes the default, for code that asks
        // SSLContext.getDefault and for new HttpsURLConnections.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /**
     * Starts the app a second time as Android starts the SDK's own process: the process list
     * names this pid "&lt;package&gt;:lilith_sdk", the same Application is created, and
     * SDKRemoteService is created and bound there. Returns the game's end of the service's
     * binder: each call is written to a Parcel and delivered through Binder.transact, as Binder
     * delivers the game process's calls.
     */
    public RemoteService startSdkProcess() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo sdk = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + LilithSDK.SDK_PROCESS_NAME, android.os.Process.myPid(), null);
        // The process list becomes one entry with the SDK suffix and this pid, so code that checks
        // its own process name sees the SDK process.
        shadowOf(am).setProcesses(Collections.singletonList(sdk));
        // The Application's onCreate runs a second time, now under that process name.
        app.onCreate();
        SDKRemoteService service = Robolectric.buildService(SDKRemoteService.class).create().get();
        // onBind is called directly rather than through a connection; the idle after it runs what
        // the service posted.
        IBinder binder = service.onBind(new Intent(app, SDKRemoteService.class));
        idle();
        // The proxy sends each RemoteService call through this binder under DESCRIPTOR.
        return RemoteService.BinderCodec.proxy(binder, RemoteService.DESCRIPTOR, RemoteService.class);
    }

    public Activity activity() {
        return launcher.get();
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or timeoutMs passes; returns the condition. */
    public boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked after each idle, so it is tested at least once even with a zero
        // timeout.
        long until = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > until) {
                return false;
            }
            try {
                // The 20 ms pause gives background threads time to post work to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is treated as a timeout.
                return false;
            }
        }
    }

    /** initSDKConfig(envId) as the game calls it; waits for its result and returns it. */
    public boolean initConfig(String envId) {
        // The result returned is the first one added after this call. For example, with two
        // earlier results, before is 2 and initResults.get(2) is returned.
        int before = initResults.size();
        LilithSDK.getInstance().initSDKConfig(envId, initCallback);
        if (!idleUntil(() -> initResults.size() > before, WAIT_MS)) {
            // The event log in the message shows what the SDK did instead of answering.
            throw new AssertionError("no init result in " + WAIT_MS + " ms; events: " + events);
        }
        return initResults.get(before);
    }

    public boolean hasUpdate(int code) {
        return update(code) != null;
    }

    /** The args of the last observer callback with this code, or null. */
    public Object[] update(int code) {
        // The whole list is scanned so the last match wins. For example, with callbacks 4, 3, 4
        // the second 4's args are returned.
        Object[] found = null;
        for (Object[] u : updates) {
            // u[0] is the boxed code stored by the observer, so the cast unboxes it and values are
            // compared.
            if ((Integer) u[0] == code) {
                found = (Object[]) u[1];
            }
        }
        return found;
    }

    public boolean hasBroadcast(int type) {
        for (Intent intent : broadcasts) {
            if (intent.getIntExtra("type", -1) == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds and resumes the next activity the code started (in any process role), as Android
     * would; null when none was started.
     */
    public Activity launchStarted() throws ClassNotFoundException {
        // Idling first lets pending startActivity calls register before the queue is read.
        idle();
        // getNextStartedActivity removes the intent from the app's queue, so each started activity
        // is built only once.
        Intent next = shadowOf(app).getNextStartedActivity();
        // An intent without a component names no class to build, and it has already been taken off
        // the queue.
        if (next == null || next.getComponent() == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, next);
        // The caller is taken to be the current top screen.
        Activity caller = screens.get(screens.size() - 1).get();
        ShadowActivity.IntentForResult forResult = shadowOf(caller).peekNextStartedActivityForResult();
        // The caller's for-result record is consumed only if it matches this intent. filterEquals
        // compares action, data, type, class and categories, but not extras.
        if (forResult != null && forResult.intent.filterEquals(next)) {
            shadowOf(caller).getNextStartedActivityForResult();
            // A negative request code means a plain start, so no result is routed back.
            if (forResult.requestCode >= 0) {
                callers.put(screen, caller);
            }
        }
        // The new screen is pushed on top before setup runs it through its lifecycle.
        screens.add(screen);
        screen.setup();
        events.add("screen " + cls.getName());
        idle();
        return screen.get();
    }

    /**
     * Ends the screens that finished: each one's result goes to the screen that started it for a
     * result (as Android hands it back), then it is destroyed.
     */
    public void returnResults() {
        // Walks from the top down to index 1, so the launcher is never ended and removing index i
        // does not shift the entries still to be visited.
        for (int i = screens.size() - 1; i > 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            Activity child = screen.get();
            if (!child.isFinishing()) {
                continue;
            }
            // remove ensures each result is delivered at most once.
            Activity parent = callers.remove(screen);
            if (parent != null) {
                // receiveResult delivers onActivityResult to the parent with the child's intent,
                // result code and result data.
                shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
                events.add("result " + child.getClass().getSimpleName() + " -> " + parent.getClass().getSimpleName()
                        + " code " + shadowOf(child).getResultCode());
            }
            // Idling after each removal lets the parent react before the next screen down is
            // checked.
            screen.pause().stop().destroy();
            screens.remove(i);
            idle();
        }
    }

    /** Launches started screens and hands back results until nothing happens for quietMs (at most maxMs). */
    public void drive(long quietMs, long maxMs) throws ClassNotFoundException {
        // Each pass idles, returns results and launches at most one started screen. A new screen
        // or a new event restarts the quiet timer. For example, drive(300, 5000) returns 300 ms
        // after the last change, or after 5 s at most.
        long end = System.currentTimeMillis() + maxMs;
        long quietSince = System.currentTimeMillis();
        int seen = events.size();
        while (System.currentTimeMillis() < end) {
            idle();
            returnResults();
            if (launchStarted() != null || events.size() != seen) {
                seen = events.size();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMs) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Stops the server and holds its port with a listener that closes each connection at once,
     * so the SDK finds no server there; closing the result frees the port.
     */
    public Closeable serverAway() throws Exception {
        server.stop();
        // bind gets a deadline 120000 ms ahead and a factory for a loopback ServerSocket on the
        // old port, with a backlog of 50.
        final ServerSocket listener = AccountServer.bind(System.currentTimeMillis() + 120_000,
                () -> new ServerSocket(server.getPort(), 50, InetAddress.getByName("127.0.0.1")));
        // The closer accepts and closes connections until the listener is closed; accept then
        // throws, which ends the thread.
        Thread closer = new Thread(() -> {
            try {
                while (true) {
                    listener.accept().close();
                }
            } catch (IOException closed) {
                // the port is freed
            }
        });
        // A daemon thread, so a listener left open does not keep the JVM running.
        closer.setDaemon(true);
        closer.start();
        // The listener itself is the Closeable handed back to the caller.
        return listener;
    }

    /** Stops the server and the launcher; the observer and capture receiver are removed. */
    public void close() {
        // Removing the observer first stops callbacks from the teardown below from reaching this
        // kit's lists.
        LilithSDK.getInstance().removeSDKObserver(observer);
        try {
            app.unregisterReceiver(capture);
        } catch (IllegalArgumentException ignored) {
            // already gone with the app
        }
        // Screens are ended from the top down, and one that is already destroyed throws and is
        // skipped.
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        server.stop();
        chatServer.stop();
        // the chat's native link outlives the test in this JVM: it forgets its user as the
        // process's end would, so the next launcher's resume logs no old user in again
        try {
            // The setter is private, so it is reached by reflection and invoked statically with a
            // null target.
            java.lang.reflect.Method setUser = sh.lilith.lilithchat.jni.LilithChatInternal.class
                    .getDeclaredMethod("setCurUIDAndSessionIdAndServerId", long.class, String.class, String.class);
            setUser.setAccessible(true);
            setUser.invoke(null, 0L, null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed method fails close loudly instead of leaving the old user in
            // place.
            throw new AssertionError(e);
        }
    }
}
