// Stand-in for the account SDK's servers (see the class comment and the README's stand-in table).
package com.galnotra.sdk.server;

import android.content.Context;

import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.logalihelper.PreferenceStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the account SDK's servers: the park-way config host, the account and pay API
 * (base_url.sdk) and the log-token endpoint, as one HTTPS server on 127.0.0.1.
 *
 * <ul>
 * <li>TLS: a server certificate for localhost/127.0.0.1 issued by an authority made for this
 * project ({@code authority-cert.pem} beside this file). Clients trust that authority as a device
 * trusts an installed one (see {@link #authorityCertificate()}); the SDK checks certificates as
 * usual.</li>
 * <li>Port: the SDK's own debug-port setting, prefs {@code lilith_data}/{@code lilith_dev_port}
 * (read by the SDK when park-way {@code feature_switch.is_debug} is 1). The park-way host is the
 * config string {@code lilith_sdk_park_way_host}.</li>
 * <li>Park-way: GET {@code /park/parkway/<envId>.json}, computed from the env id (see
 * {@link #parkWay}).</li>
 * <li>Routes: {@code server.route(path, request -> json)}. A path ending in '/' matches every
 * path under it. The handler gets the decoded query, form or JSON fields in
 * {@link Request#params} and the raw body; it returns the JSON to send ({@link #ok}/{@link #fail}
 * build the API's {@code {"code","msg","data"}} shape), or null for 404. Sign-in routes are
 * added by {@link AccountRoutes}, pay routes by {@link PayRoutes}, the log token by
 * {@link LogRoutes}.</li>
 * <li>State: {@link #store} holds shared data (users, tokens, orders) by key; {@link #log} is
 * the server's log (e.g. the verification codes it sends); {@link #requests} every request seen.
 * {@link #decrypt} reads fields encrypted with the SDK's RSA public key ({@code ls_enc_*}),
 * whose private half is {@code rsa-private-key.pem} beside this file.</li>
 * </ul>
 */
public class AccountServer {

    /** One endpoint: gets the decoded request, returns the JSON answer (null: 404). */
    public interface Route {
        JSONObject handle(Request request) throws Exception;
    }

    /** A decoded request. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;
        /** Query fields, then form fields or a JSON body's top-level fields. */
        public final Map<String, String> params;
        public final Map<String, List<String>> headers;

        Request(String method, String path, String body, Map<String, String> params, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.params = params;
            this.headers = headers;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    public static final String PARK_WAY_PATH = "/park/parkway/";

    /** Shared state of the routes (users, tokens, orders...), by key. */
    public final Map<String, Object> store = new ConcurrentHashMap<>();
    /** The server's log: what it would send by mail or SMS, and what it refuses. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final String packageName;
    private final int port;
    private HttpsServer server;
    private ExecutorService executor;

    public AccountServer(String packageName, int port) {
        this.packageName = packageName;
        this.port = port;
        route(PARK_WAY_PATH, this::parkWay);
        AccountRoutes.register(this);
        PayRoutes.register(this);
        LogRoutes.register(this);
    }

    /** A server for this app on the app's debug port (prefs lilith_data/lilith_dev_port), started. */
    public static AccountServer start(Context context) throws IOException {
        int port = PreferenceStore.getInstance(context.getApplicationContext())
                .getInt(BroadcastActions.ApiEndpoints.DEV_PORT_KEY, 0);
        if (port == 0) {
            throw new IOException("no debug port set (prefs lilith_data/" + BroadcastActions.ApiEndpoints.DEV_PORT_KEY + ")");
        }
        AccountServer server = new AccountServer(context.getPackageName(), port);
        server.start();
        return server;
    }

    public int getPort() {
        return port;
    }

    /** The https origin of this server (scheme, host and port). */
    public String getOrigin() {
        return "https://127.0.0.1:" + port;
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("code", 0).put("msg", "").put("data", data == null ? new JSONObject() : data);
    }

    public static JSONObject fail(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg).put("data", new JSONObject());
    }

    /** Makes a server bound to its port. */
    public interface Binder<S> {
        S bind() throws IOException;
    }

    /**
     * Makes a server, trying a busy port again until the time given (ms): other runs on this
     * machine may hold the port for a while (every build uses the same config).
     */
    public static <S> S bind(long until, Binder<S> binder) throws IOException {
        while (true) {
            try {
                return binder.bind();
            } catch (BindException e) {
                if (System.currentTimeMillis() > until) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    /** Starts serving; a busy port is tried again for up to two minutes (see {@link #bind}). */
    public synchronized void start() throws IOException {
        SSLContext ssl = serverContext();
        server = bind(System.currentTimeMillis() + 120_000, () -> HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "account-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Decrypts a field the SDK encrypted with its RSA public key (PKCS#1 v1.5 blocks, Base64). */
    public String decrypt(String base64) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(pem("rsa-private-key.pem")));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] data = Base64.getMimeDecoder().decode(base64);
        int block = ((java.security.interfaces.RSAPrivateKey) key).getModulus().bitLength() / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += block) {
            out.write(cipher.doFinal(data, off, Math.min(block, data.length - off)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The authority that issued this server's certificate, for clients to install as trusted. */
    public static X509Certificate authorityCertificate() throws Exception {
        return certificate("authority-cert.pem");
    }

    /**
     * Park-way config for an env id. The app and game ids are the env id's, the environment is
     * the env id's last "_" part when that is dev/test/pre (else prod), base_url.sdk is this
     * host (its port is the debug port: is_debug is on), and the switches turn on what the
     * abroad variant offers: quick, account, auto, Facebook, Google and Twitter login, Google Play pay,
     * SDK logs, the report services, network diagnose and the server's terms (and, for an env id
     * with a "vn" part, the Vietnam switch).
     */
    JSONObject parkWay(Request request) throws Exception {
        String file = request.path.substring(PARK_WAY_PATH.length());
        if (!file.endsWith(".json") || file.length() == ".json".length()) {
            return null;
        }
        String envId = file.substring(0, file.length() - ".json".length());
        String suffix = envId.substring(envId.lastIndexOf('_') + 1);
        String environment = suffix.equals("dev") || suffix.equals("test") || suffix.equals("pre") ? suffix : "prod";
        String origin = "https://127.0.0.1";

        JSONObject sw = new JSONObject();
        String[] on = {"login_quick", "login_lilith", "login_auto", "login_facebook", "login_google", "login_twitter", "p_google",
                "sdk_sls", "report_adjust", "report_apps_flyer", "report_facebook", "report_firebase",
                "report_adwords", "diagnose_network", "show_term_view_by_server", "is_debug"};
        for (String name : on) {
            sw.put(name, 1);
        }
        // a Vietnamese game (an env id with a "vn" part) has the Vietnam switch too
        if (("_" + envId + "_").contains("_vn_")) {
            sw.put("is_vietnam", 1);
        }
        JSONObject json = new JSONObject();
        json.put("app_info", new JSONObject().put("app_id", envId).put("game_id", envId));
        json.put("pack_info", new JSONObject().put("pack_name", packageName).put("channel_id", "1"));
        json.put("base_url", new JSONObject().put("sdk", origin).put("diagnose", origin));
        json.put("meta_info", new JSONObject().put("environment", environment));
        json.put("feature_switch", sw);
        json.put("captcha", new JSONObject().put("app_id", envId));
        json.put("adjust", new JSONObject().put("app_token", envId).put("app_secret", envId));
        json.put("appsflyer", new JSONObject().put("dev_key", envId));
        json.put("google", new JSONObject().put("client_id", envId));
        json.put("facebook", new JSONObject().put("app_invite_url", origin + "/invite/" + envId));
        json.put("user_agreement", new JSONObject().put("term_url", origin + "/term").put("privacy_url", origin + "/privacy")
                .put("user_rule_url", origin + "/rule"));
        json.put("report", new JSONObject().put("report_trac", 0));
        String[] empty = {"altenor", "google_adword", "guang_dian_tong", "huawei", "qq", "toutiao", "twitter",
                "twitter_share", "vip_service", "wechat", "weibo", "kuaishou", "face_id", "tiktok"};
        for (String name : empty) {
            json.put(name, new JSONObject());
        }
        return json;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            decodeForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String trimmed = body.trim();
            if (trimmed.startsWith("{") && (type == null || type.contains("json"))) {
                JSONObject json = new JSONObject(trimmed);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    params.put(key, json.optString(key));
                }
            } else {
                decodeForm(body, params);
            }
            Request request = new Request(exchange.getRequestMethod(), path, body, params, exchange.getRequestHeaders());
            requests.add(request);
            Route route = find(path);
            JSONObject answer = route == null ? null : route.handle(request);
            if (answer == null) {
                status = 404;
                out = "{}".getBytes(StandardCharsets.UTF_8);
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log.add("error: " + e);
            status = 500;
            out = "{}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Route find(String path) {
        Route route = routes.get(path);
        if (route != null) {
            return route;
        }
        String best = null;
        for (String key : routes.keySet()) {
            if (key.endsWith("/") && path.startsWith(key) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : routes.get(best);
    }

    private static void decodeForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The server's TLS context: its certificate for localhost/127.0.0.1 under the project's authority. */
    public static SSLContext serverContext() throws IOException {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem("server-key.pem")));
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setKeyEntry("server", key, new char[0],
                    new Certificate[] {certificate("server-cert.pem"), authorityCertificate()});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, new char[0]);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static X509Certificate certificate(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file(name).toPath())));
    }

    /** The DER bytes of a PEM file beside this class. */
    private static byte[] pem(String name) throws IOException {
        StringBuilder b64 = new StringBuilder();
        for (String line : Files.readAllLines(file(name).toPath())) {
            if (!line.startsWith("-----")) {
                b64.append(line.trim());
            }
        }
        return Base64.getDecoder().decode(b64.toString());
    }

    /** Files beside this source, found from the project folder (the build's basedir). */
    private static File file(String name) {
        return new File(System.getProperty("basedir", "."), "stubs/java/com/galnotra/sdk/server/" + name);
    }
}
