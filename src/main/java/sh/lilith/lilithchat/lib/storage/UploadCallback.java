/*
 * One-method listener for whether an upload finished successfully.
 */
package sh.lilith.lilithchat.lib.storage;

/** Told whether an upload of {@link MediaUploader} succeeded. */
public interface UploadCallback {
    void onResult(boolean success);
}
