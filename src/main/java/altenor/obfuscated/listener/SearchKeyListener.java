/*
 * Hides the soft keyboard when a specific key is pressed in an EditText and consumes that key;
 * every other key or view falls through.
 */
package altenor.obfuscated.listener;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import altenor.obfuscated.util.KeyboardUtil;

public class SearchKeyListener implements View.OnKeyListener {

    private Context context;

    public SearchKeyListener(Context context) {
        this.context = context;

    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (view instanceof EditText) {
            // 84 is the search key
            if (keyCode == 84) {
                KeyboardUtil.hideKeyboard(context, (EditText) view);
                return true;
            }
        }
        // Returning false lets the view and its other listeners handle the event as usual.
        return false;
    }
}
