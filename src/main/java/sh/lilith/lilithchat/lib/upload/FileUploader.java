/*
 * Avatar upload helpers that delegate every call to MediaUploader: buildKey makes the storage key
 * from a uid and size, upload sends the file under that key, and getUrl turns the same key into a
 * URL.
 */
package sh.lilith.lilithchat.lib.upload;

import java.io.File;

import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.storage.MediaUploader;

/** Avatar uploads through {@link MediaUploader}. */
public class FileUploader {
    public static String buildKey(long uid, ImageSize size) {
        return MediaUploader.buildAvatarPath(uid, size);
    }

    /** Blocks until the upload has ended. */
    public static void upload(String key, File file, UploadCallback callback) {
        MediaUploader.upload(key, file, callback);
    }

    public static String getUrl(String key) {
        return MediaUploader.buildImageUrl(key);
    }
}
