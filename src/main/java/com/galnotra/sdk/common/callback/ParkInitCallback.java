/*
 * Callback pair reporting whether an initialization step succeeded or failed.
 */
package com.galnotra.sdk.common.callback;

public interface ParkInitCallback {

    void initSuccess();

    void initFail();
}
