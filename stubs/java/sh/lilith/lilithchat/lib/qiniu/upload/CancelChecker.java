// Stand-in for the upload cloud SDK (lib.qiniu): called before an upload starts, to wait for the network.
package sh.lilith.lilithchat.lib.qiniu.upload;

public interface CancelChecker {
    void checkCancel();
}
