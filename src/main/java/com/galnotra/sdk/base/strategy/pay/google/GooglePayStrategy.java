/*
 * Runs a Google Play Billing purchase for the current user and reports the outcome through the
 * PayCallback. startPayment turns away users whose isSafe is false with a dialog. Otherwise it
 * copies the pay and init info into payParams, reports ext info through the handler at index 18
 * and posts launchPurchase to the SDK work thread. That step saves a payload under sku-appUid and
 * asks the manager to launch the flow with billingUpdateListener. The listener turns billing
 * callbacks into results; each successful purchase goes to the server through processPurchase,
 * which on success consumes or broadcasts it. Results reach the user as toasts or a broadcast and
 * the caller through the base class.
 */
package com.galnotra.sdk.base.strategy.pay.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galnotra.sdk.BillingContract;
import com.galnotra.sdk.BillingInitResult;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.CustomToast;
import com.galnotra.sdk.DevPayloadHelper;
import com.galnotra.sdk.ErrorToastHelper;
import com.galnotra.sdk.EventTracker;
import com.galnotra.sdk.logalihelper.PreferenceStore;
import com.galnotra.sdk.PasswordEncoder;
import com.galnotra.sdk.PurchaseEventListener;
import com.galnotra.sdk.PurchaseListenerAdapter;
import com.galnotra.sdk.PurchaseRequestListener;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.ThirdPayHandler;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.ValidationUtils;
import com.galnotra.sdk.base.model.SkuItem;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.pay.BasePayStrategy;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GooglePayStrategy extends BasePayStrategy {
    public static final String LOG_TAG = "GooglePayStrategy";

    public static Map<Integer, Map<String, SkuItem>> skuCache;
    /**
     * Shared by startPayment, launchPurchase and every listener callback, and sent as the info map
     * with each result.
     */
    public final Map<String, String> payParams = new HashMap<String, String>();
    public GooglePayManager payManager; // 获取并管理Google相关的支付信息

    public GooglePayStrategy(Activity activity, PayType type, PayCallback callback) {
        super(activity, type, callback);
        LLog.d(LOG_TAG, "GooglePayStrategy >>> 调用");
        // The manager at index 1 is cast to GooglePayManager; every use here checks it for null.
        payManager = ((GooglePayManager) SdkRuntime.getInstance().getManager(1));
    }

    @Override
    public View createPayView() {
        return null;
    }

    @Override
    public void startPayment(Map<String, String> payInfo, Map<String, String> initInfo) {
        UserManager um = (UserManager) SdkRuntime.getInstance().getManager(0);
        User user = um.getCurrentUser();
        // A null user skips this check and continues with an empty appUid and payload hash.
        if (user != null && !user.isSafe()) {
            LLog.re(LOG_TAG, "current user cant do pay, because :" + user.toString());
            AlertDialog dlg = ValidationUtils.createAlertBuilder(getActivity())
                    .setCancelable(true)
                    .setMessage(R.string.lilith_sdk_err_google_payment_not_safe)
                    .setNegativeButton(R.string.lilith_sdk_abroad_common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The confirm button cancels the dialog, so both the button and a back
                            // press reach this call and report -51, which notifyResult shows no
                            // toast for.
                            notifyResult(false, -51, payParams);
                        }
                    }).create();
            ValidationUtils.setDialogShowListener(dlg, null);
            dlg.show();
            LLog.d(LOG_TAG, "current user cant do pay, because :" + user.toString());
            return;
        }
        if (payInfo != null) {
            // Cleared and refilled only when payInfo is given; pay() always passes a non-null map.
            payParams.clear();
            payParams.putAll(payInfo);
        }
        if (initInfo != null) {
            // pay_item_id is the SKU launched below; if initInfo lacks it, the SKU is null.
            if (initInfo.containsKey("pay_item_id"))
                payParams.put("pay_item_id", initInfo.get("pay_item_id"));
        }
        String appId = SdkRuntime.getInstance().getAppConfig().getAppId();
        String appUid = "";
        String payloadIgnore = "";
        if (user != null) {
            appUid = user.getAppUid() + "";
            // Encodes the string appId-appUid, for example "100-42" for app id 100 and user 42,
            // and passes the result as the hash argument of launchPurchaseFlow.
            payloadIgnore = PasswordEncoder.encode(appId + "-" + appUid);
        }
        // 记录通知信息及 ExtInfo 为下单为提供数据
        reportExtInfo(appId, payParams);
        // reportExtInfo runs synchronously first, so it sees payParams before the purchase is
        // posted to the work thread.
        launchPurchase(payloadIgnore, appUid);
    }

    /**
     * 执行下单
     */
    private void launchPurchase(final String hash, final String appUid) {
        // Runs on the SDK work handler, so the billing call does not block the calling thread.
        SdkRuntime.getInstance().getThreadManager().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (payManager != null) {
                    // Only ITEM_TYPE_SUBS maps to "subs"; any other value is bought as "inapp".
                    String itemType = GooglePayStrategy.this.itemType == ITEM_TYPE_SUBS ?
                            "subs" : "inapp";
                    //动态生成PayLoad
                    String payload = DevPayloadHelper.buildPayPayload(payParams.get("context"));
                    // The payload is saved under sku + '-' + appUid, for example "gem_100-42".
                    String sku = payParams.get("pay_item_id");
                    // 保存 payload 数据
                    PreferenceStore.getInstance(SdkRuntime.getInstance().getContext())
                            .putString(sku + '-' + appUid, payload);
                    boolean ret = payManager.launchPurchaseFlow(getActivity(), sku,
                            itemType, billingUpdateListener, hash);
                    // When the flow cannot start, the result is -45 (a pay-not-valid toast) and
                    // endAsync closes the manager's async flow.
                    if (!ret) {
                        notifyResult(false, -45, payParams);
                        payManager.endAsync();
                    }
                } else {
                    // Without a manager, the failure is reported with code -1.
                    notifyResult(false, -1, payParams);
                }
            }
        });
    }

    @Override
    public void notifyResult(final boolean success, final int code, final Map<String, String> info) {
        // The UI feedback is posted to the main looper before super posts the callback, so on that
        // queue the feedback runs first. Successful results show nothing here.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null && !success) {
                    // -51 (unsafe-user dialog) and -40 (cancel) are silent. -45 shows a toast, and
                    // -43 sends a broadcast with type 18 on the action named by getSdkDirName. Any
                    // other code goes to ErrorToastHelper.
                    switch (code) {
                        case -51:
                            break;
                        case -45:
                            CustomToast.makeTextFromResource(activity, R.string.lilith_sdk_err_google_pay_not_valid, Toast.LENGTH_SHORT).show();
                            break;
                        case -40:
                            break;
                        case -43:
                            Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(activity));
                            intent.putExtra("type", 18);
                            activity.sendBroadcast(intent);
                            break;
                        default:
                            ErrorToastHelper.showLoginError(activity, code);
                            break;
                    }
                }
            }
        });
        super.notifyResult(success, code, info);
    }

    //region Google Billing
    /**
     * 购买完成时的回调响应
     */
    public PurchaseEventListener billingUpdateListener = new PurchaseListenerAdapter() {
        @Override   //用于解决支付时因各种原因出现的失败
        public void onQueryFailed(BillingResult billingResult, List<Purchase> purchases,
                                  List<SkuDetails> skuDetailsList) {
            int responseCode = billingResult.getResponseCode();
            String s = billingResult.getDebugMessage();

            if (purchases != null) {
                // Only the first purchase in the list is tracked.
                EventTracker.getInstance().trackEvent("onPurchases_failure", purchases.get(0).toString(), "billingResult " + s);
            }
            int code = responseCode;
            // Code 7 is reported as -1, and before that the manager starts its retry worker and
            // refreshes unhandled purchases so they are processed again outside this attempt.
            if (responseCode == 7) {
                //存在未消耗商品
                code = -1;
                //处理补单逻辑
                if (payManager != null) {
                    payManager.startRetryWorker(); //开启补单模式
                    payManager.refreshUnHandled(true);
                    LLog.d(LOG_TAG, "补单中...");
                }
            }
            notifyResult(false, code, payParams);
        }

        //用于初始化Google事务
        @Override
        public void onSetupResult(BillingInitResult result) {
            // Only logs; setup results do not produce a payment result.
            LLog.d(LOG_TAG, "onBillingClientSetupFinished fuck success ");
        }

        //用于取消购买回调
        @Override
        public void onCanceled(List<Purchase> purchases) {
            LLog.d(LOG_TAG, "取消购买");
            if (purchases != null) {
                EventTracker.getInstance().trackEvent("onPurchases_cancel", purchases.get(0).toString(), "");
            }
            // Reported as -40, which notifyResult keeps silent.
            notifyResult(false, -40, payParams);
        }

        @Override//用于通知服务器并消费商品
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            LLog.d(LOG_TAG, "购买 >>>  success " + purchases.get(0).toString());
            UserManager um = (UserManager) SdkRuntime.getInstance().getManager(0);
            um.getCurrentUser();
            LLog.d(LOG_TAG, "onIabPurchaseFinished, response = "
                    + billingResult.getResponseCode()
                    + ", message = "
                    + billingResult.getDebugMessage());
            // Only response code 0 is processed; any other code yields no result from this method.
            if (billingResult.getResponseCode() == 0) {
                if (purchases != null) {
                    // Each purchase gets its own pair of runnables, so a list of several purchases
                    // can send several results to the caller.
                    for (final Purchase purchase : purchases) {
                        EventTracker.getInstance().trackEvent("onPurchases_success ", purchase.getOrderId(),
                                payParams.get("context"));
                        final Runnable successRunnable = new Runnable() {
                            @Override
                            public void run() {
                                notifyResult(true, 0, payParams);
                                LLog.d(LOG_TAG, "购买 >>> notifyPayFinish " + "  success  ===== ");
                            }
                        };
                        final Runnable failureRunnable = new Runnable() {
                            @Override
                            public void run() {
                                notifyResult(false, -1, payParams);
                                LLog.d(LOG_TAG, "购买 >>> notifyPayFinish " + "  ERR_UNKNOWN  ===== ");
                            }
                        };
                        //校验并通过 token 消费商品
                        LLog.d(LOG_TAG, "通知服务器并消费商品 >>> " + purchase.toString()
                                + " getPurchaseState >>> " + purchase.getPurchaseState());
                        // A false return from sending the request is reported as -1.
                        boolean ret = processPurchase(purchase, null, successRunnable, failureRunnable);
                        if (!ret) {
                            notifyResult(false, -1, payParams);
                        }
                    }
                }
            }
        }
    };

    /**
     * Sends the purchase with getPayInfo to the server through sendPurchaseRequest and returns its
     * result. With no manager it runs onFailure and returns false. The server's answer is handled
     * on the work thread by the listener built here.
     */
    private boolean processPurchase(Purchase purchase, final BillingContract.PurchaseResultCallback callback, final Runnable onSuccess, final Runnable onFailure) {
        PurchaseRequestListener requestListener = new PurchaseRequestListener() {
            @Override
            public void onPurchaseResult(final Purchase purchase, final Map<String, String> purchaseInfo,
                                         final Bundle extraInfo, final boolean success, final int code,
                                         final Set<String> orderIds) {
                // The server result is moved onto the work handler before it is handled.
                SdkRuntime.getInstance().getThreadManager().getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            // onSuccess runs before consume or broadcast, so the caller is told of
                            // success first.
                            if (onSuccess != null) onSuccess.run();
                            EventTracker.getInstance().trackEvent("notify_success", purchase.getOrderId(), payParams.get
                                    ("context"));
                            LLog.d(LOG_TAG, ">>> notify_success >>>");
                            // When orderIds holds this order, the purchase is consumed and removed
                            // from the unhandled set, and the method returns before the broadcast
                            // and endAsync.
                            if (payManager != null) {
                                //走补单逻辑
                                if (orderIds != null && purchase != null && orderIds.contains(purchase.getOrderId())) {
                                    //如果走补单逻辑则走前面提到的流程,从查询出来的订单开始继续补单逻辑
                                    payManager.consumePurchase(purchase, callback);
                                    payManager.removeUnHandledTransaction(purchase.getOrderId());
                                    return;
                                }
                            }
                            // callback is null for the call from onPurchasesUpdated.
                            if (callback != null) {
                                callback.onPurchaseResult(purchase, new BillingInitResult(0));
                            }
                            if (payManager != null) {
                                //普通支付则走普通支付逻辑
                                payManager.broadcastSuccess(purchase);
                                payManager.endAsync(); //一个购买流程结束
                            }
                        } else {
                            // On failure only onFailure runs; no consume or endAsync happens here.
                            EventTracker.getInstance().trackEvent("notify_fail", purchase.getOrderId(), payParams.get("context"));
                            LLog.d(LOG_TAG, ">>> notify_fail >>>");
                            //请求服务器通知后失败
                            if (onFailure != null) onFailure.run();
                        }
                    }
                });
            }
        };
        if (payManager != null) {
            return payManager.sendPurchaseRequest(purchase, getPayInfo(), requestListener);
        } else {
            if (onFailure != null) onFailure.run();
            return false;
        }
    }

    /**
     * Casts the handler at index 18 to ThirdPayHandler and passes it the live payParams map.
     */
    private void reportExtInfo(String appId, Map<String, String> payParams) {
        LLog.d(LOG_TAG, ">>> reportExtInfo >>> ");
        ThirdPayHandler handler = (ThirdPayHandler) SdkRuntime.getInstance()
                .getHandler
                        (18);
        handler.reportExtInfo(appId, payParams);
    }
}
