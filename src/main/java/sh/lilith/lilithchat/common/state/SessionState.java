/*
 * Holds one process-wide timestamp, shared as a static field that starts at zero.
 */
package sh.lilith.lilithchat.common.state;

public class SessionState {
    public static long lastUpdate = 0;
}
