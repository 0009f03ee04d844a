/*
 * Forwards to findViewById, which gives null when neither the view nor its descendants has the id.
 */
package sh.lilith.lilithchat.lib.ui;

import android.view.View;

/** Finds a child view by id. */
public class ViewFinder {
    public static View find(View parent, int id) {
        return parent.findViewById(id);
    }
}
