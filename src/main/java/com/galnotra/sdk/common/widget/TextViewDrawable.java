/*
 * Shows up to three images on a text view, at the left, top and right, each drawn at a fixed pixel
 * size. The images and sizes come from XML attributes at construction. The setters replace an
 * image and go through applyDrawables, which sets each image's bounds and hands all three to
 * setCompoundDrawables with the bottom slot always empty. onMeasure resets the bounds after the
 * normal measure. onDraw puts the stored images back whenever the compound drawables shown no
 * longer match them, so images set on this view by other means are replaced when it next draws.
 */
package com.galnotra.sdk.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.galnotra.sdk.R;

/**
 *  设置TextView上、左、右的图片，可以动态根据情况进行变更
 */
public class TextViewDrawable extends AppCompatTextView {
    /**
     * Null leaves that side empty; a direct write to these public fields, bypassing the setters,
     * is picked up by the comparison in onDraw.
     */
    public Drawable topDrawable ,leftDrawable,rightDrawable;
    /**
     * Kept so the resource-id setters can load drawables after construction.
     */
    public Context context;

    /**
     * Sizes in pixels used as drawable bounds; a change takes effect at the next measure or setter
     * call.
     */
    public int topDrawableWidth ,topDrawableHeight;
    public int rightDrawableWidth ,rightDrawableHeight;
    public int leftDrawableWidth ,leftDrawableHeight;



    /**
     * With no attribute set, obtainStyledAttributes still returns defaults, so no image is shown
     * and every size is 20dp.
     */
    public TextViewDrawable(Context context) {
        super(context);
        this.context = context;

        loadAttributes(context,null);
    }

    public TextViewDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        loadAttributes(context,attrs);
    }

    public TextViewDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        loadAttributes(context,attrs);
    }

    private void loadAttributes(Context context,AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextViewDrawable);
        leftDrawable = typedArray.getDrawable(R.styleable.TextViewDrawable_leftDrawable);
        rightDrawable = typedArray.getDrawable(R.styleable.TextViewDrawable_rightDrawable);
        topDrawable = typedArray.getDrawable(R.styleable.TextViewDrawable_topDrawable);
        // Each size defaults to 20dp when unset; the sizes are read only at construction.
        leftDrawableWidth = typedArray.getDimensionPixelOffset(R.styleable.TextViewDrawable_leftDrawableWidth,dpToPx(context,20));
        leftDrawableHeight = typedArray.getDimensionPixelOffset(R.styleable.TextViewDrawable_leftDrawableHeight,dpToPx(context,20));
        rightDrawableWidth = typedArray.getDimensionPixelOffset(R.styleable.TextViewDrawable_rightDrawableWidth,dpToPx(context,20));
        rightDrawableHeight = typedArray.getDimensionPixelOffset(R.styleable.TextViewDrawable_rightDrawableHeight,dpToPx(context,20));
        topDrawableWidth = typedArray.getDimensionPixelOffset(R.styleable.TextViewDrawable_topDrawableWidth,dpToPx(context,20));
        topDrawableHeight = typedArray.getDimensionPixelOffset(R.styleable.TextViewDrawable_topDrawableHeight,dpToPx(context,20));
        // Applied here so the attribute images appear without any setter call.
        applyDrawables();
    }

    private void applyDrawables() {
        if (null != leftDrawable){
            // setCompoundDrawables draws with each drawable's own bounds, so they must be set
            // first; a drawable's bounds start empty, which would give it no size.
            leftDrawable.setBounds(0,0,leftDrawableWidth,leftDrawableHeight);
        }
        if (null != rightDrawable){
            rightDrawable.setBounds(0,0,rightDrawableWidth,rightDrawableHeight);
        }
        if (null != topDrawable){
            topDrawable.setBounds(0,0,topDrawableWidth,topDrawableHeight);
        }
        // The fourth argument is the bottom slot, always cleared.
        setCompoundDrawables(leftDrawable,topDrawable,rightDrawable,null);
    }

    public int dpToPx(Context context,float dipValue) {
        // Rounds to the nearest pixel: at density 2.75, 20dp gives 20 * 2.75 + 0.5 = 55.5,
        // truncated to 55.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public Drawable getDrawableLeft() {
        return leftDrawable;
    }

    public Drawable getDrawableRight() {
        return rightDrawable;
    }

    public Drawable getDrawableTop() {
        return topDrawable;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The drawables are applied when set; a draw reapplies them only when they differ from
        // those shown. The bottom slot is always cleared.
        Drawable[] shown = getCompoundDrawables();
        if (shown[0] != leftDrawable || shown[1] != topDrawable || shown[2] != rightDrawable || shown[3] != null) {
            setCompoundDrawables(leftDrawable,topDrawable,rightDrawable,null);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Bounds are reset after the normal measure, so size fields changed since the last setter
        // call take effect here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (null != leftDrawable){
            // Bounds come from the stored sizes, which default to 20dp when no size attribute
            // is set.
            leftDrawable.setBounds(0,0,leftDrawableWidth,leftDrawableHeight);
        }
        if (null != rightDrawable){
            rightDrawable.setBounds(0,0,rightDrawableWidth,rightDrawableHeight);
        }
        if (null != topDrawable){
            topDrawable.setBounds(0,0,topDrawableWidth,topDrawableHeight);
        }
    }

    /**
     * 对TextView设置上方图片
     * @param topDrawable 图片
     */
    public void setDrawable(Drawable topDrawable) {
        // Sets the top image, the same slot as setDrawableTop(int); null removes it.
        this.topDrawable = topDrawable;
        applyDrawables();
    }

    /**
     * 对TextView设置左边图片
     * @param id 图片id
     */
    public void setDrawableLeft(int id) {
        // Loads through the context kept at construction; an unknown id makes getResources throw
        // Resources.NotFoundException.
        leftDrawable = context.getResources().getDrawable(id);
        applyDrawables();
    }

    /**
     * 对TextView设置左边图片
     * @param leftDrawable 图片
     */
    public void setDrawableLeft(Drawable leftDrawable) {
        this.leftDrawable = leftDrawable;
        applyDrawables();
    }

    /**
     * 对TextView设置右边图片
     * @param id 图片id
     */
    public void setDrawableRight(int id){
        rightDrawable = context.getResources().getDrawable(id);
        applyDrawables();
    }

    /**
     * 对TextView设置右边图片
     * @param drawable 图片
     */
    public void setDrawableRight(Drawable drawable){
        rightDrawable = drawable;
        applyDrawables();
    }

    /**
     * 对TextView设置上方图片
     * @param id 图片id
     */
    public void setDrawableTop(int id) {
        // To pass a drawable instead of an id, use setDrawable(Drawable).
        topDrawable = context.getResources().getDrawable(id);
        applyDrawables();
    }



}
