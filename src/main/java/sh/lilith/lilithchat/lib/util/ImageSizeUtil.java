/*
 * Reads image bounds, scales sizes and files, and copies URIs to files. resizeImage and
 * decodeBitmap first read the header with getImageSize. Then they choose an inSampleSize with
 * ImageSizeCalculator.calculate so the decoder allocates little more than needed.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.image.cache.ImageSizeCalculator;

/** Image file sizes, scaling and copies. */
public class ImageSizeUtil {
    /** The picture's size, read from the file's header; null when it is no image. */
    public static ImageSize getImageSize(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the header is read: no pixels are allocated, and a file that isn't an image leaves
        // both sizes at -1.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        return new ImageSize(opts.outWidth, opts.outHeight);
    }

    /** The size scaled down, keeping its ratio, so its longer side is at most {@code max}. */
    public static ImageSize scaleImageSize(ImageSize size, int max) {
        int longer = Math.max(size.width, size.height);
        if (longer <= max) {
            // A new object even when unchanged, so callers can change the result without touching
            // the input.
            return new ImageSize(size.width, size.height);
        }
        // Both sides use the same factor; 4000x3000 with max 1000 gives 1000x750, while a 5000x2
        // strip gives height round(0.4) = 0, lifted to 1, and a max of 0 gives 1x1.
        return new ImageSize(Math.max(1, Math.round(size.width * (float) max / longer)),
                Math.max(1, Math.round(size.height * (float) max / longer)));
    }

    /** Writes {@code src} as a JPEG to {@code dst}, scaled so its longer side is at most {@code max}. */
    public static boolean resizeImage(String src, String dst, int max) {
        ImageSize size = getImageSize(src);
        if (size == null) {
            return false;
        }
        ImageSize target = scaleImageSize(size, max);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The sample keeps the decoded picture at least the target size: for 4000x3000 and max 900
        // the target is 900x675, the sample 4, the decode 1000x750, which is then scaled down.
        opts.inSampleSize = ImageSizeCalculator.calculate(size.width, size.height, target.width, target.height);
        Bitmap bitmap = BitmapFactory.decodeFile(src, opts);
        if (bitmap == null) {
            return false;
        }
        // An exact sample, as in 4000x3000 with max 1000, skips this second, filtered scaling.
        if (bitmap.getWidth() != target.width || bitmap.getHeight() != target.height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, target.width, target.height, true);
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            // The output is always JPEG at quality 90, whatever the source format; a failed
            // compress gives false.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** The picture decoded no larger than the screen. */
    public static Bitmap decodeBitmap(String path, Context context) {
        ImageSize size = getImageSize(path);
        if (size == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Each side stays at least the screen's matching side when the picture has it: 4000x3000
        // on a 1080x1920 screen stops at 1, since 3000/2 is under 1920, and decodes in full.
        opts.inSampleSize = ImageSizeCalculator.calculate(size.width, size.height,
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        return BitmapFactory.decodeFile(path, opts);
    }

    /** Copies what {@code uri} (content:, file: or a plain path) holds into {@code file}. */
    public static boolean saveToFile(Context context, Uri uri, File file) throws IOException {
        // Without a scheme the URI is treated as a file path; any scheme goes through the
        // ContentResolver.
        InputStream in = uri.getScheme() == null
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        // openInputStream may return null, which gives false.
        if (in == null) {
            return false;
        }
        // Both streams close here, and the input closes even when opening the output file throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            return IoUtils.copy(input, out);
        }
    }
}
