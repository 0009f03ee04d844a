/*
 * Runs on the request handler after SkuDetailsCallback posts it. It completes the owner's params
 * with the Google advertising id as device_id1, when one is found, and with env_id, then posts
 * them to the purchase endpoint. ProxyCheckRequestListener wraps the owner's
 * PurchaseRequestListener together with the port, path and params.
 */
package com.galnotra.sdk.base.strategy.pay.google;

import android.text.TextUtils;

import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.ProxyCheckRequestListener;
import com.galnotra.sdk.SdkRuntime;

public class PostPurchaseTask implements Runnable
{

    public final SkuDetailsCallback owner;

    public PostPurchaseTask(SkuDetailsCallback callback) {
        this.owner = callback;
    }


    @Override
    public void run() {

        String googleAdId = DeviceUtils.getGoogleAdId(SdkRuntime.getInstance().getContext());
        if ((!TextUtils.isEmpty(googleAdId))) {
            owner.params.put("device_id1", googleAdId);
        }
        String envId = SdkRuntime.getInstance().getParkWayKey();
        // env_id is put even when the key lookup returns null or an empty value.
        owner.params.put("env_id", envId);
        LLog.d(GooglePayManager.TAG, ">>> postHttpsRequestAsyncPurchase >>> start");
        SdkRuntime.getInstance().getHttpsEngine().postHttpsAsyncPurchase("/v2/api/sdk/pay/purchase", owner.params, new ProxyCheckRequestListener(owner.listener, BroadcastActions.ApiEndpoints.getPort(), "/v2/api/sdk/pay/purchase", owner.params));
    }


}
