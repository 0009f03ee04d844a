/*
 * Picks a decode size for an ImageView and the power-of-two sample factor BitmapFactory takes for
 * a requested size.
 */
package sh.lilith.lilithchat.lib.image.cache;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Sizes to decode images at for a view, and the matching down-sampling factor. */
public class ImageSizeCalculator {
    /** The view's laid-out size, or null before layout. */
    public static ImageSize forView(ImageView view) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            return new ImageSize(view.getWidth(), view.getHeight());
        }
        return null;
    }

    /** The laid-out size, else the layout parameters', else the view's maximum, else the screen's. */
    public static ImageSize forViewFallback(ImageView view) {
        DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int width = view.getWidth();
        // MATCH_PARENT and WRAP_CONTENT are negative, so such layout params fall through to the
        // next source.
        if (width <= 0 && lp != null) {
            width = lp.width;
        }
        if (width <= 0) {
            width = view.getMaxWidth();
        }
        // A maximum of Integer.MAX_VALUE means no limit was set, so the screen width is used
        // instead.
        if (width <= 0 || width == Integer.MAX_VALUE) {
            width = dm.widthPixels;
        }
        int height = view.getHeight();
        if (height <= 0 && lp != null) {
            height = lp.height;
        }
        if (height <= 0) {
            height = view.getMaxHeight();
        }
        if (height <= 0 || height == Integer.MAX_VALUE) {
            height = dm.heightPixels;
        }
        return new ImageSize(width, height);
    }

    /** The largest power of two that keeps both sides at least the requested size (1 for no request). */
    public static int calculate(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        // Doubles while both halved sides still reach the request: 4000x3000 for 1000x750 goes 1,
        // 2, 4 and stops since 4000/8 is 500; a picture smaller than the request keeps 1.
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }
}
