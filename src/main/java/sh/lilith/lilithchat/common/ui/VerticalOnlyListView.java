/*
 * Extends an over-scrolling list so that sideways drags are swallowed and only vertical drags
 * reach the list's own scrolling. onTouchEvent records the down point. On each move, handleMove
 * classifies the step against the system touch slop and stores the result in scrollDirection. A
 * step classed horizontal makes onTouchEvent return true without calling the parent. Vertical
 * steps also notify an optional VerticalScrollListener, and each classified step moves the
 * reference point to the current position.
 */
package sh.lilith.lilithchat.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.ui.OverScrollListView;

/** 只响应上下滑动的自定义listview **/
public class VerticalOnlyListView extends OverScrollListView {

    /**
     * Values stored in scrollDirection, which starts at 0 and so matches neither.
     */
    final static int SCROLL_DIRECTION_HORIZONTAL = 1;
    final static int SCROLL_DIRECTION_VERTICAL = 2;

    // 区分水平和竖直滑动事件的阈值
    private int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    /* 手指按下的位置 */
    private float downX, downY;

    /**
     * Not reset on ACTION_DOWN, so a move within the slop leaves the direction found earlier, even
     * from a previous gesture, and onTouchEvent acts on it again.
     */
    private int scrollDirection;

    private VerticalScrollListener scrollListener;

    public VerticalOnlyListView(Context context) {
        super(context);
    }

    public VerticalOnlyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalOnlyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean happenVertical = false;
        float x = ev.getX();
        float y = ev.getY();

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                handleMove(x, y);
                if (scrollDirection == SCROLL_DIRECTION_HORIZONTAL) {
                    happenVertical = true;
                    Logger.log("it is xy move >>> ");
                }
                break;
        }

        if (happenVertical) {
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    private void handleMove(float x, float y) {
        // touchSlop holds the system touch slop, so only a move beyond it counts as past the slop.
        final boolean isHorizontalSlop = (int) Math.abs(x - downX) > touchSlop;
        final boolean isVerticalSlop = (int) Math.abs(y - downY) > touchSlop;
        final int dx = (int) Math.abs(x - downX);
        final int dy = (int) Math.abs(y - downY);

        // This branch is taken when dx is past the slop and larger than dy, for example dx=9, dy=5
        // with slop 8; a plain vertical move with dx within the slop falls to the next branch.
        if (isHorizontalSlop && dx > dy) {
            scrollDirection = SCROLL_DIRECTION_HORIZONTAL;

            downX = x;
            downY = y;
        } else if (isVerticalSlop) {
            scrollDirection = SCROLL_DIRECTION_VERTICAL;
            if (scrollListener != null) {
                // isVerticalSlop guarantees the vertical distance exceeds the slop, so the else
                // case means the finger went up: with slop 8 and downY 100, y 110 calls
                // onScrollDown and y 90 calls onScrollUp.
                if (y - downY > touchSlop) {
                    scrollListener.onScrollDown();
                } else {
                    scrollListener.onScrollUp();
                }
            }

            downX = x;
            downY = y;
        }
    }

    public interface VerticalScrollListener {

        void onScrollUp();

        void onScrollDown();
    }

    public void setOnVerticalScrollListener(VerticalScrollListener listener) {
        this.scrollListener = listener;
    }
}
