// Stand-in for AndroidX AppCompat (see the class comment and the README's stand-in table).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for AppCompat's {@code AppCompatEditText} (an AAR, not on Maven Central): the platform
 * EditText.
 */
public class AppCompatEditText extends EditText {
    /**
     * Plain platform EditText, without AppCompat's background tinting.
     */
    public AppCompatEditText(Context context) {
        super(context);
    }

    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
