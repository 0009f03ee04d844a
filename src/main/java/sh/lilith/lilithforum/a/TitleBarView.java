/*
 * Implements the title bar by finding the exit and more buttons in an activity's layout and
 * attaching one shared click listener to both.
 */
package sh.lilith.lilithforum.a;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import sh.lilith.lilithforum.R;

final class TitleBarView implements TitleBarManager.TitleBar {

    @Override
    public final int getExitButtonId() {
        // These are the same ids that bindButtons wires up, so a shared listener can tell the two
        // buttons apart by the clicked view's id.
        return R.id.lilithforum_exit;
    }

    @Override
    public final int getMoreButtonId() {
        return R.id.lilithforum_more;
    }

    private View titlebarButtons;
    private ImageView exitButton;
    private ImageView moreButton;

    @Override
    public final void bindButtons(final Activity activity, View.OnClickListener listener) {

        // This must run after the activity's content view holds these ids; otherwise findViewById
        // returns null and setting the listener throws.
        titlebarButtons = activity.findViewById(R.id.lilithforum_titlebar_buttons);
        exitButton = (ImageView) activity.findViewById(R.id.lilithforum_exit);
        moreButton = (ImageView) activity.findViewById(R.id.lilithforum_more);

        exitButton.setOnClickListener(listener);
        moreButton.setOnClickListener(listener);
    }
}
