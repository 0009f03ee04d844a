// Stand-in for the upload cloud SDK (lib.qiniu): asked while an upload runs whether to stop it.
package sh.lilith.lilithchat.lib.qiniu.upload;

public interface CancellationSignal {
    boolean isCancelled();
}
