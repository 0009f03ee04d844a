/*
 * Declares the native initJNI entry. Calling it before the library is loaded throws
 * UnsatisfiedLinkError.
 */
package sh.lilith.lilithforum.jni;

/**
 * Entry points of the native forum library; only reached after System.loadLibrary succeeded.
 */
public final class JniBridge {

    private JniBridge() {
    }

    public static native void initJNI();
}
