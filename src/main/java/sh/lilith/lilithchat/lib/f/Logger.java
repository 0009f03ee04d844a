package sh.lilith.lilithchat.lib.f;

/** The same logger as {@link sh.lilith.lilithchat.lib.log.Logger}, under its other package name. */
public class Logger extends sh.lilith.lilithchat.lib.log.Logger {
}
