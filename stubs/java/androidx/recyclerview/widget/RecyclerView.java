// Stand-in for AndroidX RecyclerView (see the class comment and the README's stand-in table).
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidX's {@code RecyclerView} (an AAR, not on Maven Central): a plain view group
 * that holds one view holder per adapter item, created with
 * {@code onCreateViewHolder(this, getItemViewType(position))} and bound with
 * {@code onBindViewHolder}, and lays the item views out in a column (or in rows of the
 * {@link GridLayoutManager}'s span count). The adapter's notify calls create, rebind or remove the
 * holders concerned; a holder whose view type still fits is rebound in place. No recycling, no
 * scrolling physics: scrollToPosition/smoothScrollToPosition scroll the item into view.
 */
public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    /** The holders in adapter order; child view i is holders.get(i).itemView. */
    private final List<ViewHolder> holders = new ArrayList<>();
    private int pendingScrollPosition = NO_POSITION;
    private int contentHeight;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.observers.remove(this);
        }
        while (!holders.isEmpty()) {
            removeHolder(holders.size() - 1);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observers.add(this);
            dataSetChanged();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Only this and smoothScrollToPosition move the list: nothing handles touch, so unlike
     * RecyclerView the user cannot drag or fling it.
     */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        if (isLaidOut()) {
            applyPendingScroll();
        }
    }

    /**
     * Jumps at once, without the animated scroll RecyclerView gives.
     */
    public void smoothScrollToPosition(int position) {
        scrollToPosition(position);
    }

    // ---- holders

    @SuppressWarnings("unchecked")
    private ViewHolder createHolder(int position) {
        int viewType = adapter.getItemViewType(position);
        ViewHolder holder = adapter.onCreateViewHolder(this, viewType);
        holder.itemViewType = viewType;
        return holder;
    }

    private void insertHolder(int position) {
        ViewHolder holder = createHolder(position);
        holders.add(position, holder);
        holder.owner = this;
        addView(holder.itemView, position);
        bindHolder(position);
    }

    private void removeHolder(int position) {
        ViewHolder holder = holders.remove(position);
        holder.owner = null;
        removeView(holder.itemView);
    }

    @SuppressWarnings("unchecked")
    private void bindHolder(int position) {
        adapter.onBindViewHolder(holders.get(position), position);
    }

    /** Rebinds the holder at the position, or replaces it when the item's view type changed. */
    private void rebind(int position) {
        if (holders.get(position).itemViewType == adapter.getItemViewType(position)) {
            bindHolder(position);
        } else {
            removeHolder(position);
            insertHolder(position);
        }
    }

    void dataSetChanged() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            removeHolder(holders.size() - 1);
        }
        for (int i = 0; i < count; i++) {
            if (i < holders.size()) {
                rebind(i);
            } else {
                insertHolder(i);
            }
        }
        requestLayout();
    }

    void itemRangeChanged(int start, int count) {
        for (int i = start; i < start + count && i < holders.size(); i++) {
            rebind(i);
        }
    }

    void itemRangeInserted(int start, int count) {
        for (int i = start; i < start + count && i <= holders.size(); i++) {
            insertHolder(i);
        }
        requestLayout();
    }

    void itemRangeRemoved(int start, int count) {
        for (int i = 0; i < count && start < holders.size(); i++) {
            removeHolder(start);
        }
        requestLayout();
    }

    // ---- layout

    private int spanCount() {
        // With no layout manager the items still show in one column; RecyclerView lays out nothing
        // then and logs an error.
        return layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).spanCount : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int span = spanCount();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int inner = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
        int cellSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(inner / span, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = 0;
        int rowHeight = 0;
        int maxCellWidth = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            child.measure(getChildMeasureSpec(cellSpec, lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(heightSpec, lp.topMargin + lp.bottomMargin, lp.height));
            maxCellWidth = Math.max(maxCellWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            if (++column == span) {
                height += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        int width = maxCellWidth * span + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int span = spanCount();
        int cellWidth = Math.max(0, r - l - getPaddingLeft() - getPaddingRight()) / span;
        int y = getPaddingTop();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int x = getPaddingLeft() + column * cellWidth + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            if (++column == span) {
                y += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
        contentHeight = y + rowHeight + getPaddingBottom();
        applyPendingScroll();
    }

    /** Scrolls just enough to bring the pending position's item view into view. */
    private void applyPendingScroll() {
        int position = pendingScrollPosition;
        pendingScrollPosition = NO_POSITION;
        if (position < 0 || position >= holders.size()) {
            return;
        }
        View child = holders.get(position).itemView;
        int y = getScrollY();
        if (child.getBottom() > y + getHeight()) {
            y = child.getBottom() - getHeight();
        }
        if (child.getTop() < y) {
            y = child.getTop();
        }
        scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children get plain MarginLayoutParams rather than RecyclerView.LayoutParams.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /** Stands in for RecyclerView.Adapter: makes and binds the holders; its notify calls update the list. */
    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(observers)) {
                view.dataSetChanged();
            }
        }

        /**
         * Creates and binds holders right away inside each notify call, where RecyclerView does it
         * on its next layout pass.
         */
        public final void notifyItemChanged(int position) {
            for (RecyclerView view : new ArrayList<>(observers)) {
                view.itemRangeChanged(position, 1);
            }
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (RecyclerView view : new ArrayList<>(observers)) {
                view.itemRangeInserted(positionStart, itemCount);
            }
        }

        /**
         * Only these notify calls exist; notifyItemMoved and the ranged change and remove calls of
         * RecyclerView.Adapter are absent.
         */
        public final void notifyItemRemoved(int position) {
            for (RecyclerView view : new ArrayList<>(observers)) {
                view.itemRangeRemoved(position, 1);
            }
        }
    }

    /** Stands in for RecyclerView.ViewHolder: the item view and its current position in the list. */
    public abstract static class ViewHolder {
        public final View itemView;
        RecyclerView owner;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return owner == null ? NO_POSITION : owner.holders.indexOf(this);
        }

        /**
         * Always equal to the adapter position, since updates apply at once; in RecyclerView the
         * two can differ until the next layout.
         */
        public final int getLayoutPosition() {
            return getAdapterPosition();
        }
    }

    /** Stands in for RecyclerView.LayoutManager: picks a column or a grid of rows. */
    public abstract static class LayoutManager {
    }
}
