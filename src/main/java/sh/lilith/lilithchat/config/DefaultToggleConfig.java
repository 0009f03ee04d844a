/*
 * Default toggles: on is true and off is false, so interface defaults that follow isToggleOn also
 * return true.
 */
package sh.lilith.lilithchat.config;

/**
 * Default toggle config.
 */
class DefaultToggleConfig implements ConfigHolder.ToggleConfig {

    @Override
    public boolean isToggleOn() {
        return true;
    }

    @Override
    public boolean isToggleOff() {
        return false;
    }
}
