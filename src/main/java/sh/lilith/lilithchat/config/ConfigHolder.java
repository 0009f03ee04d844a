package sh.lilith.lilithchat.config;

/**
 * Configuration holder. Responsible for managing all the feature switches and config params.
 */
public final class ConfigHolder {
    /**
     * Volatile so the double-checked lazy init in getInstance publishes a fully built holder to
     * other threads.
     */
    private static volatile ConfigHolder instance;

    /**
     * The second null check under the lock stops two racing threads from each building a holder.
     */
    public static ConfigHolder getInstance() {
        if (instance == null) {
            synchronized (ConfigHolder.class) {
                if (instance == null) {
                    instance = new ConfigHolder();
                }
            }

        }
        return instance;
    }

    private ToggleConfig toggleConfig;
    private PathConfig pathConfig;
    private LimitConfig limitConfig;
    private FlagSwitch flagSwitch;
    /**
     * Set in the constructor but no getter exposes it.
     */
    private ExtraConfig extraConfig;
    private AvatarConfig avatarConfig;

    /**
     * Every field starts with its default implementation, so the getters never return null.
     */
    private ConfigHolder() {
        toggleConfig = new DefaultToggleConfig();
        pathConfig = new DefaultPathConfig();
        limitConfig = new DefaultLimitConfig();
        flagSwitch = new DefaultFlagSwitch();
        extraConfig = new DefaultExtraConfig();
        avatarConfig = new DefaultAvatarConfig();
    }

    /**
     * @return the toggle config for features
     */
    public ToggleConfig getToggleConfig() {
        return toggleConfig;
    }

    /**
     * Paths config, control root dir and max size
     *
     * @return the configuration for paths.
     */
    public PathConfig getPathConfig() {
        return pathConfig;
    }

    /**
     * Limit config
     *
     * @return the configuration for limitation
     */
    public LimitConfig getLimitConfig() {
        return limitConfig;
    }

    /**
     * Flag switch
     *
     * @return the flag switch
     */
    public FlagSwitch getFlagSwitch() {
        return flagSwitch;
    }

    /**
     * Avatar config, control the avatar related configuration.
     *
     * @return the avatar config.
     */
    public AvatarConfig getAvatarConfig() {
        return avatarConfig;
    }

    /**
     * Providing settings to toggle behaviors
     */
    public interface ToggleConfig {
        boolean isToggleOn();

        boolean isToggleOff();

        default boolean isShowAlertFirstTime() {
            return isToggleOn();
        }

        default boolean isShowCircleCropFrame() {
            return isToggleOn();
        }
    }

    public interface ExtraConfig {
    }

    public interface FlagSwitch {
        /**
         * @return whether is enabled
         */
        boolean isEnabled();
    }

    /**
     * providing constraints
     */
    public interface LimitConfig {
        /**
         * @return whether limiting is on
         */
        boolean isLimited();

        /**
         * @return whether strict mode is on
         */
        boolean isStrict();

        /**
         * @return the value to limit
         */
        int getLimitValue();
    }

    /**
     * providing config related to resource paths
     */
    public interface PathConfig {
        /**
         * @return the root directory
         */
        String getRootDir();

        /**
         * @return the max size
         */
        int getMaxSize();

        default String getPathPrefix() {
            return getRootDir();
        }

        default int getAvatarIconSideLength() {
            return getMaxSize();
        }
    }

    /**
     * Configuration for avatar.
     */
    public interface AvatarConfig {
        boolean isAvatarEnabled();

        /**
         * @return the folder to store the avatar
         */
        String getAvatarFolder();

        /**
         * Avatar mode: the chat view is the host's whole screen, and closing the chat finishes the
         * host activity. Off by default: the chat overlays the game.
         */
        default boolean isEnabled() {
            return false;
        }

        /** Whether the chat opens in its own activity. */
        default boolean isStandalone() {
            return false;
        }

        default boolean isFullScreen() {
            return isEnabled();
        }

        /** The orientation the chat starts in, until the screen reports its own. */
        default String getOrientation() {
            return "portrait";
        }
    }
}
