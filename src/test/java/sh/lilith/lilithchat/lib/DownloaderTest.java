/*
 * Runs the downloader against an in-process HTTP server that serves a fixed random payload in
 * ranged blocks. The server can be told to fail from a byte offset or to ignore Range. Each
 * download() call clears the request log, queues one task and waits for its listener outcome. It
 * then waits for stray block requests to drain, so the logged starts belong to that call alone.
 * The single test runs four phases in order over shared fields: a failed then resumed download, a
 * resume from truncated partial data, an md5 mismatch then a clean retry, and a server that
 * ignores Range.
 */
package sh.lilith.lilithchat.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sh.lilith.lilithchat.lib.downloader.DownloadManager;
import sh.lilith.lilithchat.lib.downloader.DownloadTask;

/** The resumable downloader against a local server that answers ranged GETs. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final int BLOCK = 64 * 1024; // the downloader's block size
    /**
     * 5 * 65536 + 1000 = 328680 bytes: five full blocks and a short sixth, so the last block's
     * range is smaller than BLOCK.
     */
    private final byte[] content = new byte[5 * BLOCK + 1000];
    /**
     * The server's handler threads add to this list while the test thread reads it, hence a
     * copy-on-write list. It holds the start offset of every ranged GET since the last download()
     * began.
     */
    private final List<Long> requestedStarts = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread sets these while handler threads read them; Long.MAX_VALUE
     * means no block fails.
     */
    private volatile long failFrom = Long.MAX_VALUE;
    private volatile boolean ignoreRange;
    /**
     * Counts ranged requests still being answered; download() waits for it to reach zero before
     * returning.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * A cached pool gives each concurrent block request its own thread, so a failing block's 300
     * ms delay does not hold back the others.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(content);
        // Port 0 takes a free port, which the test reads back from getAddress() to build the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bundle.zip", exchange -> {
            // A HEAD is answered with only the total length; -1 tells sendResponseHeaders there is
            // no body.
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            // Every other request must carry a Range of the form bytes=start-end, both ends
            // inclusive; for example, the second block asks for bytes=65536-131071.
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(exchange.getRequestHeaders().getFirst("Range"));
            range.matches();
            long start = Long.parseLong(range.group(1));
            long end = Long.parseLong(range.group(2));
            requestedStarts.add(start);
            // Counted before answering and released in finally, so inFlight drops back even when
            // answer throws.
            inFlight.incrementAndGet();
            try {
                answer(exchange, start, end);
            } finally {
                inFlight.decrementAndGet();
            }
        });
        server.setExecutor(pool);
        server.start();
        // Makes the shadow ConnectivityManager report a connected Wi-Fi network for the downloader
        // to find.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void answer(HttpExchange exchange, long start, long end) throws IOException {
        // With failFrom = 3 * 65536 = 196608, blocks starting at 0, 65536 and 131072 are served,
        // and those at 196608 and later get a 503 with no body.
        if (start >= failFrom) {
            try {
                Thread.sleep(300); // late, so the earlier blocks are written first
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        // Sends the whole payload with status 200 whatever range was asked, so every block
        // receives the file from byte 0.
        if (ignoreRange) {
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
            return;
        }
        // Status 206 with exactly end - start + 1 bytes of the payload from start; the int casts
        // hold because the payload is far below the int range.
        exchange.sendResponseHeaders(206, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content, (int) start, (int) (end - start + 1));
        }
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts pool threads, including any still sleeping before a 503.
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * Keeps only the final outcome as a string the test compares, "ok <size>" or "fail <code>";
     * volatile since the listener may be called off the test thread.
     */
    private static class Outcome implements DownloadTask.Listener {
        volatile String result;

        @Override
        public void onDownloadFail(String url, String name, long totalSize, double progressPercent, int errCode, String errMsg) {
            result = "fail " + errCode;
        }

        @Override
        public void onDownloadProgress(String url, String name, long totalSize, double progressPercent, double speed) {
        }

        @Override
        public void onDownloadStart(String url, String name, long totalSize, double progressPercent) {
        }

        @Override
        public void onDownloadSuccess(String url, String name, long totalSize, Bundle data) {
            result = "ok " + totalSize;
        }
    }

    private static String awaitResult(Outcome outcome) throws InterruptedException {
        // Polls up to 300 times at 50 ms each, about 15 s, idling the main looper every round so
        // anything posted there runs; returns null if no outcome arrived.
        for (int i = 0; i < 300 && outcome.result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return outcome.result;
    }

    private String url;
    private String md5;
    private File dir;

    /** Downloads into {@code name} while the server fails from block {@code failBlock} on; the outcome. */
    private String download(String name, long failBlock) throws Exception {
        // Turns a block index into a byte offset. Callers pass Long.MAX_VALUE / BLOCK for no
        // failure, and that quotient times BLOCK still fits in a long.
        failFrom = failBlock * BLOCK;
        requestedStarts.clear();
        Outcome outcome = new Outcome();
        DownloadManager.getInstance().addTask(new DownloadTask.Builder().setUrl(url).setFile(dir.getPath(), name)
                .setName(md5).setListener(outcome).build());
        String result = awaitResult(outcome);
        // blocks a failed task had already handed out still reach the server, and fail there
        for (int quiet = 0, i = 0; quiet < 6 && i < 100; i++) {
            int seen = requestedStarts.size();
            Thread.sleep(50);
            // Counts consecutive quiet polls, meaning none in flight and none new during the 50
            // ms. Six in a row (300 ms) end the wait, and 100 polls (5 s) cap it. Without this, a
            // late request from this task could land in the next call's cleared log.
            quiet = inFlight.get() == 0 && seen == requestedStarts.size() ? quiet + 1 : 0;
        }
        return result;
    }

    @Test
    public void aFailedDownloadResumesWhereItStoppedAndChecksItsMd5() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        dir = new File(context.getFilesDir(), "bundles");
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bundle.zip";
        StringBuilder hex = new StringBuilder();
        // The md5 of the unaltered payload as lower-case hex, handed to each task through setName.
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
            hex.append(String.format("%02x", b));
        }
        md5 = hex.toString();
        DownloadManager.getInstance().init(context);

        // the server fails from the fourth block on: the task fails and leaves its partial files
        assertEquals("fail -2", download("bundle.zip", 3));
        File target = new File(dir, "bundle.zip");
        assertFalse(target.exists());
        assertTrue(new File(dir, "bundle.zip.tmp").exists());
        assertTrue(new File(dir, "bundle.zip.cfg").exists());

        // once the server is well again, only the blocks not yet written are fetched
        assertEquals("ok " + content.length, download("bundle.zip", Long.MAX_VALUE / BLOCK));
        // After the failure only the starts from 196608 on were left, so the resume must skip 0,
        // 65536 and 131072 and ask for 196608 again.
        assertFalse("blocks 0 to 2 were kept: " + requestedStarts, requestedStarts.contains(0L)
                || requestedStarts.contains((long) BLOCK) || requestedStarts.contains(2L * BLOCK));
        assertTrue(requestedStarts.contains(3L * BLOCK));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertFalse(new File(dir, "bundle.zip.cfg").exists());

        // partial data shorter than its record can't be resumed: everything is fetched again
        assertEquals("fail -2", download("again.zip", 3));
        // Truncates the partial data to one block, shorter than the three blocks that were written
        // before the failure.
        try (java.io.RandomAccessFile tmp = new java.io.RandomAccessFile(new File(dir, "again.zip.tmp"), "rw")) {
            tmp.setLength(BLOCK);
        }
        assertEquals("ok " + content.length, download("again.zip", Long.MAX_VALUE / BLOCK));
        assertTrue(requestedStarts.contains(0L));
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "again.zip").toPath()));

        // a download whose md5 doesn't match (a byte went wrong) leaves no file: the next one is fetched again, not counted as done
        content[7] ^= 1;
        assertEquals("fail 21", download("bad.zip", Long.MAX_VALUE / BLOCK));
        content[7] ^= 1;
        assertEquals("ok " + content.length, download("bad.zip", Long.MAX_VALUE / BLOCK));
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "bad.zip").toPath()));

        // a server that ignores Range sends each block the file from its start: no file is made of those bytes
        ignoreRange = true;
        // A null is passed to setName for this last phase.
        md5 = null;
        assertEquals("fail -2", download("whole.zip", Long.MAX_VALUE / BLOCK));
        assertFalse(new File(dir, "whole.zip").exists());
    }
}
