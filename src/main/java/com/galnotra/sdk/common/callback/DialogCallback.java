/*
 * Implemented by callers that show a dialog and act on its two outcomes.
 */
package com.galnotra.sdk.common.callback;

/**
 * Answer of a two-button confirm dialog.
 */
public interface DialogCallback {

    void agree();

    void cancel();
}
