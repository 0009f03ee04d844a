/*
 * A chat row holder with no bindings of its own; all of its behaviour comes from the base holder.
 */
package altenor.obfuscated.chatholder;

import android.app.Activity;
import android.view.View;

/**
 * Row shown after a confirmed (solved) ticket; its "start new chat" view is wired to the activity
 * by the adapter.
 */
public class StartChatViewHolder extends BaseChatHolder {

    public StartChatViewHolder(Activity activity, View rowView) {
        super(activity, rowView);
    }
}
