/*
 * Declares the name and numeric code that an SDK component reports.
 */
package com.galnotra.sdk;

public interface SdkInfoProvider {
    String getSdkName();

    int getSdkCode();
}
