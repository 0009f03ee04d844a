/*
 * Draws one string as a Drawable, sizing itself to the text's measured pixel bounds. The Paint and
 * the bounds are set up once in the constructor. draw reuses them after applying the current alpha
 * and color filter, drawing the string from the left edge with its baseline at the intrinsic
 * height.
 */
package com.galnotra.sdk;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    public String text;
    public float textSize;
    public int textColor;

    public Paint paint;
    public Rect textBounds = new Rect();

    public int alpha;
    public ColorFilter colorFilter;

    public TextDrawable(String text,float textSize,int textColor) {
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;

        alpha = 0xFF;

        paint = new Paint();
        paint.setTextSize(this.textSize);
        paint.setColor(this.textColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        // Bounds are measured only here; changing text or textSize later does not resize the
        // drawable, and a null text throws at text.length().
        paint.getTextBounds(this.text, 0, text.length(), textBounds);
    }


    @Override
    public void draw(Canvas canvas) {
        if (canvas != null) {
            final Rect bounds = getBounds();
            int count = canvas.save();
            // Moving the origin to the bounds' top-left corner lets the text be drawn at fixed
            // coordinates; restoreToCount undoes the move.
            canvas.translate(bounds.left, bounds.top);

            paint.setAlpha(alpha);
            paint.setColorFilter(colorFilter);

            canvas.drawText(text, 0, getIntrinsicHeight(), paint);
            canvas.restoreToCount(count);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        colorFilter = cf;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public int getIntrinsicWidth() {
        if (textBounds == null)
            return super.getIntrinsicWidth();
        return textBounds.width();
    }

    @Override
    public int getIntrinsicHeight() {
        if (textBounds == null)
            return super.getIntrinsicHeight();
        return textBounds.height();
    }
}
