/*
 * One-method listener told whether an ImageUploader upload succeeded.
 */
package sh.lilith.lilithchat.lib.upload;

/** Told whether an {@link ImageUploader} upload succeeded. */
public interface UploadListener {
    void onUploadFinished(boolean success);
}
