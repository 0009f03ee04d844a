package com.galnotra.sdk;

/**
 * Callback interface for receiving an object result.
 */
public interface ObjectCallback {
    /**
     * Called with the result value, which may be of any type.
     */
    void onValue(Object value);
}
