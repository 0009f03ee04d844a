// Stand-in for the chat's servers (see the class comment and the README's stand-in table).
package sh.lilith.lilithchat.server;

import com.galnotra.sdk.server.AccountServer;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


/**
 * Stand-in for the chat's servers besides the IM link (which the native stand-in answers): the
 * env host and the chat API host, on 127.0.0.1.
 *
 * <ul>
 * <li>Env host: HTTPS (the SDK asks {@code https://<env host>/api/im/env}) on the port of the app's
 * config string {@code lilithchat_sdk_env_host}, the SDK's env host. Its certificate is the
 * account stand-in server's (localhost/127.0.0.1, issued by the project's authority, which the
 * tests and launcher install as trusted). POST form {@code env_id}, {@code user_id}: the env info
 * is computed from the env id; its biz host (the SDK's {@code AddressRotator} host) is the API
 * host below. {@link #envAnswering} false answers 503 (a server that is down).</li>
 * <li>API host: plain HTTP on the env port + 1. GET {@code /server.version}; POST {@code /whmp/<api>}
 * with the SDK's common request packet ('L' 'C', version 1, flags, payload length big-endian,
 * payload coded byte i XOR (0x5B ^ i*29)) holding the JSON arguments, answered with such a packet
 * holding the data and {@code RESULT {err_code, err_msg}}.</li>
 * <li>State: users, friends, groups and blacklists in memory ({@link #addUser},
 * {@link #addFriends}, {@link #addGroup}); the blacklist changes through the API.
 * {@link #requests} holds every request (path and JSON arguments).</li>
 * </ul>
 */
public class ChatServer {

    public static final String ENV_HOST_CONFIG = "lilithchat_sdk_env_host";

    /** Every request: path, then its arguments (form or packet JSON) as text. */
    public final List<String[]> requests = new CopyOnWriteArrayList<>();
    public volatile boolean envAnswering = true;
    public volatile String serverVersion = "3.2.0";
    /** The env info's IM protocol version ("v2": the SDK's proto version 1, else 0). */
    public volatile String imProtoVersion = "v2";
    /** atall.config's minimum interval between @all messages, in seconds. */
    public volatile long roomInterval = 600;

    final ChatSocialRoutes social = new ChatSocialRoutes(this);
    private final Map<Long, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<Long, Set<Long>> friends = new ConcurrentHashMap<>();
    private final Map<Long, Set<Long>> blacklists = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> groups = new ConcurrentHashMap<>();
    private final Map<Long, Set<Long>> members = new ConcurrentHashMap<>();

    private final int envPort;
    private HttpsServer env;
    private HttpServer api;
    private ExecutorService executor;

    public ChatServer(int envPort) {
        this.envPort = envPort;
    }

    /** A server on the env host of the app's config string lilithchat_sdk_env_host, started. */
    public static ChatServer start(Context context) throws IOException {
        int id = context.getResources().getIdentifier(ENV_HOST_CONFIG, "string", context.getPackageName());
        if (id == 0) {
            throw new IOException("no config string " + ENV_HOST_CONFIG);
        }
        String host = context.getString(id);
        ChatServer server = new ChatServer(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
        server.start();
        return server;
    }

    /**
     * Starts both hosts, the API host on the port after the env host's. Other runs on this machine
     * may hold the ports for a while (every build uses the same config), so a busy port is tried
     * again for up to two minutes.
     */
    public synchronized void start() throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chat-server");
            t.setDaemon(true);
            return t;
        });
        long until = System.currentTimeMillis() + 120_000;
        if (env == null) {
            env = AccountServer.bind(until, () -> HttpsServer.create(new InetSocketAddress("127.0.0.1", envPort), 0));
        }
        api = AccountServer.bind(until, () -> HttpServer.create(new InetSocketAddress("127.0.0.1", envPort + 1), 0));
        env.setHttpsConfigurator(new HttpsConfigurator(AccountServer.serverContext()));
        env.setExecutor(executor);
        env.createContext("/", this::serve);
        env.start();
        api.setExecutor(executor);
        api.createContext("/", this::serve);
        api.start();
    }

    public synchronized void stop() {
        if (env != null) {
            env.stop(0);
            api.stop(0);
            executor.shutdownNow();
            env = null;
        }
        social.stopHosts();
    }

    /** The API host's origin, as the env info's biz host names it. */
    public String getApiOrigin() {
        return "http://127.0.0.1:" + api.getAddress().getPort();
    }

    public void addUser(long uid, String nickname) throws Exception {
        users.put(uid, new JSONObject().put("uid", uid).put("nickname", nickname)
                .put("avatar_url", getApiOrigin() + "/avatar/" + uid + ".png"));
    }

    public void addFriends(long a, long b) {
        friends.computeIfAbsent(a, k -> ConcurrentHashMap.newKeySet()).add(b);
        friends.computeIfAbsent(b, k -> ConcurrentHashMap.newKeySet()).add(a);
    }

    public void addGroup(long groupId, String name, long... uids) throws Exception {
        groups.put(groupId, new JSONObject().put("id", groupId).put("name", name).put("group_sub_type", 0)
                .put("avatar", getApiOrigin() + "/group/" + groupId + ".png"));
        Set<Long> set = members.computeIfAbsent(groupId, k -> ConcurrentHashMap.newKeySet());
        for (long uid : uids) {
            set.add(uid);
        }
    }

    /** The uids on a user's blacklist. */
    public Set<Long> blacklist(long uid) {
        return blacklists.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet());
    }

    /** The requests seen for a path, as their JSON arguments. */
    public List<String> requestsFor(String path) {
        List<String> out = new CopyOnWriteArrayList<>();
        for (String[] r : requests) {
            if (r[0].equals(path)) {
                out.add(r[1]);
            }
        }
        return out;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/api/im/env") && exchange.getHttpContext().getServer() == env) {
                String form = new String(body, StandardCharsets.UTF_8);
                requests.add(new String[] {path, form});
                if (!envAnswering) {
                    send(exchange, 503, "text/plain", "unavailable".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject reply = new JSONObject().put("result", "success").put("env_info", envInfo(field(form, "env_id")));
                send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/server.version") && exchange.getHttpContext().getServer() == api) {
                requests.add(new String[] {path, ""});
                send(exchange, 200, "application/json",
                        new JSONObject().put("server_version", serverVersion).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/whmp/") && exchange.getHttpContext().getServer() == api) {
                String json = unpack(body);
                if (json == null) {
                    send(exchange, 400, "text/plain", "bad packet".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                requests.add(new String[] {path, json});
                JSONObject reply = whmp(path.substring("/whmp/".length()), new JSONObject(json));
                if (reply == null) {
                    send(exchange, 404, "text/plain", "unknown api".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, "application/octet-stream", pack(reply.toString()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The env info for an env id: its md5 is the env id (the SDK keys its cache on it), the game id
     * and name are the env id's, the IM host is this machine's, the biz host is the API host.
     */
    JSONObject envInfo(String envId) throws Exception {
        int apiPort = api.getAddress().getPort();
        return new JSONObject()
                .put("access_type", 1)
                .put("im_configs", new JSONArray().put(new JSONObject().put("host", "127.0.0.1").put("port", apiPort)
                        .put("detect_port", apiPort)))
                .put("biz_configs", new JSONArray().put(getApiOrigin()))
                .put("biz_detect_port", apiPort)
                .put("im_proto_version", imProtoVersion)
                .put("name", "local " + envId)
                .put("md5", envId)
                .put("game_id", envId.hashCode() & 0x7fffffffL);
    }

    /** The API's answer (data plus RESULT), or null for an unknown API: the social routes' answer, else the server's own. */
    JSONObject whmp(String name, JSONObject args) throws Exception {
        JSONObject answer = social.handle(name, args);
        return answer != null ? answer : own(name, args);
    }

    /** The server's own answer to the API, without the social routes (which build on it). */
    JSONObject own(String name, JSONObject args) throws Exception {
        long uid = args.optLong("uid");
        JSONObject data = new JSONObject();
        int err = 0;
        String msg = "";
        switch (name) {
            case "user.basicInfo": {
                JSONObject user = users.get(uid);
                if (user == null) {
                    err = 1001;
                    msg = "no such user";
                } else {
                    data = new JSONObject(user.toString()).put("last_fetch_time", System.currentTimeMillis() / 1000);
                }
                break;
            }
            case "friend.list":
                data.put("list", userList(friends.get(uid)));
                break;
            case "blacklist.list":
                data.put("list", userList(blacklists.get(uid)));
                break;
            case "blacklist.isAdded":
                data.put("is_added", blacklist(uid).contains(args.optLong("target_uid")));
                break;
            case "blacklist.add":
            case "blacklist.remove": {
                long target = args.optLong("target_uid");
                if (!users.containsKey(target)) {
                    err = 1001;
                    msg = "no such user";
                } else if (name.endsWith("add")) {
                    blacklist(uid).add(target);
                } else {
                    blacklist(uid).remove(target);
                }
                break;
            }
            case "user.getChatList": {
                JSONArray userList = new JSONArray();
                Set<Long> mine = friends.get(uid);
                if (mine != null) {
                    for (long f : mine) {
                        JSONObject user = users.get(f);
                        if (user != null) {
                            userList.put(new JSONObject().put("id", f).put("name", user.optString("nickname"))
                                    .put("avatar", user.optString("avatar_url")));
                        }
                    }
                }
                JSONArray groupList = new JSONArray();
                for (Map.Entry<Long, Set<Long>> g : members.entrySet()) {
                    if (g.getValue().contains(uid)) {
                        groupList.put(groups.get(g.getKey()));
                    }
                }
                data.put("user_list", userList).put("group_list", groupList).put("room_list", new JSONArray());
                break;
            }
            case "group.basicInfo": {
                JSONObject group = groups.get(args.optLong("group_id"));
                if (group == null) {
                    err = 1002;
                    msg = "no such group";
                } else {
                    data.put("group_id", group.optLong("id")).put("group_name", group.optString("name"))
                            .put("group_avatar_url", group.optString("avatar")).put("member_count", members.get(group.optLong("id")).size());
                }
                break;
            }
            case "group.memberInfo": {
                Set<Long> group = members.get(args.optLong("group_id"));
                JSONObject user = users.get(uid);
                if (group == null || user == null || !group.contains(uid)) {
                    err = 1003;
                    msg = "no such member";
                } else {
                    data = new JSONObject(user.toString()).put("group_id", args.optLong("group_id"));
                }
                break;
            }
            case "atall.config":
                data.put("room_interval", roomInterval).put("official_msg_enable", false);
                break;
            case "config.get":
            case "user.getConfig":
                break;
            default:
                return null;
        }
        return data.put("RESULT", new JSONObject().put("err_code", err).put("err_msg", msg));
    }

    private JSONArray userList(Set<Long> uids) {
        JSONArray list = new JSONArray();
        if (uids != null) {
            for (long u : uids) {
                JSONObject user = users.get(u);
                if (user != null) {
                    list.put(user);
                }
            }
        }
        return list;
    }

    /** The JSON text of a request packet, or null when it is not one. */
    static String unpack(byte[] p) {
        if (p.length < 8 || p[0] != 'L' || p[1] != 'C' || p[2] != 1) {
            return null;
        }
        int n = ((p[4] & 0xff) << 24) | ((p[5] & 0xff) << 16) | ((p[6] & 0xff) << 8) | (p[7] & 0xff);
        if (n < 0 || n > p.length - 8) {
            return null;
        }
        byte[] payload = new byte[n];
        for (int i = 0; i < n; i++) {
            payload[i] = (byte) (p[8 + i] ^ (0x5B ^ (i * 29)));
        }
        return new String(payload, StandardCharsets.UTF_8);
    }

    static byte[] pack(String json) {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        int n = payload.length;
        byte[] p = new byte[n + 8];
        p[0] = 'L';
        p[1] = 'C';
        p[2] = 1;
        p[4] = (byte) (n >> 24);
        p[5] = (byte) (n >> 16);
        p[6] = (byte) (n >> 8);
        p[7] = (byte) n;
        for (int i = 0; i < n; i++) {
            p[8 + i] = (byte) (payload[i] ^ (0x5B ^ (i * 29)));
        }
        return p;
    }

    private static String field(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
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
}
