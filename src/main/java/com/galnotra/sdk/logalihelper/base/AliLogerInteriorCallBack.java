/*
 * Neither method carries any detail, so the implementer of a failure is not told its cause.
 */
package com.galnotra.sdk.logalihelper.base;

/**
 * Result of setting up the remote-diagnose log client: onSuccess once the client has sent a log,
 * onFailure when the config is missing or the token has to be fetched again.
 */
public interface AliLogerInteriorCallBack {

    void onSuccess();

    void onFailure();
}
