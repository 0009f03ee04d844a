// Stand-in for the maker's camera component (sh.lilith.component.camera): takes a picture through the
// platform's capture intent (MediaStore.ACTION_IMAGE_CAPTURE) into the request's file, handed to the camera
// app through the chat's FileProvider (<package>.lilithchat.camera), then fits it to the request's maximum
// size and JPEG quality.
package sh.lilith.component.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import sh.lilith.component.base.Component;
import sh.lilith.component.base.Components;

public class CameraApi extends Component<CameraApi.CameraComponentListener2> {
    public static final int ERROR_NO_CAMERA_APP = 1;
    public static final int ERROR_CANCELLED = 2;
    public static final int ERROR_NO_PICTURE = 3;

    public static final Components.Key<CameraApi> API = new Components.Key<CameraApi>() {
        @Override
        public CameraApi create(Activity activity) {
            return new CameraApi();
        }
    };

    public static class CameraRequest {
        public int quality = 100;
        public String outputPath;
        public int maxWidth;
        public int maxHeight;
    }

    /** What the camera was opened with. */
    public static class CameraConfigs {
        final String action;
        final Uri output;

        CameraConfigs(String action, Uri output) {
            this.action = action;
            this.output = output;
        }

        @Override
        public String toString() {
            return "action=" + action + ", output=" + output;
        }
    }

    /** Options of one capture; the platform intent takes none beyond the request. */
    public static class CameraOptions {
    }

    public interface CameraComponentListener2 {
        void onPictureTaken(CameraRequest request);

        void onPictureTakeFail(int errorCode, CameraRequest request);

        void onCameraOpened(CameraConfigs configs);

        void onCameraClosed();

        void onCameraError(String msg);
    }

    private int pendingCode = -1;
    private CameraRequest pending;

    public void startCamera(int requestCode, CameraRequest request, CameraOptions options) {
        File output = new File(request.outputPath);
        if (output.getParentFile() != null) {
            output.getParentFile().mkdirs();
        }
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".lilithchat.camera", output);
        } catch (IllegalArgumentException e) {
            fail(ERROR_NO_PICTURE, request, e.getMessage());
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            fail(ERROR_NO_CAMERA_APP, request, "no camera app: " + e.getMessage());
            return;
        }
        pendingCode = requestCode;
        pending = request;
        for (CameraComponentListener2 l : listeners) {
            l.onCameraOpened(new CameraConfigs(intent.getAction(), uri));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pending == null || requestCode != pendingCode) {
            return;
        }
        CameraRequest request = pending;
        pending = null;
        pendingCode = -1;
        for (CameraComponentListener2 l : listeners) {
            l.onCameraClosed();
        }
        if (resultCode != Activity.RESULT_OK) {
            fail(ERROR_CANCELLED, request, null);
        } else if (!fit(request)) {
            fail(ERROR_NO_PICTURE, request, "no picture in " + request.outputPath);
        } else {
            for (CameraComponentListener2 l : listeners) {
                l.onPictureTaken(request);
            }
        }
    }

    private void fail(int code, CameraRequest request, String error) {
        for (CameraComponentListener2 l : listeners) {
            if (error != null) {
                l.onCameraError(error);
            }
            l.onPictureTakeFail(code, request);
        }
    }

    /** Rewrites the picture within maxWidth x maxHeight (0: no limit) at the request's JPEG quality. */
    private static boolean fit(CameraRequest request) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(request.outputPath, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return false;
        }
        int maxW = request.maxWidth > 0 ? request.maxWidth : opts.outWidth;
        int maxH = request.maxHeight > 0 ? request.maxHeight : opts.outHeight;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (opts.outWidth / (opts.inSampleSize * 2) >= maxW && opts.outHeight / (opts.inSampleSize * 2) >= maxH) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(request.outputPath, opts);
        if (bitmap == null) {
            return false;
        }
        float scale = Math.min(1f, Math.min(maxW / (float) bitmap.getWidth(), maxH / (float) bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        try (OutputStream out = new FileOutputStream(request.outputPath)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, request.quality > 0 ? request.quality : 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
