/*
 * Moves share images through the app: one is picked with the system chooser, decoded at a reduced
 * size fitted to the screen, and can be written back out as a PNG file in the cache. Both decoders
 * read the image twice, first for its bounds only and then with a power-of-two sample size, so a
 * large photo is never decoded at full size. Failures are logged and turned into null or an empty
 * string rather than thrown.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.galnotra.sdk.common.util.LLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 分享用图片工具：选图、读取选中的图片、按屏幕尺寸解码、保存为 PNG 文件。
 */
public class BitmapUtils2 {

    public static final String TAG = "BitmapUtils2";

    /**
     * Saves the bitmap as a PNG in the app's cache and returns its path, or "" when it fails.
     */
    public static String saveBitmapToFile(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) {
            return "";
        }
        // The cache directory may be cleared by the system, so a returned path is only good until
        // then.
        File dir = new File(context.getCacheDir(), "lilith_sdk_share");
        if (!dir.exists() && !dir.mkdirs()) {
            return "";
        }
        // Each save creates a new file named after the current time in milliseconds; old files are
        // not removed here.
        File file = new File(dir, "img_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            LLog.w(TAG, "saveBitmapToFile:", e);
            return "";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Opens the system picker for one image; the result comes back to the activity's
     * onActivityResult with the given request code.
     */
    public static void pickImage(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }
        // GET_CONTENT with CATEGORY_OPENABLE limits the choice to items that can be opened as a
        // stream, which getBitmapFromIntent needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    /**
     * Decodes the image picked with {@link #pickImage}, scaled down to the screen; null if none.
     */
    public static Bitmap getBitmapFromIntent(Activity activity, Intent data) {
        if (activity == null || data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        try {
            // First pass: inJustDecodeBounds fills only outWidth and outHeight and returns no
            // bitmap.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSizeForScreen(bounds, activity);
            in = activity.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException | SecurityException e) {
            LLog.w(TAG, "getBitmapFromIntent:", e);
            return null;
        }
    }

    /**
     * Decodes an image file scaled down to the screen of the activity (unscaled with no activity).
     */
    public static Bitmap decodeFileForScreen(String path, Activity activity) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A file that cannot be read leaves no positive size, so the sample size falls back to 1.
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSizeForScreen(bounds, activity);
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSizeForScreen(BitmapFactory.Options bounds, Activity activity) {
        // Without an activity, or without a known size, the image is decoded at full size.
        if (activity == null || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return 1;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Clamped to at least 1, because with a zero screen size the loop condition would never
        // become false.
        int maxW = Math.max(1, metrics.widthPixels);
        int maxH = Math.max(1, metrics.heightPixels);
        int sample = 1;
        // Doubles the sample size while halving once more would still leave either side at least
        // as large as the screen; for example, 4000x3000 on a 1080x1920 screen: 4000/2=2000>=1080
        // gives 2, then 4000/4=1000 and 3000/4=750 are both below, so it stops at 2 and decodes
        // 2000x1500.
        while (bounds.outWidth / (sample * 2) >= maxW || bounds.outHeight / (sample * 2) >= maxH) {
            sample *= 2;
        }
        return sample;
    }
}
