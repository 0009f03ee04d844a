/*
 * Spaces the visible children of a LinearLayout by a fixed gap by writing it into child margins
 * just before each measure. The gap comes from XML attributes or setDividerSize. For every visible
 * child except the first, onMeasure sets the top margin in vertical orientation or the start-side
 * margin in horizontal orientation, choosing right or left by isRtlLayout. getVisibleChildIndex
 * picks out that first child. Because the margins are written before super.onMeasure, the standard
 * LinearLayout measure and layout include the gaps.
 */
package com.galnotra.sdk.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galnotra.sdk.R;

/**
 * 带分割线的线性容器
 */
public class DividerLinearLayout extends LinearLayout {

    /** Divider width. */
    public int dividerWidth;

    /** Divider height. */
    public int dividerHeight;

    /**
     * Built from code there are no attributes, so both sizes stay 0 until setDividerSize.
     */
    public DividerLinearLayout(Context context) {
        super(context);

        loadAttributes(context, null);
    }

    public DividerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs);
    }

    /**
     * Get visible child index.
     * @param v child view
     * @return index among visible children, -1 if not a child
     */
    private int getVisibleChildIndex(View v){
        // Counts non-GONE siblings before v; e.g. children A visible, B GONE, C visible give C the
        // index 1, and a view not among the children gives -1.
        int index = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child == v) {
                return index;
            }
            if (child != null && child.getVisibility() != View.GONE) {
                index++;
            }
        }
        return -1;
    }

    /**
     * Load attributes.
     */
    private void loadAttributes(Context context, AttributeSet attrs) {
        if (context == null || attrs == null) {
            return;
        }

        // Sizes resolve to whole pixels; a missing attribute gives 0.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DividerLinearLayout);
        if (ta != null) {
            dividerWidth = ta.getDimensionPixelSize(R.styleable.DividerLinearLayout_linearlayout_divider_width, 0);
            dividerHeight = ta.getDimensionPixelSize(R.styleable.DividerLinearLayout_linearlayout_divider_height, 0);
        }
    }

    /**
     * is rtl
     *
     * @return true or false
     */
    private boolean isRtlLayout() {
        boolean result = false;

        try {
            // Resolved layout direction of this view; any failure is treated as LTR.
            result = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        } catch (Exception e) {
            // lookup failed, treat as LTR
        }
        return result;
    }

    /**
     * set divider
     *
     * @param width width
     * @param height height
     */
    public void setDividerSize(int width, int height) {
        // No relayout is requested here; the new sizes apply at the next measure.
        dividerWidth = width;
        dividerHeight = height;
    }

    public int getDividerHeight() {
        return dividerHeight;
    }

    /**
     * Returns the stored gap in pixels, replacing LinearLayout's own divider width.
     */
    @Override
    public int getDividerWidth() {
        return dividerWidth;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null && child.getVisibility() != View.GONE) {
                int index = getVisibleChildIndex(child);
                // Index 0 is the first visible child, which gets no gap, so gaps appear only
                // between items.
                if(index <=0){
                    continue;
                }
                // The cast holds since LinearLayout child params extend MarginLayoutParams; the
                // assignment overwrites any margin set in XML on that side on every measure.
                ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
                if(layoutParams == null){
                    continue;
                }

                switch (this.getOrientation()) {
                case VERTICAL:
                    layoutParams.topMargin = dividerHeight;
                    break;
                case HORIZONTAL:
                    // In RTL the first child sits at the right edge, so the gap goes on the right
                    // of each later child.
                    if (isRtlLayout()) {
                        layoutParams.rightMargin = dividerWidth;
                    } else {
                        layoutParams.leftMargin = dividerWidth;
                    }
                    break;
                default:
                    break;
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
