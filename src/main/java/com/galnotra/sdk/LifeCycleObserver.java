/*
 * Base for components that follow the host Activity's lifecycle through update messages rather
 * than direct callbacks. The final onUpdate accepts only id 100 messages whose first parameter
 * equals this observer's name. It decodes a stage number and an optional argument array, then
 * calls the matching empty hook, which subclasses override as needed. Hooks run on whatever thread
 * ThreadedUpdateListener delivers updates on.
 */
package com.galnotra.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.common.util.LLog;

public abstract class LifeCycleObserver extends ThreadedUpdateListener{
    public static final String TAG = "LifeCycleObserver";
    /**
     * An update reaches this observer only when its params[0] equals this name, so an observer
     * with a null name never matches.
     */
    public String name;

    public LifeCycleObserver(String name) {
        this.name = name;
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    @Override
    public final void onUpdate(int id, Object[] params) {
        int stage;
        String name;
        Bundle savedInstanceState;
        int requestCode;
        String[] permissions;
        int[] grantResults;
        Intent intent;
        int requestCode2;
        int resultCode;
        Intent data;
        // Expected layout: params[0] is the observer name, params[1] is an Integer stage, and the
        // optional params[2] is an Object[] of arguments; other types throw ClassCastException.
        if (id == 100 && params != null && params.length >= 2 && (name = (String) params[0]) != null && name.equals(this.name)) {
            stage = ((Integer) params[1]).intValue();
            Object[] args = null;
            if (params.length >= 3) {
                args = (Object[]) params[2];
            }
            LLog.d(TAG, name + " in life cycle " + stage);
            // Stages 0 to 5 are create, start, resume, pause, stop and destroy; 6 is a new intent,
            // 7 an activity result and 8 a permission result.
            switch (stage) {
                case 0:
                    // When no arguments are passed, onCreate gets a null Bundle.
                    savedInstanceState = args != null && args.length > 0 ? (Bundle) args[0] : null;
                    onCreate(savedInstanceState);
                    return;
                case 1:
                    onStart();
                    return;
                case 2:
                    onResume();
                    return;
                case 3:
                    onPause();
                    return;
                case 4:
                    onStop();
                    return;
                case 5:
                    onDestroy();
                    return;
                case 6:
                    intent = args != null && args.length > 0 ? (Intent) args[0] : null;
                    onNewIntent(intent);
                    return;
                case 7:
                    // At least three arguments are needed: {5, -1, intent} calls
                    // onActivityResult(5, -1, intent), while fewer fall back to (0, 0, null).
                    if (args != null && args.length > 2) {
                        requestCode = ((Integer) args[0]).intValue();
                        resultCode = ((Integer) args[1]).intValue();
                        data = (Intent) args[2];
                    } else {
                        resultCode = 0;
                        data = null;
                        requestCode = 0;
                    }
                    onActivityResult(requestCode, resultCode, data);
                    return;
                case 8:
                    // This mirrors stage 7, so with fewer than three arguments the hook gets (0,
                    // null, null).
                    if (args == null || args.length <= 2) {
                        permissions = null;
                        grantResults = null;
                        requestCode2 = 0;
                    } else {
                        requestCode2 = ((Integer) args[0]).intValue();
                        permissions = (String[]) args[1];
                        grantResults = (int[]) args[2];
                    }
                    onRequestPermissionsResult(requestCode2, permissions, grantResults);
                    return;
                // Any other stage number is ignored without a log beyond the one above.
                default:
                    return;
            }
        }
    }
}
