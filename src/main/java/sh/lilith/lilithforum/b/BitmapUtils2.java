/*
 * Shrinks images read from disk and saves them as JPEG, and also offers matching size arithmetic
 * and a plain network download. resizeAndSave drives the main path: decodeSampled decodes with a
 * coarse sample size, scaleBitmap makes the longer side equal the limit, and saveJpeg writes the
 * result at quality 100. Each step recycles the bitmap it replaces or writes, so a bitmap passed
 * along must not be used afterwards. Out-of-memory errors during decoding or scaling are caught
 * and logged instead of thrown.
 */
package sh.lilith.lilithforum.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import sh.lilith.lilithforum.common.ImageSize;

public final class BitmapUtils2 {

    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 缩放图片到指定尺寸
     *
     * @param bitmap  图片
     * @param maxLength 最大宽（高）度
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int maxLength) {

        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // Scaling happens only when a side exceeds the limit; the longer side becomes
            // maxLength and the other side keeps the ratio. For example, 2000x1000 with a limit of
            // 800 gives a scale of 0.4, so the result is 800x400. A square image takes the else
            // branch and is scaled by its height.
            if (w <= 0 || h <= 0 || w > maxLength || h > maxLength) {

                float scale = 1;

                if (w > h) {
                    scale = maxLength / (float) w;
                    h = (int) (h * scale);
                    w = maxLength;
                } else {
                    scale = maxLength / (float) h;
                    w = (int) (w * scale);
                    h = maxLength;
                }

                Bitmap resized = Bitmap.createScaledBitmap(bitmap, w, h, true);
                // The source is recycled once the scaled copy exists, so callers must use only the
                // returned bitmap. On OutOfMemoryError the source is returned untouched.
                bitmap.recycle();
                return resized;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Scale the image size to fit in the given size
     */
    public static ImageSize fitSize(ImageSize imageSize, int maxLength) {
        int w = imageSize.width;
        int h = imageSize.height;

        // Uses the same arithmetic as scaleBitmap on numbers alone. For example, 1000x333 with a
        // limit of 500 gives a scale of 0.5 and a height of 166, because the cast truncates 166.5.
        // Sizes already within the limit come back unchanged in a new ImageSize.
        if (w <= 0 || h <= 0 || w > maxLength || h > maxLength) {

            float scale = 1;

            if (w > h) {
                scale = maxLength / (float) w;
                h = (int) (h * scale);
                w = maxLength;
            } else {
                scale = maxLength / (float) h;
                w = (int) (w * scale);
                h = maxLength;
            }
        }

        return new ImageSize(w, h);
    }

    /**
     * 从指定路径中读取图片bitmap，并按maxWidth和maxHeight计算采样率
     *
     * @param imgPath 图片路径
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     */
    private static Bitmap decodeSampled(String imgPath, int maxWidth, int maxHeight) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into options, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, options);

            // Despite the names, w holds the height and h holds the width, and each is compared
            // with the matching limit below.
            int w = options.outHeight;
            int h = options.outWidth;

            int inSampleSize = 1;

            if (w > maxHeight || h > maxWidth) {

                // Each ratio is rounded and the smaller one is used. For example, an image 4000
                // wide and 3000 high with limits of 1000 gives ratios 3 and 4, so inSampleSize is
                // 3. BitmapFactory may lower that to a power of two, giving 2000x1500, which
                // scaleBitmap then brings down to 1000x750.
                final int halfHeight = Math.round((float) w / (float) maxHeight);
                final int halfWidth = Math.round((float) h / (float) maxWidth);

                // 取较小的缩放比例
                inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
            }

            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            // The second pass decodes the pixels; it yields null when the file cannot be decoded
            // or memory runs out.
            return BitmapFactory.decodeFile(imgPath, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 将原始图片缩放到指定尺寸，并保存为jpeg格式
     *
     * @param fromPath 原图片路径
     * @param toPath 目标路径
     * @param maxLength 最大宽（高）度
     *
     * @return true 保存成功，false 保存失败
     */
    public static boolean resizeAndSave(String fromPath, String toPath, int maxLength) {

        // Returns false when decoding fails; otherwise the bitmap is scaled and handed to
        // saveJpeg, which writes it and recycles it.
        Bitmap toResize = decodeSampled(fromPath, maxLength, maxLength);

        if (toResize == null) {
            return false;
        }
        Bitmap resized = scaleBitmap(toResize, maxLength);
        if (resized == null) {
            if (!toResize.isRecycled()) {
                toResize.recycle();
            }
            return false;
        }
        return saveJpeg(resized, new File(toPath));
    }

    private static boolean saveJpeg(Bitmap bitmap, File saveFile) {

        if (bitmap == null) {
            return false;
        }

        // Any existing file at the target is removed before writing.
        if (saveFile.exists()) {
            saveFile.delete();
        }

        boolean result = false;
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(saveFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            // result becomes true only when compressing and flushing raise no exception; the
            // stream is closed either way in finally.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bos);
        }

        // The bitmap is recycled whether or not the write succeeded, so this method owns it once
        // called.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return result;
    }

    /**
     * A failed close is logged instead of thrown, so it never replaces the result already
     * computed.
     */
    private static void closeQuietly(Closeable c) {

        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This is a blocking network call: on Android's main thread the connection throws
     * NetworkOnMainThreadException, which is not caught here. It returns null for a malformed URL,
     * an I/O error, or data that BitmapFactory cannot decode.
     */
    public static final Bitmap downloadBitmap(String path) {

        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream in = conn.getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
