package sh.lilith.lilithchat.config;

/**
 * Default extra config (no members).
 */
class DefaultExtraConfig implements ConfigHolder.ExtraConfig {
}
