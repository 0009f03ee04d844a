// Stand-in for AndroidX Core (see the class comment and the README's stand-in table).
package androidx.core.view;

import android.view.View;

/**
 * Stand-in for AndroidX Core's {@code ViewCompat} (an AAR, not on Maven Central): the layout
 * direction, read from the platform view.
 */
public class ViewCompat {
    public static final int LAYOUT_DIRECTION_RTL = View.LAYOUT_DIRECTION_RTL;

    public static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }
}
