/*
 * Adds no behavior to ListView; the three constructors only forward, so layouts can inflate it
 * with or without attributes and a default style.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list view the chat's lists build on. */
public class OverScrollListView extends ListView {
    public OverScrollListView(Context context) {
        super(context);
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
