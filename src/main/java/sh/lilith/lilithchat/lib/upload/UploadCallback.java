package sh.lilith.lilithchat.lib.upload;

/** {@link sh.lilith.lilithchat.lib.storage.UploadCallback} under the upload package's name. */
public interface UploadCallback extends sh.lilith.lilithchat.lib.storage.UploadCallback {
}
