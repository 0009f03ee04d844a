/*
 * Adds no behaviour of its own. Constructing it only runs JniBridge's no-argument constructor,
 * which gives a distinct instance.
 */
package com.galnotra.sdk.special.uiless.jni;

import com.galnotra.sdk.base.jni.JniBridge;

/**
 * Game-engine bridge installed by LilithUILess.clearState, so the UI-less build has its own
 * bridge instance for the activities it is handed.
 */
public class UILessJniBridge extends JniBridge {

    public UILessJniBridge() {
        super();
    }
}
