/*
 * A TimerTask that animates one fling of a WheelView by repeatedly moving its totalScrollY. On the
 * first run it clamps the initial velocity to ±2000, then on each tick it moves by velocity/100,
 * bounces off the ends when the wheel does not loop, and decays the speed by 20. Once the speed
 * falls to 20 or below it cancels the view's future and sends message 2000 to the view's handler.
 * The task shares and mutates the view's fields directly.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.pickerview.lib.WheelView;

import java.util.TimerTask;

/**
 * Description : WheelView 的惯性滚动任务.
 *
 */

public final class WheelFlingTask extends TimerTask {
    public final float initialVelocity;
    public final WheelView wheelView;
    public float velocity;

    public WheelFlingTask(WheelView wheelView, float initialVelocity) {
        this.wheelView = wheelView;
        this.initialVelocity = initialVelocity;
        // Integer.MAX_VALUE marks "not started", so the clamp runs once on the first tick.
        velocity = Integer.MAX_VALUE;
    }

    @Override
    public final void run() {
        if (velocity == Integer.MAX_VALUE) {
            if (Math.abs(initialVelocity) > 2000F) {
                if (initialVelocity > 0.0F) {
                    velocity = 2000F;
                } else {
                    velocity = -2000F;
                }
            } else {
                velocity = initialVelocity;
            }
        }

        // The first test is always true, so this stops whenever the speed is at most 20, e.g.
        // after 99 decay steps from 2000.
        if (Math.abs(velocity) >= 0 && Math.abs(velocity) <= 20) {
            wheelView.cancelFuture();
            wheelView.handler.sendEmptyMessage(2000);
            return;
        }

        // Truncates toward zero, e.g. a velocity of 2000 moves 20 per tick and 150 moves 1.
        int offset = (int) ((velocity * 10F) / 1000F);

        // 快速滚动中每次的移动距离
        wheelView.totalScrollY -= offset;

        if (!wheelView.isLoop) {
            float top = -wheelView.initPosition * wheelView.itemHeight;
            float bottom = (wheelView.getItemsCount() - 1 - wheelView.initPosition) * wheelView.itemHeight;
            double floatTop = top;
            double floatBottom = bottom;

            // Within a quarter item height of an end, the bound is moved to the position before
            // this tick's step, so the wheel stops there instead of crossing it.
            double threshold = wheelView.itemHeight * 0.25;

            if (wheelView.totalScrollY - threshold < floatTop)
                floatTop = wheelView.totalScrollY + offset;
            else if (wheelView.totalScrollY + threshold > floatBottom)
                floatBottom = wheelView.totalScrollY + offset;

            if (wheelView.totalScrollY <= floatTop) {
                // Hitting the top reverses the motion to +40 and pins the scroll to the bound;
                // after the decay below this leaves 20, which stops the fling on the next run.
                velocity = 40.0F;
                wheelView.totalScrollY = (int) floatTop;
            } else if (wheelView.totalScrollY >= floatBottom) {
                wheelView.totalScrollY = (int) floatBottom;
                velocity = -40.0F;
            }
        }

        // Reduces the speed by 20 toward zero, preserving its sign.
        if (velocity < 0.0F) {
            velocity += 20.0F;
        } else {
            velocity -= 20.0F;
        }

        // Sends message 1000 to the view's handler after every step that does not stop the fling.
        wheelView.handler.sendEmptyMessage(1000);
    }
}
