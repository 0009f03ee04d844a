/*
 * One-method receiver of raw bytes; CallbackRegistry calls it at most once.
 */
package sh.lilith.lilithchat.jni;

/**
 * Receives the native layer's answer to a request parked in CallbackRegistry.
 */
public interface NativeCallback {
    void run(byte[] data);
}
