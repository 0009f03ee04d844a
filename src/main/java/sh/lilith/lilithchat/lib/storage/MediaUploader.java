/*
 * Builds storage paths and CDN URLs for chat media and uploads a file to a given path. Every path
 * builder appends a random hashed suffix to the configured path prefix. An upload takes two steps.
 * First a synchronous API request gets a token for that exact path. Then a lazily created shared
 * UploadManager sends the file, and the callback learns whether the response was OK.
 */
package sh.lilith.lilithchat.lib.storage;

import java.io.File;
import java.util.Random;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiClient;
import sh.lilith.lilithchat.config.ConfigHolder;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.cache.ApiResult;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.qiniu.sdk.http.ResponseInfo;
import sh.lilith.lilithchat.lib.qiniu.upload.UploadCompletionHandler;
import sh.lilith.lilithchat.lib.qiniu.upload.UploadManager;
import sh.lilith.lilithchat.lib.util.KeyUtils;
import sh.lilith.lilithchat.lib.util.TimeAgoUtils;

public class MediaUploader {
    private static final Random random = new Random();
    private static UploadManager uploadManager;

    public static String buildImagePath(long friendCode, ImageSize imageSize, boolean gif) {
        // The suffix hashes a random number below 10,000,000 joined with the current milliseconds
        // and keeps the hash text from index 16 on. The path is prefix, today, "/", friendCode,
        // "/", suffix, then the size text when imageSize is non-null, then .gif or .jpg.
        String guid = KeyUtils.hash(String.valueOf(random.nextInt(10000000)) + System.currentTimeMillis()).substring(16);
        return ConfigHolder.getInstance().getPathConfig().getPathPrefix() + TimeAgoUtils.formatToday() + "/" + friendCode + "/" +
                guid + (imageSize != null ? imageSize.toString() : "") + (gif ? ".gif" : ".jpg");
    }

    public static String buildAudioPath(long friendCode) {
        String guid = KeyUtils.hash(String.valueOf(random.nextInt(10000000)) + System.currentTimeMillis()).substring(16);
        return ConfigHolder.getInstance().getPathConfig().getPathPrefix() + TimeAgoUtils.formatToday() + "/" + friendCode + "/" +
                guid + ".aud";
    }

    public static String buildAvatarPath(long userId, ImageSize size) {
        String guid = KeyUtils.hash(String.valueOf(random.nextInt(10000000)) + System.currentTimeMillis()).substring(16);
        // Unlike the image and audio paths, avatar and custom paths put the user id before the
        // date. They call size.toString() with no null check, so size must be non-null.
        return ConfigHolder.getInstance().getPathConfig().getPathPrefix() + "llc_avatar/" + userId + "/" + TimeAgoUtils.formatToday() + "/" + guid +
                size.toString() + ".jpg";
    }

    public static String buildCustomPath(long userId, ImageSize size) {
        String guid = KeyUtils.hash(String.valueOf(random.nextInt(10000000)) + System.currentTimeMillis()).substring(16);
        return ConfigHolder.getInstance().getPathConfig().getPathPrefix() + "llc_custom/" + userId + "/" + TimeAgoUtils.formatToday() + "/" + guid +
                size.toString() + ".jpg";
    }

    /**
     * Both URL builders prepend the same fixed CDN base to the relative path.
     */
    public static String buildImageUrl(String path) {
        return "https://img.cdn.example/" + path;
    }

    public static String buildCdnUrl(String path) {
        return "https://img.cdn.example/" + path;
    }

    /**
     * The path is both the upload key and the path the token is requested for. If the token fetch
     * fails, the callback gets false at once. Otherwise the result arrives later from the
     * completion handler. A null callback is allowed.
     */
    public static void upload(String path, File file, final UploadCallback callback) {
        String uploadToken = fetchUploadToken(path);
        if (uploadToken == null) {
            Logger.error("upload failed, loading upload_token failed.");
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        getUploadManager().upload(file, path, uploadToken, new UploadCompletionHandler() {
            @Override
            public void onComplete(String key, ResponseInfo info, JSONObject response) {
                if (callback != null) {
                    // Success is whatever info.isOk() reports; the JSON response body is not read.
                    callback.onResult(info.isOk());
                }
                Logger.debug("upload completed for key: %s, result: %s", key, info);
            }
        }, null);
    }

    /**
     * Returns the token field only when a result with a body came back and errCode is 0. Any other
     * outcome gives null, which upload treats as failure.
     */
    private static String fetchUploadToken(String relativePath) {
        ApiResult result = ApiClient.requestSync("/whmp/misc.getUploadToken", "{ \"file_path\": \"" + relativePath + "\"}");
        if (result != null && result.body != null) {
            if (result.errCode == 0) {
                return result.body.optString("token");
            }
        }
        return null;
    }

    /**
     * Creates one shared manager on first use. The second null check inside the lock stops two
     * threads that both saw null from each building a manager.
     */
    private static UploadManager getUploadManager() {
        if (uploadManager == null) {
            synchronized (MediaUploader.class) {
                if (uploadManager == null) {
                    uploadManager = new UploadManager();
                }
            }
        }
        return uploadManager;
    }
}
