// Stand-in for AndroidX AppCompat (see the class comment and the README's stand-in table).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for AppCompat's {@code AppCompatTextView} (an AAR, not on Maven Central): the platform
 * TextView.
 */
public class AppCompatTextView extends TextView {
    /**
     * Plain platform TextView, without AppCompat's tinting or auto-size backport.
     */
    public AppCompatTextView(Context context) {
        super(context);
    }

    public AppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
