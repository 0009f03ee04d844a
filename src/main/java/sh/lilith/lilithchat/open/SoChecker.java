/*
 * Prepares native libraries on x86 and x86_64 devices by copying the .zip entries of an asset
 * folder into a target directory, unzipping one of them and writing a version lock file so later
 * runs skip the work. check is the entry point; it schedules the copy and unzip on a ThreadHelper
 * worker, and every result reaches the listener posted to the main thread. Any other ABI, an
 * excluded device, a context that has been collected or a failed step reports false. The context
 * is held through a WeakReference, so it can be gone by the time check runs.
 */
package sh.lilith.lilithchat.open;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import sh.lilith.lilithchat.common.util.ZipUtil;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.util.DensityUtils;
import sh.lilith.lilithchat.lib.util.DeviceUtil;

class SoChecker {
    private WeakReference<Context> context;
    private final String soDir;
    private final String targetDir;
    private SoCheckerListener listener;

    SoChecker(Context context, String soDir, String targetDir, SoCheckerListener listener) {
        this.context = new WeakReference<>(context);
        this.soDir = soDir;
        this.targetDir = targetDir;
        this.listener = listener;
    }

    private Context getContext() {
        if (context == null) {
            return null;
        }
        return context.get();
    }

    /**
     * Posting to the main looper means the listener runs on the UI thread whether the result came
     * straight from check or from the worker.
     */
    private void notifyResult(boolean success) {
        Handler mainHandle = new Handler(Looper.getMainLooper());
        mainHandle.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSoChecked(success);
                }
            }
        });
    }

    /**
     * Copies the whole stream into targetFile and returns true only if every read and write
     * succeeded. With override true an existing file is deleted first and the stream opened
     * without append; with override false the bytes are appended to any existing content.
     */
    private boolean copyStream(InputStream inputStream, File targetFile, boolean override) {
        if (inputStream == null || targetFile == null) {
            return false;
        }
        if (override && targetFile.exists()) {
            try {
                targetFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A failed createNewFile is only printed; the FileOutputStream below then raises its own
        // IOException, and the method returns false.
        if (!targetFile.exists()) {
            File parent = targetFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try {
                targetFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(targetFile, !override);
            byte[] buffer = new byte[8096];
            int count = 0;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void check() {
        // Only the primary ABI reported by DeviceUtil decides; every other value falls through to
        // notifyResult(false) at the end.
        String arch = DeviceUtil.getCpuAbi();
        if (arch != null) {
            Log.e("SoChecker", arch);
        }
        if ("x86".equals(arch) || "x86_64".equals(arch)) {
            if (!isSupportedDevice()) {
                notifyResult(false);
                return;
            }
            final Context context = getContext();
            if (context == null) {
                notifyResult(false);
                return;
            }
            // The lock name embeds the app version code, e.g. version code 42 gives so.42.lock, so
            // a new version code no longer finds the previous lock and repeats the extraction.
            final String key = "so." + DensityUtils.getVersionCode(context) + ".lock";
            File soPath = new File(soDir, "x86");
            final AssetManager assets = context.getAssets();
            final File targetFile = new File(targetDir);
            final File sign = new File(targetFile, key);
            if (sign.exists()) { // version same
                notifyResult(true);
                return;
            } else if (targetFile.exists()) {
                try {
                    // delete the whole directory.
                    File[] files = targetFile.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        Log.e("SoChecker", "delete " + files[i].delete() + " for " + files[i].getAbsolutePath());
                    }
                    targetFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // A null name list skips the worker and falls through to report false.
                final String[] names = assets.list(soPath.getPath());
                if (names != null) {
                    // The copy and unzip run off the calling thread, and check returns right after
                    // scheduling them.
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = true;
                            for (String n : names) {
                                // Only .zip entries are copied, each overwriting its namesake in
                                // the target directory; the first failed copy stops the loop and
                                // reports false.
                                if (n.endsWith(".zip")) {
                                    InputStream inputStream = null;
                                    try {
                                        inputStream = assets.open(new File(soPath, n).getPath());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    if (!copyStream(inputStream, new File(targetFile, n), true)) {
                                        success = false;
                                        break;
                                    }
                                }
                            }
                            if (success) {
                                try {
                                    // Only the entry named file.zip is unzipped into targetDir.
                                    // The lock is created only after a successful unzip, so a
                                    // failure leaves no lock and the next check starts over.
                                    ZipUtil.unzip(targetFile + "/file.zip", targetDir);
                                    sign.createNewFile();
                                    notifyResult(true);
                                    return;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            notifyResult(false);
                        }
                    });
                    // The worker reports the result once the copy is done.
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        notifyResult(false);
    }

    /**
     * Returns false only when the model contains the checked name and the part of Build.DISPLAY
     * before the first '-', minus one leading R or r, parses to an integer above 85; e.g. R90-abc
     * gives 90 and false, R80-abc gives 80 and true. A parse failure is caught, and the device
     * then counts as supported.
     */
    private boolean isSupportedDevice() {
        String model = android.os.Build.MODEL;
        String display = android.os.Build.DISPLAY;
        try {
            if (!TextUtils.isEmpty(model) && (model.contains("Pixelbook") || model.contains("pixelbook"))) {
                if (!TextUtils.isEmpty(display) && display.contains("-")) {
                    String v = display.split("-")[0];
                    if (v.startsWith("R") || v.startsWith("r")) {
                        v = v.substring(1);
                    }
                    int ver = Integer.parseInt(v);
                    if (ver > 85) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    interface SoCheckerListener {
        void onSoChecked(boolean checked);
    }
}
