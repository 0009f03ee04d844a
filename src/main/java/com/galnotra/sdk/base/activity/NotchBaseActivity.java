/*
 * Lets an activity draw under the cutout and then pushes a container clear of it. adaptNotch sets
 * fullscreen flags and, from API 28, short-edges cutout mode. It then paints the container's
 * parent in the given colour and asks NotchHeightMonitor for the height. applyNotchMargin applies
 * that height as a left or top margin, so the strip beside the container shows the parent's
 * colour.
 */
package com.galnotra.sdk.base.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.galnotra.sdk.NotchHeightMonitor;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.common.util.LLog;

/**
 * Activity that draws under the display cutout and keeps a content container clear of it: the
 * container is shifted by the notch height (from the left in landscape, from the top in portrait)
 * and the strip it leaves shows the given colour.
 */
public class NotchBaseActivity extends BaseActivity {

    /**
     * Call after the container is inflated; the margin is applied whenever NotchHeightMonitor
     * reports a height.
     */
    public void adaptNotch(final View container, int colorRes) {
        // A null container changes neither the window nor any colour.
        if (container == null) {
            return;
        }
        try {
            // Cutout mode SHORT_EDGES exists only from API 28 (P).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The fullscreen layout flags let the content extend under the cutout area.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            } else {
                // Below P the window is left as it is, but the colour and margin steps below still
                // run.
                LLog.d("sdk_notch", "small than android P");
            }
        } catch (Exception e) {
            // A failure in the window setup is printed and skipped; the margin still gets applied.
            e.printStackTrace();
        }

        // The parent, not the container, gets the colour, because the margin exposes the parent.
        ViewParent parent = container.getParent();
        if (parent instanceof View) {
            ((View) parent).setBackgroundColor(getResources().getColor(colorRes));
        }

        NotchHeightMonitor.requestNotchHeight(this, new NotchHeightMonitor.NotchHeightListener() {
            @Override
            public void onNotchHeight(int height) {
                LLog.d("sdk_notch", "NotchBaseActivity height is " + height);
                // Runs each time the monitor reports, with the orientation read at that moment.
                applyNotchMargin(container, height);
            }
        });
    }

    private void applyNotchMargin(View container, int height) {
        ViewGroup.LayoutParams params = container.getLayoutParams();
        // Margins need MarginLayoutParams; with any other params the height is ignored.
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params;
        // A negative height counts as 0. For example, 80 in landscape gives leftMargin 80 and
        // topMargin 0.
        int inset = Math.max(height, 0);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.leftMargin = inset;
            // The other margin is reset, so after a rotation the old inset does not remain.
            lp.topMargin = 0;
        } else {
            lp.leftMargin = 0;
            lp.topMargin = inset;
        }
        // Setting the params again makes the container lay out with the new margins.
        container.setLayoutParams(lp);
    }
}
