/*
 * Streams an HTTP GET body into an OutputStream. download writes to the caller's stream and
 * reports success as a boolean. a writes to a file with retries and reports to an optional
 * listener. Both go through fetch, which sets timeouts, rejects non-2xx codes and copies in 8 KB
 * blocks.
 */
package sh.lilith.lilithchat.lib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain HTTP GET downloads into a stream or a file. */
public class DownloadHelper {
    public interface OnProgressUpdateListener {
        void onComplete();

        void onProgressUpdate(long completed, long total);

        void onError(Exception exception);
    }

    /** Writes the body of {@code url} to {@code out}; false on any failure or a non-2xx answer. */
    public static boolean download(String url, OutputStream out, int timeoutMillis) {
        try {
            // out is neither closed nor flushed here; the caller owns it.
            fetch(url, out, timeoutMillis, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Downloads {@code url} into {@code dest}, trying again up to {@code retries} more times. */
    public static boolean a(String url, File dest, int retries, OnProgressUpdateListener listener) {
        IOException last = null;
        // retries 2 means three attempts; a negative value makes no attempt, and onError then gets
        // null.
        for (int attempt = 0; attempt <= retries; attempt++) {
            File parent = dest.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Each attempt reopens dest, truncating what a failed attempt wrote, and the stream
            // closes before the next one; after the last failure dest keeps what was written.
            try (OutputStream out = new FileOutputStream(dest)) {
                fetch(url, out, 15000, listener);
                if (listener != null) {
                    listener.onComplete();
                }
                return true;
            } catch (IOException e) {
                last = e;
            }
        }
        if (listener != null) {
            listener.onError(last);
        }
        return false;
    }

    private static void fetch(String url, OutputStream out, int timeoutMillis, OnProgressUpdateListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            int code = conn.getResponseCode();
            // Integer division keeps only 2xx: 204 passes with an empty body, 304 and 404 fail,
            // and -1, an unparsable reply, gives 0 and fails too.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long total = conn.getContentLengthLong();
            long done = 0;
            byte[] buf = new byte[8192];
            try (InputStream in = conn.getInputStream()) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    // An unknown length is -1, so progress is reported only when the server sends
                    // Content-Length.
                    if (listener != null && total > 0) {
                        listener.onProgressUpdate(done, total);
                    }
                }
            }
        } finally {
            // Runs on success and failure alike, releasing the connection.
            conn.disconnect();
        }
    }
}
