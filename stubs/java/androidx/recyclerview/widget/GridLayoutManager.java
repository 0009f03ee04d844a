// Stand-in for AndroidX RecyclerView (see the class comment and the README's stand-in table).
package androidx.recyclerview.widget;

import android.content.Context;

/**
 * Stand-in for AndroidX's {@code GridLayoutManager} (an AAR, not on Maven Central): the
 * {@link RecyclerView} stand-in lays its items out in rows of {@code spanCount} equal cells.
 */
public class GridLayoutManager extends LinearLayoutManager {
    final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // Unlike GridLayoutManager, a spanCount below 1 is not rejected.
        this.spanCount = spanCount;
    }
}
