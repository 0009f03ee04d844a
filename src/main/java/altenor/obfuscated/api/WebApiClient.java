/*
 * Sends signed JSON and multipart requests to a web API and returns parsed JSON bodies, or null on
 * any failure. init builds one shared client from a token, signing key and app id, and loads a
 * cached regional API base first. getInstance throws until init has run. Each call builds its URL
 * with buildUrl, gets headers from openConnection, and is read by readResponse, which can switch
 * the static base from a response header and store it in AppCache. Network or malformed-URL
 * failures clear that base back to baseUrl. download streams a plain URL into a caller's stream
 * without the custom headers.
 */
package altenor.obfuscated.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.teldevo.support.Support;

import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.util.DeviceInfo;
import altenor.obfuscated.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WebApiClient {

    /**
     * readResponse fills this only for statuses of 400 or more, with the code and the raw body. It
     * stays untouched on success, when there is no network, and on IO or JSON failures, so callers
     * must preset or check both fields.
     */
    public static class ErrorInfo {
        public int statusCode;
        public String body;
    }

    /**
     * Used whenever webApiBase is null. It is public and mutable, so assigning it changes the
     * target of every later request that has no regional base cached.
     */
    public static String baseUrl = "https://support-api.example";

    /**
     * Set once by init and never replaced, so later init calls with other arguments have no
     * effect.
     */
    private static WebApiClient instance;
    /**
     * Regional base taken from the server header and mirrored in AppCache under local_webapi_base.
     * init reloads it from the cache before the constructor runs.
     */
    private static String webApiBase;
    private final Context context;
    private final String signKey;
    private final String token;
    private final String appId;
    private final String userAgent;


    /**
     * Sent as the UUID header unless Support.isNewInfo is set; in that case the cached user_id is
     * sent instead.
     */
    private String deviceId;

    public static WebApiClient getInstance() {
        if(instance == null) {
            throw new IllegalStateException("getInstance() called before request initialized");
        }
        return instance;
    }

    /**
     * Builds the user agent once, in the form "<kit>/<sdk version> (<brand> <model>;
     * android/<release>) <package>/<versionName>". A failed package lookup only turns the version
     * into unknown.
     */
    private WebApiClient(Context context, String token, String signKey, String appId) {
        this.context = context;
        this.signKey = signKey;
        this.token = token;
        this.appId = appId;

        this.deviceId = DeviceInfo.getDeviceUuid(context);

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("AltenorKit").append("/").append(Support.getVersion()).append(" ");
        sb.append("(").append(Build.BRAND + " " + Build.MODEL).append("; ")
                .append("android/").append(Build.VERSION.RELEASE).append(") ");
        sb.append(context.getPackageName()).append("/").append(packageInfo == null ? "unknown" : packageInfo.versionName);
        userAgent = sb.toString();
    }

    /**
     * Plain concatenation with no slash added, so a suffix like "/items" is needed for base +
     * "/items". It is synchronized with the save and clear methods so it reads a whole base value.
     */
    private synchronized String buildUrl(String suffix) {
        return (webApiBase == null ? baseUrl : webApiBase) + suffix;
    }

    /**
     * Returns null instead of throwing when the device reports no network or when setup fails.
     * Only a malformed URL also drops the cached regional base, so the next request falls back to
     * baseUrl. url.openConnection does not connect yet, which is why headers can still be added.
     */
    private HttpURLConnection openConnection(String urlStr, String contentType) {
        if (!DeviceInfo.isNetworkConnected(context)) {
            return null;
        }

        try {
            URL url = new URL(urlStr);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A fresh seed per request. The signature is the MD5 hex of the seed text followed by
            // signKey, so anyone holding the same key can recompute it from the seed header alone.
            UUID seed = UUID.randomUUID();

            AppCache appCache = AppCache.getInstance();
            conn.addRequestProperty("Content-Type", contentType);
            conn.addRequestProperty("Accept", "application/json");
            conn.addRequestProperty("User-Agent", userAgent);
            conn.addRequestProperty("X-Altenor-Request-Seed", seed.toString());
            conn.addRequestProperty("X-Altenor-Request-Signature", HashUtil.md5(seed.toString() + signKey));
            conn.addRequestProperty("X-Altenor-App-Id", appId);
            conn.addRequestProperty("X-Altenor-UUID", !Support.isNewInfo ? deviceId : appCache.getString("user_id"));
            conn.addRequestProperty("Authorization", "Token " + token);

            return conn;
        } catch (MalformedURLException e) {
            clearWebApiBase();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    private JSONObject sendRequest(String method, String url, Map<String, String> params,
                                   JSONObject payload) {
        return sendRequestWithError(method, url, params, payload, null);
    }

    /**
     * Query parameters go through an empty Uri.Builder, whose string form starts with "?" and is
     * percent-encoded. For example, {page: 2} on "/items" gives "/items?page=2", so the path must
     * not already carry a query. Null params add nothing.
     */
    private JSONObject sendRequestWithError(String method, String path, Map<String, String> params,
                                            JSONObject payload, ErrorInfo errorInfo) {
        String url = buildUrl(path);
        if (params != null) {
            Uri.Builder uriBuilder = new Uri.Builder();
            for (String param : params.keySet()) {
                uriBuilder.appendQueryParameter(param, params.get(param));
            }
            url += uriBuilder.build().toString();
        }

        // Null means no network or a setup failure. Callers see the same null as for an error
        // response, and only errorInfo tells them apart.
        HttpURLConnection connection = openJsonConnection(url);
        if (connection == null) {
            return null;
        }

        try {
            connection.setRequestMethod(method);

            // Logged before the write, so the payload still appears in the log if writing fails.
            logRequest(connection, payload != null ? payload.toString() : null);
            if (payload != null) {
                // setDoOutput must be set before getOutputStream. The payload bytes use the
                // platform default charset.
                connection.setDoOutput(true);
                connection.getOutputStream().write(payload.toString().getBytes());
            }

            return readResponse(connection, errorInfo);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // readResponse catches its own IO errors, so this catch covers setRequestMethod and
            // the body write. Clearing the base sends the next request to baseUrl.
            clearWebApiBase();
            e.printStackTrace();
        } finally {
            // Runs after readResponse has read the whole body, so disconnecting here loses
            // nothing.
            connection.disconnect();
        }

        return null;
    }

    private JSONObject readResponse(HttpURLConnection connection, ErrorInfo errorInfo) {
        try {
            // The server may redirect the client to a region-specific API base
            String webapiBaseHeader = connection.getHeaderField("X-Altenor-Geo-Webapi-Base");
            // The header is read before the status code, so even an error response can move the
            // base. Writing only on a change avoids storing to AppCache after every response.
            if (webapiBaseHeader != null && !webapiBaseHeader.equals(webApiBase)) {
                saveWebApiBase(webapiBaseHeader);
            }

            // For statuses of 400 or more the error stream is read, which can be null when there
            // is no body. The empty substitute then yields an empty response string.
            InputStream inputStream = connection.getResponseCode() >= 400 ? connection.getErrorStream() :
                    connection.getInputStream();
            if (inputStream == null) {
                inputStream = new ByteArrayInputStream(new byte[0]);
            }
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            StringBuilder stringBuilder = new StringBuilder();

            // readLine strips line breaks, so a multi-line body is joined without separators.
            // Valid JSON does not depend on those breaks.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            String response = stringBuilder.toString();

            logResponse(connection, response);
            // Error statuses log the body and return null. A success body that is not a JSON
            // object, an empty one for example, throws JSONException and also returns null,
            // without filling errorInfo.
            if (connection.getResponseCode() >= 400) {
                Logger.e(connection.getRequestMethod() + " " + connection.getURL().toString() + " (" +
                        connection.getResponseCode() + "): " + response);
                if (errorInfo != null) {
                    errorInfo.statusCode = connection.getResponseCode();
                    errorInfo.body = response;
                }
                return null;
            }
            return new JSONObject(response);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Class-level synchronization stops two threads from both creating instances. The cached base
     * is loaded first, so the first request already uses it.
     */
    public static synchronized void init(Context context, String token, String signKey, String appId) {
        if (instance == null) {
            AppCache appCache = AppCache.getInstance();
            webApiBase = appCache.getString("local_webapi_base");
            instance = new WebApiClient(context, token, signKey, appId);
        }
    }

    private void logRequest(HttpURLConnection connection, String payload) {
        Logger.d("REQ " + connection.hashCode() + ": " + connection.getRequestMethod() + " " +
                connection.getURL().toString() + ": " + payload);
    }

    /**
     * Clears both the field and the stored key, so a restart also begins from baseUrl.
     */
    private synchronized void clearWebApiBase() {
        webApiBase = null;
        AppCache appCache = AppCache.getInstance();
        appCache.remove("local_webapi_base");
    }

    /**
     * The value is written to the field before it is persisted, so requests in this process use it
     * immediately.
     */
    private synchronized void saveWebApiBase(String newWebApiBase) {
        webApiBase = newWebApiBase;
        AppCache appCache = AppCache.getInstance();
        appCache.putString("local_webapi_base", webApiBase);
    }

    /**
     * The connection hash code matches the one on the REQ line, which pairs each request with its
     * response in the log.
     */
    private void logResponse(HttpURLConnection connection, String payload) throws IOException {
        Logger.d("RES " + connection.hashCode() + ": " + connection.getRequestMethod() + " " +
                connection.getURL().toString() + " (" + connection.getResponseCode() + "): " + payload);
    }

    private HttpURLConnection openJsonConnection(String urlStr) {
        return openConnection(urlStr, "application/json");
    }

    public JSONObject get(String url, Map<String, String> params) {
        return sendRequest("GET", url, params, null);
    }

    /**
     * Each non-null bitmap becomes one JPEG part under the same field name key, with a filename of
     * its map key plus .jpg. A bitmap that gets scaled is recycled here, so callers must not reuse
     * it afterwards. A null or empty map sends only the closing delimiter.
     */
    public JSONObject uploadImages(String url, Map<String, Bitmap> images, String key) {
        // Each part begins with two dashes followed by the boundary declared in this header. That
        // is why the delimiter lines below carry two more dashes than the header value.
        HttpURLConnection connection = openConnection(buildUrl(url),
                "multipart/form-data; boundary=--f96e23f256669a584453");
        if (connection == null) {
            return null;
        }

        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream stream = connection.getOutputStream();
            if (images != null && !images.isEmpty()) {
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                for (Map.Entry<String, Bitmap> p : images.entrySet()) {
                    int maxDimension = 1024;
                    Bitmap currentBitmap = p.getValue();
                    if (currentBitmap == null) {
                        continue;
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    options.inJustDecodeBounds = false;
                    options.inTempStorage = new byte[16 * 1024];
                    options.inJustDecodeBounds = true;
                    // The parts are always written as JPEG below.
                    String dataType = "image/jpeg";
                    int newDimension = Math.max(options.outWidth / maxDimension, options.outHeight / maxDimension);
                    options = new BitmapFactory.Options();
                    options.inSampleSize = newDimension;
                    // Shrinks so the longer side becomes 1024 while keeping the aspect ratio. For
                    // example, 3000x2000 gives scale 1024/3000 ≈ 0.3413 and a result of 1024x682.
                    if (currentBitmap.getWidth() > maxDimension || currentBitmap.getHeight() > maxDimension) {
                        float scale = Math.min((float) maxDimension / currentBitmap.getWidth(),
                                (float) maxDimension / currentBitmap.getHeight());
                        Bitmap bitmap = Bitmap.createScaledBitmap(currentBitmap,
                                (int) (currentBitmap.getWidth() * scale),
                                (int) (currentBitmap.getHeight() * scale), true);
                        currentBitmap.recycle();
                        currentBitmap = bitmap;
                    }

                    String filename = p.getKey() + ".jpg";

                    stream.write(("----f96e23f256669a584453\r\n" +
                            "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + filename + "\"\r\n" +
                            "Content-Type: " + dataType + "\r\n\r\n").getBytes());
                    // Quality 50 JPEG is streamed straight into the request body. This matches the
                    // fixed image/jpeg part type.
                    currentBitmap.compress(compressFormat, 50, stream);
                    stream.write("\r\n".getBytes());
                }
            }
            // The closing delimiter adds a trailing "--" after the boundary, which ends the
            // multipart body.
            stream.write("\r\n----f96e23f256669a584453--\r\n\r\n".getBytes());
            // No ErrorInfo is passed, so error responses are only logged.
            return readResponse(connection, null);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public JSONObject uploadFiles(String url, Map<String, Object> params, Map<String, Uri> files) {
        // Uses the default field name "attachments[]" for every file part.
        return uploadFilesField(url, params, files, "attachments[]");
    }

    public JSONObject uploadFilesField(String url, Map<String, Object> params, Map<String, Uri> files, String key) {
        return uploadFilesFull(url, params, files, key, null);
    }

    /**
     * String values become plain fields. String[] values repeat the field with "[]" appended and
     * skip null entries. Other value types are dropped without notice. Each Uri is opened twice,
     * once to measure and once to decode, then re-encoded as JPEG like uploadImages.
     */
    public JSONObject uploadFilesFull(String url, Map<String, Object> params, Map<String, Uri> files, String key, ErrorInfo errorInfo) {
        HttpURLConnection connection = openConnection(buildUrl(url),
                "multipart/form-data; boundary=--f96e23f256669a584453");
        if (connection == null) {
            return null;
        }

        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            OutputStream stream = connection.getOutputStream();

            if(params != null && params.size() > 0) {
                int i = 0;
                for (String param : params.keySet()) {
                    Object obj = params.get(param);
                    if(obj instanceof String) {
                        String value = (String) obj;
                        if(i == params.size() - 1) {
                            stream.write(("\r\n----f96e23f256669a584453\r\n" +
                                    "Content-Disposition: form-data; name=\"" + param + "\"\r\n\r\n"+ value +"\r\n")
                                    .getBytes());
                        } else {
                            stream.write(("\r\n----f96e23f256669a584453\r\n" +
                                    "Content-Disposition: form-data; name=\"" + param + "\"\r\n\r\n"+ value +"\r\n")
                                    .getBytes());
                        }
                    } else if(obj instanceof String[]) {
                        String[] values = (String[]) obj;
                        if(values.length > 0) {
                            for(String value : values) {
                                if(value != null) {
                                    stream.write(("----f96e23f256669a584453\r\n" +
                                            "Content-Disposition: form-data; name=\"" + param + "[]" +
                                            "\"\r\n\r\n" + value + "\r\n").getBytes());
                                }
                            }
                        }
                    }

                    i++;
                }
            }

            if (files != null && !files.isEmpty()) {
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                for (Map.Entry<String, Uri> p : files.entrySet()) {
                    int maxDimension = 1024;

                    Uri uri = p.getValue();
                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    if(inputStream == null) {
                        continue;
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    options.inJustDecodeBounds = false;
                    options.inTempStorage = new byte[16 * 1024];

                    // Only the outWidth and outHeight this fills are used. The decoded bitmap
                    // itself is discarded.
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();

                    String dataType = "image/jpeg";
                    // Integer ratio of the measured size to 1024. For example, 4000x3000 gives
                    // max(3, 2) = 3. BitmapFactory treats 1 or less as no subsampling and uses
                    // powers of two, so 3 samples by 2.
                    int newDimension = Math.max(options.outWidth / maxDimension, options.outHeight / maxDimension);
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inSampleSize = newDimension;

                    // Reopened because the first stream was fully consumed and closed.
                    inputStream = context.getContentResolver().openInputStream(uri);
                    if(inputStream == null) {
                        continue;
                    }

                    // Null means the content could not be decoded as an image, and that entry is
                    // skipped.
                    Bitmap currentBitmap = BitmapFactory.decodeStream(inputStream, null, options2);
                    if (currentBitmap == null) {
                        inputStream.close();
                        continue;
                    }
                    // Same longer-side-to-1024 scaling as in uploadImages. The sampled bitmap is
                    // recycled once replaced.
                    if (currentBitmap.getWidth() > maxDimension || currentBitmap.getHeight() > maxDimension) {
                        float scale = Math.min((float) maxDimension / currentBitmap.getWidth(),
                                (float) maxDimension / currentBitmap.getHeight());
                        Bitmap bitmap = Bitmap.createScaledBitmap(currentBitmap,
                                (int) (currentBitmap.getWidth() * scale),
                                (int) (currentBitmap.getHeight() * scale), true);
                        currentBitmap.recycle();
                        currentBitmap = bitmap;
                    }

                    String filename = p.getKey() + ".jpg";

                    stream.write(("----f96e23f256669a584453\r\n" +
                            "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + filename + "\"\r\n" +
                            "Content-Type: " + dataType + "\r\n\r\n").getBytes());
                    currentBitmap.compress(compressFormat, 50, stream);
                    stream.write("\r\n".getBytes());
                }
            }

            // Closes the multipart body. Without params or files it is the only thing written.
            stream.write("\r\n----f96e23f256669a584453--\r\n\r\n".getBytes());

            // errorInfo is passed through, so callers can tell a rejected upload from a network
            // failure.
            return readResponse(connection, errorInfo);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public JSONObject post(String url, JSONObject payload) {
        return sendRequest("POST", url, null, payload);
    }

    public JSONObject postWithError(String url, JSONObject payload, ErrorInfo errorInfo) {
        // Same as post, but a failing status also fills errorInfo.
        return sendRequestWithError("POST", url, null, payload, errorInfo);
    }

    /**
     * Skips the connectivity check and the signed headers. Re-parsing through
     * toURI().toASCIIString() percent-encodes non-ASCII characters. A string that is not a legal
     * URI, for example one containing a space, fails toURI and returns false.
     */
    public boolean download(String urlStr, OutputStream outputStream) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            url = new URL(url.toURI().toASCIIString());
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }

        if (connection == null) {
            return false;
        }

        try {
            // getResponseCode opens the connection. Only 200 counts as success, so even 204 or 206
            // returns false.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.e("download " + new URL(urlStr).toString() + ": " + connection.getResponseCode()
                        + ": " + connection.getResponseMessage());
                return false;
            }

            // Copies in 4 KB chunks until read returns -1. The output stream is not closed here
            // and stays with the caller.
            byte[] memory = new byte[4096];
            InputStream stream = connection.getInputStream();

            while (true) {
                int num = stream.read(memory);
                if (num == -1) {
                    break;
                }
                outputStream.write(memory, 0, num);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }

        return false;
    }

    private static class HashUtil {
        public static String md5(String text) throws NoSuchAlgorithmException {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            return toHex(md.digest());
        }

        private static String toHex(byte[] buf) {
            char[] digits = {'0', '1', '2', '3', '4', '5',
                    '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

            // Two hex characters per byte, so a 16-byte MD5 digest becomes 32 characters.
            char str[] = new char[buf.length * 2];
            int k = 0;
            for (byte b : buf) {
                // The byte is widened to int before the shift, so negative bytes carry leading
                // ones, and & 0xf keeps only the high nibble. For example, byte 0xAB (-85) gives
                // 'a' and then 'b'.
                str[k++] = digits[b >>> 4 & 0xf];
                str[k++] = digits[b & 0xf];
            }

            return new String(str);
        }
    }
}
