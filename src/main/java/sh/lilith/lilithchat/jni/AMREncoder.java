/*
 * Java face of a native AMR encoder: static native methods set it up with a mode and output path,
 * feed it PCM bytes and tear it down.
 */
package sh.lilith.lilithchat.jni;

/**
 * Native AMR-NB encoder (in liblilithchat, which LilithChat loads): 16-bit mono PCM at 8 kHz in,
 * an .amr file out.
 */
public class AMREncoder {

    /** The AMR-NB bit rates; the native side takes the ordinal. */
    public enum AmrMode {
        MR475, MR515, MR59, MR67, MR74, MR795, MR102, MR122
    }

    /**
     * mode takes an AmrMode ordinal, 0 for MR475 up to 7 for MR122.
     */
    public static native void initEncoder(int mode, String outputPath);

    public static native void encode(byte[] pcm, int length);

    public static native void destroyEncoder();
}
