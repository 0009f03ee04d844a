/*
 * As a RuntimeException it needs no throws clause and propagates through any caller that does not
 * catch it.
 */
package com.galnotra.sdk.common.exception;

/**
 * Thrown when the SDK is used in a way it does not allow, e.g. a call the current build does not
 * support or a runtime getter used before init. Unchecked.
 */
public class LilithSDKException extends RuntimeException {

    public LilithSDKException(String message) {
        super(message);
    }
}
