/*
 * Default flag switch that keeps the flag off: isEnabled always returns false.
 */
package sh.lilith.lilithchat.config;

/**
 * Default flag switch
 */
public class DefaultFlagSwitch implements ConfigHolder.FlagSwitch {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
