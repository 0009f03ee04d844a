/*
 * Renders text as a QR code bitmap with ZXing. createQrCode supplies UTF-8, error level H, margin
 * 2 and black on white; createQrCodeWithOptions encodes the text, copies each cell into an ARGB
 * pixel array and builds the bitmap. Empty content, a non-positive size or an encoding failure
 * yields null.
 */
package com.galnotra.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QrCodeGenerator {
    public static Bitmap createQrCode(String content, int width, int height) {
        return createQrCodeWithOptions(content, width, height,
                "UTF-8", "H", "2",
                Color.BLACK, Color.WHITE);
    }

    public static Bitmap createQrCodeWithOptions(String content, int width, int height,
                                                 String characterSet, String errorCorrectionLevel,
                                                 String margin, int colorBlack, int colorWhite) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            // Empty hint strings are left out, so ZXing uses its own default for that setting.
            if (!TextUtils.isEmpty(characterSet)) {
                hints.put(EncodeHintType.CHARACTER_SET, characterSet);
            }
            if (!TextUtils.isEmpty(errorCorrectionLevel)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
            }
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }
            BitMatrix bitMatrix = new QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE, width, height, hints);
            // Pixels are stored row by row, so for width 200 the cell at x=3, y=1 lands at index
            // 203. Only the top-left width by height cells of the matrix are read.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = colorBlack;
                    } else {
                        pixels[y * width + x] = colorWhite;
                    }
                }
            }
            // ARGB_8888 keeps the alpha channel of the colors supplied.
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
