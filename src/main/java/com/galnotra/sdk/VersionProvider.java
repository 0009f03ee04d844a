/*
 * Supplies a version string through its single method, getVersion.
 */
package com.galnotra.sdk;

public interface VersionProvider {
    String getVersion();
}
