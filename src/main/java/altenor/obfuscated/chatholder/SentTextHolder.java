/*
 * Renders a sent chat message. It shows the text and the timestamp, a failure icon when the
 * message reports isClosed, and an animated sending icon while it reports isOpen. The failure
 * icon's clicks go to the hosting ChatActivity, and the message id is stored as its tag.
 */
package altenor.obfuscated.chatholder;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import com.teldevo.support.R;
import com.teldevo.support.activity.ChatActivity;

import java.util.Locale;

public class SentTextHolder extends BaseChatHolder {

    private TextView messageText;
    private TextView timestampText;
    private ImageView failedIcon;
    private ImageView sendingIcon;
    private ImageView arrowIcon;

    public SentTextHolder(Activity activity, View rowView) {
        super(activity, rowView);
        messageText = rowView.findViewById(R.id.dk__chat_row_send_text);
        timestampText = rowView.findViewById(R.id.dk__chat_row_send_timestamp);
        failedIcon = rowView.findViewById(R.id.dk__icon_send_failed);
        sendingIcon = rowView.findViewById(R.id.dk__icon_sending);
        // The hosting activity must be a ChatActivity acting as the click listener; any other
        // activity causes a ClassCastException here.
        failedIcon.setOnClickListener((ChatActivity) activity);
        arrowIcon = rowView.findViewById(R.id.iv_senttext_arrow);
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            //rotate
            arrowIcon.setRotation(180);
        }

    }

    @Override
    protected void bindContent() {
        failedIcon.setVisibility(message.isClosed() ? View.VISIBLE : View.GONE);
        if (message.isOpen()) {
            sendingIcon.setVisibility(View.VISIBLE);
            // The spinner drawable is animated while the message is sending.
            if (sendingIcon.getDrawable() instanceof Animatable) {
                // Starts the animation only if it is not already running, so rebinding does not
                // restart it.
                if (!((Animatable) sendingIcon.getDrawable()).isRunning()) {
                    ((Animatable) sendingIcon.getDrawable()).start();
                }
            }
        } else {
            // Stops a running animation before hiding the icon, so it does not keep running while
            // the icon is hidden.
            if (sendingIcon.getDrawable() instanceof Animatable) {
                if (((Animatable) sendingIcon.getDrawable()).isRunning()) {
                    ((Animatable) sendingIcon.getDrawable()).stop();
                }
            }
            sendingIcon.setVisibility(View.GONE);
        }

        messageText.setText(message.getText());

        String ts = message.getDecodedContent();
        if (!TextUtils.isEmpty(ts)) {
            timestampText.setText(ts);
        }
        // The tag holds the id of the message currently bound, so the activity's click handler can
        // tell which message the tapped icon belongs to.
        failedIcon.setTag(message.getId());
    }
}
