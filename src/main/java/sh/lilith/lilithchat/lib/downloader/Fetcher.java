/*
 * Internal fetch contract the manager drives: probe learns a resource's length, download fills a
 * byte range into a buffer, and a FetchResult code of 0 means success.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.os.Bundle;

import java.net.URL;

interface Fetcher extends Downloader {

    class FetchResult {
        int code;
        String message;
        Bundle extras = new Bundle();

        FetchResult() {
        }

        boolean isSuccess() {
            return this.code == 0;
        }
    }

    interface ProgressListener {
        void onProgress(int index, int downloadedCount);
    }

    // 返回值extras: length=实际长度
    FetchResult probe(URL url, int expectedLength, DownloadTask.Options options);

    FetchResult download(URL url, long startOffset, long endOffset, byte[] buffer, DownloadTask.Options options, ProgressListener listener);
}
