// Stand-in for AndroidX RecyclerView (see the class comment and the README's stand-in table).
package androidx.recyclerview.widget;

import android.content.Context;

/**
 * Stand-in for AndroidX's {@code LinearLayoutManager} (an AAR, not on Maven Central): the
 * {@link RecyclerView} stand-in lays its items out in one column.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
