/*
 * Handles the SKU details query that sendPurchaseRequest starts for one purchase and completes its
 * request fields before the server post. It adds price and currency, and records the order id of
 * any non-in-app item as a subscription. It then adds the Android id, gives the listener the final
 * fields and purchase, and posts PostPurchaseTask to the request handler.
 */
package com.galnotra.sdk.base.strategy.pay.google;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.PurchaseRequestListener;
import com.galnotra.sdk.PurchaseListenerAdapter;
import com.galnotra.sdk.SdkRuntime;

import java.util.List;
import java.util.Map;

public class SkuDetailsCallback
extends PurchaseListenerAdapter
{

    public final GooglePayManager manager;
    public final Map params;
    public final Purchase purchase;
    public final PurchaseRequestListener listener;

    public SkuDetailsCallback(GooglePayManager manager, Map<String, String> params, Purchase purchase, PurchaseRequestListener listener) {
        super();
        this.manager = manager;
        this.params = params;
        this.purchase = purchase;
        this.listener = listener;
    }

    @Override
    public void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList) {

        if (skuDetailsList != null) {
            String currency = "";
            String amount = "";
            for (SkuDetails skuDetails :
                    skuDetailsList) {
                // Each detail overwrites amount and currency, so with more than one detail the
                // last one wins.
                amount = String.valueOf(skuDetails.getPriceAmountMicros());
                currency = skuDetails.getPriceCurrencyCode();
                if (!TextUtils.isEmpty(amount) && !TextUtils.isEmpty(currency)) {
                    // Micros divided by 10000 give hundredths of the currency unit, dropping any
                    // remainder: 1990000 micros for a price of 1.99 becomes "199".
                    amount = String.valueOf(Long.parseLong(amount) / 10000);
                    params.put("amount", amount);
                    params.put("currency", currency);
                }
                if ("inapp".equals(skuDetails.getType()) == false) {
                    LLog.d(GooglePayManager.TAG, "skuDetails >>> " + skuDetails.getType());
                    new GooglePayManager.PurchaseConsumer()
                            .add(purchase)
                            .saveRecords();
                }
            }
        }

        /**
         * 补充设备参数后, 在请求线程中把支付结果发送到服务端
         */
        String deviceid = DeviceUtils.getAndroidId(SdkRuntime.getInstance().getContext());
        if ((!TextUtils.isEmpty(deviceid))) {
            params.put("device_id2", deviceid);
        }

        if(listener != null) {
            listener.setRequestParams(params);
            listener.setPurchase(purchase);
        }

        // Posted even when no details came back, in which case the request carries no amount or
        // currency.
        SdkRuntime.getInstance().getThreadManager().getRequestHandler().post(new PostPurchaseTask(this));

    }
}
