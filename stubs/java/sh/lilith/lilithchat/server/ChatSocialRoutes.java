/*
 * Stand-in for the chat API server's social endpoints, a part of the local chat stand-in server (ChatServer, which
 * asks these routes first): friend requests (sent, accepted, rejected, cancelled; accepted ones become the server's
 * friendships; a request waits for its target's next IM heartbeat, im.heartbeat, as a common message of action 106
 * with the sender's uid, name, avatar, the request id and source and the time in ms; a cancel takes it back), the blacklist as the client
 * names it (black_uid), avatars users set, the users' info in bulk, the chat
 * and group UI config, official announcements (the feed and its account's info) and upload tokens. State is kept in
 * memory; users, friends and blacklists are the ChatServer's. Uploaded images pass its content check unless banned. handle() answers a /whmp/ API with the data fields plus
 * RESULT {err_code, err_msg}, or gives null for an API these routes leave to the ChatServer.
 * The operators' side (UI configs, posted announcements) is set through the public methods.
 * Beside the API it serves, on its own free port of 127.0.0.1 (getHostsOrigin), the client-log host (POST
 * /log/im_client_log, gzip JSON batches, answered "ok"), the upload host (the form uploads of the upload SDK
 * stand-in, checked against the tokens handed out here, and served back at /files/<key>), the network diagnosis
 * host (POST /diag/upload, the report with its base64 log, answered {"ret":"ok"}) and the JS bundle update host (POST /api/curpatch with the
 * client's bundle meta, answered with the published bundle when it is newer; the zip served at /bundle/ in ranges);
 * the app's settings for those hosts point there.
 */
package sh.lilith.lilithchat.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class ChatSocialRoutes {

    /** err_code of a request naming something the server does not have. */
    public static final int ERR_NOT_FOUND = 404;
    public static final int ERR_BAD_PARAM = 400;

    /** The routes of a server (its hosts stop with it). */
    public static ChatSocialRoutes of(ChatServer server) {
        return server.social;
    }

    private final ChatServer server;
    /** Pending friend requests by request id: {request_id, uid (from), target_uid (to), request_source, time}. */
    private final Map<Long, JSONObject> requests = new LinkedHashMap<>();
    /** Common messages waiting for each user's next IM heartbeat: {msg_id, action_id, data}. */
    private final Map<Long, JSONArray> commons = new HashMap<>();
    private final Map<Long, String> avatars = new HashMap<>();
    private final Map<Long, JSONObject> groupConfigs = new HashMap<>();
    private JSONObject chatUiConfig = new JSONObject();
    private final List<JSONObject> informs = new ArrayList<>();
    private boolean officialEnabled;
    private final int informChannelId = 1;
    /** The feed's polling interval for clients, in seconds. */
    private final int informRefreshSeconds = 60;
    private long nextId = 1;

    /** Client-log batches received (each the JSON the client posted). */
    public final List<JSONObject> logBatches = new CopyOnWriteArrayList<>();
    /** Network diagnosis reports received: their fields, the log decoded as "log". */
    public final List<JSONObject> diagnoses = new CopyOnWriteArrayList<>();
    /** Upload keys the content check rejects. */
    public final List<String> bannedImages = new CopyOnWriteArrayList<>();
    /** Files uploaded, by key. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Update checks received (the client's bundle meta). */
    public final List<JSONObject> patchChecks = new CopyOnWriteArrayList<>();
    /** How many update checks of the bundle's env to answer 503 (a host that is down) before answering. */
    public volatile int patchFailures;
    private volatile String bundleEnv;
    private volatile String bundleVersion;
    private volatile byte[] bundleZip;
    private HttpServer hosts;

    ChatSocialRoutes(ChatServer server) {
        this.server = server;
    }

    /** The origin of the log and upload hosts (started on first use). */
    public synchronized String getHostsOrigin() throws IOException {
        if (hosts == null) {
            hosts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            hosts.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "chat-social-hosts");
                t.setDaemon(true);
                return t;
            }));
            hosts.createContext("/log/im_client_log", this::log);
            hosts.createContext("/upload", this::upload);
            hosts.createContext("/files/", this::file);
            hosts.createContext("/diag/upload", this::diagnosis);
            hosts.createContext("/api/curpatch", this::curpatch);
            hosts.createContext("/bundle/", this::bundle);
            hosts.start();
        }
        return "http://127.0.0.1:" + hosts.getAddress().getPort();
    }

    public synchronized void stopHosts() {
        if (hosts != null) {
            hosts.stop(0);
            hosts = null;
        }
    }

    private void log(HttpExchange exchange) throws IOException {
        try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
            logBatches.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            reply(exchange, 200, "ok");
        } catch (Exception e) {
            reply(exchange, 400, "bad log batch: " + e);
        }
    }

    /** A diagnosis report: uid, timestamp, version and the base64 log are required. */
    private void diagnosis(HttpExchange exchange) throws IOException {
        try {
            JSONObject report = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String log = new String(Base64.getMimeDecoder().decode(report.getString("info")), StandardCharsets.UTF_8);
            report.getLong("uid");
            report.getLong("timestamp");
            report.getString("version");
            diagnoses.add(report.put("log", log));
            reply(exchange, 200, new JSONObject().put("ret", "ok").toString());
        } catch (Exception e) {
            reply(exchange, 200, "{\"ret\":\"error\"}");
        }
    }

    /** An uploaded file by its key, as the CDN serves it. */
    private void file(HttpExchange exchange) throws IOException {
        byte[] data = uploads.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (data == null) {
            reply(exchange, 404, "no such file");
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Publishes a JS bundle version (a zip of meta.json and the bundle) for the update checks of an env. */
    public void publishBundle(String env, String version, byte[] zip) {
        bundleZip = zip;
        bundleVersion = version;
        bundleEnv = env;
    }

    private void curpatch(HttpExchange exchange) throws IOException {
        try {
            JSONObject meta = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            patchChecks.add(meta);
            boolean ours = meta.optString("env").equals(bundleEnv);
            if (ours && patchFailures > 0) {
                patchFailures--;
                reply(exchange, 503, "unavailable");
                return;
            }
            JSONObject data = new JSONObject();
            if (ours && !bundleVersion.equals(meta.optString("version"))) {
                data.put("version", bundleVersion).put("url", getHostsOrigin() + "/bundle/lilithchat.android." + bundleVersion + ".zip")
                        .put("md5", md5(bundleZip));
            }
            reply(exchange, 200, new JSONObject().put("result", 0).put("msg", "").put("data", data).toString());
        } catch (Exception e) {
            reply(exchange, 400, String.valueOf(e));
        }
    }

    /** The published zip: HEAD gives its length, GET a byte range of it. */
    private void bundle(HttpExchange exchange) throws IOException {
        byte[] zip = bundleZip;
        if (zip == null || !exchange.getRequestURI().getPath().endsWith("." + bundleVersion + ".zip")) {
            reply(exchange, 404, "no such bundle");
            return;
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(zip.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0, end = zip.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-");
            start = Integer.parseInt(se[0]);
            if (se.length > 1 && !se[1].isEmpty())
                end = Math.min(end, Integer.parseInt(se[1]));
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(zip, start, end - start + 1);
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** A multipart form of token, key and file: stored when the token is the one handed out for the key. */
    private void upload(HttpExchange exchange) throws IOException {
        try {
            Map<String, byte[]> form = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
            String key = new String(form.getOrDefault("key", new byte[0]), StandardCharsets.UTF_8);
            String token = new String(form.getOrDefault("token", new byte[0]), StandardCharsets.UTF_8);
            byte[] file = form.get("file");
            if (key.isEmpty() || file == null || !uploadToken(key).equals(token)) {
                reply(exchange, 401, new JSONObject().put("error", "bad token").toString());
                return;
            }
            uploads.put(key, file);
            reply(exchange, 200, new JSONObject().put("key", key).put("hash", uploadToken(key + file.length)).toString());
        } catch (Exception e) {
            reply(exchange, 400, String.valueOf(e));
        }
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0)
            return parts;
        byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int headStart = pos + boundary.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, boundary, headStart);
            if (headEnd < 0 || next < 0)
                break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                parts.put(name, Arrays.copyOfRange(body, headEnd + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to the API (its name after /whmp/), or null when the ChatServer answers it. */
    public synchronized JSONObject handle(String name, JSONObject req) throws Exception {
        JSONObject data = route(name, req == null ? new JSONObject() : req);
        if (data != null && !data.has("RESULT"))
            data.put("RESULT", result(0, ""));
        return data;
    }

    private JSONObject route(String name, JSONObject req) throws Exception {
        long uid = req.optLong("uid");
        switch (name) {
            case "friend.sendRequest": {
                long target = req.optLong("target_uid");
                if (uid <= 0 || !knows(target) || uid == target)
                    return error(ERR_BAD_PARAM, "bad target");
                if (areFriends(uid, target))
                    return error(ERR_BAD_PARAM, "already friends");
                if (server.blacklist(target).contains(uid))
                    return error(ERR_BAD_PARAM, "blocked");
                long id = nextId++;
                requests.put(id, new JSONObject().put("request_id", id).put("uid", uid).put("target_uid", target)
                        .put("request_source", req.optInt("request_rource")).put("time", System.currentTimeMillis() / 1000));
                JSONObject from = inner("user.basicInfo", new JSONObject().put("uid", uid));
                commons.computeIfAbsent(target, k -> new JSONArray()).put(new JSONObject().put("msg_id", nextId++).put("action_id", 106)
                        .put("data", new JSONObject().put("uid", uid).put("nickname", from.optString("nickname"))
                                .put("avatar_url", from.optString("avatar_url")).put("request_id", id)
                                .put("request_source", req.optInt("request_rource")).put("timestamp", System.currentTimeMillis())));
                return new JSONObject().put("request_id", id);
            }
            case "im.heartbeat": {
                // The IM link's heartbeat (the native stand-in's): the common messages waiting for the user go with its answer.
                JSONArray waiting = commons.remove(uid);
                return waiting == null ? new JSONObject() : new JSONObject().put("common_msg_push", new JSONObject().put("messages", waiting));
            }
            case "friend.acceptRequest":
            case "friend.rejectRequest": {
                // The user (uid) answers the request target_id sent to them.
                JSONObject r = findRequest(req.optLong("request_id"), req.optLong("target_id"), uid);
                if (r == null)
                    return error(ERR_NOT_FOUND, "no such request");
                requests.remove(r.getLong("request_id"));
                if (name.endsWith("acceptRequest"))
                    server.addFriends(uid, r.getLong("uid"));
                return new JSONObject();
            }
            case "friend.cancelRequest": {
                // The user (uid) takes back the request they sent to target_id.
                JSONObject r = findRequest(req.optLong("request_id"), uid, req.optLong("target_id"));
                if (r == null)
                    return error(ERR_NOT_FOUND, "no such request");
                requests.remove(r.getLong("request_id"));
                // and the push still waiting for the target's heartbeat
                JSONArray waiting = commons.getOrDefault(r.getLong("target_uid"), new JSONArray());
                for (int i = waiting.length() - 1; i >= 0; i--)
                    if (waiting.getJSONObject(i).getJSONObject("data").getLong("request_id") == r.getLong("request_id"))
                        waiting.remove(i);
                return new JSONObject();
            }
            case "blacklist.add":
            case "blacklist.remove": {
                // The client names the blocked user black_uid.
                if (!req.has("black_uid"))
                    return null;
                long black = req.optLong("black_uid");
                if (uid <= 0 || !knows(black))
                    return error(ERR_NOT_FOUND, "no such user");
                if (name.endsWith("add"))
                    server.blacklist(uid).add(black);
                else
                    server.blacklist(uid).remove(black);
                return new JSONObject();
            }
            case "user.basicInfo": {
                String avatar = avatars.get(uid);
                if (avatar == null)
                    return null;
                JSONObject info = inner("user.basicInfo", new JSONObject().put("uid", uid));
                return info.getJSONObject("RESULT").optInt("err_code") != 0 ? info : info.put("avatar_url", avatar);
            }
            case "multiinfo.basicInfo": {
                JSONArray uids = req.optJSONArray("uid_list");
                JSONArray infos = new JSONArray();
                for (int i = 0; uids != null && i < uids.length(); i++) {
                    JSONObject info = route("user.basicInfo", new JSONObject().put("uid", uids.optLong(i)));
                    if (info == null)
                        info = inner("user.basicInfo", new JSONObject().put("uid", uids.optLong(i)));
                    if (((JSONObject) info.remove("RESULT")).optInt("err_code") == 0)
                        infos.put(info);
                }
                return new JSONObject().put("user_basic_info", infos);
            }
            case "user.setAvatar": {
                String url = req.optString("avatar_url");
                if (!knows(uid) || url.isEmpty())
                    return error(ERR_BAD_PARAM, "bad avatar");
                avatars.put(uid, url);
                return new JSONObject();
            }
            case "group.basicInfo": {
                // A group's info carries its UI config (position1..4) when the operators set one.
                JSONObject c = groupConfigs.get(req.optLong("group_id"));
                if (c == null)
                    return null;
                JSONObject info = inner(name, req);
                for (Iterator<String> it = c.keys(); it.hasNext(); ) {
                    String k = it.next();
                    info.put(k, c.get(k));
                }
                return info;
            }
            case "channel.settingList": {
                JSONObject c = groupConfigs.get(req.optLong("channel_id"));
                return c == null ? new JSONObject() : new JSONObject(c.toString());
            }
            case "config.get":
                return new JSONObject(chatUiConfig.toString());
            case "atall.config":
                // The room config also carries the official announcements' switch.
                return officialEnabled ? inner(name, req).put("official_msg_enable", true) : null;
            case "official.feed":
                return feed(req.optString("since_id"));
            case "misc.paBasicInfo":
                return new JSONObject().put("pa_id", req.optLong("pa_id")).put("name", "Official")
                        .put("avatar_url", server.getApiOrigin() + "/official/" + req.optLong("pa_id") + ".png");
            case "misc.imageCheck": {
                // The content check: an image whose upload key the operators banned is rejected.
                String url = req.optString("image_url");
                boolean rejected = false;
                for (String key : bannedImages)
                    rejected |= url.endsWith(key);
                return new JSONObject().put("rejected", rejected);
            }
            case "misc.getUploadToken": {
                String filePath = req.optString("file_path");
                if (filePath.isEmpty())
                    return error(ERR_BAD_PARAM, "no file path");
                return new JSONObject().put("token", uploadToken(filePath));
            }
            default:
                return null;
        }
    }

    /** The server's own answer, without these routes. */
    private JSONObject inner(String name, JSONObject args) throws Exception {
        return server.own(name, args);
    }

    private boolean knows(long uid) throws Exception {
        return uid > 0 && inner("user.basicInfo", new JSONObject().put("uid", uid)).getJSONObject("RESULT").optInt("err_code") == 0;
    }

    // ---- the game server's and operators' side ----

    public synchronized void putGroupConfig(long groupId, JSONObject config) {
        groupConfigs.put(groupId, config);
    }

    public synchronized void setChatUiConfig(JSONObject config) {
        chatUiConfig = config;
    }

    /** Posts an announcement to the official feed; returns its id. */
    public synchronized long postInform(String title, String body, String link) {
        try {
            long id = nextId++;
            JSONObject content = new JSONObject().put("title", title).put("body", body).put("link", link).put("thumb", "");
            informs.add(new JSONObject().put("id", id).put("content_type", "text").put("content", content.toString())
                    .put("create_time", System.currentTimeMillis() / 1000));
            return id;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns on the official announcements (the room config's switch). */
    public synchronized void setOfficialInformEnabled(boolean enabled) {
        officialEnabled = enabled;
    }

    /** The token the server hands out for a path: the upload host checks it against the key. */
    public static String uploadToken(String filePath) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("upload:" + filePath).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i++)
                sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean areFriends(long a, long b) throws Exception {
        JSONArray list = inner("friend.list", new JSONObject().put("uid", a)).optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optLong("uid") == b)
                return true;
        }
        return false;
    }

    public synchronized boolean hasRequest(long from, long to) {
        return findRequest(0, from, to) != null;
    }

    // ---- helpers ----

    private JSONObject feed(String sinceId) throws JSONException {
        JSONArray list = new JSONArray();
        StringBuilder ids = new StringBuilder();
        // newest first
        for (int k = informs.size() - 1; k >= 0; k--) {
            list.put(informs.get(k));
            ids.append(informs.get(k).getLong("id")).append(',');
        }
        String hash = ids.length() == 0 ? "" : uploadToken("feed:" + ids);
        JSONObject data = new JSONObject().put("channel_id", informChannelId).put("hash", hash)
                .put("refresh_interval", informRefreshSeconds);
        // A client that already has this hash gets no list back.
        return data.put("list", hash.equals(sinceId) ? new JSONArray() : list);
    }

    private JSONObject findRequest(long requestId, long from, long to) {
        for (JSONObject r : requests.values()) {
            try {
                if ((requestId > 0 && r.getLong("request_id") == requestId)
                        || (requestId <= 0 && r.getLong("uid") == from && r.getLong("target_uid") == to))
                    return r;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static JSONObject result(int code, String msg) throws JSONException {
        return new JSONObject().put("err_code", code).put("err_msg", msg);
    }

    private static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("RESULT", result(code, msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
