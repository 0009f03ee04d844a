/*
 * Extends the AppCompat edit field with two listener hooks that are used by RNInputDialog.
 * Selection changes go to a SelectionWatcher, but only while the field has focus, and the current
 * selection is sent again each time focus is gained. A back key that reaches the field before the
 * IME is always consumed and reported to a back listener.
 */
package sh.lilith.lilithchat.react.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class RNEditText extends AppCompatEditText {

    private SelectionWatcher mSelectionWatcher;
    private RNEditTextOnBackPressedListener mOnBackPressedListener;

    public RNEditText(Context context) {
        super(context);
    }

    public RNEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RNEditText(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSelectionWatcher(SelectionWatcher watcher) {
        mSelectionWatcher = watcher;
    }

    public void setOnBackPressedListener(RNEditTextOnBackPressedListener onBackPressedListener) {
        mOnBackPressedListener = onBackPressedListener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Selection moves made while unfocused, such as setText placing the caret, are not
        // forwarded.
        if (mSelectionWatcher != null && hasFocus()) {
            mSelectionWatcher.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // On gaining focus the watcher gets the current range even if the selection itself did not
        // change.
        if (focused && mSelectionWatcher != null) {
            mSelectionWatcher.onSelectionChanged(getSelectionStart(), getSelectionEnd());
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, android.view.KeyEvent event) {
        // Both the down and the up event of back return true, so neither reaches the IME or the
        // window; the listener runs only on the up event, once per press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mOnBackPressedListener != null && event.getAction() == KeyEvent.ACTION_UP) {
                mOnBackPressedListener.onBackPressed();
            }
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
