/*
 * Drives the SDK's purchase flows as a game would. Each test starts a new process and app, loads
 * the "game_abroad_dev" config and logs in as a guest. The pay helper starts a purchase, opens
 * PayActivity and waits for update 5, whose first element is the success flag and third the item.
 * The settled helper reads the orders the local server recorded, and owned opens a fresh
 * BillingClient to see what the device's store holds. A purchase is paid only after
 * payNextPurchase; otherwise the store cancels it. The store is emptied after every test.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galnotra.sdk.abroad.activity.AbroadAutoLoginActivity;
import com.galnotra.sdk.abroad.activity.PayActivity;
import com.galnotra.sdk.base.model.SkuItem;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.server.AccountRoutes;
import com.galnotra.sdk.server.PayRoutes;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The purchase jobs, each from the game's start with a logged-in player, as the game calls the SDK. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Rebuilt for each test; it holds the app, the local server with its log and request counts,
     * and the updates the game's observer received.
     */
    private AppTestKit kit;
    /**
     * The guest from setup; its app uid must match the app_uid of every settled order.
     */
    private User player;

    @Before
    public void startApp() throws Exception {
        SignInKit.newProcess();
        kit = AppTestKit.start();
        // Stops at setup if the config does not load, rather than failing later inside a purchase.
        assertTrue(kit.initConfig("game_abroad_dev"));
        player = SignInKit.loginAsGuest(kit);
    }

    @After
    public void closeApp() {
        // The app is closed first, then the store is cleared, because the store outlives the app.
        kit.close();
        // the store is the device's: the next test starts with nothing owned
        BillingClient.clearOwned();
    }

    /** Job 1: an item and a subscription the player doesn't pay end in pay-failed; the pay screen closes. */
    @Test
    public void unpaidPurchasesEndInPayFailed() throws Exception {
        // No payNextPurchase call comes before this purchase, so the store cancels it and update 5
        // reports failure with the item as its third element.
        PayActivity pay = pay(false, "gems_100", "order-unpaid");
        assertEquals("gems_100", kit.update(5)[2]);
        assertTrue(pay.isFinishing());
        pay = pay(true, "monthly_pass", "order-unpaid-sub");
        assertEquals("monthly_pass", kit.update(5)[2]);
        assertTrue(pay.isFinishing());

        // both went to the store (the order's extension was sent first) and were cancelled there:
        // no error toast, nothing sent to settle
        assertTrue(kit.idleUntil(() -> SignInKit.requests(kit, PayRoutes.EXTENSION_PATH) == 2, AppTestKit.WAIT_MS));
        // A settle request would mean a cancelled purchase was taken as paid.
        assertEquals(0, SignInKit.requests(kit, PayRoutes.PURCHASE_PATH));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
    }

    /** Job 2: a paid item is settled and consumed, a paid subscription (no pay context) settled and acknowledged. */
    @Test
    public void paidPurchasesAreSettledThenConsumedOrAcknowledged() throws Exception {
        // One payNextPurchase covers one purchase, so it is called again before each paid purchase
        // below.
        BillingClient.payNextPurchase();
        pay(false, "gems_550", "order-7");
        assertEquals(true, kit.update(5)[0]);
        JSONObject order = settled("gems_550");
        assertEquals("order-7", order.getString("context"));
        assertEquals(String.valueOf(player.getAppUid()), order.getString("app_uid"));
        // The amount is in hundredths of the price.
        assertEquals("499", order.getString("amount"));
        assertEquals("0", order.getString("is_sub"));
        // Consumption happens after settling and asynchronously, so the test polls until the store
        // no longer lists the item.
        assertTrue(kit.idleUntil(() -> owned(BillingClient.SkuType.INAPP).isEmpty(), AppTestKit.WAIT_MS));

        // the game lists its subscriptions before selling one
        query(true, "monthly_pass");
        BillingClient.payNextPurchase();
        pay(true, "monthly_pass", "");
        assertEquals(true, kit.update(5)[0]);
        order = settled("monthly_pass");
        assertEquals("1", order.getString("is_sub"));
        // an empty pay context stays empty (the SDK's own payload is not sent in its place)
        assertEquals("", order.getString("context"));
        // A subscription is acknowledged, not consumed, so it stays owned; the poll waits for the
        // acknowledgement.
        assertTrue(kit.idleUntil(() -> {
            List<Purchase> subs = owned(BillingClient.SkuType.SUBS);
            return subs.size() == 1 && subs.get(0).isAcknowledged();
        }, AppTestKit.WAIT_MS));

        // a subscription the game never listed is sent and kept as one all the same
        BillingClient.addTestProduct(new SkuDetails("{\"productId\": \"season_pass\", \"type\": \"subs\","
                + " \"price\": \"EUR 19.99\", \"price_amount_micros\": 19990000, \"price_currency_code\": \"EUR\"}"));
        // season_pass is known to the store only through addTestProduct, never through a query by
        // the game.
        BillingClient.payNextPurchase();
        pay(true, "season_pass", "order-8");
        assertEquals(true, kit.update(5)[0]);
        order = settled("season_pass");
        assertEquals("1", order.getString("is_sub"));
        // Derived from the micros: 19,990,000 / 10,000 = 1999.
        assertEquals("1999", order.getString("amount"));
        assertEquals("EUR", order.getString("currency"));
        assertTrue(kit.idleUntil(() -> {
            List<Purchase> subs = owned(BillingClient.SkuType.SUBS);
            // Index 1, because monthly_pass was bought first and stays owned as index 0.
            return subs.size() == 2 && subs.get(1).isAcknowledged();
        }, AppTestKit.WAIT_MS));
    }

    /**
     * Job 3: the store's items come back through the remote call; a purchase the server refuses
     * (the game's server is down) stays, is restored and reported, and the retry worker sends it
     * again until it is settled.
     */
    @Test
    public void itemsAreListedAndARefusedPurchaseIsRestoredAndSentAgain() throws Exception {
        // Three ids are asked for; no_such_item is unknown to the store and is dropped, leaving
        // two in the order asked.
        List<SkuItem> items = query(false, "gems_100", "gems_550", "no_such_item");
        assertEquals(2, items.size());
        assertEquals("gems_100", items.get(0).getSku());
        assertEquals("$0.99", items.get(0).getPrice());
        // Micros come back as a string: $0.99 is 990000.
        assertEquals("990000", items.get(0).getPriceAmountMicros());
        items = query(true, "monthly_pass");
        assertEquals(1, items.size());
        assertEquals("subs", items.get(0).getType());

        // An array, so the handler lambda can read a flag the test changes later; it is read again
        // on every request.
        final boolean[] gameUp = {false};
        List<String> delivered = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port; the real port is read back when the notify URL is built.
        HttpServer game = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        game.createContext("/deliver", exchange -> {
            // The body is read and closed even while the server is down, but it is kept only once
            // gameUp is set.
            try (InputStream in = exchange.getRequestBody()) {
                if (gameUp[0]) {
                    delivered.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // With -1 no body is sent; a 503 makes the SDK's server refuse the purchase.
            exchange.sendResponseHeaders(gameUp[0] ? 200 : 503, -1);
            exchange.close();
        });
        game.start();
        try {
            LilithSDK.getInstance().setPayNotifyUrl("http://127.0.0.1:" + game.getAddress().getPort() + "/deliver");
            BillingClient.payNextPurchase();
            pay(false, "gems_100", "order-9");
            // The refused purchase reports failure and stays owned, unconsumed, in the store.
            assertEquals(false, kit.update(5)[0]);
            // The order id is taken while the purchase is owned, for the checks after it is
            // settled.
            String orderId = owned(BillingClient.SkuType.INAPP).get(0).getOrderId();

            // buying it again: the store answers that it is owned (7), and the SDK restores it
            pay(false, "gems_100", "order-9");
            assertTrue(kit.idleUntil(() -> LilithSDK.getInstance().getUnHandledTransactions().contains(orderId), AppTestKit.WAIT_MS));
            // the retry worker, woken by the restore, sends it again: refused again
            assertTrue(kit.idleUntil(() -> refusals() == 2, AppTestKit.WAIT_MS));

            // the game's server is back; the player's next login resumes the worker at once
            gameUp[0] = true;
            // A snapshot of the update count, so only an update 5 from after the new login counts.
            int before = kit.updates.size();
            LilithSDK.getInstance().proxy.startLogin(kit.activity());
            SignInKit.launch(kit, AbroadAutoLoginActivity.class);
            assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 5, before), AppTestKit.WAIT_MS));
            assertEquals(true, kit.update(5)[0]);
            assertEquals("order-9", settled("gems_100").getString("context"));
            // The game's server got the order id in the first body it stored.
            assertTrue(delivered.get(0).contains(orderId));
            assertTrue(kit.idleUntil(() -> owned(BillingClient.SkuType.INAPP).isEmpty()
                    && LilithSDK.getInstance().getUnHandledTransactions().isEmpty(), AppTestKit.WAIT_MS));
        } finally {
            // Stopped with no delay, and in finally, so a failed assertion still frees the port.
            game.stop(0);
        }
    }

    /** Job 4: a player the server marks unsafe for payments gets the notice and -51, no purchase. */
    @Test
    public void anUnsafePlayerGetsTheNoticeInsteadOfAPurchase() throws Exception {
        // The account is marked on the server; the player logs in again so the SDK learns the
        // mark.
        AccountRoutes.accounts(kit.server).byUid.get(player.getAppUid()).chargeLimited = true;
        int before = kit.updates.size();
        LilithSDK.getInstance().proxy.startLogin(kit.activity());
        SignInKit.launch(kit, AbroadAutoLoginActivity.class);
        // Waits for update 3, the login result, before any purchase starts.
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 3, before), AppTestKit.WAIT_MS));

        LilithSDK.getInstance().startPay(kit.activity(), "gems_100", "order-10");
        PayActivity pay = SignInKit.launch(kit, PayActivity.class);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(notice);
        assertEquals(pay.getString(R.string.lilith_sdk_err_google_payment_not_safe),
                org.robolectric.Shadows.shadowOf(notice).getMessage().toString());
        int shown = kit.updates.size();
        // The negative button closes the notice, and only then is the result sent.
        SignInKit.tap(notice.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 5, shown), AppTestKit.WAIT_MS));
        assertEquals(false, kit.update(5)[0]);
        assertTrue(pay.isFinishing());
        // -51 is the silent failure: no toast; and no order was started
        assertEquals(0, ShadowToast.shownToastCount());
        // No extension request shows that no order was started.
        assertEquals(0, SignInKit.requests(kit, PayRoutes.EXTENSION_PATH));
    }

    /** The game starts a purchase; the pay screen runs until the game's observer hears the result. */
    private PayActivity pay(boolean subscription, String item, String context) throws Exception {
        // A snapshot of the update count; an update 5 left by an earlier purchase must not count.
        int before = kit.updates.size();
        if (subscription) {
            LilithSDK.getInstance().startPaySubscription(kit.activity(), item, context);
        } else {
            LilithSDK.getInstance().startPay(kit.activity(), item, context);
        }
        PayActivity pay = SignInKit.launch(kit, PayActivity.class);
        // On timeout the message carries the events and the server log.
        assertTrue("no pay result; events " + kit.events + " log " + kit.server.log,
                kit.idleUntil(() -> SignInKit.hasUpdateAfter(kit, 5, before), AppTestKit.WAIT_MS));
        return pay;
    }

    /** querySkuItemDetails / querySkuItemDetailsSub as the game calls them; the items answered. */
    @SuppressWarnings("unchecked")
    private List<SkuItem> query(boolean subscription, String... skus) {
        // A one-element array, so the anonymous callback can hand back the data; the poll below
        // waits for it to be set.
        final Bundle[] answer = new Bundle[1];
        SDKRemoteCallback callback = new SDKRemoteCallback() {
            @Override
            public void onCallback(boolean success, int code, Bundle data) {
                answer[0] = data;
            }
        };
        if (subscription) {
            LilithSDK.getInstance().querySkuItemDetailsSub(skus, callback);
        } else {
            LilithSDK.getInstance().querySkuItemDetails(skus, callback);
        }
        assertTrue(kit.idleUntil(() -> answer[0] != null, AppTestKit.WAIT_MS));
        // The items come back as a serializable list under "skus"; the cast is unchecked.
        return (List<SkuItem>) answer[0].getSerializable("skus");
    }

    /** The order the server settled for this product. */
    private JSONObject settled(String productId) throws Exception {
        // Returns the first recorded order for the product and throws AssertionError with the
        // server log if none exists.
        for (JSONObject order : PayRoutes.orders(kit.server).values()) {
            if (order.getString("product_id").equals(productId)) {
                return order;
            }
        }
        throw new AssertionError("no settled order of " + productId + "; log " + kit.server.log);
    }

    /**
     * Counts the server log lines that start with "pay: refused".
     */
    private int refusals() {
        int n = 0;
        for (String line : kit.server.log) {
            if (line.startsWith("pay: refused")) {
                n++;
            }
        }
        return n;
    }

    /** What the device's store holds, as a billing client of the device sees it. */
    private static List<Purchase> owned(String type) {
        // Copied into a new list, so the result does not change as the store changes.
        return new ArrayList<>(store().queryPurchases(type).getPurchasesList());
    }

    private static BillingClient store() {
        // A new client on each call with a no-op listener; the setup result is not awaited before
        // queryPurchases.
        BillingClient store = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, p) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        return store;
    }
}
