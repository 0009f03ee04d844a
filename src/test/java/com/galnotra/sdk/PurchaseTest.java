package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galnotra.sdk.abroad.activity.PayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void paidPurchaseIsSettled() throws Exception {
        AppTestKit kit = AppTestKit.start();
        try {
            assertTrue(kit.initConfig("pay_paid_dev"));
            ((UserManager) SdkRuntime.getInstance().getManager(0)).setCurrentUser(new com.galnotra.sdk.base.model.User(100001, "tok", com.galnotra.sdk.common.constant.LoginType.TYPE_QUICK_LOGIN));
            com.android.billingclient.api.BillingClient.payNextPurchase();
            LilithSDK.getInstance().startPay(kit.activity(), "gems_550", "order-2");
            Activity pay = kit.launchStarted();
            assertTrue(kit.idleUntil(() -> kit.hasUpdate(5), AppTestKit.WAIT_MS));
            kit.idleUntil(() -> false, 3000);
            System.out.println(kit.events);
            System.out.println(kit.server.log);
            for (com.galnotra.sdk.server.AccountServer.Request r : kit.server.requests) System.out.println(r.path + " " + r.params);
            assertEquals(true, kit.update(5)[0]);
        } finally {
            kit.close();
        }
    }

    @Test
    public void unpaidPurchaseEndsInPayFailed() throws Exception {
        AppTestKit kit = AppTestKit.start();
        try {
            assertTrue(kit.initConfig("pay_unpaid_dev"));
            LilithSDK.getInstance().startPay(kit.activity(), "gems_100", "order-1");
            Activity pay = kit.launchStarted();
            assertTrue(pay instanceof PayActivity);
            assertTrue(kit.idleUntil(() -> kit.hasUpdate(5), AppTestKit.WAIT_MS));
            System.out.println(kit.events);
            assertEquals(false, kit.update(5)[0]);
            assertTrue(pay.isFinishing());
        } finally {
            kit.close();
        }
    }
}
