/*
 * Nests an empty Logger subclass so the chat logger is reachable as LogUtil.Logger.
 */
package sh.lilith.lilithchat.lib;

/** Holds the chat logger under the name {@code LogUtil.Logger}. */
public class LogUtil {
    public static class Logger extends sh.lilith.lilithchat.lib.log.Logger {
    }
}
