/*
 * Binds a row by setting it to GONE, so the message takes no space in the list.
 */
package altenor.obfuscated.chatholder;

import android.app.Activity;
import android.view.View;

public class HiddenMessageHolder extends BaseChatHolder {

    public HiddenMessageHolder(Activity activity, View rowView) {
        super(activity, rowView);
    }

    @Override
    protected void bindContent() {
        rowView.setVisibility(View.GONE);
    }

}
