/*
 * Holds either a custom view or a text together with a duration, and builds the Android Toast only
 * when it is shown. Both show methods first check whether the context implements EventListener
 * and, when text is present, hand that text to it instead of showing a toast. Otherwise buildToast
 * creates the toast: show places it at the bottom, while showWithOffset places it at the top,
 * stretched across the width.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class CustomToast
{
    /**
     * These equal Toast.LENGTH_LONG (1) and Toast.LENGTH_SHORT (0) and are passed straight to
     * Toast.
     */
    public static final int LONG_DURATION = 1;
    public static final int SHORT_DURATION = 0;
    public Context context;
    public int duration;
    public View view;
    public CharSequence text;

    public CustomToast(Context context, View view, int duration)
    {
        this.context = context;
        this.text = null;
        this.view = view;
        this.duration = duration;
    }

    public CustomToast(Context context, CharSequence text, int duration)
    {
        this.context = context;
        this.text = text;
        this.view = null;
        this.duration = duration;
    }

    /**
     * Returns null when the context is null or when neither a view nor a text is set; if both are
     * set, the view wins.
     */
    private Toast buildToast(int gravity, int xOffset, int yOffset)
    {
        if (context == null)
        {
            return null;
        }

        Toast toast = null;
        if (view != null)
        {
            // A custom view needs a bare Toast with setView, since makeText only builds the
            // standard text layout.
            toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(duration);
        }
        else if (text != null)
        {
            toast = Toast.makeText(context, text, duration);
        }

        if (toast != null)
        {
            toast.setGravity(gravity, xOffset, yOffset);
        }

        return toast;
    }

    public static CustomToast makeTextFromResource(Context context, int resId, int duration) {
        // The text is resolved right away, so a null context throws here rather than later in
        // show.
        return makeText(context, context.getResources().getText(resId), duration);
    }

    public static CustomToast makeView(Context context, View view, int duration)
    {
        return new CustomToast(context, view, duration);
    }

    public static CustomToast makeText(Context context, CharSequence text, int duration)
    {
        return new CustomToast(context, text, duration);
    }

    // 底部
    public void show()
    {
        // A context that is an EventListener gets the text instead of a toast; a view-only toast
        // is shown as a toast.
        if (context instanceof EventListener && text != null) {
            ((EventListener) context).onEvent(text.toString(), 3000);
            // Returning here means no toast appears, even if a view is also set; the fixed 3000 is
            // passed instead of duration.
            return;
        }

        // Both offsets are zero, so the toast sits at the default bottom position.
        Toast toast = buildToast(Gravity.BOTTOM, 0, 0);
        if (toast != null)
        {
            toast.show();
        }
    }

    // 顶部，横向铺满
    public void showWithOffset(int yOffset)
    {
        // The same EventListener diversion as in show, so yOffset is ignored in this case.
        if (context instanceof EventListener && text != null) {
            ((EventListener) context).onEvent(text.toString(), 3000);
            return;
        }

        // yOffset is the distance in pixels from the top edge, and the x offset stays 0.
        Toast toast = buildToast(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, yOffset);
        if (toast != null)
        {
            toast.show();
        }

    }
}
