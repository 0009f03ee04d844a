/*
 * Runs a Runnable on a worker Executor or on the main thread, either now or after a delay. init
 * must be called before any start: it stores the executor, a Handler bound to the main looper, and
 * one shared WorkerQueue that it launches on the executor. start hands delayed jobs to that queue,
 * whose loop waits until each job is due and then dispatches it the same way undelayed jobs are
 * dispatched.
 */
package altenor.obfuscated.async;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Executor;

public class Job {
    protected final Runnable task;
    /**
     * Only 0 means the executor; any other value sends the task to the main thread.
     */
    protected int threadType = 0;    // 0 = worker, 1 = main
    protected int delay = 0;

    /**
     * Shared by every Job and written only by init.
     */
    private static Executor executor;
    private static Handler mainHandler;
    private static WorkerQueue<Job> queue;

    public Job(Runnable r) {
        task = r;
    }

    public static Job of(Runnable record) {
        return new Job(record);
    }

    public static void init(Context context, Executor executor) {
        Job.executor = executor;
        Job.mainHandler = new Handler(context.getMainLooper());
        Job.queue = new WorkerQueue<Job>(context) {
            @Override
            protected void loop() {
                // Never returns; an interrupt is printed and the loop keeps taking jobs.
                while (true) {
                    try {
                        Job record = take();
                        if (record.getThreadType() == 0) {
                            Job.executor.execute(record.getTask());
                        } else {
                            mainHandler.post(record.getTask());
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // The queue's run calls loop, so this keeps one executor thread busy for good.
        executor.execute(Job.queue);
    }

    public Job setThreadType(int type) {
        threadType = type;
        return this;
    }

    protected Runnable getTask() {
        return task;
    }

    protected int getThreadType() {
        return threadType;
    }

    public Job setDelay(int mills) {
        delay = mills;
        return this;
    }

    public void start() {
        if (task == null) {
            return;
        }
        // Delay is in milliseconds; for example, setDelay(15000) holds the job 15 s in the queue,
        // while 0 or a negative value dispatches at once.
        if (delay > 0) {
            Job.queue.enqueue(this, delay);
        } else if (threadType == 0) {
            executor.execute(task);
        } else {
            mainHandler.post(task);
        }
    }
}
