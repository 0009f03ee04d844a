/*
 * Stateless: each getter returns a constant, so any two instances behave the same.
 */
package sh.lilith.lilithchat.config;

/**
 * Default limit config: no limit.
 */
class DefaultLimitConfig implements ConfigHolder.LimitConfig {

    @Override
    public boolean isLimited() {
        return false;
    }

    @Override
    public boolean isStrict() {
        return false;
    }

    @Override
    public int getLimitValue() {
        return 0;
    }
}
