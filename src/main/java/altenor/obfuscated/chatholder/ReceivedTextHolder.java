/*
 * Renders a received chat message as text, with the timestamp beneath it. For the "faq_message"
 * subtype, each article URL listed in the message JSON is replaced in the text by an icon and an
 * underlined, clickable title. A click opens the stored Article in ArticleActivity, or the raw URL
 * when the ArticleDao has no entry for that id. Any other subtype, or a JSON parse failure, shows
 * the plain text.
 */
package altenor.obfuscated.chatholder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import com.teldevo.support.R;
import com.teldevo.support.activity.ArticleActivity;

import altenor.obfuscated.data.Article;
import altenor.obfuscated.storage.ArticleDao;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedTextHolder extends BaseChatHolder {

    private TextView messageText;
    private TextView timestampText;
    private ImageView arrowIcon;


    public ReceivedTextHolder(Activity activity, View rowView) {
        super(activity, rowView);
        messageText = rowView.findViewById(R.id.dk__chat_row_received_text);
        // Hands taps on to the article links' ClickableSpans.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        timestampText = rowView.findViewById(R.id.dk__chat_row_received_timestamp);
        arrowIcon = rowView.findViewById(R.id.iv_received_arrow);
        // In right-to-left locales the bubble arrow is turned 180 degrees to point the other way.
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            //rotate
            arrowIcon.setRotation(180);
        }

    }

    @Override
    protected void bindContent() {
        String text = message.getText();
        String messageSubType = message.getSubtype();

        switch (messageSubType) {
            case "faq_message":
                try {

                    // Each entry needs "url", "title" and "id"; a missing key throws JSONException
                    // and drops the whole message to plain text.
                    JSONArray links = message.getJson().getJSONArray("articles");
                    ArticleDao articleDao = new ArticleDao(activity);
                    Drawable image = activity.getResources().getDrawable(R.drawable.dk__icon_faq_text);
                    // Shrinks the icon to a third of its natural size, e.g. 48x48 becomes 16x16.
                    image.setBounds(0, 0, image.getIntrinsicWidth() / 3,
                            image.getIntrinsicHeight() / 3);
                    SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
                    // Start of the text not yet copied; each search starts here, so links must
                    // occur in the text in the same order as in the array.
                    int previousMatchEnd = 0;
                    for (int i = 0; i < links.length(); i++) {
                        final JSONObject link = links.getJSONObject(i);
                        int index = text.indexOf(link.getString("url"), previousMatchEnd);
                        // A URL not found after previousMatchEnd is skipped, and its text stays as
                        // typed.
                        if (index != -1) {
                            ssBuilder.append(message.getText().substring(previousMatchEnd, index));
                            // Adds a space before the label except when the first match sits at
                            // index 0. Text "See X" with X at 4 gives "See " plus a space; text "X
                            // done" gives no space.
                            if (previousMatchEnd != 0 || index != 0) {
                                ssBuilder.append(" ");
                            }
                            SpannableString label = new SpannableString("# " + link.getString("title"));
                            ImageSpan span = new ImageSpan(image, DynamicDrawableSpan.ALIGN_BASELINE);
                            // The icon span replaces the "#" at position 0, the one-character
                            // placeholder.
                            label.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            UnderlineSpan us = new UnderlineSpan();
                            // Underlines from index 2, so only the title is underlined and the
                            // separating space is not.
                            label.setSpan(us, 2, label.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            // Looked up once at bind time; the click handler captures the result,
                            // including null.
                            final Article article = articleDao.getArticle(link.getString("id"));
                            ClickableSpan clickSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View textView) {
                                    if (article != null) {
                                        Intent intent = new Intent(activity, ArticleActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.putExtra("article", article);
                                        activity.startActivity(intent);
                                    } else {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getString("url")));
                                            activity.startActivity(intent);
                                        } catch (JSONException | ActivityNotFoundException e) {
                                            Toast.makeText(activity, activity.getResources().getText(R.string.dk__article_not_found), Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };
                            // The click span covers the whole label, icon included, so tapping
                            // either one triggers it.
                            label.setSpan(clickSpan, 0, label.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            ssBuilder.append(label);
                            // Moves past the matched URL: a URL at index 10 of length 20 makes the
                            // next search start at 30.
                            previousMatchEnd = index + link.getString("url").length();
                        }
                    }
                    // Copies any text after the last matched URL, or the whole text when nothing
                    // matched.
                    ssBuilder.append(message.getText().substring(previousMatchEnd));
                    messageText.setText(ssBuilder);
                    break;
                } catch (JSONException e) {
                    e.printStackTrace(); // in case of parse error, fall back to the default case
                }
            default:
                messageText.setText(text);
        }

        // An empty value leaves the timestamp view's current text unchanged.
        String ts = message.getDecodedContent();
        if (!TextUtils.isEmpty(ts)) {
            timestampText.setText(ts);
        }
    }
}
