/*
 * Holds one process-wide host and port pair, created lazily on first getInstance with
 * double-checked locking on the class; only code in this package can set the host, while anyone
 * can set the port.
 */
package sh.lilith.lilithchat.jni;

public class HostConfig {

    /**
     * volatile, so a thread that skips the lock in getInstance never sees a partly built instance.
     */
    private static volatile HostConfig instance;

    public static HostConfig getInstance() {
        if (instance == null) {
            synchronized (HostConfig.class) {
                if (instance == null) {
                    instance = new HostConfig();
                }
            }
        }
        return instance;
    }

    private String host;
    private int port;

    private HostConfig(){}

    @SuppressWarnings("SameParameterValue")
    void setHost(String host) {
        this.host = host;
    }

    public String getHost(){
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
