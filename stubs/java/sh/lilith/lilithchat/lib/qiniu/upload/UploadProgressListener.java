// Stand-in for the upload cloud SDK (lib.qiniu): the share of an upload sent so far, 0 to 1.
package sh.lilith.lilithchat.lib.qiniu.upload;

public interface UploadProgressListener {
    void onProgress(String key, double percent);
}
