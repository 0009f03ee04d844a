/*
 * Periodically uploads stored log entries in small batches and deletes them locally once the
 * server accepts them. start schedules a ReportTask on its own timer, and each run takes up to ten
 * items from LogStore. The run builds a report with LogItem.ReportBuilder, sends it
 * gzip-compressed through LogUploader, and deletes the sent ids only when the reply body contains
 * "ok".
 */
package sh.lilith.lilithchat.sdk.logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;

import org.json.JSONObject;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.Logger2;

/**
 * <p>Timer manager to report logs saved in database, then delete reported ones.</p>
 */
public class LoggerManager {
    /** Where batches go: the log host's report URL, a setting the host app (or a run on this machine) may change. */
    public static volatile String reportUrl = "http://imlogger.example:11080/log/im_client_log";
    private static volatile LoggerManager instance = null;
    ReportTask reportTask;

    /**
     * Lazy singleton with double-checked locking; the volatile field makes the published instance
     * visible to other threads.
     */
    public static LoggerManager getInstance() {
        if (instance == null) {
            synchronized (LoggerManager.class) {
                if (instance == null) {
                    instance = new LoggerManager();
                }
            }
        }
        return instance;
    }

    public void start() {
        // A TimerTask can be scheduled only once, so later calls keep the running timer.
        if (reportTask == null) {
            reportTask = new ReportTask(10);
            Timer timer = new Timer("log_report_timer");
            // First run 30 s after start, then every 30 s. The Timer runs on a non-daemon thread
            // and no reference to it is kept, so it cannot be cancelled from here.
            timer.schedule(reportTask, 1000 * 30, 1 * 1000 * 30);
        }
    }

    /**
     * Only stores the text with the current time and returns LogStore.add's result; nothing is
     * sent here.
     */
    public boolean canReport(String text) {
        return LogStore.add(System.currentTimeMillis(), text);
    }

    private final class ReportTask extends TimerTask {
        private int batchSize;

        ReportTask(int batchSize) {
            this.batchSize = batchSize;
        }

        @Override
        public void run() {
            sendBatch(batchSize, true);
        }

        public void sendBatch(int batchSize, boolean isRandom) {
            List<LogItem> items = null;
            try {
                // The timer passes isRandom true, so batches come from queryRandom; a store error
                // is printed and that round is skipped.
                items = isRandom ? LogStore.queryRandom(batchSize) : LogStore.query(batchSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (items == null || items.isEmpty()) {
                return;
            }
            Logger2.log("LoggerManager", "Begin sending report items, count = " + items.size());
            LogItem.ReportBuilder builder = new LogItem.ReportBuilder(LilithChatInternal.getAppContext()).addItems(items);
            // Timer reports carry no common parameters.
            JSONObject post = builder.buildReport((Map<String, String>) null);
            Response response = null;
            if (post == null) {
                return;
            }
            URL url = null;
            try {
                url = new URL(reportUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url == null) {
                return;
            }
            // On a null or unsuccessful response the items stay in the store and may be picked
            // again on a later run.
            response = LogUploader.send(url, post.toString(), null, true, 3);
            if (response != null && response.isSuccessful()) {
                try {
                    String result = response.body().string();
                    // Acceptance is a plain substring test, so any body containing ok counts.
                    if (result != null && result.contains("ok")) {
                        // Deletes every id the builder holds, including items left out of the
                        // report content.
                        LogStore.delete(builder.getIds());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
