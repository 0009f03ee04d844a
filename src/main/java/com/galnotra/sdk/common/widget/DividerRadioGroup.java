/*
 * Gives a RadioGroup's visible buttons a fixed gap, read from XML attributes, by writing margins
 * into each visible child except the first right before measuring. getVisibleChildIndex picks out
 * the first visible child and the orientation chooses the top margin or the start-side margin.
 * isRtlLayout decides whether that start side is the right or the left, and super.onMeasure then
 * measures with the gaps included. There is no setter, so only attributes or direct writes to the
 * public fields change the sizes.
 */
package com.galnotra.sdk.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.galnotra.sdk.R;

/**
 * 带分割线的单选按钮组控件
 */
public class DividerRadioGroup extends RadioGroup {

    /** Divider width. */
    public int dividerWidth;

    /** Divider height. */
    public int dividerHeight;

    /**
     * Without attributes both gaps stay 0.
     */
    public DividerRadioGroup(Context context) {
        super(context);

        loadAttributes(context, null);
    }

    public DividerRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs);
    }

    /**
     * Get visible child index.
     * @param v child view
     * @return index among visible children, -1 if not a child
     */
    private int getVisibleChildIndex(View v){
        // Example: buttons A GONE, B visible, C visible give B 0 and C 1, so only C gets a gap.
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

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DividerRadioGroup);
        if (ta != null) {
            // Sizes resolve to whole pixels; a missing attribute gives 0.
            dividerWidth = ta.getDimensionPixelSize(R.styleable.DividerRadioGroup_radiogroup_divider_width, 0);
            dividerHeight = ta.getDimensionPixelSize(R.styleable.DividerRadioGroup_radiogroup_divider_height, 0);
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

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null && child.getVisibility() != View.GONE) {
                int index = getVisibleChildIndex(child);
                if(index <=0){
                    continue;
                }
                // RadioGroup child params extend LinearLayout's, which extend MarginLayoutParams,
                // so the cast holds; the margin on that side is overwritten on every measure.
                ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
                if(layoutParams == null){
                    continue;
                }

                switch (this.getOrientation()) {
                case VERTICAL:
                    layoutParams.topMargin = dividerHeight;
                    break;
                case HORIZONTAL:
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
