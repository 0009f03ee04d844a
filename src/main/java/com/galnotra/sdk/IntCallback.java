package com.galnotra.sdk;

/**
 * Callback interface for receiving an integer result.
 */
public interface IntCallback {
    /**
     * Called with the integer result code.
     */
    void onCode(int code);
}
