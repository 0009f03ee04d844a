// Stand-in for the forum's servers (see the class comment and the README's stand-in table).
package sh.lilith.lilithforum.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the forum's servers (forum pages/API and the OSS-style upload host): a local HTTP
 * server on 127.0.0.1 that answers from what is sent.
 * <ul>
 * <li>POST multipart/form-data (the upload form): needs the fields key, OSSAccessKeyId, policy,
 * Signature and a non-empty "file" part; answers 200 {"key", "filename", "size"} or 400
 * {"error"}.</li>
 * <li>any other POST: 200 {"method", "path", "body"} with the JSON body sent.</li>
 * <li>GET under /api/: 200 {"method", "path", "query"} with the query parameters sent.</li>
 * <li>any other GET (a forum page): 200 an HTML page for the user its query names (user_id,
 * nickname, language, as the forum screen sends them), or for a guest.</li>
 * </ul>
 */
public final class ForumServer {

    private final HttpServer server;

    public ForumServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** "http://127.0.0.1:port/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        String page = null;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(exchange.getRequestMethod()) && contentType != null
                    && contentType.startsWith("multipart/form-data")) {
                status = upload(contentType, body, reply);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                reply.put("method", "POST");
                reply.put("path", path);
                String text = new String(body, StandardCharsets.UTF_8);
                reply.put("body", text.isEmpty() ? JSONObject.NULL : new JSONObject(text));
            } else {
                reply.put("method", exchange.getRequestMethod());
                reply.put("path", path);
                JSONObject query = new JSONObject();
                String raw = exchange.getRequestURI().getRawQuery();
                if (raw != null) {
                    for (String pair : raw.split("&")) {
                        if (pair.isEmpty()) {
                            continue;
                        }
                        int eq = pair.indexOf('=');
                        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                        String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                        query.put(name, value);
                    }
                }
                reply.put("query", query);
                if (!path.startsWith("/api/")) {
                    page = page(path, query);
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = new JSONObject();
            try {
                reply.put("error", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        byte[] out = (page != null ? page : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (page != null ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The forum page at path, greeting the signed-in user or a guest. */
    private static String page(String path, JSONObject query) {
        String user = query.has("user_id")
                ? escape(query.optString("nickname")) + " (" + escape(query.optString("user_id")) + ")" : "guest";
        return "<!DOCTYPE html><html lang=\"" + escape(query.optString("language", "en")) + "\"><body data-path=\""
                + escape(path) + "\"><p>Signed in as " + user + "</p></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Checks the form fields and the file part of an OSS-style form upload. */
    private static int upload(String contentType, byte[] body, JSONObject reply) throws JSONException {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            reply.put("error", "no boundary");
            return 400;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        String filename = null;
        int fileSize = -1;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int dataEnd = next - 2; // CRLF before the next delimiter
            String name = param(headers, "name");
            String partFilename = param(headers, "filename");
            if (partFilename != null) {
                if ("file".equals(name)) {
                    filename = partFilename;
                    fileSize = Math.max(0, dataEnd - dataStart);
                }
            } else if (name != null) {
                fields.put(name, new String(body, dataStart, Math.max(0, dataEnd - dataStart), StandardCharsets.UTF_8));
            }
            pos = next;
        }
        // Only checks that these four fields are present and non-empty; the Signature is never
        // checked against the policy, and the policy's expiry and conditions are never read,
        // unlike the real OSS upload host, which rejects an upload whose Signature does not match
        // the policy and the access key's secret.
        for (String required : new String[]{"key", "OSSAccessKeyId", "policy", "Signature"}) {
            if (fields.get(required) == null || fields.get(required).isEmpty()) {
                reply.put("error", "missing field " + required);
                return 400;
            }
        }
        if (fileSize <= 0) {
            reply.put("error", "missing file");
            return 400;
        }
        reply.put("key", fields.get("key"));
        reply.put("filename", filename);
        reply.put("size", fileSize);
        return 200;
    }

    private static String param(String headers, String name) {
        String marker = " " + name + "=\"";
        int i = headers.indexOf(marker);
        if (i < 0) {
            marker = ";" + name + "=\"";
            i = headers.indexOf(marker);
        }
        if (i < 0) {
            return null;
        }
        int start = i + marker.length();
        int end = headers.indexOf('"', start);
        return end < 0 ? null : headers.substring(start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
