/*
 * Single-method callback that receives the install referrer as a string.
 */
package com.galnotra.sdk;

/**
 * Receives the install referrer string once DeviceUtils.getInstallReferrer has it.
 */
public interface ReferrerCallback {

    void onReferrerReceived(String referrer);
}
