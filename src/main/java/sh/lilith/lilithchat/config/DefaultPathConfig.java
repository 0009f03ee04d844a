/*
 * Default paths: root directory "wgame/" and max size 200, which AvatarUploader passes to the
 * cropper.
 */
package sh.lilith.lilithchat.config;

/**
 * Default path config
 */
class DefaultPathConfig implements ConfigHolder.PathConfig {

    @Override
    public String getRootDir() {
        return "wgame/";
    }

    @Override
    public int getMaxSize() {
        return 200;
    }
}
