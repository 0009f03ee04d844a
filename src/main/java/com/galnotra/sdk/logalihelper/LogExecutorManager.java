/*
 * Supplies two lazily built thread pools whose rejected tasks spill onto one background looper
 * thread. Both pools use a SynchronousQueue, so a task is rejected whenever no idle thread can
 * take it and the pool is at its maximum; BackupRejectHandler then posts it to the backup thread
 * unless stopped is set. After shutdownExecutors the getters rebuild pools on demand, and
 * resumeAccepting clears the flag so rejected work is forwarded again.
 */
package com.galnotra.sdk.logalihelper;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LogExecutorManager {
    private static volatile LogExecutorManager instance;
    /**
     * Primary pool: three fixed threads and no buffer, so with three tasks running a fourth
     * submission goes straight to the backup thread.
     */
    private ThreadPoolExecutor primaryPool;
    /**
     * Secondary pool keeps no core threads; up to two are created on demand and die after 60 idle
     * seconds, and a third concurrent task is rejected.
     */
    private ThreadPoolExecutor secondaryPool;
    private HandlerThread backupThread;
    private static final int backupThreadId = 0;
    private static final Map<Integer, String> threadNames = new HashMap<>();
    /**
     * Volatile because the rejection handler reads it on submitting threads without taking the
     * lock.
     */
    private volatile boolean stopped = false;
    static {
        threadNames.put(backupThreadId, "logger_backup");
    }

    private LogExecutorManager() {}

    public static LogExecutorManager getInstance() {
        if (instance == null) {
            synchronized (LogExecutorManager.class) {
                if (instance == null) {
                    instance = new LogExecutorManager();
                }
            }
        }
        return instance;
    }

    private Handler getBackupHandler() {
        HandlerThread thread;
        synchronized (this) {
            if (backupThread == null) {
                backupThread = new HandlerThread(threadNames.get(backupThreadId));
                backupThread.start();
            }
            thread = backupThread;
        }
        // getLooper waits until the thread's looper is ready; the local copy avoids reading a
        // field that shutdownExecutors may null meanwhile, and a post to a quit looper returns
        // false and the task is dropped.
        return new Handler(thread.getLooper());
    }

    public void resumeAccepting() {
        this.stopped = false;
    }
    public synchronized void shutdownExecutors() {
        // Setting stopped first means tasks rejected by the pools being shut down, including late
        // submissions through an old pool reference, are dropped instead of restarting the backup
        // thread.
        stopped = true;
        if (primaryPool != null) {
            primaryPool.shutdown();
            primaryPool = null;
        }
        if (secondaryPool != null) {
            secondaryPool.shutdown();
            secondaryPool = null;
        }
        if (backupThread != null) {
            backupThread.quit();
            backupThread = null;
        }
    }

    public ThreadPoolExecutor getPrimaryExecutor() {
        synchronized (this) {
            if (primaryPool == null) {
                primaryPool = new ThreadPoolExecutor(
                        3,  // 核心线程数
                        3,  // 最大线程数
                        60,             // 空闲线程存活时间
                        TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(),
                        new BackupRejectHandler() // 自定义拒绝策略
                );
            }
            return primaryPool;
        }
    }

    public ThreadPoolExecutor getSecondaryExecutor() {
        synchronized (this) {
            if (secondaryPool == null) {
                secondaryPool = new ThreadPoolExecutor(
                        0,
                        2,
                        60,
                        TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(),
                        new BackupRejectHandler() // 使用相同的拒绝策略
                );
            }
            return secondaryPool;
        }
    }

    // 自定义拒绝策略
    class BackupRejectHandler implements RejectedExecutionHandler {
        private BackupRejectHandler() {}

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // 对于被拒绝的任务，转移到备份线程处理
            if (!stopped) {
                Handler backup = getBackupHandler();
                if (backup != null) {
                    backup.post(r);
                }
            }
        }
    }
}
