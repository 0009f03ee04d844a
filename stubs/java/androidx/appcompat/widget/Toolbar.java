// Stand-in for AndroidX AppCompat (see the class comment and the README's stand-in table).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for AppCompat's {@code Toolbar} (an AAR, not on Maven Central): the platform toolbar,
 * which {@code AppCompatActivity.setSupportActionBar} makes the activity's action bar.
 */
public class Toolbar extends android.widget.Toolbar {
    /**
     * Styled by the platform toolbarStyle attribute, not AppCompat's own one.
     */
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
