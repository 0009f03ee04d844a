/*
 * Shows one message bar at a time and holds small text helpers. showSnackbar first dismisses
 * whatever bar the static field holds, then shows an indefinite bar that closes when tapped and
 * stores it. dismissSnackbar is the shared way to close it. The rest is a hex MD5 helper,
 * precompiled patterns and a number format for use elsewhere.
 */
package sh.lilith.lilithforum.b;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public final class UiUtils {

    // SnackBar
    private static Snackbar currentSnackbar;

    public static Snackbar showSnackbar(Activity activity, String msg) {

        dismissSnackbar();
        // LENGTH_INDEFINITE keeps the bar up until it is tapped, replaced by another call or
        // dismissed; the message may wrap to three lines.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);
        View view = snackbar.getView();
        ((TextView) view.findViewById(R.id.snackbar_text)).setMaxLines(3);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                UiUtils.dismissSnackbar();
            }
        });

        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public final void onShown(Snackbar sb) {
                final View view = sb.getView();
                view.requestLayout();
                view.invalidate();
            }
        });

        currentSnackbar = snackbar;
        return snackbar;
    }

    /**
     * Dismiss the current snackbar
     */
    public static void dismissSnackbar() {
            // Only a bar that is showing or queued is dismissed, but the field is cleared in every
            // case.
            if (currentSnackbar != null && currentSnackbar.isShownOrQueued()) {
                currentSnackbar.dismiss();
            }
        currentSnackbar = null;
    }

    // Utils
    private static float cachedDimension = -1f;
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");
    /**
     * The scheme must be http, https or ftp, followed by a label of letters, digits, hyphens or
     * underscores, a dot, and at least two more characters.
     */
    public static final Pattern urlPattern = Pattern.compile("^((http(s)?|ftp):\\/\\/[a-zA-Z0-9\\-_]+\\.[a-zA-Z0-9]+(.)+)+");
    /**
     * Captures the width and height digits, so dimens=640x480 gives 640 and 480; imageSizePattern
     * does the same for names such as pic_640x480.jpg.
     */
    private static final Pattern dimensPattern = Pattern.compile("dimens=([0-9]{1,})x([0-9]{1,})");
    private static final Pattern imageSizePattern = Pattern.compile("_([0-9]{1,})x([0-9]{1,})\\.");
    /**
     * Needs at least two characters between the brackets, so <br> and </p> match but <b> does not.
     */
    private static final Pattern htmlTagPattern = Pattern.compile("<.[^>]+>");

    /**
     * 获取MD5摘要的十六进制字符串
     */
    public static String md5(String s) {

        String md5Str = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset. Each byte is made unsigned and padded to
            // two hex digits: -1 becomes 255 and then ff, and 10 becomes 0a, for 32 characters in
            // all. Any exception yields the empty string.
            byte[] md5msg = messageDigest.digest(s.getBytes());
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < md5msg.length; i++) {
                int val = md5msg[i];
                if (val < 0) {
                    val += 256;
                }
                if (val < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(val));
            }
            md5Str = hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5Str;
    }
}
