/*
 * Performs one JS bundle update check and reports the outcome to a listener. It POSTs the caller's
 * meta JSON to updateUrl and decides from the reply whether a newer bundle applies. If one does,
 * it downloads the bundle through DownloadManager, verifies its MD5 and renames it into place.
 * Outcomes reach the listener through notifySuccess or notifyFailure, both posted to the main
 * looper. A reply with no update, or whose config lacks url or md5, counts as success without a
 * download. Once a download starts, the listener hears only from the download callbacks.
 */
package sh.lilith.lilithchat.react.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.lib.downloader.DownloadManager;
import sh.lilith.lilithchat.lib.downloader.DownloadTask;
import sh.lilith.lilithchat.lib.http.HttpClientProvider;

public class JSBundleUpdater {
    /**
     * The message gets the code appended, so msg "denied" with code 3 becomes "denied, code = 3".
     * The scheduler uses this type to tell a server refusal from other failures.
     */
    static class UpdateResponseException extends IOException {
        private int code;
        public UpdateResponseException(int code, String msg) {
            super(msg + ", code = " + code);
            this.code = code;
        }
    }

    /** The update host's check URL, a setting the host app (or a run on this machine) may change. */
    public static volatile String updateUrl = "https://chatupdate.example/api/curpatch";

    /**
     * Receives the final outcome; mainException is null on success.
     */
    interface JSBundleUpdaterListener {
        void onComplete(boolean ifSuccess, Exception mainException);
    }

    private final WeakReference<Context> contextRef;
    private final JSONObject meta;
    private final JSBundleUpdaterListener listener;
    /**
     * Bound to the main looper so the listener runs on the main thread, not on OkHttp or download
     * threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    JSBundleUpdater(Context context, JSONObject meta, JSBundleUpdaterListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.meta = meta;
        this.listener = listener;
    }

    private Context getContext() {
        if(contextRef == null) {
            return null;
        } else {
            return contextRef.get();
        }
    }

    private void notifySuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onComplete(true, null);
                }
            }
        });
    }

    private void notifyFailure(final Exception exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onComplete(false, exception);
                }
            }
        });
    }

    /**
     * The body is the meta object serialized as JSON. FORCE_NETWORK keeps OkHttp from answering
     * out of its cache, so every check reaches the server.
     */
    void checkForUpdate() {
        Log.d("JSBundleUpdater", "requesting for update @ " + updateUrl);
        MediaType mediaType = MediaType.get("application/json");

        Request request = new Request.Builder()
            .url(updateUrl)
            .post(RequestBody.create(mediaType, meta.toString()))
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build();

        HttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status is closed without reading the body, which releases the
                // connection.
                if(!response.isSuccessful()) {
                    response.close();
                    notifyFailure(new IOException("response not valid"));
                    return;
                }

                ResponseBody body = response.body();
                if(body == null) {
                    notifyFailure(new IOException("response missing body"));
                    return;
                }

                JSONObject result;
                try {
                    result = new JSONObject(body.string());
                } catch (JSONException e) {
                    notifyFailure(new IOException("response malformed in json"));
                    return;
                }

                // A missing result field defaults to -1 and is reported as an
                // UpdateResponseException, the same as an explicit refusal.
                int code = result.optInt("result", -1);
                if(code != 0) {
                    notifyFailure(new UpdateResponseException(code, result.optString("msg")));
                    return;
                }

                // ifToUpdate ends true only when shouldUpdate agrees and both url and md5 are
                // non-empty. On that path the method returns and leaves reporting to the download
                // callbacks; every other path falls through to notifySuccess.
                boolean ifToUpdate = false;
                String version = null;
                if(result.has("data")) {
                    JSONObject config = result.optJSONObject("data");
                    ifToUpdate = shouldUpdate(config);
                    if(ifToUpdate) {
                        String url = config.optString("url");
                        String md5 = config.optString("md5");
                        version = config.optString("version");
                        if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(md5)) {
                            ifToUpdate = true;
                            try {
                                // This only queues the download. An IOException here comes from a
                                // missing context and is reported right away.
                                downloadBundle(url, md5, version, config.optString("stage"));
                            } catch (IOException e) {
                                notifyFailure(e);
                                return;
                            }
                        } else {
                            ifToUpdate = false;
                        }
                    }
                }

                if(ifToUpdate) {
                    Log.d("JSBundleUpdater", "updating to version: " + version);
                    return;
                }

                notifySuccess();
            }
        });
    }

    /**
     * With no parsable local version the answer is always true. Otherwise the remote version must
     * parse and compare greater than the local one, and a parsable min_version must compare at or
     * below the local one. For local L, remote R and min M, R > L with M ≤ L gives true, while R ≤
     * L or M > L gives false.
     */
    private boolean shouldUpdate(JSONObject config) {
        if(config == null) return false;

        AppVersion localVersion = null;
        if(meta != null && meta.has("version")) {
            try {
                // A local version that fails to parse is treated like a missing one, which forces
                // the update.
                localVersion = AppVersion.parse(meta.optString("version"));
            } catch (IllegalArgumentException e) {
            }
        }

        if(localVersion == null) return true;

        AppVersion version = null;
        try {
            // When version is absent, optString passes null to parse. The catch handles a parse
            // failure, and the null check below handles a null result.
            version = AppVersion.parse(config.optString("version", null));
        } catch (IllegalArgumentException e) {
        }

        if(version == null || version.compareTo(localVersion) <= 0) {
            return false;
        }

        AppVersion minVersion = null;
        try {
            minVersion = AppVersion.parse(config.optString("min_version", null));
        } catch (IllegalArgumentException e) {
        }

        // A missing or unparsable min_version sets no lower bound. A min_version newer than the
        // local version blocks the update, so the check reports success with nothing downloaded.
        if (minVersion == null || minVersion.compareTo(localVersion) <= 0) {
            return true;
        } else {
            return false;
        }
    }

    private void downloadBundle(String url, String md5, String version, final String stage) throws IOException {
        final Context context = getContext();
        if(context == null) {
            throw new IOException("context not valid");
        }

        // Downloads go to a fixed folder under the app's private files directory, which is created
        // on first use.
        final File dirPath = new File(context.getFilesDir(), "llh_chat_js_download");
        if(!dirPath.exists()) {
            dirPath.mkdirs();
        }

        // The download name carries the version, so version 2.1 gives lilithchat.android.2.1.zip.
        // After verification it is renamed to the fixed lilithchat.android.zip in the same folder.
        String fileName = String.format(Locale.ENGLISH, "lilithchat.android.%s.zip", version);
        final String finalVersion = version;
        final String expectedMd5 = md5;

        DownloadTask.Options options = new DownloadTask.Options();
        options.setEnabled(true);

        DownloadTask task = new DownloadTask.Builder()
            .setUrl(url)
            .setName(md5)
            .setFile(dirPath.getPath(), fileName)
            .setOptions(options)
            .setListener(new DownloadTask.Listener() {
                @Override
                public void onDownloadStart(String s, String s1, long l, double v) {

                }

                @Override
                public void onDownloadProgress(String s, String s1, long l, double v, double v1) {

                }

                @Override
                public void onDownloadSuccess(String s, String path, long l, Bundle bundle) {
                    File file = new File(path);
                    if(file.exists()) {

                        boolean md5Matches;
                        try {
                            // The expected hash is trimmed and compared case-insensitively with
                            // fileMd5's lowercase hex, so an uppercase or padded md5 still
                            // matches. A read error counts as a mismatch.
                            md5Matches = expectedMd5.trim().equalsIgnoreCase(fileMd5(file));
                        } catch (IOException e) {
                            md5Matches = false;
                        }
                        if(!md5Matches) {
                            // A file that fails verification is deleted so it never becomes the
                            // installed bundle.
                            file.delete();
                            notifyFailure(new IOException("downloaded file md5 mismatch"));
                            return;
                        }

                        // meta.json is rewritten with only the stage field before the bundle is
                        // moved into place. A JSON error while writing it is ignored and does not
                        // stop the install.
                        if(stage != null) {
                            File metaPath = new File(dirPath, "meta.json");
                            if(metaPath.exists()) {
                                metaPath.delete();
                            }
                            JSONObject meta = new JSONObject();
                            try {
                                meta.put("stage", stage);
                                BundleMetaJson.write(meta, metaPath);
                            } catch (JSONException e) {
                            }
                        }

                        // The old bundle is deleted first because File.renameTo is not guaranteed
                        // to replace an existing target.
                        File target = new File(dirPath, "lilithchat.android.zip");
                        if(target.exists()) {
                            target.delete();
                        }
                        if(file.renameTo(target)) {
                            Log.d("JSBundleUpdater", "update successful, version: " + finalVersion);
                            notifySuccess();
                        } else {
                            notifyFailure(new IOException("downloaded file rename failed"));
                        }
                    } else {
                        notifyFailure(new IOException("downloaded file not found"));
                    }
                }

                @Override
                public void onDownloadFail(String s, String s1, long l, double v, int i, String s2) {
                    // Only the integer error argument is kept in the reported message.
                    notifyFailure(new IOException("download error: " + i));
                }
            }).build();

        DownloadManager.getInstance().addTask(task);
    }

    /**
     * Reads the file in 8 KB chunks so a large bundle never sits in memory whole, and the finally
     * block always closes the stream.
     */
    private static String fileMd5(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for(byte b : digest.digest()) {
            // b & 0xff maps the signed byte onto 0..255 so %02x prints two lowercase digits; byte
            // -1 becomes "ff", and the 16 digest bytes give 32 characters.
            sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
