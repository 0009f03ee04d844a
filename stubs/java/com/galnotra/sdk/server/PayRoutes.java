// Stand-in for the account SDK's pay API on its server (part of the AccountServer stand-in): pay extensions, purchase checks and settled orders.
package com.galnotra.sdk.server;

import com.android.billingclient.api.BillingClient;
import com.galnotra.sdk.BroadcastActions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the stand-in for the account SDK's servers (see AccountServer): the account API's pay endpoints (pay extension, purchase).
 *
 * <ul>
 * <li>{@code /v2/api/sdk/pay/extension}: the order's item and game context, sent before the
 * purchase starts; kept in {@link #extensions} for a signed-in user.</li>
 * <li>{@code /v2/api/sdk/pay/purchase}: a Google Play purchase to settle. It is checked: the user
 * and token, the store's signature over {@code sign_data} (the store's public key), the
 * package, and the account hash the purchase was made for ({@code md5(app_id-app_uid)}). The
 * order is then handed to the game's server at {@code notify_url}, when the game set one (a form
 * POST of the order; any 2xx answer takes it), settled in {@link #orders} and listed in
 * {@code transactions}, which tells the SDK to consume it. An order settled before is listed
 * again. A refused purchase is left to the SDK, which keeps it and sends it again.</li>
 * </ul>
 */
public final class PayRoutes {
    public static final String EXTENSION_PATH = BroadcastActions.ApiEndpoints.PAY_EXTENSION_PATH;
    public static final String PURCHASE_PATH = BroadcastActions.ApiEndpoints.PAY_PURCHASE_PATH;

    private PayRoutes() {
    }

    public static void register(AccountServer server) {
        server.route(EXTENSION_PATH, request -> extension(server, request));
        server.route(PURCHASE_PATH, request -> purchase(server, request));
    }

    /** Settled orders by Google order id, each as handed to the game's server. */
    @SuppressWarnings("unchecked")
    public static Map<String, JSONObject> orders(AccountServer server) {
        return (Map<String, JSONObject>) server.store.computeIfAbsent("pay.orders", k -> new ConcurrentHashMap<String, JSONObject>());
    }

    /** Pay extensions received, in order. */
    @SuppressWarnings("unchecked")
    public static List<JSONObject> extensions(AccountServer server) {
        return (List<JSONObject>) server.store.computeIfAbsent("pay.extensions", k -> new CopyOnWriteArrayList<JSONObject>());
    }

    static JSONObject extension(AccountServer server, AccountServer.Request request) throws Exception {
        JSONObject refused = checkUser(server, request);
        if (refused != null) {
            return refused;
        }
        extensions(server).add(new JSONObject().put("app_uid", request.param("app_uid"))
                .put("app_id", request.param("app_id")).put("pay_item_id", request.param("pay_item_id"))
                .put("context", request.param("context")).put("time_stamp", request.param("time_stamp")));
        return AccountServer.ok(null);
    }

    static JSONObject purchase(AccountServer server, AccountServer.Request request) throws Exception {
        JSONObject refused = checkUser(server, request);
        if (refused != null) {
            return refused;
        }
        String signData = request.param("sign_data");
        if (!signedByStore(signData, request.param("sign"))) {
            return refuse(server, 113, "purchase signature does not match");
        }
        JSONObject purchase = new JSONObject(signData);
        String orderId = purchase.optString("orderId");
        String accountHash = md5(request.param("app_id") + "-" + request.param("app_uid"));
        if (!accountHash.equals(purchase.optString("obfuscatedAccountId"))) {
            return refuse(server, 113, "purchase " + orderId + " was not made for user " + request.param("app_uid"));
        }
        if (!purchase.optString("packageName").equals(request.param("pack_name"))) {
            return refuse(server, 113, "purchase " + orderId + " is of another app");
        }
        Map<String, JSONObject> orders = orders(server);
        synchronized (orders) {
            if (!orders.containsKey(orderId)) {
                JSONObject order = new JSONObject().put("order_id", orderId)
                        .put("product_id", purchase.optString("productId")).put("app_uid", request.param("app_uid"))
                        .put("context", request.param("context")).put("amount", request.param("amount"))
                        .put("currency", request.param("currency")).put("is_sub", request.param("is_sub"));
                String notifyUrl = request.param("notify_url");
                if (!notifyUrl.isEmpty() && !deliver(notifyUrl, order)) {
                    return refuse(server, 1, "the game's server at " + notifyUrl + " did not take order " + orderId);
                }
                orders.put(orderId, order);
                server.log.add("pay: settled " + order);
            }
        }
        return AccountServer.ok(new JSONObject().put("transactions", new JSONArray().put(orderId)));
    }

    private static JSONObject refuse(AccountServer server, int code, String message) throws Exception {
        server.log.add("pay: refused: " + message);
        return AccountServer.fail(code, message);
    }

    /** A refusal unless app_uid and app_token are a signed-in user's (AccountRoutes' accounts). */
    private static JSONObject checkUser(AccountServer server, AccountServer.Request request) throws Exception {
        if (AccountRoutes.user(server, request.param("app_uid"), request.param("app_token")) == null) {
            return refuse(server, 113, "token_invalid for user " + request.param("app_uid"));
        }
        return null;
    }

    private static boolean signedByStore(String signData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(BillingClient.getStorePublicKey()))));
            verifier.update(signData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /** Hands the order to the game's server: a form POST; a 2xx answer takes it. */
    private static boolean deliver(String notifyUrl, JSONObject order) {
        try {
            StringBuilder form = new StringBuilder();
            for (Iterator<String> it = order.keys(); it.hasNext(); ) {
                String key = it.next();
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(order.optString(key), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(notifyUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            return status / 100 == 2;
        } catch (IOException e) {
            return false;
        }
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
