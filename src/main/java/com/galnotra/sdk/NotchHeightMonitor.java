/*
 * Reports an activity window's top safe inset to a listener, possibly more than once. Below
 * Android P the listener gets 0 at once and nothing more. From P on, a decor-view listener reports
 * on every insets dispatch. The current root insets are reported immediately when the view already
 * has them; otherwise a dispatch is requested, so the first report arrives later.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Reports the height of the display cutout (notch) at the top of an activity's window, in pixels
 * (0 without a cutout). The height is reported once the window's insets are known and again
 * whenever they change.
 */
public class NotchHeightMonitor {

    public interface NotchHeightListener {
        void onNotchHeight(int height);
    }

    public static void requestNotchHeight(Activity activity, final NotchHeightListener listener) {
        // Any missing input returns without ever calling the listener.
        if (activity == null || listener == null || activity.getWindow() == null) {
            return;
        }
        final View decor = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            listener.onNotchHeight(0);
            return;
        }
        decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                listener.onNotchHeight(cutoutHeight(insets));
                // Handing the insets on to the view's own handling keeps default inset processing,
                // which setting a listener would otherwise replace.
                return v.onApplyWindowInsets(insets);
            }
        });
        WindowInsets current = decor.getRootWindowInsets();
        if (current != null) {
            listener.onNotchHeight(cutoutHeight(current));
        } else {
            decor.requestApplyInsets();
        }
    }

    private static int cutoutHeight(WindowInsets insets) {
        DisplayCutout cutout = insets.getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}
