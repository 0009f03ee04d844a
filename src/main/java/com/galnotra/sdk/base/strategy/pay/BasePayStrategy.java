/*
 * Base for payment strategies: holds the caller's init info, builds the pay info for each request
 * and delivers results to a PayCallback on the main thread. pay() assembles pay_type, an optional
 * context from initInfo and notify_url from the UserManager, stores the map as payInfo and hands
 * both maps to the subclass's startPayment. Subclasses are created by reflection through
 * createStrategy, which needs a constructor taking (Activity, PayType, PayCallback).
 */
package com.galnotra.sdk.base.strategy.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.ActivityHolder;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.exception.LilithSDKException;
import com.galnotra.sdk.common.util.LLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public abstract class BasePayStrategy extends ActivityHolder<BasePayStrategy.PayCallback, PayType> {
    public static final String LOG_TAG = "BasePayStrategy";

    public static final int ITEM_TYPE_INAPP = 1;
    public static final int ITEM_TYPE_SUBS = 2;

    abstract public View createPayView();

    public final View createPayButton() {
        return createPayView();
    }

    public final void pay() {
        //include context and pay_type
        Map<String, String> data = new HashMap<String, String>();
        // The int is turned into a string, so a pay type of 3 is stored as "3", and a null type is
        // stored as "-1".
        data.put("pay_type", (type == null ? -1 : type.getPayType()) + "");
        // context is copied only when initInfo already holds it, so setInitInfo must be called
        // before pay for it to be sent.
        if (initInfo != null && initInfo.containsKey("context"))
            data.put("context", initInfo.get("context"));

        // 将通知URL传递给服务器
        UserManager um = (UserManager) SdkRuntime.getInstance().getManager(0);
        String notifyUrl = um.getString("notify_url");
        if (!TextUtils.isEmpty(notifyUrl))
            data.put("notify_url", notifyUrl);

        // Stored before startPayment runs so subclasses can read it through getPayInfo during the
        // call.
        this.payInfo = data;
        startPayment(data, initInfo);
    }

    /**
     * Returns this so a call to pay can be chained after it.
     */
    public BasePayStrategy setInitInfo(Map<String, String> info) {
        this.initInfo = info;
        return this;
    }

    abstract public void startPayment(final Map<String, String> payInfo, final Map<String, String> initInfo);

    public Map<String, String> initInfo;

    public Map<String, String> getInitInfo() {
        return initInfo;
    }

    public Map<String, String> payInfo;

    public Map<String, String> getPayInfo() {
        return payInfo;
    }

    //内购,订阅Type判断,默认为内购
    public int itemType = ITEM_TYPE_INAPP;

    /**
     * Any int is accepted; GooglePayStrategy treats every value other than ITEM_TYPE_SUBS as
     * in-app.
     */
    public final void setItemType(int type) {
        this.itemType = type;
    }

    public void notifyResult(final boolean success, final int code, final Map<String, String> info) {
        // With no listener nothing is posted. The listener is checked when notifyResult is called,
        // not when the runnable runs on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable;
        if (success) {
            if (listener == null) return;
            runnable = new Runnable() {
                @Override
                public void run() {
                    ((PayCallback) listener).onSuccess(code, info, BasePayStrategy.this);
                }
            };
        } else {
            if (listener == null) return;
            runnable = new Runnable() {
                @Override
                public void run() {
                    ((PayCallback) listener).onFailure(code, info, BasePayStrategy.this);
                }
            };
        }
        mainHandler.post(runnable);
    }

    public BasePayStrategy(Activity activity, PayType type, PayCallback callback) {
        super(activity, type, callback);
    }

    public static BasePayStrategy createStrategy(Activity activity, PayType type,
                                                 Class<? extends BasePayStrategy> clazz, PayCallback callback) {
        if (clazz == null) return null;
        try {
            // setAccessible also allows non-public constructors.
            Constructor<? extends BasePayStrategy> sc = clazz.getDeclaredConstructor(
                    new Class[]{Activity.class, PayType.class, PayCallback.class});
            sc.setAccessible(true);
            return sc.newInstance(new Object[]{activity, type, callback});
        } catch (Exception e) {
            // A missing constructor or an exception thrown while constructing is logged, and null
            // is returned.
            LLog.w(LOG_TAG, "createStrategy:", e);
        }
        return null;
    }

    public static BasePayStrategy createStrategy(Activity activity, PayType loginType,
                                                 String className, PayCallback callback) {
        if (TextUtils.isEmpty(className)) return null;
        try {
            // An unknown class or a class that does not extend BasePayStrategy ends in the catch
            // below, so callers get null for those cases as well as for an empty name.
            Class clz = Class.forName(className);
            if (clz != null && BasePayStrategy.class.isAssignableFrom(clz)) {
                return createStrategy(activity, loginType, clz, callback);
            }
            throw new LilithSDKException(className + " is not a subclass of BasePayStrategy..");
        } catch (Exception e) {
            LLog.w(LOG_TAG, "createStrategy:", e);
        }
        return null;
    }

    /**
     * Both methods are called on the main thread through notifyResult and receive the strategy
     * that produced the result.
     */
    public interface PayCallback {
        void onSuccess(int code, Map<String, String> info, BasePayStrategy strategy);

        void onFailure(int errorCode, Map<String, String> info, BasePayStrategy strategy);
    }
}
