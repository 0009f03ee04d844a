// Stand-in for Glide (com.bumptech.glide.RequestBuilder): downloadOnly fetches the source into the disk cache
// (http(s) URLs over HttpURLConnection, file paths and file:// URIs by copying).
package com.bumptech.glide;

import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RequestBuilder {
    private final Glide glide;
    private final String model;

    RequestBuilder(Glide glide, String model) {
        this.glide = glide;
        this.model = model;
    }

    public FutureTarget<File> downloadOnly(int width, int height) {
        final Future<File> future = glide.sourceExecutor.submit(new Callable<File>() {
            @Override
            public File call() throws IOException {
                // Only the map is consulted, so after a restart or clearMemory the source is
                // fetched again, where Glide would first read its disk cache.
                File cached = glide.memoryCache.get(model);
                if (cached != null && cached.exists()) {
                    return cached;
                }
                glide.diskCacheDir.mkdirs();
                // Glide names its cache files by a SHA-256 key plus ".0"; here the hex hashCode is
                // used, so URLs with equal hash codes share one file.
                File file = new File(glide.diskCacheDir, Integer.toHexString(model.hashCode()) + ".0");
                InputStream in;
                HttpURLConnection conn = null;
                if (model.startsWith("http://") || model.startsWith("https://")) {
                    conn = (HttpURLConnection) new URL(model).openConnection();
                    if (conn.getResponseCode() / 100 != 2) {
                        conn.disconnect();
                        throw new IOException("Request failed with status code: " + conn.getResponseCode());
                    }
                    in = conn.getInputStream();
                } else {
                    in = new FileInputStream(model.startsWith("file://") ? model.substring(7) : model);
                }
                try (InputStream src = in; OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = src.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                glide.memoryCache.put(model, file);
                return file;
            }
        });
        return new FutureTarget<File>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return future.cancel(mayInterruptIfRunning);
            }

            @Override
            public boolean isCancelled() {
                return future.isCancelled();
            }

            @Override
            public boolean isDone() {
                return future.isDone();
            }

            @Override
            public File get() throws InterruptedException, ExecutionException {
                return future.get();
            }

            @Override
            public File get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return future.get(timeout, unit);
            }
        };
    }
}
