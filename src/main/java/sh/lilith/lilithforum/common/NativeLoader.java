/*
 * Process-wide holder of a single flag, loaded, which is public and set from outside. The
 * singleton is created eagerly when the class loads.
 */
package sh.lilith.lilithforum.common;

/**
 * Remembers whether the native forum library could be loaded.
 */
public final class NativeLoader {

    private static final NativeLoader instance = new NativeLoader();

    public static NativeLoader getInstance() {
        return instance;
    }

    private NativeLoader() {
    }

    public boolean loaded;
}
