/*
 * Holds no state; getInstance returns whatever ConfigHolder.getInstance returns, on every call.
 */
package sh.lilith.lilithchat.core;

import sh.lilith.lilithchat.config.ConfigHolder;

/**
 * The name some callers use for the feature config; it is the one ConfigHolder.
 */
public final class ConfigManager {

    private ConfigManager() {
    }

    public static ConfigHolder getInstance() {
        return ConfigHolder.getInstance();
    }
}
