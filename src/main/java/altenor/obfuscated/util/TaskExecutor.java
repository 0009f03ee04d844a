/*
 * Runs background tasks on a shared cached thread pool. One form runs a task and drops its result.
 * The other runs an optional step at once on the caller's thread, then the task in the background,
 * then posts the result to a callback on the chosen looper.
 */
package altenor.obfuscated.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread; a result callback is posted to the given looper.
 */
public class TaskExecutor {

    public interface Task2<P, R> {
        R doInBackground(P... params);
    }

    public interface BackgroundTask<P, R> {
        R doInBackground(P... params);
    }

    public interface ResultCallback<R> {
        void onResult(R result);
    }

    /**
     * A cached pool makes new threads as needed and reuses idle ones, so tasks never queue behind
     * each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The task's return value is discarded and no callback runs.
     */
    public static <P, R> void execute(final Task2<P, R> task, final P[] params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.doInBackground(params);
            }
        });
    }

    /**
     * pre runs at once on the calling thread, then the task in the background, then the callback
     * on the looper.
     */
    public static <P, R> void execute(Runnable pre, final BackgroundTask<P, R> task,
                                      final ResultCallback<R> callback, Looper looper, final P[] params) {
        if (pre != null) {
            pre.run();
        }
        // The handler is made before the task starts and is bound to the given looper, which
        // decides the thread the callback runs on.
        final Handler handler = new Handler(looper);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final R result = task.doInBackground(params);
                // With no callback, the result is simply dropped after the task finishes.
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
    }
}
