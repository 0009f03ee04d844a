/*
 * Logs "tag: msg" through Logger.info, so the flags never suppress it.
 */
package sh.lilith.lilithchat.lib.log;

/** Tag-and-message form of {@link Logger}. */
public class Logger2 {
    public static void log(String tag, String msg) {
        Logger.info("%s: %s", tag, msg);
    }
}
