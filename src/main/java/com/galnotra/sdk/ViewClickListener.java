/*
 * Callback interface with one method that is given the View that was clicked.
 */
package com.galnotra.sdk;

import android.view.View;

public interface ViewClickListener {
    void onViewClick(View view);
}
