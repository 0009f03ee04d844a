/*
 * Downloads a voice file on an AsyncTask and reports percentage progress, completion or error to a
 * ProgressListener on the main thread, and maps URLs to cache file names. download starts a
 * DownloadTask with the URL and target path; the task hands itself to DownloadHelper as its
 * OnProgressUpdateListener, turns byte counts into percentages through publishProgress, and
 * dispatches the boolean result in onPostExecute. The cache helpers name files by the URL's hash
 * and move a finished temporary file into the cache directory.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.DownloadHelper;
import sh.lilith.lilithchat.lib.util.FileUtils;

public class VoiceDownloader {
    public static interface ProgressListener {
        public abstract void onComplete();

        public abstract void onProgressUpdate(int n);

        public abstract void onError();
    }

    public static class DownloadTask
            extends AsyncTask<String, Integer, Boolean>
            implements DownloadHelper.OnProgressUpdateListener {
        private ProgressListener listener = null;
        /**
         * When false, progress and completion are suppressed, while errors are still delivered.
         */
        private boolean notifyEnabled = true;


        DownloadTask(ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... urlPath) {
            return download(urlPath);
        }

        /**
         * Reads the URL from index 0 and the target path from index 1; with fewer than two
         * arguments it returns null, which dispatchResult treats as an error. On a false result
         * any file at the target path is deleted.
         */
        protected Boolean download(String... urlPath) {
            if (urlPath == null || urlPath.length < 2) {
                return null;
            }
            String url = urlPath[0];
            String targetPath = urlPath[1];
            File destFile = new File(targetPath);
            boolean ret = DownloadHelper.a(url, destFile, 2, this);
            if (!ret && destFile.exists()) {
                destFile.delete();
            }
            return ret;
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onProgressUpdate(long completed, long total) {
            // A percentage; an unknown total (0 or less) reports nothing.
            if (total > 0) {
                // E.g. 512 of 2048 bytes gives 25; multiplying before dividing keeps the integer
                // result from collapsing to 0.
                publishProgress(new Integer[]{(int) (completed * 100 / total)});
            }
        }

        @Override
        public void onError(Exception exception) {
            if (exception != null) {
                Logger.d("download voice file fail: \n" + exception.getMessage());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            dispatchProgress(progress);
        }

        /**
         * Only the first value is forwarded to the listener.
         */
        protected void dispatchProgress(Integer... progress) {
            if (listener != null && progress != null && progress.length > 0) {
                if (notifyEnabled) {
                    listener.onProgressUpdate(progress[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dispatchResult(result);
        }

        protected void dispatchResult(Boolean result) {
            if (listener == null) {
                return;
            }
            // A null or false result reaches onError regardless of notifyEnabled; only success is
            // gated by it.
            if (result == null || !result) {
                listener.onError();
            } else if (notifyEnabled) {
                listener.onComplete();
            }
        }
    }


    public static DownloadTask download(final String url, final String path, final ProgressListener listener) {
        DownloadTask downloadTask = new DownloadTask(listener);
        downloadTask.execute(url, path);
        return downloadTask;
    }

    /**
     * The file name is the URL's hashCode, e.g. a hash of -123 gives cache/aud/a_-123 under the
     * storage dir, so two URLs with equal hashes share one file.
     */
    public static String getCachePath(final Context context, final String url) {
        final String filaDir =
                FileUtils.getStorageDir(context, "cache/aud").getAbsolutePath();
        final String media = "a_" + url.hashCode();
        return filaDir + File.separator + media;
    }

    /**
     * Returns the cache path only when the move succeeds, otherwise null.
     */
    public static String getCachedPath(final Context context, final File temp, final String url) {
        final String cached = getCachePath(context, url);
        final boolean success = FileUtils.moveFile(temp.getAbsolutePath(), cached);
        return success ? cached : null;
    }
}
