/*
 * Nests a two-outcome callback, success or failure, for report uploads.
 */
package com.galnotra.sdk;

/**
 * Callbacks of report uploads (e.g. the network diagnose upload of manager 12).
 */
public class ReportCallbacks {

    public interface Callback {
        void onSuccess();

        void onFailure();
    }
}
