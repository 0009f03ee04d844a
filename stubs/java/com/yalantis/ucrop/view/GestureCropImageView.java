// Stand-in for uCrop (com.yalantis.ucrop.view.GestureCropImageView, in the customised fork the code uses:
// postRotateRunnable and reset take an animation duration).
package com.yalantis.ucrop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureCropImageView extends ImageView {
    public GestureCropImageView(Context context) {
        super(context);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void postRotateRunnable(final float deltaAngle, final int durationMs) {
        post(new Runnable() {
            @Override
            public void run() {
                // Rotates the whole view, unlike uCrop, which rotates the image inside its crop
                // bounds.
                animate().rotationBy(deltaAngle).setDuration(durationMs).start();
            }
        });
    }

    public void reset(int durationMs) {
        animate().rotation(0).scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(durationMs).start();
    }
}
