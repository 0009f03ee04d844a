/*
 * Shows a vertical picker that cycles through the integers from minValue to maxValue and stores
 * the choice as an offset from minValue. It draws an up arrow, then the previous, picked and next
 * numbers with wraparound, then a down arrow, with two lines framing the picked number. A touch is
 * hit-tested into one of four bands on press and on release. When both land in the same band, the
 * offset steps by one, wrapping at either end, the click listener is notified and the view
 * redraws. Measuring, drawing and hit testing all depend on the text height from getNumberHeight.
 */
package sh.lilith.lilithchat.lib.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class NumberPicker extends View {
  public interface OnPickerClickEventListener {
    public abstract boolean onPickerClick(NumberPicker picker);
  }
  private Path path;
  private Paint paint;
  /**
   * density converts the fixed layout constants to pixels; textScale scales the base text size of
   * 20.
   */
  private float density, textScale;

  /**
   * offset stays within 0..maxValue-minValue, and the picked value is minValue + offset.
   */
  private int minValue, maxValue, offset;
  private OnPickerClickEventListener clickListener;

  protected NumberPicker() {
    super(null);
  }

  /**
   * Clamps instead of wrapping. With a range of 1..12, 0 gives offset 0 (value 1) and 15 gives
   * offset 11 (value 12).
   */
  public void setPickedNumber(int num) {
    if (num < minValue) {
      offset = 0;
    } else if (num > maxValue) {
      offset = maxValue - minValue;
    } else {
      offset = num - minValue;
    }
  }

  public int getPickedNumber() {
    return minValue + offset;
  }

  private static final int HIT_UP_ARROW = 1;
  private static final int HIT_DOWN_ARROW = 2;
  private static final int HIT_MID_NUMBER = 3;
  private static final int HIT_BOTTOM_NUMBER = 4;

  /**
   * The up arrow and the number just below it step back; the down arrow and the number just above
   * it step forward. The result wraps: with a range of 1..12, stepping back from 1 gives 12, and
   * stepping forward from 12 gives 1.
   */
  private void performRegionAction(int region) {
    switch (region) {
      case HIT_UP_ARROW:
        offset--;
        break;
      case HIT_DOWN_ARROW:
        offset++;
        break;
      case HIT_MID_NUMBER:
        offset--;
        break;
      case HIT_BOTTOM_NUMBER:
        offset++;
        break;
    }
    if (offset < 0) {
      offset = maxValue - minValue;
    } else if (offset > maxValue - minValue) {
      offset = 0;
    }
    // The listener's boolean return value is not used.
    if (clickListener != null) {
      clickListener.onPickerClick(this);
    }
    invalidate();
  }

  /**
   * Set once a drag stays inside the pressed band, so the delayed message is queued only once per
   * press; it is cleared on release.
   */
  private boolean longPressTriggered;
  private int pressedRegion;

  /**
   * Outside EXACTLY mode the width is 46 density units. The height is 4 corner margins plus 2
   * arrows plus 2 gaps (4×12.67 + 2×12 + 2×28.67 = 132.02 density units) plus three text heights,
   * one for each number shown.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    int desiredResWidth = widthSpecSize;
    if (widthSpecMode != MeasureSpec.EXACTLY) {
      desiredResWidth = (int)(density * 46);
    }

    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
    int desiredResHeight = heightSpecSize;
    if (heightSpecMode != MeasureSpec.EXACTLY) {
      desiredResHeight = (int)(density * 132.02f + getNumberHeight() * 3);
    }

    setMeasuredDimension(desiredResWidth, desiredResHeight);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    final int width = getWidth();
    final int height = getHeight();
    if (width <= 0 || height <= 0) {
      return;
    }
    paint.setAntiAlias(true);

    int arrowHeight = (int)(12 * density);
    int cornerMargin  = (int)(density * 12.67f);
    int minMargin  = (int)(density * 28.67f);

    // draw the 1st arrow
    canvas.translate(0, cornerMargin);
    path.reset();
    path.moveTo(width / 2.0f, 0);
    path.lineTo(width / 2.0f - (int)(density * 20) / 2.0f, arrowHeight);
    path.lineTo(width / 2.0f + (int)(density * 20) / 2.0f, arrowHeight);
    path.close();
    paint.setColor(0xff86898d);
    canvas.drawPath(path, paint);

    // draw the numbers
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(20 * textScale);
    float numHeight = getNumberHeight();
    // Saving after the first translate means restore returns to a canvas already shifted by one
    // corner margin; the framing lines below depend on that.
    canvas.save();
    canvas.translate(0, cornerMargin + arrowHeight);
    int pickedNum = getPickedNumber();
    // At the ends the neighbours wrap. With a range of 1..12, picking 1 shows 12 above it, and
    // picking 12 shows 1 below it.
    if (pickedNum > minValue) {
      // Using -ascent as the baseline puts the top of the text at the current origin.
      canvas.drawText(String.valueOf(pickedNum - 1), width / 2.0f, -paint.ascent(), paint);
    } else {
      canvas.drawText(String.valueOf(maxValue), width / 2.0f, -paint.ascent(), paint);
    }
    paint.setColor(0xff303030);
    canvas.translate(0, numHeight + minMargin);
    canvas.drawText(String.valueOf(pickedNum), width / 2.0f, -paint.ascent(), paint);
    paint.setColor(0xff86898d);
    canvas.translate(0, numHeight + minMargin);
    if (pickedNum < maxValue) {
      canvas.drawText(String.valueOf(pickedNum + 1), width / 2.0f, -paint.ascent(), paint);
    } else {
      canvas.drawText(String.valueOf(minValue), width / 2.0f, -paint.ascent(), paint);
    }

    // draw the 2nd arrow
    path.reset();
    path.moveTo(width / 2.0f - (int)(density * 20) / 2.0f, 0);
    path.lineTo(width / 2.0f + (int)(density * 20) / 2.0f, 0);
    path.lineTo(width / 2.0f, arrowHeight);
    path.close();
    // Starting from the top of the next number, this moves down by its height plus a corner margin
    // to reach the down arrow.
    canvas.translate(0, cornerMargin + numHeight);
    canvas.drawPath(path, paint);

    canvas.restore();

    // draw the lines around the picked number
    paint.setColor(0xffe43601);
    paint.setStrokeWidth(2);
    // Each line sits halfway across the gap above or below the picked number. The y value adds the
    // one corner margin that is still applied after restore.
    canvas.drawLine(0, cornerMargin + arrowHeight + numHeight + minMargin / 2.0f,
        width, cornerMargin + arrowHeight + numHeight + minMargin / 2.0f, paint);
    canvas.drawLine(0, cornerMargin + arrowHeight + numHeight + minMargin / 2.0f + numHeight + minMargin,
        width, cornerMargin + arrowHeight + numHeight + minMargin / 2.0f + numHeight + minMargin, paint);
  }

  /**
   * Returning true on a press inside a band keeps the following move and up events coming here. A
   * press outside every band falls through to the default handling.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int x = (int)event.getX();
    int y = (int)event.getY();
    int action = event.getAction();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        pressedRegion = -1;
        pressedRegion = hitTestRegion(x, y);
        if (pressedRegion != -1) {
          return true;
        }
        break;
      // An action runs only when the release lands in the band that was pressed, so dragging off
      // before letting go cancels it. Every release also clears the long-press state and removes
      // any queued message.
      case MotionEvent.ACTION_UP:
        int curRegion = hitTestRegion(x, y);
        if (curRegion == pressedRegion) {
          performRegionAction(pressedRegion);
        }
        pressedRegion = -1;
        longPressTriggered = false;
        longPressHandler.removeMessages(0);
        return true;
      // While the finger stays in the pressed band, message 0 is queued on longPressHandler to
      // arrive after 500 ms, once per press.
      case MotionEvent.ACTION_MOVE:
        curRegion = hitTestRegion(x, y);
        if (curRegion == pressedRegion && !longPressTriggered) {
          longPressTriggered = true;
          longPressHandler.sendEmptyMessageDelayed(0, 500);
        }
        break;
    }
    return super.onTouchEvent(event);
  }

  /**
   * cornerMargin here already holds two margins. The up-arrow band runs from the top down to where
   * the previous number starts, and the next band is one text height tall. The bottom two bands
   * mirror these. For example, at density 2 the margin is (int)25.34 = 25, doubled to 50, plus an
   * arrow of 24, so the up-arrow band covers y 0..73. Points in a gap or on the picked number
   * return -1.
   */
  private int hitTestRegion(int x, int y) {
    final int width = getWidth();
    final int height = getHeight();
    int arrowHeight = (int)(density * 12);
    int cornerMargin  = (int)(density * 12.67f) * 2;

    Rect rect = new Rect(0, 0, width, (int)(arrowHeight + cornerMargin));
    if (rect.contains(x, y)) {
      return HIT_UP_ARROW;
    }
    rect.set(0, (int)(arrowHeight + cornerMargin), width,
        (int)(arrowHeight + cornerMargin + getNumberHeight()));
    if (rect.contains(x, y)) {
      return HIT_MID_NUMBER;
    }
    rect.set(0, (int)(height - (arrowHeight + cornerMargin)), width,
        height);
    if (rect.contains(x, y)) {
      return HIT_DOWN_ARROW;
    }
    rect.set(0, (int)(height - (arrowHeight + cornerMargin) - getNumberHeight()), width,
        (int)(height - (arrowHeight + cornerMargin)));
    if (rect.contains(x, y)) {
      return HIT_BOTTOM_NUMBER;
    }

    return -1;
  }

  private Handler longPressHandler;

  /**
   * Also sets the paint's text size, so any caller leaves the paint at 20 × textScale.
   */
  private final float getNumberHeight() {
    paint.setTextSize(20 * textScale);
    return paint.descent() - paint.ascent();
  }
}
