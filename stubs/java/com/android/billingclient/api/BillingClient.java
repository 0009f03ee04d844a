// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api); answers unpaid unless a test calls BillingClient.payNextPurchase().
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A local store in place of Google Play: it offers the products of its data file (store.json in
 * stubs/resources) and those a test adds, every purchase flow ends unpaid (USER_CANCELED) unless a
 * test called {@link #payNextPurchase()}, paid items stay owned until consumed (buying one again
 * answers ITEM_ALREADY_OWNED) and subscriptions stay owned (acknowledged, not consumed). Each paid
 * purchase is signed (SHA1withRSA over its JSON) with the store's own key, made once per run; the
 * app's server checks it with {@link #getStorePublicKey()}. Results are delivered at once on the
 * caller's thread.
 */
public class BillingClient {

    /**
     * Only part of Play Billing's response codes are defined: FEATURE_NOT_SUPPORTED,
     * SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE, ERROR and SERVICE_TIMEOUT are missing, so this
     * stub never answers with them.
     */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * Only SUBSCRIPTIONS is defined, while Play Billing also lists features such as
     * SUBSCRIPTIONS_UPDATE and PRICE_CHANGE_CONFIRMATION.
     */
    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    // The store's state is the device's (one Play account), shared by every client.
    private static final Map<String, SkuDetails> CATALOGUE = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<String, Purchase>();
    private static final Map<String, PurchaseHistoryRecord> HISTORY = new LinkedHashMap<String, PurchaseHistoryRecord>();
    private static boolean payNext;
    private static int orderCount;
    private static final KeyPair STORE_KEY;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            STORE_KEY = generator.generateKeyPair();
            InputStream in = BillingClient.class.getResourceAsStream("store.json");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            in.close();
            JSONArray products = new JSONArray(new String(data.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                addTestProduct(new SkuDetails(products.getJSONObject(i).toString()));
            }
        } catch (GeneralSecurityException | IOException | JSONException e) {
            throw new IllegalStateException("billing stand-in store data", e);
        }
    }

    /** The store's public key (X.509, Base64), as the Play Console shows it to the app's server. */
    public static String getStorePublicKey() {
        return Base64.getEncoder().encodeToString(STORE_KEY.getPublic().getEncoded());
    }

    private static String sign(String json) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(STORE_KEY.getPrivate());
            signature.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: the store offers this product. */
    public static synchronized void addTestProduct(SkuDetails details) {
        CATALOGUE.put(details.getSku(), details);
    }

    /** Test hook: the next purchase flow is paid instead of left unpaid. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /** Test hook: the Play account owns nothing, as on a fresh device. */
    public static synchronized void clearOwned() {
        OWNED.clear();
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * A no-op. build() here succeeds without it, while Play Billing's build() throws when
         * pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null || listener == null) {
                throw new IllegalArgumentException("Please provide a valid Context and PurchasesUpdatedListener.");
            }
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connects at once and always answers OK. onBillingServiceDisconnected is never called
        // here, unlike Play Billing, which calls it when the service connection drops.
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        }
        // Any feature other than SUBSCRIPTIONS gets DEVELOPER_ERROR here, so the app never sees
        // another feature as supported.
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.DEVELOPER_ERROR, "Unknown feature: " + feature);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected."), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        synchronized (BillingClient.class) {
            for (String sku : params.skusList) {
                SkuDetails details = CATALOGUE.get(sku);
                if (details != null && details.getType().equals(params.type)) {
                    found.add(details);
                }
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    /**
     * The activity is ignored and no purchase screen is shown, unlike Play Billing. The outcome
     * reaches the listener before this method returns.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        }
        SkuDetails details = params.skuDetails;
        Purchase purchase = null;
        boolean owned = false;
        synchronized (BillingClient.class) {
            if (details == null || !CATALOGUE.containsKey(details.getSku())) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
            }
            for (Purchase p : OWNED.values()) {
                owned |= p.getSku().equals(details.getSku());
            }
            if (payNext) {
                payNext = false;
                purchase = owned ? null : newPurchase(details, params.obfuscatedAccountId);
            }
        }
        if (owned) {
            listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null);
        } else if (purchase == null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The purchase was not paid."), null);
        } else {
            List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
        }
        return result(BillingResponseCode.OK, "");
    }

    private Purchase newPurchase(SkuDetails details, String obfuscatedAccountId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.0000-0000-0000-" + String.format("%05d", ++orderCount));
            json.put("packageName", context.getPackageName());
            json.put("productId", details.getSku());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", obfuscatedAccountId == null ? "" : obfuscatedAccountId);
            json.put("acknowledged", false);
            json.put("type", details.getType());
            Purchase purchase = new Purchase(json.toString(), sign(json.toString()));
            OWNED.put(purchase.getPurchaseToken(), purchase);
            HISTORY.put(details.getSku(), new PurchaseHistoryRecord(json.toString(), purchase.getSignature()));
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected."), null);
        }
        List<Purchase> list = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : OWNED.values()) {
                if (typeOf(purchase.getOriginalJson()).equals(skuType)) {
                    list.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), list);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        if (!ready) {
            responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected."), null);
            return;
        }
        List<PurchaseHistoryRecord> list = new ArrayList<PurchaseHistoryRecord>();
        synchronized (BillingClient.class) {
            for (PurchaseHistoryRecord record : HISTORY.values()) {
                if (typeOf(record.getOriginalJson()).equals(skuType)) {
                    list.add(record);
                }
            }
        }
        responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), list);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase removed;
        synchronized (BillingClient.class) {
            Purchase purchase = ready ? OWNED.get(params.purchaseToken) : null;
            // subscriptions are acknowledged, never consumed
            removed = purchase != null && typeOf(purchase.getOriginalJson()).equals(SkuType.INAPP) ? OWNED.remove(params.purchaseToken) : null;
        }
        if (!ready) {
            responseListener.onConsumeResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected."), params.purchaseToken);
        } else if (removed == null) {
            responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user."), params.purchaseToken);
        } else {
            responseListener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.purchaseToken);
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (!ready) {
            responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected."));
            return;
        }
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            Purchase purchase = OWNED.get(params.purchaseToken);
            if (purchase != null) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson());
                    json.put("acknowledged", true);
                    OWNED.put(params.purchaseToken, new Purchase(json.toString(), sign(json.toString())));
                    code = BillingResponseCode.OK;
                } catch (JSONException e) {
                    code = BillingResponseCode.DEVELOPER_ERROR;
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(result(code, code == BillingResponseCode.OK ? "" : "Item is not owned by the user."));
    }

    private static String typeOf(String json) {
        try {
            return new JSONObject(json).optString("type", SkuType.INAPP);
        } catch (JSONException e) {
            return SkuType.INAPP;
        }
    }
}
