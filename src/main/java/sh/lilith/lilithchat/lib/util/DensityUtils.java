/*
 * Collects static helpers for an Android app: dp and pixel conversion through a cached display
 * density, package version lookup, a single tracked Snackbar, camera option objects, Base64 and
 * MD5 of file contents, and a check for a foreground process of this package. Both conversion
 * methods go through getDensity, so the first Context passed to any of them fixes the density for
 * the rest of the process. showSnackbar and dismissSnackbar share currentSnackbar, and each
 * showSnackbar call dismisses the previous one first.
 */
package sh.lilith.lilithchat.lib.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import sh.lilith.component.camera.CameraApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Pattern;

public class DensityUtils {
    /**
     * Set by the first call to getDensity; -1 marks that no density has been read yet.
     */
    private static float cachedDensity = -1;

    public static int dpToPx(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5, cast to 28 px.
        final float scale = getDensity(context);
        return (int) (dpValue * scale + 0.5f);
    }

    public static int pxToDp(Context context, float pxValue) {
        final float scale = getDensity(context);
        // Same rounding in the other direction: 100 px at density 2.75 gives 36.36 + 0.5, cast to
        // 36 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    public static float getDensity(Context context) {
        // Only the first call reads the metrics; later calls return that value whatever Context
        // they pass.
        if (cachedDensity == -1) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            cachedDensity = metrics.density;
        }
        return cachedDensity;
    }

    public static String getVersionName(Context context) {
        try {
            String pkName = context.getPackageName();
            // Any failure, including an unknown package name, makes the method return null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    pkName, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    public static int getVersionCode(Context context) {
        try {
            String pkName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    pkName, 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            // Callers cannot tell a failed lookup from a real version code of 0.
            return 0;
        }
    }

    /**
     * Pattern "0.0" prints exactly one fractional digit: 3.14 gives "3.1" and 2 gives "2.0".
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    /**
     * Captures width and height from text such as "dimens=640x480" into groups 1 and 2.
     */
    private static final Pattern dimensPattern = Pattern.compile("dimens=([0-9]{1,})x([0-9]{1,})");

    public static boolean isAvailable() {
        return true;
    }

    /**
     * Captures two numbers placed between an underscore and a dot, as in "photo_640x480.jpg"
     * giving 640 and 480.
     */
    private static final Pattern imageSizePattern = Pattern.compile("_([0-9]{1,})x([0-9]{1,})\\.");


    private static Snackbar currentSnackbar;

    public static Snackbar showSnackbar(final Activity activity, final String message) {
        // Closing the previous snackbar first keeps at most one tracked at a time.
        dismissSnackbar();
        Snackbar mSnackbar = Snackbar.make(activity.findViewById(android.R.id.content), message,
                Snackbar.LENGTH_INDEFINITE);
        View contentView = mSnackbar.getView();
        TextView textView = (TextView) contentView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setMaxLines(3);
        // Tapping anywhere on the bar closes it and clears the tracked reference.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSnackbar();
            }
        });
        // This 3500 ms duration replaces the indefinite length passed to make, so the bar times
        // out on its own.
        mSnackbar.setDuration(3500);
        mSnackbar.setCallback(new Snackbar.Callback()
        {
            @Override
            public void onShown(Snackbar sb) {
                // Forces a fresh measure and redraw once the bar is on screen, so the text of up
                // to three lines is laid out at its final size.
                View contentView = sb.getView();
                contentView.requestLayout();
                contentView.invalidate();
            }
        });
        // The snackbar is built and recorded here; nothing in this method calls show(), which is
        // left to the caller.
        currentSnackbar = mSnackbar;
        return mSnackbar;
    }

    public static Snackbar makeSnackbar(Activity activity, String message) {
        return showSnackbar(activity, message);
    }

    /** The options the camera component takes with each request: the platform capture intent's. */
    public static CameraApi.CameraOptions getCameraOptions() {
        return new CameraApi.CameraOptions();
    }

    public static CameraApi.CameraOptions createCameraCallback() {
        return getCameraOptions();
    }

    public static CameraApi.CameraOptions createCallback() {
        return getCameraOptions();
    }

    /** The file's bytes as Base64 text. */
    public static String readFileToString(File file) throws FileNotFoundException {
        FileInputStream in = new FileInputStream(file);
        // Presizing the buffer to the file length avoids regrowth while copying; NO_WRAP keeps the
        // Base64 output on a single line.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
        IoUtils.copy(in, out);
        IoUtils.closeQuietly(in);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static void dismissSnackbar() {
        // Dismisses only a bar that is still visible or waiting; the reference is cleared either
        // way.
        if (currentSnackbar != null && currentSnackbar.isShownOrQueued()) {
            currentSnackbar.dismiss();
        }
        currentSnackbar = null;
    }

    /**
     * Matches '<', any one character, one or more non-'>' characters and '>', so "<br>" matches
     * while the three-character "<b>" does not.
     */
    private static final Pattern htmlTagPattern = Pattern.compile("<.[^>]+>");

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * Anchored at the start: needs an http, https or ftp scheme, a host label, a dot,
     * alphanumerics and at least one more character.
     */
    public static final Pattern urlPattern = Pattern.compile("^((http(s)?|ftp):\\/\\/[a-zA-Z0-9\\-_]+\\.[a-zA-Z0-9]+(.)+)+");

    public static String computeMd5(File file) throws FileNotFoundException {
        String res = null;
        FileInputStream fis = new FileInputStream(file);
        try {
            FileChannel ch = fis.getChannel();
            // Maps the whole file read-only so the digest reads straight from the mapping; an
            // empty file maps to a zero-length buffer.
            MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(byteBuffer);
            // Signum 1 makes the digest bytes read as a non-negative number, which toString(16)
            // writes in lowercase hex.
            BigInteger bi = new BigInteger(1, digest.digest());
            res = bi.toString(16);
        } catch (Exception e) {
            // Any failure in mapping or hashing leaves res null, and that null is returned.
            e.printStackTrace();
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public static boolean isAppInForeground(Context context) {
        if (context == null) {
            return false;
        }
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // contains rather than equals also accepts this package's secondary processes, such as
            // one whose name adds a ":remote" suffix.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && !TextUtils.isEmpty(appProcess.processName) && appProcess.processName.contains(packageName)) {
                return true;
            }
        }
        return false;
    }
}
