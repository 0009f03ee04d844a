/*
 * Decodes a thumbnail of a content Uri off the calling thread. It reads the stream twice: once for
 * the image size only, then again to decode at a sample size that brings the longer side near 200
 * pixels. Any read failure passes null to the callback.
 */
package altenor.obfuscated.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes a small thumbnail of a content Uri in the background; the callback runs on that
 * background thread and gets null when the image cannot be read.
 */
public class BitmapLoader {

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    private static final int THUMBNAIL_SIZE = 200;
    /**
     * One thread, so loads run one at a time in the order they were asked for.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void loadThumbnail(final Context context, final Uri uri, final BitmapCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Called on the executor thread, so UI work in the callback must be posted to the
                // main thread.
                callback.onBitmapLoaded(decode(context, uri));
            }
        });
    }

    private static Bitmap decode(Context context, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This first pass fills in outWidth and outHeight without allocating pixels; it
            // returns no bitmap.
            bounds.inJustDecodeBounds = true;
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            BitmapFactory.decodeStream(input, null, bounds);
            input.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Example: a 1000x800 image gives 1000/200 = 5. A 150x100 image gives 0, which the max
            // raises to 1 (full size).
            options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / THUMBNAIL_SIZE);
            // The first stream has been consumed by the bounds pass, so a fresh stream is opened
            // for the real decode.
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            return bitmap;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
