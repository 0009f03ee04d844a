/*
 * Acts as the game-side entry point of an SDK that runs in two processes of the same app: the main
 * process and a companion process whose name ends in ":lilith_sdk". init reads the current process
 * name and picks a path. In the companion process it starts the core runtime. In the main process
 * it registers broadcast receivers, installs a crash handler and binds SDKRemoteService, and after
 * that most public methods forward to the bound RemoteService binder. Calls made before the binder
 * connects are dropped, remembered in pendingInitState, or queued as Runnables in pendingTasks,
 * and applyPendingState replays the remembered and queued ones once onServiceConnected fires.
 * Activity lifecycle hooks also feed a local ReporterCenter, and a ManagerRegistry built in
 * reportOnCreate serves the sign-in, achievement and leaderboard calls by invoking registry
 * entries by method name.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.galnotra.sdk.base.activity.NetworkDiagnoseActivity;
import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.base.activity.SDKBrowserInProcessActivity;
import com.galnotra.sdk.base.jni.JniBridge;
import com.galnotra.sdk.base.model.ConfigParmsInfo;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.base.receiver.OutSideBroadCaseReceiver;
import com.galnotra.sdk.base.receiver.SDKBroadCastReceiver;
import com.galnotra.sdk.base.service.SDKRemoteService;
import com.galnotra.sdk.common.callback.ParkInitCallback;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class LilithSDK extends AbstractLilithSDK implements CustomerServiceInterface {
    public static final String TAG2 = "LilithSDK";
    /**
     * Held in a plain static field and replaced by getInstance whenever a caller asks for a class
     * that the stored instance is not assignable to.
     */
    public static LilithSDK sharedInstance;
    /**
     * Set on every reportResume, so it tracks the most recently resumed activity; being weak it
     * does not keep that activity alive, and get() may return null.
     */
    public WeakReference<Activity> activityReference;
    /**
     * Set by showPrivacyShowDialog to the activity that hosts the privacy flow.
     */
    public WeakReference<Activity> splashActivityReference;

    /**
     * Filled by init from AppUtils.getRunningProcessName; until then it is null and both
     * isMainProcess and isSDKProcess return false.
     */
    public String processName;
    /**
     * Created and registered by initProxy and set back to null by unregisterSdkComponents, which
     * uses it to tell whether there is anything to undo.
     */
    public SDKBroadCastReceiver sdkReceiver;
    public OutSideBroadCaseReceiver outsideReceiver;
    /**
     * Strong reference to the activity last passed to reportOnCreate, returned by getActivity;
     * unlike activityReference it keeps that activity reachable until the next reportOnCreate
     * replaces it.
     */
    public Activity activity = null;
    /**
     * Appended to the package name to form the companion process name, for example
     * com.example.game becomes com.example.game:lilith_sdk; initProxy also uses it as the WebView
     * data directory suffix.
     */
    public static final String SDK_PROCESS_NAME = ":lilith_sdk";
    /**
     * The default handler that was installed before initProxy replaced it, kept so crashes can
     * still be passed on to it.
     */
    public Thread.UncaughtExceptionHandler defaultExceptionHandler;
    public boolean isShowingTermView = false;
    /**
     * Last value passed to setOrientation; starts at 1 and is kept locally even when the remote
     * call is deferred or fails.
     */
    public int orientation = 1;
    /**
     * When true, startVerifyService skips the verification flow and notifies observers directly
     * instead.
     */
    public boolean captchaState = false;
    /**
     * Source of getAppId and getGameId; setConfigParmsInfo replaces the whole object rather than
     * merging into it.
     */
    public ConfigParmsInfo configParmsInfo = new ConfigParmsInfo();
    public ParkInitCallback parkInitCallback;

    /* 获取协议回调 */
    public ProtocolCallback protocolCallback;

    public interface ProtocolCallback {
        void agree();
        void disAgree();
    }

    public interface CommandExecuteCallback {
        void onCallback(String cmd, String code, String result);
    }

    /**
     * Binder proxy for SDKRemoteService; null until onServiceConnected and again after
     * onServiceDisconnected, which is why nearly every forwarding method checks it first.
     */
    public RemoteService remoteService = null;
    /**
     * Created by reflection in initCustomerService and left null when that class cannot be loaded,
     * so every customer-service method checks it before use.
     */
    public CustomerServiceProxy mCustomerServiceProxy;

    /**
     * Registry handed to SDKBroadCastReceiver in initProxy; add and remove calls are ignored in
     * the companion process.
     */
    public final ObserverRegistry<SDKObserver> observers = new ObserverRegistry<>();

    /**
     * Created in the constructor and never cleared in this class, so some methods, such as
     * getLaunchUrl, read it without a null check.
     */
    public ReporterCenter reportCenter;

	/**
	 * Rebuilt on each reportOnCreate with a non-null activity and null before that; the sign-in,
	 * achievement and leaderboard methods do nothing while it is null.
	 */
	public ManagerRegistry mainManagerCenter;

	/**
	 * Holds the init config bundle, locale and orientation that were set while remoteService was
	 * null; applyPendingState sends each one and then clears it.
	 */
	public final PendingInitState pendingInitState = new PendingInitState();
	/**
	 * Accumulates every non-null bundle passed to setInitConfig, whether or not the remote call
	 * happened; getInitConfig hands out copies of it.
	 */
	public Bundle initConfig = new Bundle();

	/**
	 * Remote calls that arrived before the service connected. LinkedBlockingQueue is thread-safe,
	 * which matters because reportPause and reportResume enqueue from their own background threads
	 * while applyPendingState drains the queue on the thread that delivers the service connection.
	 */
	public final Queue<Runnable> pendingTasks = new LinkedBlockingQueue<>();


	/**
	 * SDK未初始时未处理的异常
	 */
	public final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			// Sends the exception to the companion process first, which only happens if the binder
			// is connected. It then hands the exception to the previous default handler so the
			// platform's normal crash handling still runs; with no previous handler nothing
			// further is done.
			log(t, e);
			if (defaultExceptionHandler != null) {
				defaultExceptionHandler.uncaughtException(t, e);
			}
		}
	};

	/**
	 * The same connection object is passed to bindService in initProxy and to unbindService in
	 * unregisterSdkComponents; both calls need this one instance.
	 */
	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the raw binder, and applyPendingState runs right after it so that
			// settings and calls made before the connection are delivered before any new ones.
			remoteService = RemoteService.RemoteServiceStub.asInterface(service);
			applyPendingState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, forwarding methods drop or queue their calls again until a new
			// connection arrives.
			remoteService = null;
		}
	};

    /**
     * Only the report center is built here; all setup that depends on the process waits for init.
     */
    public LilithSDK() {
        reportCenter = new ReporterCenter();
    }

    public static LilithSDK getInstance() {
        // Asks for the base class, so an existing subclass instance is kept because it is
        // assignable to LilithSDK.
        return getInstance(LilithSDK.class);
    }

    @SuppressWarnings("unchecked")
    public static <T extends LilithSDK> T getInstance(Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        // An existing instance is kept only when it is the requested class or a subclass of it,
        // otherwise a new one replaces it. Example: with a plain LilithSDK stored,
        // getInstance(SubSDK.class) builds a SubSDK, and a later getInstance() keeps that SubSDK.
        // The check is repeated inside the lock so that two threads racing here create one
        // instance.
        if (null == sharedInstance || !clazz.isAssignableFrom(sharedInstance.getClass())) {
            synchronized (clazz) {
                if (null == sharedInstance || !clazz.isAssignableFrom(sharedInstance.getClass())) {
                    try {
                        // setAccessible allows a subclass with a non-public no-argument
                        // constructor. If construction throws, the trace is printed and whatever
                        // instance was already stored, possibly null, is returned.
                        Constructor c = clazz.getDeclaredConstructor();
                        c.setAccessible(true);
                        sharedInstance = (T) c.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return (T) sharedInstance;
    }

    public final void init(Application application) {
        attachApplication(application);

        Context ctx = getContext();
        // Process detection and setup run only when getContext returns non-null after
        // attachApplication; otherwise only the trace below is attempted.
        if (ctx != null) {
            processName = AppUtils.getRunningProcessName(ctx);
            // At most one branch runs. A process that is neither the main process nor the
            // companion process gets no setup.
            if (isSDKProcess()) {

                initLilithCore(ctx);
            } else if (isMainProcess()) {
                initProxy(ctx);
            }
        }
        // The trace goes through remoteService, so it is sent only if the binder is already
        // connected. bindService in initProxy completes asynchronously, so in the main process the
        // binder is normally not yet set at this point.
        reportTraceLog("sdk_init", "mProcessName=" + processName);
    }

    public final void unInit() {
        // Logged before teardown starts, while the remote side may still be reachable.
        reportTraceLog("sdk_un_init", "");
        reset();
        // Teardown mirrors init: the companion process destroys the core runtime, and the main
        // process unregisters its receivers and unbinds.
        if (isSDKProcess()) {
            releaseLilithCore();
        } else if (isMainProcess()) {
            unregisterSdkComponents();
        }
    }

    public void initProxy(Context context) {
        /* 为没来得及上报的崩溃信息补充上报的操作 */
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is saved first so uncaughtExceptionHandler can pass crashes on to
        // it.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        // The receiver gets the observer registry; its action name comes from BroadcastActions for
        // this context, and the outside receiver below is set up the same way with its own action.
        sdkReceiver = new SDKBroadCastReceiver(observers);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.StorageNames.getSdkDirName(context));
        context.registerReceiver(sdkReceiver, filter);
        // 初始化外部广播注册
        outsideReceiver = new OutSideBroadCaseReceiver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(BroadcastActions.StorageNames.getOutsideDirName(context));
        context.registerReceiver(outsideReceiver, filter2);
        Intent intent = new Intent(context, SDKRemoteService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives later
        // through serviceConnection, so remoteService is still null for the rest of this method.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (reportCenter != null) {
            // The report center loads its stored JSON before its reporter is initialised with the
            // context.
            reportCenter.loadReportJson();
            reportCenter.initBaiduReporter(context);
        }
        // Uses getContext rather than the context argument.
        initCustomerService(getContext());
        // shutdown hook 用于杀死活着的 SDK 进程
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // killSDKProcess needs the binder, so the hook does nothing if the service never
                // connected.
                killSDKProcess(0);
            }
        });
        // Installs a fresh JniBridge as the shared instance, replacing any earlier one.
        clearState();
		// Android 9.0需要对WebView进行单独管理
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// setDataDirectorySuffix must be called before any WebView is created in this process;
			// it gives this process's WebView data its own directory instead of sharing one with
			// another process.
			WebView.setDataDirectorySuffix(SDK_PROCESS_NAME);
		}
    }

    /**
     * 初始化 Lilith SDK
     * init LilithSDK with a context
     *
     * @param context context
     *                NOTE:建议调用 Application 的 Context
     *                NOTE:should use Application context
     */
    public void initLilithCore(Context context) {
        SdkRuntime.getInstance().init(context);
    }

    public void releaseLilithCore() {
        SdkRuntime.getInstance().destroy();
    }

    public void addSDKObserver(SDKObserver observer) {
        // Observers are kept only outside the companion process. Before init, processName is null,
        // isSDKProcess is false, and the observer is registered.
        if (!isSDKProcess()) {
            observers.registerObserver(observer);
        }
    }

    public void addSDKObserver(SDKObserver observer, Handler handler) {
        if (!isSDKProcess()) {
            observers.registerObserver(observer, handler);
        }
    }

	/**
	 * 调起 Google Play 应用评价
	 */
	public void appReviewerGooglePlay(Activity act) {
		// Builds a throwaway registry without attaching an activity, unlike reportOnCreate, then
		// invokes entry 1 by method name and passes the activity given here.
		ManagerRegistry customeManager = new ManagerRegistry();
		customeManager.initManagers();
		AbstractInvocable mgr = customeManager.get(1);
		if (mgr != null) {
			mgr.invoke("appReviewer", act);
		}
	}

	public void clearState() {
        JniBridge jniBridge = new JniBridge();
        JniBridge.setInstance(jniBridge);
    }



    @Override
    public boolean clearAutoLogin() {
        // Returns true only when the remote call completed, and false both when unbound and when
        // the call threw.
        if (remoteService != null) {
            try {
                remoteService.clearAutoLogin();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void closeSDKUI() {
        if (remoteService != null) {
            try {
                remoteService.closeSDKUI();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards when either list is non-empty; with both null or empty nothing is sent.
     * Nothing is sent while remoteService is null.
     */
    public void consumeGoods(String[] sccessList, String[] failList) {

        try {
            if (remoteService != null && ((sccessList != null && sccessList.length > 0)
                    || (failList != null && failList.length > 0))) {
                remoteService.consumeGoods(sccessList, failList);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }


    public void unregisterSdkComponents() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // sdkReceiver is the marker that initProxy ran.
        if (sdkReceiver != null) {
            // Unregistering uses the context from getContext, so it must resolve to the same
            // context that registered the receivers in initProxy.
            context.unregisterReceiver(sdkReceiver);
            sdkReceiver = null;
            // Nested under the sdkReceiver check because initProxy creates both receivers
            // together.
            if (outsideReceiver != null) {
                context.unregisterReceiver(outsideReceiver);
                outsideReceiver = null;
            }
            context.unbindService(serviceConnection);
            if (reportCenter != null) {
                reportCenter.onDestroy();
            }
            // The proxy is released, but the field keeps the released object.
            if (mCustomerServiceProxy != null) {
                mCustomerServiceProxy.release();
            }
        }
    }

    /**
     * 删除设备信息接口
     */
    public void delAccountDev() {
        try {
            if (null != remoteService) {
                remoteService.delAccountDev();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成二维码
     *
     * @param size      二维码尺寸
     * @param requestId 请求ID
     */
	@Override
    public void generateQRCode(int size, int requestId) {
        if (remoteService != null) {
            try {
                remoteService.generateQRCode(size, requestId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public Activity getActivity() {
        // Returns the activity stored by reportOnCreate, or null before the first call.
        if (activity != null) {
            return activity;
        }
        return null;
    }

    public @Deprecated
	void getDeviceScore() {
    }

    public WeakReference<Activity> getActivityReference() {
        return activityReference;
    }

    public WeakReference<Activity> getActivityReferenceSplash() {
        return splashActivityReference;
    }

	/**
	 * App ID
	 */
	@Override
	public String getAppId() {
		return configParmsInfo.getAppId();
	}

    public boolean getCaptchaState() {
        return captchaState;
    }

    public ConfigParmsInfo getConfigParmsInfo() {
        return configParmsInfo;
    }

    public CustomerServiceProxy getCustomerServiceProxy() {
        return mCustomerServiceProxy;
    }

	@Override
	public String getGameId() {
		return configParmsInfo.getGameId();
	}

    public Bundle getInitConfig() {
        // Returns a copy so callers cannot change initConfig. putAll copies the top-level entries
        // only, so mutable values inside them are shared.
        Bundle bundle = new Bundle();
        bundle.putAll(initConfig);
        return bundle;
    }

    public String getLaunchUrl() {
        String launchUrl = null;
        // Reads reportCenter without a null check, relying on the constructor having set it; the
        // result is null when the report center has no launch Uri.
        Uri uri = reportCenter.getLaunchUri();
        if (uri != null) {
            launchUrl = uri.toString();
        }
        return launchUrl;
    }

	public ManagerRegistry getMainManagerCenter() {
		return mainManagerCenter;
	}

	public ParkInitCallback getParkInitCallback() {
        return parkInitCallback;
    }

    public ProtocolCallback getProtocolCallback() {
        return protocolCallback;
    }

    /**
     * 获取 SDK 远端接口
     *
     * @return远端接口
     */
    @Override
    public RemoteService getRemoteService() {
        return remoteService;
    }

    public ReporterCenter getReportCenter() {
        return reportCenter;
    }

    /**
     * Returns null, not an empty list, when unbound or when the remote call throws.
     */
    public List<String> getUnHandledTransactions() {
        if (remoteService != null) {
            try {
                return remoteService.getUnHandledTransactions();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


	@Override
	public void googleAchievements(String id) {
		if (mainManagerCenter == null) {
			return;
		}
		// Entry 0 of the registry is invoked with a method name and arguments. All the sign-in,
		// achievement and leaderboard methods here follow this shape and return quietly when the
		// registry or the entry is missing.
		AbstractInvocable mgr = mainManagerCenter.get(0);
		if (mgr != null) {
			mgr.invoke("achievements", id);
		}
	}

	@Override
	public void googleAchievementsIncrement(String id, int val) {
		if (mainManagerCenter == null) {
			return;
		}
		AbstractInvocable mgr = mainManagerCenter.get(0);
		if (mgr != null) {
			// The increment value goes to the entry as a boxed int after the id.
			mgr.invoke("increment", id, val);
		}
	}

	@Override
	public void googleLeaderBoard(String id, int val) {
		if (mainManagerCenter == null) {
			return;
		}
		AbstractInvocable mgr = mainManagerCenter.get(0);
		if (mgr != null) {
			mgr.invoke("leaderBorad", id, val);
		}
	}

	/**
	 * 在Activity中进行google验证
	 */
	@Override
	public void googleSignIn(Activity activity) {
		if (mainManagerCenter == null) {
			return;
		}
		AbstractInvocable mgr = mainManagerCenter.get(0);
		if (mgr != null) {
			// The activity argument is not forwarded; connect is invoked with no arguments.
			mgr.invoke("connect");
		}
	}

	/**
	 * 在Activity中进行google登出验证
	 */
	@Override
	public void googleSignOut(GoogleSignOutCallback googleSignOutCallback) {
		if (mainManagerCenter == null) {
			return;
		}
		AbstractInvocable mgr = mainManagerCenter.get(0);
		if (mgr != null) {
			LLog.i("GoogleSignIn", "googleSignout singout");
			// The caller's callback is passed through to the entry, which decides when to call it.
			mgr.invoke("signOut", googleSignOutCallback);
		}
	}

	public void initCustomerService(Context ctx) {
        Class<?> cs = null;
        // ICE_CREAM_SANDWICH is API level 14; below it no customer service class is loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // Loaded by name so the SDK still runs when that class is not packaged; a missing
                // class leaves mCustomerServiceProxy null.
                cs = Class.forName("com.galnotra.sdk.base.customerservice.psp.CustomerService");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The isAssignableFrom check keeps the cast from failing. Class.newInstance needs an
        // accessible no-argument constructor, and only the two listed exceptions are caught.
        // setCaller runs before init, so the proxy already holds this SDK when its init runs.
        if (cs != null && CustomerServiceProxy.class.isAssignableFrom(cs)) {
            try {
                // 初始化客服
                mCustomerServiceProxy = (CustomerServiceProxy) cs.newInstance();
                mCustomerServiceProxy.setCaller(this);
                mCustomerServiceProxy.init(ctx);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

	public void initReportCenter() {
		LLog.d("initReportCenter", "lilithsdk initReportCenter 11 begin" + remoteService);
		// Always waits 1000 ms on the main looper, whatever the calling thread. The remote part is
		// skipped if the binder is still null by then, but the local report center steps run
		// either way, in the order onCreate, initReporters, initGdtReporter.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (remoteService != null) {
					try {
						LLog.d("initReportCenter", "lilithsdk initReportCenter 22 begin" + remoteService);
						remoteService.initReportCenter();
					} catch (Exception e) {
						LLog.e(TAG2, "initReportCenter === e " + e.toString());
						e.printStackTrace();
					}
				}
				if (reportCenter != null) {
					reportCenter.onCreate();
					reportCenter.initReporters();
					reportCenter.initGdtReporter();
				}

			}
		}, 1000);
		LLog.d("initReportCenter", "lilithsdk initReportCenter end");
	}

    public final void initSDKConfig(final String name, ParkInitCallback callback) {
        // The callback is stored before either path runs, so it is in place whether the remote
        // call happens now or from the queue.
        this.parkInitCallback = callback;

        if (remoteService != null) {
            try {
                remoteService.initSDKConfig(name);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Queued tasks read the binder again when they run, so they use the connection that
            // applyPendingState found rather than the null seen here; the same pattern appears in
            // the lifecycle hooks below.
            pendingTasks.offer(new Runnable() {
                @Override
                public void run() {
                    RemoteService inner = getRemoteService();
                    if (inner != null) {
                        try {
                            inner.initSDKConfig(name);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean isCurrentUserNewReg() {
        if (remoteService != null) {
            try {
                return remoteService.isCurrentUserNewReg();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public final boolean isMainProcess() {
        boolean isMainProcess = false;
        Context ctx = getContext();
        if (ctx == null) {
            return false;
        }
        // Example: for package com.example.game only the process name com.example.game matches
        // here, while com.example.game:lilith_sdk matches isSDKProcess instead; trim ignores
        // surrounding spaces in processName.
        if (!TextUtils.isEmpty(processName) && processName.trim().equals(ctx.getPackageName())) {
            isMainProcess = true;
        }
        return isMainProcess;
    }

    public final boolean isSDKProcess() {
        boolean isSDKProcess = false;
        Context ctx = getContext();
        if (ctx == null) {
            return false;
        }
        if (!TextUtils.isEmpty(processName)
                && processName.trim().equals(ctx.getPackageName() + SDK_PROCESS_NAME)) {
            isSDKProcess = true;
        }
        return isSDKProcess;
    }

    public final void killSDKProcess(long time) {
        // The delay value is passed to the remote service unchanged, and nothing happens when
        // unbound.
        if (remoteService != null) {
            try {
                remoteService.killSDKProcess(time);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 上报埋点
     *
     * @param key        key
     * @param content    content
     * @param properties properties
     */
	public void log(String key, String content, Map<String, String> properties) {
		// A null or empty key or content drops the event before the binder is even checked.
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(content)) {
			return;
		}
		if (remoteService != null) {
			try {
				remoteService.log(key, content, properties);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

    public void log(Thread t, Throwable e) {
        if (e == null) {
            return;
        }
        long mThreadId = 0L;
        String mTrdace = "";
        // With no thread, id 0 and an empty name are sent.
        if (t != null) {
            mThreadId = t.getId();
            mTrdace = t.getName();
        }

        if (remoteService != null) {
            Bundle data = new Bundle();
            // The throwable travels as a Serializable inside a Bundle, so it is serialized across
            // the process boundary together with its causes and any custom fields.
            data.putSerializable("ex", e);
            try {
                remoteService.logException(mThreadId, mTrdace, data);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void notifySDKObservers(Object obj) {
        observers.notifyObservers(obj);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Activity results go only to VerifyManager.
        VerifyManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity act, int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.getInstance().onRequestPermissionsResult(act, requestCode, permissions, grantResults);
    }

	/**
	 * 增加CP侧VIP模式标签
	 *
	 * @param state VIP模式
	 */
	@Override
	public void openVipMode(boolean state) {
		try {
			// This call has no null check. With no binder the NullPointerException is caught like
			// any other exception, and the trace log after it is sent only when the remote call
			// succeeds.
			remoteService.openVipMode(state);
			reportTraceLog("vip_mode_o", "state=" + state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public User queryCurrentUser() {
        if (remoteService != null) {
            try {
                Bundle bundle = remoteService.queryCurrentUser();
                if (bundle != null) {
                    // The user arrives inside a Bundle under the key User; a null bundle and a
                    // missing key both lead to null.
                    User user = (User) bundle.getSerializable("User");

                    if (user != null) {
                        LLog.tr("query_current_user", "LilithSDK", "User=" + user.toString());
                    }
                    return user;
                }
            } catch (RemoteException e) {
                LLog.e("query_current_user", e.toString().trim());
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public UserInfo queryCurrentUserInfo() {
        if (remoteService != null) {
            try {
                Bundle bundle = remoteService.queryCurrentUserInfo();
                if (bundle != null) {
                    // Same shape as queryCurrentUser, with the key UserInfo.
                    UserInfo userInfo = (UserInfo) bundle.getSerializable("UserInfo");
                    if (userInfo != null) {
                        LLog.tr("query_current_userInfo", "LilithSDK", "UserInfo=" + userInfo.toString());
                    }
                    return userInfo;
                }
            } catch (RemoteException e) {
                LLog.e("query_current_userInfo", e.toString().trim());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * quit game and kill all game process
     */
    public void quitGameAllProcess() {
        // The companion process is asked to exit first, while this process still holds the binder,
        // before quitMainProcess unbinds.
        LilithSDK.getInstance().killSDKProcess(0);
        quitMainProcess();
    }

    /**
     * quit main process
     */
    public void quitMainProcess() {
        unregisterSdkComponents();
        // new Handler() uses the calling thread's looper, so this must run on a thread that has
        // one, such as the main thread; the process kills itself 600 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 600L);
    }

    /**
     * 刷新查询未处理支付
     */
    public void refreshUnHandledPurchase() {
        if (remoteService != null) {
            try {
                remoteService.refreshUnHandledPurchase();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeSDKObserver(SDKObserver observer) {
        // Mirrors addSDKObserver: ignored in the companion process.
        if (!isSDKProcess()) {
            observers.unregisterObserver(observer);
        }
    }

    /**
     * 上报数据，第一个参数不能为空
     *
     * @param tag        一级标签
     * @param event      二级标签
     * @param extraInfos 附加信息，格式是 {"k1","v1","k2","v2"}
     *                   NOTE:每个上报函数必须带两个有效值，比如：<code>getInstance().report("boost","receive_push")</code>
     *                   NOTE:Each reporting function MUST take 2 valid parameters at least.
     */
	@Override
    public boolean report(String tag, String event, String... extraInfos) {
        boolean reported = false;
        // The local report center always receives the event. The return value only tells whether
        // the remote call completed, so false does not mean that nothing was reported.
        if (reportCenter != null) {
            reportCenter.reportAllInMainProcess(tag, event, extraInfos);
        }
        if (remoteService != null) {
            try {
                remoteService.report(tag, event, extraInfos);
                reported = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return reported;
    }

    /**
     * 上报数据，第一个参数不能为空
     *
     * @param arrayKey        一级标签
     * @param tag             二级标签
     * @param event      三级标签
     * @param extraInfos 附加信息，格式是 {"k1","v1","k2","v2"}
     *                   NOTE:每个上报函数必须带两个有效值，比如：<code>getInstance().report("boost","receive_push")</code>
     *                   NOTE:Each reporting function MUST take 2 valid parameters at least.
     */
	@Override
    public boolean report(int arrayKey, String tag, String event, String... extraInfos) {
        boolean reported = false;
        if (null != reportCenter) {
			// The local report center gets the event together with arrayKey before the remote
			// attempt; when unbound, the failure is logged and false is returned.
			reportCenter.forwardReportInMainProcess(arrayKey, tag, event, extraInfos);
        }
        if (remoteService != null) {
            try {
                remoteService.report(arrayKey, tag, event, extraInfos);
                reported = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            LLog.re(TAG2, "can not report mRemoteService init success before");

        }
        return reported;
    }

    /**
     * 上报开始登录事件
     *
     * @param channel  渠道
     * @param uid      uid
     */
    public boolean reportBeginLogin(int channel, String uid) {
        boolean reported = false;
        // Unlike report, the login, download, version, init and payment reporters have no local
        // path and no queue: with no binder the event is dropped and false is returned.
        if (remoteService != null) {
            try {
                remoteService.reportBeginLogin(channel, uid);
                reported = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return reported;
    }

    /**
     * 上报下载情况
     *
     * @param tag          下载包名
     * @param versionCode  下载版本
     * @param versionName  下载名字
     * @param downloadPath 保存路径
     * @param isSuc        是否成功
     */
    public boolean reportDownload(String tag,
                                  int versionCode,
                                  String versionName,
                                  String downloadPath,
                                  boolean isSuc) {
        boolean reported = false;
        if (remoteService != null) {
            try {
                remoteService.reportDownload(tag, versionCode, versionName, downloadPath, isSuc);
                reported = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return reported;
    }

    /**
     * 上报结束登录事件
     *
     * @param code     错误码
     * @param err      错误信息
     * @param isSuc    是否成功
     */
    public boolean reportEndLogin(int code,
                                  String err,
                                  String err_code,
                                  boolean isSuc) {
        boolean reported = false;
        if (remoteService != null) {
            try {
                remoteService.reportEndLogin(code, err, err_code, isSuc);
                reported = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return reported;
    }

    /**
     * 上报获取版本
     */
    public boolean reportGetVersion() {
        boolean reported = false;
        if (remoteService != null) {
            try {
                remoteService.reportGetVersion();
                reported = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return reported;
    }

    public boolean reportInit() {
        boolean reported = false;
        if (remoteService != null) {
            try {
                remoteService.reportInit();
                reported = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return reported;
    }

	@Override
	public boolean reportJsonToLilithImmediate(String event, String jsonStr) {
		if (remoteService != null) {
			try {
				Log.e("test", "===reportJsonToLilithImmediate ");
				// Sends with the fixed type 15 and returns true only when the remote call
				// completed; when unbound it logs and returns false.
				remoteService.reportJson(15, event, jsonStr);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("test", "=== reportJsonToLilithImmediate can not reportJsonToLilithImmediate mRemoteService init success before");
			LLog.e(TAG2, "can not reportJsonToLilithImmediate mRemoteService init success before");
		}
		return false;
	}

    @Override
    public void reportKeyUpEvent(Activity activity, int keyCode, KeyEvent event) {

        // Only passes the key event to the superclass.
        super.reportKeyUpEvent(activity, keyCode, event);
    }

    @Override
    public void reportOnCreate(Activity activity) {
        // isForeign comes from the superclass and decides which permission path the two-argument
        // overload takes.
        boolean isForeign = isForeign();
        reportOnCreate(activity, isForeign);
    }
    @Override
    public void reportOnCreate(Activity activity, boolean isForeign) {
        // The superclass runs first. The activity is stored even when it is null, which clears any
        // earlier one.
        super.reportOnCreate(activity);
		this.activity = activity;

		if (activity != null) {
			// init the component center in here
			mainManagerCenter = new ManagerRegistry();
			mainManagerCenter.attachActivity(activity);
			mainManagerCenter.initManagers();
			// This check calls isForeign() again instead of reading the isForeign argument, so the
			// two can differ when the two-argument overload is called directly.
			if(isForeign()) {
                LLog.i("GoogleSignIn", "reportOnCreate getComponent");
                AbstractInvocable mgr = mainManagerCenter.get(0);
                if (mgr != null) {
                    mgr.invoke("initInActivity", activity);
                }
			}

        }
        // READ_PHONE_STATE 权限只在 Android 10 以下申请一次
			if (isForeign) {
					// This path starts remote init without asking for the phone-state permission.
					runRemoteInit();
			} else {
					// Above API 28 (Android 9) no request is made: remote init starts, and the
					// report center receives request 1024 with grant value 0, which is
					// PackageManager.PERMISSION_GRANTED.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
						runRemoteInit();
                        notifyReportCenterPermissions(1024, new String[] { "android.permission.READ_PHONE_STATE" }, new int[] { 0 });
                    } else {
                        // On Android 9 and below the first call asks once, tracked by
                        // permission_tag in lilithchat_sdk.prefs, whose default of true means not
                        // asked yet; this branch uses activity without a null check, so activity
                        // must be non-null here.
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("lilithchat_sdk.prefs", 0);
						boolean isFirstRequest = sharedPreferences.getBoolean("permission_tag", true);
						if (!isFirstRequest) {
                            runRemoteInit();
                        LLog.e(TAG2,"弹过一次了");
						} else {
							// When requestPermissions returns false, remote init starts at once;
							// otherwise it waits for PermissionResultListener, which calls
							// runRemoteInit when request 20030 answers.
							if (!PermissionHelper.getInstance().requestPermissions(activity, 20030,
									new String[]{"android.permission.READ_PHONE_STATE"}, new PermissionResultListener())) {
								runRemoteInit();
						    }
							// The flag is cleared whatever requestPermissions returned, so later
							// launches go straight to runRemoteInit even if the user never
							// answered.
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putBoolean("permission_tag", false);
							editor.apply();
						}
					}
        }
        try {
            // A NullPointerException from JniBridge is swallowed; getStackTrace only reads the
            // trace and prints nothing.
            JniBridge.onActivityCreated(activity);
        } catch (NullPointerException e) {
            e.getStackTrace();
        }

        // The bundle is final because a queued Runnable may send it after this method returns. It
        // holds the activity's launch intent under the key intent, or nothing when activity is
        // null.
        final Bundle bundle = new Bundle();
        if (activity != null) {
            bundle.putParcelable("intent", activity.getIntent());
        }
        RemoteService remoteService = getRemoteService();
        if (remoteService != null) {
            try {
                remoteService.onActivityCreated(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            pendingTasks.offer(new Runnable() {
                @Override
                public void run() {
                    RemoteService inner = getRemoteService();
                    if (inner != null) {
                        try {
							inner.onActivityCreated(bundle);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        if (reportCenter != null) {
            // The report center gets the create event even when activity is null.
            reportCenter.dispatchActivityCreate(activity);
        }
    }


    @Override
    public void reportOnNewIntent(Activity activity, Intent intent) {
        super.reportOnNewIntent(activity, intent);


		final Bundle bundle = new Bundle();
		if (activity != null) {
			// The new intent is sent when present, falling back to the activity's current intent;
			// with a null activity the bundle stays empty even if an intent was given.
			bundle.putParcelable("intent", intent != null ? intent : activity.getIntent());
		}
		RemoteService remoteService = getRemoteService();
		if (remoteService != null) {
			try {
				remoteService.onNewIntent(bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			pendingTasks.offer(new Runnable() {
				@Override
				public void run() {
					RemoteService inner = getRemoteService();
					if (inner != null) {
						try {
							inner.onNewIntent(bundle);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

        if (reportCenter != null) {
            reportCenter.dispatchNewIntent(activity, intent);
        }
    }

    @Override
    public void reportPause(final Activity activity) {
        super.reportPause(activity);
        if (null != reportCenter) {
            reportCenter.dispatchPauseInMainProcess(activity);
        }

        // The remote call runs on a new thread each time so it does not block the caller. Because
        // of that, pause and resume can reach the remote service or the queue in a different order
        // from start, stop and create events sent on the caller's thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                final Bundle bundle = new Bundle();
                if (activity != null) {
                    bundle.putParcelable("intent", activity.getIntent());
                }

				final RemoteService remoteService = getRemoteService();
				if (remoteService != null) {
					try {
						remoteService.onActivityPaused(bundle);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					// The queue is reached through the static accessor from inside the thread.
					getPendingTasksOf(LilithSDK.this).offer(new Runnable() {
						@Override
						public void run() {
							RemoteService inner = getRemoteService();
							if (inner != null) {
								try {
									inner.onActivityPaused(bundle);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 支付失败
	 */
	public boolean reportPayFailed() {
		boolean reported = false;
		if (remoteService != null) {
			try {
				remoteService.reportPayFailed();
				reported = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return reported;
	}

	/**
	 * 支付成功
	 *
	 * @return true: 上报成功, false: 上报失败
	 */
	public boolean reportPaySuccess() {
		boolean reported = false;
		if (remoteService != null) {
			try {
				remoteService.reportPaySuccess();
				reported = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return reported;
	}

	/**
	 * 预支付
	 */
	public boolean reportPrePay() {
		boolean reported = false;
		if (remoteService != null) {
			try {
				remoteService.reportPrePay();
				reported = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return reported;
	}

    @Override
    public void reportResume(final Activity activity) {
        super.reportResume(activity);
        if (null != reportCenter) {
            reportCenter.dispatchResumeInMainProcess(activity);
        }
        // Stored after the local dispatch, so activityReference points at the last resumed
        // activity; a null activity is wrapped as well.
        activityReference = new WeakReference<>(activity);

        new Thread() {
            @Override
            public void run() {
                super.run();
                final Bundle bundle = new Bundle();
                if (activity != null) {
                    bundle.putParcelable("intent", activity.getIntent());
                }

				final RemoteService remoteService = getRemoteService();
				if (remoteService != null) {
					try {
						remoteService.onActivityResumed(bundle);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					getPendingTasksOf(LilithSDK.this).offer(new Runnable() {
						@Override
						public void run() {
							RemoteService inner = getRemoteService();
							if (inner != null) {
								try {
									inner.onActivityResumed(bundle);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					});

				}
			}
		}.start();
	}

    @Override
    public void reportRoleInfo(Activity activity, int type, RoleInfo roleInfo) {
        // Role info goes to the remote side inside a Bundle with the intent. There is no queue, so
        // it is lost when unbound, but the customer service proxy is updated either way and any
        // exception it throws is printed and ignored.
        Bundle data = new Bundle();
        if (activity != null) {
            data.putParcelable("intent", activity.getIntent());
        }
        if (roleInfo != null) {
            data.putSerializable("roleInfo", roleInfo);
        }
        if (remoteService != null) {
            try {
                remoteService.reportRoleInfo(type, data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mCustomerServiceProxy != null) {
            try {
                mCustomerServiceProxy.updateRoleInfo(roleInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void reportStart(Activity activity) {
        super.reportStart(activity);
        final Bundle bundle = new Bundle();
        if (activity != null) {
            bundle.putParcelable("intent", activity.getIntent());
        }
        RemoteService remoteService = getRemoteService();
        // Same send-or-queue pattern as reportOnCreate, run on the caller's thread; reportStop
        // below works the same way for the stop event.
        if (remoteService != null) {
            try {
                remoteService.onActivityStarted(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            pendingTasks.offer(new Runnable() {
                @Override
                public void run() {
                    RemoteService inner = getRemoteService();
                    if (inner != null) {
                        try {
                            inner.onActivityStarted(bundle);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void reportStop(Activity activity) {
        super.reportStop(activity);
        final Bundle bundle = new Bundle();
        if (activity != null) {
            bundle.putParcelable("intent", activity.getIntent());
        }
        RemoteService remoteService = getRemoteService();
        if (remoteService != null) {
            try {
                remoteService.onActivityStopped(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            pendingTasks.offer(new Runnable() {
                @Override
                public void run() {
                    RemoteService inner = getRemoteService();
                    if (inner != null) {
                        try {
                            inner.onActivityStopped(bundle);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }

    @Override
    @Deprecated
    public boolean reportToLilith(String pointId, String... jsonParam) {
        // Always returns false without reporting anything.
        return false;
    }

    @Override
    public boolean reportToLilithImmediate(String json, String... jsonParam) {
        // Routes through report with array key 15, passing json as the tag and the fixed event
        // name immediate.
        return report(15, json, "immediate", jsonParam);
    }

    public void reportTraceLog(final String className, int index, String log) {
        try {
            // Catches every Exception so tracing never breaks the caller; nothing is sent when
            // unbound.
            if (remoteService != null) {
                remoteService.reportTraceLog(className, index, log);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportTraceLog(final String className, final String log) {
        // Uses index 0.
        reportTraceLog(className, 0, log);
    }

    /**
     * 上报数据，第一个参数不能为空
     *
     * @param tag        一级标签
     * @param event      二级标签
     * @param label      label
     * @param amount     amount
     * @param extraInfos 附加信息，格式是 {"k1","v1","k2","v2"}
     *                   Note:每个上报函数必须带两个有效值，比如：<code>getInstance().report("boost","receive_push")</code>
     *                   Note:Each reporting function MUST take 2 valid parameters at least.
     */
    @Override
    public boolean reportWithRevenue(String tag,
                                     String event,
                                     String label,
                                     double amount,
                                     String... extraInfos) {
        LLog.d(TAG2, "reportWithRevenue");
        boolean reported = false;
        // Same split as report: the local report center always gets the revenue event, and true
        // means only that the remote call completed.
        if (null != reportCenter) {
            reportCenter.reportAllWithRevenueInMainProcess(tag, event, label, amount, extraInfos);
        }
        if (remoteService != null) {
            try {
                remoteService.reportWithRevenue(tag, event, label, amount, extraInfos);
                reported = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return reported;
    }

	/**
	 * 上报数据，第一个参数不能为空
	 *
	 * @param arrayKey   上报个数
	 * @param tag        一级标签
	 * @param event      二级标签
	 * @param label      label
	 * @param amount     amount
	 * @param extraInfos 附加信息，格式是 {"k1","v1","k2","v2"}
	 *                   Note:每个上报函数必须带两个有效值，比如：<code>getInstance().report("boost","receive_push")</code>
	 *                   Note:Each reporting function MUST take 2 valid parameters at least.
	 */
	@Override
	public boolean reportWithRevenue(int arrayKey,
	                                 String tag,
	                                 String event,
	                                 String label,
	                                 double amount,
	                                 String... extraInfos) {
		boolean reported = false;
		if (null != reportCenter) {
			// The arrayKey form goes to the local forwarder first, then to the remote side;
			// nothing is logged when unbound.
			reportCenter.forwardReportWithRevenueInMainProcess(arrayKey, tag, event, label, amount, extraInfos);
		}
		if (remoteService != null) {
			try {
				remoteService.reportWithRevenue(arrayKey, tag, event, label, amount, extraInfos);
				reported = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return reported;
	}

	@Override
	public void setAudit(boolean state) {
		// Dropped when unbound, unlike setLocale and setOrientation, which are remembered for the
		// next connection.
		if (remoteService != null) {
			try {
				remoteService.setAudit(state);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

    public void setCaptchaState(boolean state) {
        captchaState = state;
    }

    public void setConfigParmsInfo(ConfigParmsInfo configParmsInfo) {
        this.configParmsInfo = configParmsInfo;
    }

    @Override
    public void setCustomerServiceDebug(boolean isDebug) {
        if (mCustomerServiceProxy != null) {
            mCustomerServiceProxy.setCustomerServiceDebug(isDebug);
        }
    }

    public void setInitConfig(Bundle config) {
        // A null config is ignored entirely. When unbound, a copy is handed to pendingInitState so
        // later changes to the caller's bundle do not alter what gets replayed, and initConfig is
        // merged in both cases.
        if (config != null) {
            if (remoteService != null) {
                try {
                    remoteService.setInitConfig(config);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Bundle data = new Bundle();
                data.putAll(config);
                pendingInitState.update(true, data);
            }
            initConfig.putAll(config);
        }
    }

	@Override
	public void setIsGoogleAutoSignIn(boolean autoSignIn) {
		if (mainManagerCenter == null) {
			return;
		}
		AbstractInvocable mgr = mainManagerCenter.get(0);
		if (mgr != null) {
			mgr.invoke("AutoSignIn", autoSignIn);
		}
	}

    @Override
    public void setLocale(Locale locale) {
        // The superclass sees every locale, including null, and only non-null locales go further.
        // Customer service is updated whether or not the binder exists, and without a binder the
        // locale is remembered for applyPendingState.
        super.setLocale(locale);
        if (locale == null) {
            return;
        }
        //设置新的语言通知 客服及远程服务
        if (null != mCustomerServiceProxy) {
            mCustomerServiceProxy.updateLocale(locale);
        }
        if (remoteService != null) {
            try {
                // Language and country go across as separate strings, for example en and US.
                LLog.i("lilith", locale.getLanguage() + "--" + locale.getCountry());
                remoteService.setLocale(locale.getLanguage(), locale.getCountry());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            pendingInitState.update(true, locale);
        }
    }


    /***
     * 设置横竖屏幕
     * @param orientation
     */
    public void setOrientation(int orientation) {
        // The field is updated first, so the local value is current even when the remote call
        // throws or is deferred.
        this.orientation = orientation;
        if (remoteService != null) {
            try {
                remoteService.setOrientation(orientation);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            pendingInitState.update(true, orientation);
        }
    }

    public void setProtocolCallback(ProtocolCallback protocolCallback) {
        this.protocolCallback = protocolCallback;
    }

    @Override
    public void setUpCustomerService(String guestToken, CustomerServiceInterface.CustomerServiceListener l) {
        if (mCustomerServiceProxy != null) {
            mCustomerServiceProxy.setUpCustomerService(guestToken, l);
        }
    }

    @Override
    public void showCustomerServicePage(String type) {
        if (mCustomerServiceProxy != null) {
            mCustomerServiceProxy.showCustomerServicePage(type);
        }
    }

    @Override
    public void showGoogleAchievements() {
        if (mainManagerCenter == null) {
            return;
        }
        AbstractInvocable mgr = mainManagerCenter.get(0);
        if (mgr != null) {
            mgr.invoke("showAchievements");
        }
    }

    @Override
    public void showGoogleLeaderBoard(String id) {
        if (mainManagerCenter == null) {
            return;
        }
        AbstractInvocable mgr = mainManagerCenter.get(0);
        if (mgr != null) {
            mgr.invoke("showLeaderBorad", id);
        }
    }

    /**
     * 展示隐私政策Dialog
     *
     * @param activity         当前界面
     * @param protocolCallback 用户选择隐私政策后的回调
     */
    public void showPrivacyShowDialog(Activity activity, ProtocolCallback protocolCallback) {
        // The callback is stored before branching; on the already-shown path it is read back
        // through getProtocolCallback, called, and cleared.
        this.protocolCallback = protocolCallback;
        splashActivityReference = new WeakReference<>(activity);
        // Reads IS_SHOWED_PROTOCOL from its own prefs file with a default of false, and nothing in
        // this class sets it to true; activity must be non-null because get() on the new reference
        // is used at once.
        SharedPreferences sp = splashActivityReference.get().getSharedPreferences("com.galnotra.lilithsdk.privacy_tag", Context.MODE_PRIVATE);
        boolean isShowed = sp.getBoolean("IS_SHOWED_PROTOCOL", false);
        Class<?> protocolClass = null;
        if (!isShowed) {
            try {
				// Loaded by name, so when the class is missing nothing starts and the stored
				// callback is never called.
				protocolClass = Class.forName("com.galnotra.sdk.domestic.activity.ProtocolV3Activity");
            } catch (ClassNotFoundException e) {
                LLog.e("LilithSDK", "e ==== " + e.toString());
                e.printStackTrace();
            }
            if (protocolClass != null) {
                Intent intent = new Intent(activity, protocolClass);
                // The extra isFormInitTag is set to true on every launch from here.
                intent.putExtra("isFormInitTag", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } else {
            LLog.d("LilithSDK", "showPrivacyShowDialog");
            LilithSDK.this.getProtocolCallback().agree();
            this.protocolCallback = null;
        }
    }

	public void startBrowserActivity(Activity activity, String url, String title) {
		// -1 means no orientation extra is added to the intent.
		startBrowserActivity(activity, url, title, -1);
	}

	public void startBrowserActivity(Activity activity, String url, String title, int orientation) {
		if (TextUtils.isEmpty(url) || activity == null) {
			LLog.e("startBrowserActivity", "url=null");
			return;
		}
		Intent intent = new Intent(activity, SDKBrowserActivity.class);
		intent.putExtra("extra_url", url);
		if (!TextUtils.isEmpty(title)) {
			intent.putExtra("extra_title", title);
		}
		if (orientation != -1) {
			intent.putExtra("extra_orientation", orientation);
		}

		// NEW_TASK plus CLEAR_TOP: if the browser activity is already in the task, activities
		// above it are finished and it receives the intent instead of a new copy stacking on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		// The trace includes the url, the title and the orientation, and like other traces it is
		// sent only when the binder is connected.
		reportTraceLog("brow_acty_s", "url=" + url + ",title=" + title + ",ori=" + orientation);
	}

	/**
	 * 以界面方式打开网页链接
	 *
	 * @param orientation 指定屏幕方向
	 */
	public void startBrowserInPorcesActivity(Activity activity, String url, String title, int orientation) {
		if (TextUtils.isEmpty(url) || activity == null) {
			return;
		}
		// Same intent as startBrowserActivity but targets SDKBrowserInProcessActivity, with no
		// error log on bad input and no trace.
		Intent intent = new Intent(activity, SDKBrowserInProcessActivity.class);
		intent.putExtra("extra_url", url);
		if (!TextUtils.isEmpty(title)) {
			intent.putExtra("extra_title", title);
		}
		if (orientation != -1) {
			intent.putExtra("extra_orientation", orientation);
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	public void startBrowserInPorcessActivity(Activity activity, String url, String title) {
		startBrowserInPorcesActivity(activity, url, title, -1);

	}

    @Override
    public void startNetworkDiagnoseWithConfig(Activity activity, String config, String type) {
        try {
            if (null != remoteService) {
                // Config and type go to the remote service; the activity argument is not used, and
                // the call is dropped when unbound.
                remoteService.startNetworkDiagnose(config, type);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startNetworkDiagnoseWithPage(Activity activity, String from) {
        if (activity == null) {
            return;
        }
        Intent i = new Intent(activity, NetworkDiagnoseActivity.class);
        // from is always 7 here, and the caller's string goes under tag.
        i.putExtra("from", 7);
        i.putExtra("tag", from);
        activity.startActivity(i);
    }


    /**
     * 启动验证服务
     *
     * @param activity     父activity
     * @param captchaType  验证码服务类型
     * @param validateType 验证类型
     * @param validateTag  验证码通知url
     * @param callbackFlag 用户自定义标志
     */
    @Override
    public void startVerifyService(Activity activity, String captchaType, String validateType,
                                   String validateTag, String callbackFlag) {
        if (captchaState) {
            // No verification starts on this path; observers get a six-element array whose fourth
            // element is the caller's callbackFlag. Otherwise VerifyManager starts the flow with
            // the flag and true as its sixth argument.
            observers.notifyObservers(new Object[]{1005, false, "", callbackFlag, 100, ""});
        } else {
			VerifyManager.getInstance().startVerifyByTypeWithFlag(activity, captchaType, validateType, validateTag, callbackFlag, true, null);
        }

        // The trace is sent on both paths.
        reportTraceLog("ver_service_s",
                "service_type=" + captchaType
                        + ",ext=" + validateType
                        + ",notify_url=" + validateTag
                        + ",flag=" + callbackFlag);
    }

    /**
     * READ_PHONE_STATE 权限请求结果回调
     */
    public class PermissionResultListener implements PermissionHelper.PermissionResultCallback {

        @Override
        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            // Other request codes are ignored. For 20030, remote init starts whatever the grant
            // results were, and then the result is forwarded to the report center.
            if (requestCode == 20030) {
				runRemoteInit();
				forwardPermissionResult(LilithSDK.this, requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * 在远端服务未准备完成之前，
	 * 可能执行了某些设置，需要在远端服务准备完成之后将这些未执行的任务加执行完成
	 */
	private void applyPendingState() {

		// Called from onServiceConnected and also reachable through applyPendingStateOf, so the
		// binder is checked again.
		if (remoteService == null) {
			return;
		}

		// Each pending setting is cleared only after its remote call succeeds, so a
		// RemoteException leaves it for the next connection. Settings go before queued tasks, so
		// tasks such as startInit run with config, locale and orientation already applied.
		if (pendingInitState.hasBundle && pendingInitState.bundle != null && !pendingInitState.bundle.isEmpty()) {
			try {
				remoteService.setInitConfig(pendingInitState.bundle);
				pendingInitState.update(false, (Bundle) null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (pendingInitState.hasLocale && pendingInitState.locale != null) {
			try {
				remoteService.setLocale(pendingInitState.locale.getLanguage(), pendingInitState.locale.getCountry());
				pendingInitState.update(false, (Locale) null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
		// Orientation has no null form, so only its flag is checked, and update(false, -1) clears
		// it.
		if (pendingInitState.hasOrientation) {
			try {
				remoteService.setOrientation(pendingInitState.orientation);
				pendingInitState.update(false, -1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		Runnable pendingRunnable = null;
		// Tasks run in the order they were queued, on the thread delivering the connection. The
		// loop ends once poll returns null, so tasks added while draining run as well.
		while ((pendingRunnable = pendingTasks.poll()) != null) {
			pendingRunnable.run();
		}
	}

	private void runRemoteInit() {
		// Each call that finds no binder queues its own startInit, so several early calls lead to
		// several remote init calls on connect.
		RemoteService remoteService = getRemoteService();
		if (remoteService != null) {
			try {
				remoteService.startInit();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			pendingTasks.offer(new Runnable() {
				@Override
				public void run() {
					RemoteService inner = getRemoteService();
					if (inner != null) {
						try {
							inner.startInit();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

    private void notifyReportCenterPermissions(int requestCode, String[] permissions, int[] grantResults) {
        if (reportCenter != null) {
            reportCenter.forwardPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	/**
	 * These static helpers let other classes and the anonymous classes here reach instance state
	 * and private methods through an explicit target. This one replaces the binder without running
	 * applyPendingState; the queue is drained only by onServiceConnected or applyPendingStateOf.
	 */
	public static RemoteService setRemoteService(LilithSDK target, RemoteService newService) {
		target.remoteService = newService;
		return newService;
	}

	public static Thread.UncaughtExceptionHandler getDefaultExceptionHandler(LilithSDK target) {
		return target.defaultExceptionHandler;
	}

	public static void forwardPermissionResult(LilithSDK target, int requestCode, String[] permissions, int[] grantResults) {
		target.notifyReportCenterPermissions(requestCode, permissions, grantResults);
	}

	public static RemoteService getRemoteServiceOf(LilithSDK target) {
		return target.remoteService;
	}

	public static void applyPendingStateOf(LilithSDK target) {
		target.applyPendingState();
	}

	public static ReporterCenter getReportCenterOf(LilithSDK target) {
		return target.reportCenter;
	}

	/**
	 * Returns the live queue, not a copy, as a raw Queue.
	 */
	public static Queue getPendingTasksOf(LilithSDK target) {
		return target.pendingTasks;
	}

	public static void runRemoteInitOf(LilithSDK target) {
		target.runRemoteInit();
	}


}
