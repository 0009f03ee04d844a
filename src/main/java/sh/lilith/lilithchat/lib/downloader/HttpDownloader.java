/*
 * Fetches files over HTTP or HTTPS: probe sends HEAD requests to learn a file's length within a
 * retry budget, and download fetches an inclusive byte range with a ranged GET into a buffer the
 * caller supplies, reporting progress as it goes. Both first call checkNetwork, which reads the
 * Context held weakly since init, so init must run first or every call fails with code -2.
 * Timeouts come from the constructor. Failures become FetchResult codes and messages ending with
 * the host and its resolved IP from describeHost.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import sh.lilith.lilithchat.lib.log.Logger;

class HttpDownloader implements Fetcher {
    /**
     * Connect timeout in milliseconds, applied to both the HEAD and the GET requests.
     */
    private int connectTimeout;
    /**
     * Read timeout in milliseconds, applied only to the GET in download.
     */
    private int readTimeout;
    /**
     * Held weakly so this fetcher does not keep the Context alive; it stays null until init, and
     * checkNetwork fails whenever it is null or cleared.
     */
    private WeakReference<Context> contextRef = null;

    @Override // sh.lilith.lilithchat.lib.downloader.Downloader
    public void init(Context context) {
        if (context == null) {
            throw new NullPointerException("context should not be null");
        }
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * The first argument is the connect timeout and the second the read timeout, both passed
     * straight to HttpURLConnection.
     */
    HttpDownloader(int i, int i2) {
        this.connectTimeout = i;
        this.readTimeout = i2;
    }

    @Override // sh.lilith.lilithchat.lib.downloader.Fetcher
    public Fetcher.FetchResult probe(URL url, int i, DownloadTask.Options options) {
        // The count is the number of retries after the first attempt: 2 allows HEAD requests at 2,
        // 1 and 0, and the call at -1 returns the last failure.
        return getFileLengthWithRetry(url, i, options, null);
    }

    /**
     * Sends a HEAD request to read the content length, retrying with the remaining count
     * on IO problems or a missing length. Once the retries are used up, the last failure is returned.
     */
    private Fetcher.FetchResult getFileLengthWithRetry(URL url, int i, DownloadTask.Options options, Fetcher.FetchResult previousResult) {
        // Probing never waits to re-check a disconnected network, and mobile use is allowed only
        // when options exist and are enabled. The check runs on every attempt, even the final call
        // at -1, so a lost network there replaces the earlier failure.
        Fetcher.FetchResult checkNetwork = checkNetwork(false, (options == null || !options.isEnabled()) ? false : true);
        if (!checkNetwork.isSuccess()) {
            return checkNetwork;
        }
        Fetcher.FetchResult fetchResult = new Fetcher.FetchResult();
        // A null URL or a non-HTTP protocol throws here, while download reports the same inputs as
        // code 3.
        if (url == null) {
            throw new IllegalArgumentException("Url malformed");
        }
        String protocol = url.getProtocol();
        if (!protocol.equals("http") && !protocol.equals("https")) {
            throw new IllegalArgumentException("Url's protocol is not http or https");
        }
        if (i < 0) {
            // previousResult is null only when probe itself was called with a negative count.
            if (previousResult == null) {
                fetchResult.code = -2;
                fetchResult.message = "get file length over retry";
                return fetchResult;
            }
            return previousResult;
        }
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("HEAD");
            // Identity encoding keeps Content-Length equal to the raw byte count, not a compressed
            // size.
            httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
            httpURLConnection.setConnectTimeout(this.connectTimeout);
            int responseCode = httpURLConnection.getResponseCode();
            // A status other than 200 or 206 is returned at once and is not retried.
            if (responseCode != 200 && responseCode != 206) {
                fetchResult.code = -2;
                fetchResult.message = "Http response error: code = " + responseCode + describeHost(url);
                log(fetchResult.message);
                return fetchResult;
            }
            long length = -1L;
            try {
                // A missing header gives null, which Long.parseLong rejects with
                // NumberFormatException, so length stays -1.
                length = Long.parseLong(httpURLConnection.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // A missing, zero or negative length spends one retry.
            if (length <= 0L) {
                logRequestFailure(url, -2);
                fetchResult.code = -2;
                fetchResult.message = "Http reponse length error: length = " + length + describeHost(url);
                log(fetchResult.message);
                return getFileLengthWithRetry(url, i - 1, options, fetchResult);
            }
            fetchResult.code = 0;
            // On success the length is the only value returned, under the "length" key of extras.
            fetchResult.extras.putLong("length", length);
            return fetchResult;
        } catch (IOException e) {
            log("warning: request to url %s, error = %s", url.getHost(), e.getMessage());
            fetchResult.code = -2;
            fetchResult.message = "IO problem: " + e.getMessage() + describeHost(url);
            return getFileLengthWithRetry(url, i - 1, options, fetchResult);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    @Override // sh.lilith.lilithchat.lib.downloader.Fetcher
    public Fetcher.FetchResult download(URL url, long j, long j2, byte[] bArr, DownloadTask.Options options, Fetcher.ProgressListener progressListener) {
        // Unlike probe, download waits and re-checks once when the network is down.
        Fetcher.FetchResult checkNetwork = checkNetwork(true, (options == null || !options.isEnabled()) ? false : true);
        if (!checkNetwork.isSuccess()) {
            return checkNetwork;
        }
        Fetcher.FetchResult fetchResult = new Fetcher.FetchResult();
        // j and j2 are inclusive bounds, so the buffer needs j2 - j + 1 bytes: j = 100 and j2 =
        // 199 need 100 bytes.
        if (url == null || bArr == null || bArr.length < (j2 - j) + 1) {
            fetchResult.code = 3;
            return fetchResult;
        }
        String protocol = url.getProtocol();
        if (!protocol.equals("http") && !protocol.equals("https")) {
            fetchResult.code = 3;
            return fetchResult;
        }
        HttpURLConnection httpURLConnection = null;
        try {
            try {
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(this.connectTimeout);
                httpURLConnection.setReadTimeout(this.readTimeout);
                // For the same example the header reads "bytes=100-199".
                httpURLConnection.setRequestProperty("Range", "bytes=" + j + "-" + j2);
                int responseCode = httpURLConnection.getResponseCode();
                // Any other status fails without reading the body.
                if (responseCode != 200 && responseCode != 206) {
                    fetchResult.code = -2;
                    fetchResult.message = "Http response error: code = " + responseCode + describeHost(url);
                    log(fetchResult.message);
                } else {
                    BufferedInputStream bufferedInputStream = null;
                    try {
                        bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                        byte[] bArr2 = new byte[1024];
                        int i = 0;
                        while (true) {
                            int read = bufferedInputStream.read(bArr2, 0, 1024);
                            if (read < 0) {
                                break;
                            }
                            // i counts bytes already copied into bArr; i2 is the total once this
                            // chunk is added.
                            int i2 = i + read;
                            // Stop once the target buffer would overflow
                            if (i2 > bArr.length) {
                                break;
                            }
                            // A chunk that would run past bArr is dropped whole, so bArr holds only
                            // the leading bytes that fit.
                            System.arraycopy(bArr2, 0, bArr, i, read);
                            if (progressListener != null) {
                                // The listener gets the totals before and after this chunk, for
                                // example 1024 and 2048.
                                progressListener.onProgress(i, i2);
                            }
                            i = i2;
                        }
                        // Success requires the exact requested byte count, starting at offset j.
                        if (i == (j2 - j) + 1 && (responseCode == 206 || j == 0)) {
                            fetchResult.code = 0;
                        } else {
                            // Reached when the count differs, for example 80 bytes received for j
                            // = 0 and j2 = 99, or a 200 reply to a range starting at 500, whose
                            // body would begin at byte 0.
                            fetchResult.code = -2;
                            fetchResult.message = "Http response range error: code = " + responseCode + ", received = " + i + describeHost(url);
                            log(fetchResult.message);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        fetchResult.code = -2;
                        fetchResult.message = "IO problem: " + e.getMessage() + describeHost(url);
                        log(fetchResult.message);
                    } finally {
                        // A failed close is only printed and leaves the result as it was.
                        if (bufferedInputStream != null) {
                            try {
                                bufferedInputStream.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            } catch (IOException e3) {
                e3.printStackTrace();
                fetchResult.code = -2;
                fetchResult.message = "IO problem: " + e3.getMessage() + describeHost(url);
                log(fetchResult.message);
            }
            return fetchResult;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * Checks connectivity; when {@code z} is set, a disconnected network is re-checked once after a short wait.
     * {@code z2} allows downloading over a mobile connection.
     */
    private Fetcher.FetchResult checkNetwork(boolean z, boolean z2) {
        Context context;
        Fetcher.FetchResult fetchResult = new Fetcher.FetchResult();
        WeakReference<Context> weakReference = this.contextRef;
        // Without a Context, whether init was never called or it was collected, the result is code
        // -2 with no message.
        if (weakReference == null || (context = weakReference.get()) == null) {
            fetchResult.code = -2;
            return fetchResult;
        }
        int networkType = NetworkTypeUtils.getNetworkType(context);
        switch (networkType) {
            // Type 0 is reported as not connected.
            case 0:
                if (z) {
                    try {
                        // The sleep blocks the calling thread for 1.5 seconds; an interruption is
                        // only printed and the re-check still runs. Passing false limits this to a
                        // single wait.
                        Thread.sleep(1500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return checkNetwork(false, z2);
                }
                fetchResult.code = -2;
                fetchResult.message = "network is not connected";
                break;
            default:
                // Only type 1 is refused when mobile use is off; every other nonzero type
                // succeeds.
                if (!z2 && networkType == 1) {
                    fetchResult.code = 22;
                    fetchResult.message = "download not allowed in mobile";
                    break;
                } else {
                    fetchResult.code = 0;
                    break;
                }
        }
        return fetchResult;
    }

    /**
     * The int is printed as the response code; probe passes -2 here.
     */
    private void logRequestFailure(URL url, int i) {
        if (url != null) {
            log(url.getProtocol() + " request failed, responseCode = " + i + describeHost(url));
        }
    }

    /**
     * Produces text like "[host:<host>,ip:<address>]", where a failed lookup prints "null" for the
     * IP. A null URL returns null, which string concatenation also prints as "null".
     */
    private String describeHost(URL url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[host:");
        sb.append(url.getHost());
        sb.append(",ip:");
        sb.append(resolveIp(url));
        sb.append("]");
        return sb.toString();
    }

    private String resolveIp(URL url) {
        if (url != null) {
            String host = url.getHost();
            try {
                // This is a DNS lookup that can block, and it runs again for every message that
                // calls describeHost.
                return InetAddress.getByName(host).getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * The message is used as a format string only when arguments are given; otherwise it is
     * logged as is.
     */
    private static void log(String str, Object... objArr) {
        Logger.log("HttpDownloaderImpl: " + (objArr.length == 0 ? str : String.format(str, objArr)));
    }
}
