/*
 * Binds a chat row for an image this user sent. It switches the spinner and retry icons by the
 * message's row status, then loads the image through the base holder. Clicks on the retry icon go
 * to the hosting ChatActivity, which finds the message from the view tag set on every bind.
 */
package altenor.obfuscated.chatholder;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.teldevo.support.R;
import com.teldevo.support.activity.ChatActivity;

/**
 * Row for an image the user sent: the image, a spinner while it uploads and the retry icon when
 * the upload failed.
 */
public class SentImageViewHolder extends BaseChatHolder {

    private ImageView image;
    private ImageView failedIcon;
    private ImageView sendingIcon;

    public SentImageViewHolder(Activity activity, View rowView) {
        super(activity, rowView);
        image = rowView.findViewById(R.id.dk__chat_row_image);
        failedIcon = rowView.findViewById(R.id.dk__icon_send_failed);
        sendingIcon = rowView.findViewById(R.id.dk__icon_sending);
        // The activity must be a ChatActivity that acts as a click listener, or this cast throws
        // ClassCastException.
        failedIcon.setOnClickListener((ChatActivity) activity);
    }

    @Override
    protected void bindContent() {
        // Only row status 4 (failed) shows the retry icon; every other status hides it.
        failedIcon.setVisibility(message.isClosed() ? View.VISIBLE : View.GONE);
        Drawable sending = sendingIcon.getDrawable();
        // Status 0 (sending) shows the animated spinner; any other status hides it.
        if (message.isOpen()) {
            sendingIcon.setVisibility(View.VISIBLE);
            // Checking isRunning first keeps a rebind of the same row from restarting an animation
            // already in progress.
            if (sending instanceof Animatable && !((Animatable) sending).isRunning()) {
                ((Animatable) sending).start();
            }
        } else {
            // Stopping before hiding keeps a recycled row from animating a spinner that is no
            // longer shown.
            if (sending instanceof Animatable && ((Animatable) sending).isRunning()) {
                ((Animatable) sending).stop();
            }
            sendingIcon.setVisibility(View.GONE);
        }

        loadImage(image);
        // The id tag lets the shared ChatActivity click handler know which image to retry.
        failedIcon.setTag(message.getId());
    }
}
