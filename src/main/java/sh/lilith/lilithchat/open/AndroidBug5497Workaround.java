/*
 * Each assistActivity call builds an instance, stores it in a static field and registers a global
 * layout listener on the first child of the content view. On every layout pass the listener
 * compares the visible window height with the last height it acted on. When the height has
 * changed, it sets the child's height to the visible height or back to MATCH_PARENT, then requests
 * layout.
 */
package sh.lilith.lilithchat.open;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Full-screen activities do not resize for the soft keyboard (Android issue 5497). This shrinks
 * the content view to the visible frame while the keyboard is up and restores it afterwards, and
 * tells how tall the screen and the visible part are.
 */
public class AndroidBug5497Workaround {
    /**
     * Holds the instance from the latest assistActivity call; getInstance returns null before any
     * call.
     */
    private static AndroidBug5497Workaround instance;

    private final View childOfContent;
    private final FrameLayout.LayoutParams frameLayoutParams;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        instance = new AndroidBug5497Workaround(activity);
    }

    public static AndroidBug5497Workaround getInstance() {
        return instance;
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // With no child, the listener and the resizing apply to the content frame itself.
        childOfContent = content.getChildCount() > 0 ? content.getChildAt(0) : content;
        // Null when the child's layout parameters are not FrameLayout ones, and resizing is then
        // skipped on every pass.
        frameLayoutParams = childOfContent.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) childOfContent.getLayoutParams() : null;
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = getUsableHeight();
        if (usableHeightNow != usableHeightPrevious && frameLayoutParams != null) {
            int usableHeightSansKeyboard = getScreenHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A gap above a quarter of the root height counts as the keyboard. With root 2000 and
            // visible 1200, the gap of 800 exceeds 500, so the height becomes 1200. With visible
            // 1900, the gap of 100 restores MATCH_PARENT.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // the keyboard is probably up
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                frameLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            childOfContent.requestLayout();
            // Stored only after acting, so a later pass that sees the same height does nothing.
            usableHeightPrevious = usableHeightNow;
        }
    }

    /** Height of the window's root view. */
    public int getScreenHeight() {
        return childOfContent.getRootView().getHeight();
    }

    /** Height of the part of the window not covered by the keyboard. */
    public int getUsableHeight() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
