/*
 * Drives a login, bind or re-authorisation attempt in three stages. First, a start method clears
 * extraInfo, records the stage in the static mStrategyType and builds a fresh info map from
 * loginInfo plus the LoginType codes. Next, beginLogin adds device_info and hands the map to the
 * subclass's performLogin. The subclass then reports through onLoginResult, which posts the
 * listener callback to the main thread and routes a success to the login handler, the bind handler
 * or onActionResult. Reflection factories build subclasses by class or by name, and
 * createLoginButton wires a subclass's view to startLogin.
 */
package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.ActivityHolder;
import com.galnotra.sdk.BindHandler;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.LoginHandler;
import com.galnotra.sdk.RequestSigner;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.exception.LilithSDKException;
import com.galnotra.sdk.common.util.LLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登陆流程中三个阶段
 *
 * 1.提前登陆(各平台独立实现),{@link #performLogin(Map)}
 *
 * 2.登陆,{@link LoginHandler#startLogin(Map, Bundle, BaseLoginStrategy)}.{@link #onLoginResult(boolean, int, Map)}
 *
 * 3.登陆后,{@link #executeAfterLogin(User, JSONObject, AfterLoginCallback)}
 */
public abstract class BaseLoginStrategy extends ActivityHolder<BaseLoginStrategy.LoginCallback, LoginType> {

    public static final String TAG = "BaseLoginStrategy";

    public static final int TYPE_LOGIN = 1;
    public static final int TYPE_BIND = 2;
    public static final int TYPE_ACTION_REAUTH = 3;
    /**
     * Static, so one value is shared by every strategy instance. Each start method overwrites it,
     * and onLoginResult and getStrategyType read whichever stage any instance set last.
     */
    public static int mStrategyType;

    /**
     * Per-attempt extras passed on to the handlers. Every start method clears this bundle first,
     * so anything put into it earlier is lost.
     */
    public final Bundle extraInfo = new Bundle();
    public LoadingDialog loadingDialog;
    public Map<String, String> loginInfo;
    public boolean handlePreLoginError = true;
    /**
     * Consulted on each button click before startLogin; returning true suppresses the login.
     */
    public ClickInterceptor externalClickListener;

    public BaseLoginStrategy(Activity activity, LoginType type, LoginCallback listener) {
        super(activity, type, listener);
    }

    // 供匿名内部类读取回调
    public static Object __getLoginListener(BaseLoginStrategy strategy) {
        // Both accessors return the same listener field as Object, and the runnables posted in
        // onLoginResult cast it back to LoginCallback.
        return strategy.listener;
    }

    // 供匿名内部类读取回调
    public static Object __getCallbackListener(BaseLoginStrategy strategy) {
        return strategy.listener;
    }

    /**
     * Instantiates clazz through its (Activity, LoginType, LoginCallback) constructor, which is
     * made accessible so non-public constructors also work. A null clazz, a missing constructor,
     * an abstract class or a throwing constructor all yield null, and every failure except the
     * null clazz is logged.
     */
    public static BaseLoginStrategy createStrategy(Activity activity, LoginType type, Class<? extends BaseLoginStrategy> clazz, LoginCallback listener) {
        if (clazz == null) {
            return null;
        }
        try {
            Constructor<? extends BaseLoginStrategy> constructor = clazz.getDeclaredConstructor(Activity.class, LoginType.class, LoginCallback.class);
            constructor.setAccessible(true);
            return constructor.newInstance(activity, type, listener);
        } catch (Exception e) {
            LLog.w(TAG, "createStrategy:", e);
        }
        return null;
    }

    /**
     * An empty name returns null. An unknown class, or one that is not a BaseLoginStrategy
     * subclass, is logged and returns null; the second case throws LilithSDKException, which the
     * catch below handles.
     */
    public static BaseLoginStrategy createStrategy(Activity activity, LoginType type, String className, LoginCallback listener) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        try {
            Class clazz = Class.forName(className);
            if (clazz != null && BaseLoginStrategy.class.isAssignableFrom(clazz)) {
                return createStrategy(activity, type, (Class<? extends BaseLoginStrategy>) clazz, listener);
            } else
                throw new LilithSDKException(className + " is not a subclass of BaseLoginStrategy..");

        } catch (Exception e) {
            LLog.w(TAG, "createStrategy:", e);
        }
        return null;
    }

    /**
     * Create button view for {@link #createLoginButton(int)}
     */
    public abstract View createButtonView(int index);

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showLoading(final Activity activity, String text) {
        // Any dialog still showing is dismissed before the reference is replaced, since afterwards
        // nothing could reach it to dismiss it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(activity);
        if (!TextUtils.isEmpty(text)) {
            loadingDialog.setMessage(text);
        }
        loadingDialog.show();
    }

    /**
     * 存放额外的用户信息，附加在{@link #getUserExtra()}中
     */
    public void putUserExtra(String key, String value) {
        // Empty or null keys are ignored. Values go into the user_extra bundle, which getUserExtra
        // creates on first use.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        getUserExtra().putString(key, value);
    }

    public abstract void performLogin(Map<String, String> info);

    public void onActionResult(boolean result, int errCode, int actionType, Bundle extra) {
    }

    /**
     * The listener callback is posted to the main looper, so when this runs on the main thread the
     * callback fires after the synchronous dispatch below. On success that dispatch follows
     * mStrategyType: TYPE_LOGIN passes info and extraInfo to the login handler, TYPE_BIND goes to
     * the bind handler, and TYPE_ACTION_REAUTH goes to onActionResult. Any other value, such as
     * the initial 0, dispatches nothing.
     */
    public void onLoginResult(final boolean result, final int errCode, final Map<String, String> info) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (result) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LoginCallback) __getLoginListener(BaseLoginStrategy.this))
                                .onLoginSucceeded(errCode, info, BaseLoginStrategy.this);
                    }
                });
            }
            switch (mStrategyType) {
                case TYPE_LOGIN:
                    LoginHandler loginHandler = (LoginHandler) SdkRuntime.getInstance().getHandler(0);
                    loginHandler.startLogin(info, extraInfo, this);
                    break;
                case TYPE_BIND:
                    BindHandler bindHandler = (BindHandler) SdkRuntime.getInstance().getHandler(2);
                    // Foreign runtimes bind a login type and others bind an account; both receive
                    // the same info and extras.
                    if (SdkRuntime.getInstance().isForeign()) {
                        bindHandler.bindLoginType(info, extraInfo);
                    } else {
                        bindHandler.bindAccount(info, extraInfo);
                    }
                    break;
                case TYPE_ACTION_REAUTH:
                    // startActionReAuth stored action_id and action_bundle; the bundle is null
                    // when no extra was given.
                    onActionResult(true, 0, extraInfo.getInt("action_id"),
                            extraInfo.getBundle("action_bundle"));
                    break;
            }
        } else {
            if (type != null) {
                LLog.d(type.name(), "pre login failed, strategy type = " + mStrategyType + ", errcode = " + errCode);
            }

            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LoginCallback) __getCallbackListener(BaseLoginStrategy.this))
                                .onLoginFailed(errCode, info, BaseLoginStrategy.this);
                    }
                });
            }
            // Only re-auth failures reach onActionResult; login and bind failures end with the
            // listener callback.
            if (mStrategyType == TYPE_ACTION_REAUTH) {
                onActionResult(false, errCode, extraInfo.getInt("action_id"),
                        extraInfo.getBundle("action_bundle"));
            }
        }
    }

    public final int getStrategyType() {
        return mStrategyType;
    }

    public String getLoginName() {
        return null;
    }

    /**
     * The user_extra bundle is stored on first use, so later puts through the returned bundle land
     * in extraInfo. Once a start method clears extraInfo, the next call creates a new empty
     * bundle.
     */
    public Bundle getUserExtra() {
        if (extraInfo.containsKey("user_extra")) {
            return extraInfo.getBundle("user_extra");
        } else {
            Bundle extra = new Bundle();
            extraInfo.putBundle("user_extra", extra);
            return extra;
        }
    }

    public final View createLoginButton() {
        return createLoginButton(0);
    }

    /**
     * Returns null when the subclass gives no view. Otherwise the view is tagged with the
     * LoginType and its clicks go through SingleClickListener. An interceptor returning true skips
     * startLogin; otherwise startLogin runs with no extra bundle.
     */
    public final View createLoginButton(int index) {
        View button = createButtonView(index);
        if (button != null) {
            button.setTag(type);
            button.setOnClickListener(new SingleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean intercept = externalClickListener == null ? false :
                            externalClickListener.onClick2(v, BaseLoginStrategy.this);
                    if (!intercept)
                        startLogin();
                }
            }));
        }
        return button;
    }

    public void doAction(int actionId, Bundle extra, ActionResultListener listener) {
    }

    /**
     * 登陆成功后如需执行后续操作，override这个函数
     */
    public boolean executeAfterLogin(User user, JSONObject json, AfterLoginCallback callback) {
        // The default does nothing and returns false; subclasses override it to run follow-up work
        // and report through the callback.
        return false;
    }

    public BaseLoginStrategy setExternalClickListener(ClickInterceptor externalClickListener) {
        this.externalClickListener = externalClickListener;
        return this;
    }

    public ClickInterceptor getExternalClickListener() {
        return externalClickListener;
    }

    public BaseLoginStrategy setHandlePreLoginError(boolean handlePreLoginError) {
        this.handlePreLoginError = handlePreLoginError;
        return this;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    /**
     * 需要外部额外的登陆参数
     */
    public BaseLoginStrategy setLoginInfo(Map<String, String> info) {
        // Each start method copies these entries into a new map, so edits made by performLogin
        // never reach this map.
        loginInfo = info;
        return this;
    }

    public Map<String, String> getLoginInfo() {
        return loginInfo;
    }

    /**
     * Needs a mutable map, because device_info (the public key loaded through RequestSigner) is
     * added before performLogin, which may then read, replace or fill entries.
     */
    private void beginLogin(Map<String, String> info) {
        info.put("device_info",
                RequestSigner.loadPublicKey(SdkRuntime.getInstance().getContext()));
        performLogin(info);

        // Read after performLogin, so values the subclass filled in, such as a quick-login device
        // id, are the ones the trace records.
        String playerId = info.get("player_id");
        // Runs after performLogin returns. A missing "type" key, which happens when the LoginType
        // has no login type, is logged as null.
        String type = info.get("type");
        LLog.reportTraceLog("begin_login", "login",
                "playerId=" + playerId + ",type=" + type);
    }

    /**
     * The action id and optional bundle are kept in extraInfo for onActionResult. The info map is
     * built from loginInfo and the type codes, as in startLogin.
     */
    public final void startActionReAuth(int actionId, Bundle extra) {
        extraInfo.clear();
        mStrategyType = TYPE_ACTION_REAUTH;
        extraInfo.putInt("action_id", actionId);
        if (extra != null) {
            extraInfo.putBundle("action_bundle", extra);
        }

        Map<String, String> info = new HashMap<>();
        if (loginInfo != null) {
            info.putAll(loginInfo);
        }

        if (type != null) {
            // -1 marks an absent code and leaves the key out; for example, a login type of 3
            // becomes type="3".
            if (type.getLoginType() != -1) {
                info.put("type", "" + type.getLoginType());
            }

            if (type.getAuthType() != -1) {
                info.put("auth_type", "" + type.getAuthType());
            }
        }

        beginLogin(info);
    }

    public final void startBind() {
        // This trace is reported before the current-user check, so it is logged even when binding
        // then fails.
        LLog.reportTraceLog("bind_s", "bind", "");
        extraInfo.clear();
        mStrategyType = TYPE_BIND;

        Map<String, String> info = new HashMap<>();

        if (loginInfo != null) {
            info.putAll(loginInfo);
        }

        info.put("is_reg", "0");

        if (type != null) {
            if (type.getLoginType() != -1) {
                info.put("type", "" + type.getLoginType());
            }

            if (type.getAuthType() != -1) {
                info.put("auth_type", "" + type.getAuthType());
            }
        }

        UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
        User user = userManager.getCurrentUser();
        // Binding needs a logged-in user whose app_uid and app_token go into info. Without one,
        // performLogin is skipped and the listener receives onLoginFailed with 11025.
        if (user != null) {
            info.put("app_uid", "" + user.getAppUid());
            info.put("app_token", user.getAppToken());
            beginLogin(info);
        } else {
            // 需要登入用户先登录
            onLoginResult(false, 11025, info);
        }
    }

    public final void startLogin() {
        startLogin(null);
    }

    /**
     * Caller extras are copied into the freshly cleared extraInfo, so they reach the login handler
     * together with info.
     */
    public final void startLogin(Bundle extra) {
        extraInfo.clear();

        if (extra != null)
            extraInfo.putAll(extra);

        mStrategyType = TYPE_LOGIN;

        Map<String, String> info = new HashMap<>();

        if (loginInfo != null) {
            info.putAll(loginInfo);
        }

        if (type != null) {
            if (type.getLoginType() != -1) {
                info.put("type", "" + type.getLoginType());
            }

            if (type.getAuthType() != -1) {
                info.put("auth_type", "" + type.getAuthType());
            }
        }

        beginLogin(info);
    }

    /**
     * Add info into login info
     */
    public final void startLogin(Bundle extra, Map<String, String> info) {
        extraInfo.clear();

        if (extra != null)
            extraInfo.putAll(extra);

        mStrategyType = TYPE_LOGIN;

        Map<String, String> tmp = new HashMap<>();

        if (loginInfo != null) {
            tmp.putAll(loginInfo);
        }

        if (type != null) {
            if (type.getLoginType() != -1) {
                tmp.put("type", "" + type.getLoginType());
            }

            if (type.getAuthType() != -1) {
                tmp.put("auth_type", "" + type.getAuthType());
            }
        }
        // Merged last, so caller entries override loginInfo and the type codes: with login type 3
        // and info type="7", the map sent on has type="7".
        if (info != null) {
            tmp.putAll(info);
        }

        beginLogin(tmp);
    }

    public interface LoginCallback {

        void onLoginFailed(int errCode, Map<String, String> info, BaseLoginStrategy strategy);

        void onLoginSucceeded(int errCode, Map<String, String> info, BaseLoginStrategy strategy);
    }

    public interface AfterLoginCallback {

        void onAfterLogin(boolean result, User user, Bundle extra);
    }

    public interface ActionResultListener {

        void onResult(boolean succeed, int errcode, Bundle extra);
    }

    public interface ClickInterceptor {

        boolean onClick2(View v, BaseLoginStrategy strategy);
    }
}
