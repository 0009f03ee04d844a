/*
 * Hands the vertical fling velocity to the WheelView it was built with and reports every fling as
 * consumed; the two motion events and the horizontal velocity are not used.
 */
package com.galnotra.sdk;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.galnotra.sdk.base.pickerview.lib.WheelView;

public final class WheelGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final WheelView wheelView;

    public WheelGestureListener(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        wheelView.a(velocityY);
        return true;
    }
}
