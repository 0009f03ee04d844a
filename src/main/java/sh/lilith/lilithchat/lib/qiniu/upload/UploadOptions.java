/*
 * Holds per-upload settings and normalises every input in the constructor: custom variables are
 * filtered, the MIME type gets a default, and null listener, signal or checker arguments are
 * replaced by fallbacks. The five-argument constructor and createDefault both delegate to the
 * six-argument one. The fields are package-private and final, so uploader code in the same package
 * reads them directly after construction.
 */
package sh.lilith.lilithchat.lib.qiniu.upload;

import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import sh.lilith.lilithchat.lib.qiniu.net.NetworkUtil;

/**
 * 上传可选项，主要包含：
 * 1. 给图片或者文件额外包含的信息，是一个Map，其中的每个key必须以"x:"开头，而且其值不能为空或者null；
 * 2. 上传的文件类型，如果不设置默认为application/octet-stream；
 * 3. 进度监听器以及用于取消上传的监听器；
 */
public final class UploadOptions {

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc, UploadProgressListener progressListener,
                         CancellationSignal signal) {
        this(params, mimeType, checkCrc, progressListener, signal, null);
    }

    public UploadOptions(Map<String, String> params, String mimeType,
                         boolean checkCrc, UploadProgressListener progressListener, CancellationSignal signal, CancelChecker cancelChecker) {
        this.customVars = filterCustomVars(params);
        this.mimeType = orDefaultMimeType(mimeType);
        this.checkCrc = checkCrc;
        // The fallback listener only logs the percentage at debug level.
        this.progressListener = progressListener != null ? progressListener : new UploadProgressListener() {
            @Override
            public void onProgress(String key, double percent) {
                Log.d("Qiniu.UploadProgress", String.valueOf(percent));
            }
        };
        // The fallback signal never reports cancellation, so without a real signal an upload
        // cannot be cancelled through it.
        this.cancellationSignal = signal != null ? signal : new CancellationSignal() {
            @Override
            public boolean isCancelled() {
                return false;
            }
        };
        // The fallback checker never cancels anything; it only delays. On the main thread it
        // returns at once so the UI is not blocked. On other threads it polls every 500 ms, up to
        // six times, and returns as soon as the network looks available, so it waits at most about
        // 3 seconds.
        this.cancelChecker = cancelChecker != null ? cancelChecker : new CancelChecker() {
            @Override
            public void checkCancel() {
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    return;
                }
                //wait until network is available or 3 seconds passed.
                for (int i = 0; i < 6; ++i) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (NetworkUtil.isNetworkAvailable()) {
                        return;
                    }
                }
            }
        };
    }

    /**
     * Keeps only entries whose key starts with "x:" and whose value is non-null and non-empty, and
     * returns them in a new map. Null input gives an empty map. For example {"x:a":"1", "x:b":"",
     * "y":"2"} becomes {"x:a":"1"}.
     */
    private static Map<String, String> filterCustomVars(Map<String, String> params) {
        Map<String, String> ret = new HashMap<>();
        if (params == null) {
            return ret;
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().startsWith("x:")) {
                continue;
            }
            if (e.getValue() != null && !e.getValue().equals("")) {
                ret.put(e.getKey(), e.getValue());
            }
        }
        return ret;
    }

    static UploadOptions createDefault() {
        return new UploadOptions(null, null, false, null, null);
    }

    private static String orDefaultMimeType(String mimeType) {
        if (mimeType == null || mimeType.equals("")) {
            return "application/octet-stream";
        }
        return mimeType;
    }

    final Map<String, String> customVars;
    final String mimeType;
    final boolean checkCrc;
    final UploadProgressListener progressListener;
    final CancellationSignal cancellationSignal;
    final CancelChecker cancelChecker;
}
