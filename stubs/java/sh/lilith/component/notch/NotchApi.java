// Stand-in for the maker's notch component (sh.lilith.component.notch): the safe-area insets of the
// activity's window from the platform's display cutout, told to the listeners when they change.
package sh.lilith.component.notch;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.component.base.Component;
import sh.lilith.component.base.Components;

public class NotchApi extends Component<NotchApi.NotchComponentListener> {
    public static final Components.Key<NotchApi> API = new Components.Key<NotchApi>() {
        @Override
        public NotchApi create(Activity activity) {
            return new NotchApi();
        }
    };

    public interface NotchComponentListener {
        void onSafeAreaInsetsChanged(Rect safeAreaInsets, List<Rect> detailAreas);
    }

    private Rect lastInsets = new Rect();

    public Rect getSafeAreaInsets() {
        DisplayCutout cutout = cutout();
        if (cutout == null) {
            return new Rect();
        }
        return new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(),
                cutout.getSafeInsetBottom());
    }

    private DisplayCutout cutout() {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P || activity.getWindow() == null) {
            return null;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null ? insets.getDisplayCutout() : null;
    }

    private void check() {
        Rect insets = getSafeAreaInsets();
        if (insets.equals(lastInsets)) {
            return;
        }
        lastInsets = insets;
        DisplayCutout cutout = cutout();
        List<Rect> areas = cutout != null ? cutout.getBoundingRects() : new ArrayList<Rect>();
        for (NotchComponentListener l : listeners) {
            l.onSafeAreaInsetsChanged(new Rect(insets), areas);
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        check();
    }

    @Override
    protected void onWindowFocusChanged(boolean hasFocus) {
        check();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        check();
    }
}
