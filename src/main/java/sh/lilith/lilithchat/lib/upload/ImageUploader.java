/*
 * Custom image upload helpers over MediaUploader: buildUploadKey makes the key, upload sends the
 * file and adapts the result to an UploadListener, and getResultUrl maps the key through
 * buildCdnUrl, unlike FileUploader's buildImageUrl.
 */
package sh.lilith.lilithchat.lib.upload;

import java.io.File;

import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.storage.MediaUploader;

/** Custom image uploads through {@link MediaUploader}. */
public class ImageUploader {
    public static String buildUploadKey(long uid, ImageSize size) {
        return MediaUploader.buildCustomPath(uid, size);
    }

    /** Blocks until the upload has ended. */
    public static void upload(String key, File file, final UploadListener listener) {
        MediaUploader.upload(key, file, new sh.lilith.lilithchat.lib.storage.UploadCallback() {
            @Override
            public void onResult(boolean success) {
                // A null listener is allowed; the result is then dropped.
                if (listener != null) {
                    listener.onUploadFinished(success);
                }
            }
        });
    }

    public static String getResultUrl(String key) {
        return MediaUploader.buildCdnUrl(key);
    }
}
