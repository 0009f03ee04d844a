/*
 * Default avatar settings: avatars enabled, stored in the "portrait" folder; other AvatarConfig
 * methods keep the interface defaults.
 */
package sh.lilith.lilithchat.config;

/**
 * Default avatar config.
 */
class DefaultAvatarConfig implements ConfigHolder.AvatarConfig {
    @Override
    public boolean isAvatarEnabled() {
        return true;
    }

    @Override
    public String getAvatarFolder() {
        return "portrait";
    }
}
