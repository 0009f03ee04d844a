/*
 * Intercepts only the touch release. onTouchEvent checks the enabled side, fetches that drawable
 * and hit-tests it with isOnDrawable. Only a true answer from the listener stops the normal
 * EditText handling. Down and move events always reach EditText.
 */
package com.galnotra.sdk.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText whose compound drawable on one side can be tapped. The side is chosen with
 * {@link #setDirectionEnable}: 0 left, 1 top, 2 right, 3 bottom (the order of
 * getCompoundDrawables). A tap that ends on that drawable goes to the DrawableClickListener;
 * if it returns true the tap is consumed and the text field does not react.
 */
public class DrawableEditText extends EditText {
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_TOP = 1;
    public static final int DIRECTION_RIGHT = 2;
    public static final int DIRECTION_BOTTOM = 3;

    public interface DrawableClickListener {
        boolean onDrawableClick(View view, int direction, Drawable drawable);
    }

    /**
     * Stays -1 until set, which turns the feature off; any value outside 0..3 does the same.
     */
    private int enabledDirection = -1;
    private DrawableClickListener drawableClickListener;

    public DrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDirectionEnable(int direction) {
        this.enabledDirection = direction;
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && drawableClickListener != null
                && enabledDirection >= DIRECTION_LEFT && enabledDirection <= DIRECTION_BOTTOM) {
            // The index equals the direction constant because getCompoundDrawables returns left,
            // top, right, bottom in that order.
            Drawable drawable = getCompoundDrawables()[enabledDirection];
            if (drawable != null && isOnDrawable(event.getX(), event.getY(), drawable)
                    && drawableClickListener.onDrawableClick(this, enabledDirection, drawable)) {
                // Returning without calling super means EditText never sees this release.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Hit-tests along one axis only, using the drawable's bounds placed against the padding. For
     * example, with view width 300, right padding 10 and a drawable 24 wide, a right-side tap
     * counts when x is within 266..290. The other axis is not checked.
     */
    private boolean isOnDrawable(float x, float y, Drawable drawable) {
        int width = drawable.getBounds().width();
        int height = drawable.getBounds().height();
        switch (enabledDirection) {
            case DIRECTION_LEFT:
                return x >= getPaddingLeft() && x <= getPaddingLeft() + width;
            case DIRECTION_RIGHT:
                return x >= getWidth() - getPaddingRight() - width && x <= getWidth() - getPaddingRight();
            case DIRECTION_TOP:
                return y >= getPaddingTop() && y <= getPaddingTop() + height;
            default:
                // The default branch serves DIRECTION_BOTTOM, because onTouchEvent has already
                // limited the direction to 0..3.
                return y >= getHeight() - getPaddingBottom() - height && y <= getHeight() - getPaddingBottom();
        }
    }
}
