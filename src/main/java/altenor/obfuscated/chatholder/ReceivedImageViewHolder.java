/*
 * Binds a chat row that shows one image from staff. The view is looked up once here, and each bind
 * hands it to the base holder's loadImage.
 */
package altenor.obfuscated.chatholder;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.teldevo.support.R;

/**
 * Row for an image sent by the staff.
 */
public class ReceivedImageViewHolder extends BaseChatHolder {

    private ImageView image;

    public ReceivedImageViewHolder(Activity activity, View rowView) {
        super(activity, rowView);
        image = rowView.findViewById(R.id.dk__chat_row_image);
    }

    @Override
    protected void bindContent() {
        loadImage(image);
    }
}
