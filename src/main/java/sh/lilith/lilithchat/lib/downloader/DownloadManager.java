/*
 * Splits downloads into blocks and runs them through two pools of worker threads. Download threads
 * take the next block of the task at the head of a shared queue and fetch it into a pooled write
 * buffer. Output threads then write each filled buffer through the owning task's writer. Buffer
 * states change under bufferLock, and task and block bookkeeping happens under taskLock; each lock
 * has conditions that wake the threads parked on it. initWithConfig must run before addTask. Tasks
 * are queued on a handler thread, which also records each writer's name in SharedPreferences, so
 * that after an app version upgrade the leftover .tmp and .cfg files are deleted before any block
 * is handed out.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sh.lilith.lilithchat.lib.log.Logger;

/**
 * 下载任务管理类
 *
 */
public class DownloadManager implements Downloader {

    /**
     * Limits for one manager instance. initWithConfig stores a copy, so changing the caller's
     * object afterwards has no effect on a running manager.
     */
    public static final class DownloadConfig {
        public int maxDownloadThreadCount = 4; // 最大同时存在的下载线程数
        /**
         * Each WriteBuffer is allocated with exactly this many bytes, so this is the most data one
         * block fetch can store.
         */
        public int maxBlockSize = 64 * 1024; // 下载区块的最大尺寸
        /**
         * With the default this is also the capacity of bufferQueue and the most buffers
         * findBuffer will create.
         */
        public int maxWritingBufferCount = DEFAULT_BUFFER_COUNT; // 写入缓存的最大数量
        public int maxWritingThreadCount = 2; // 最大同时存在的写入线程数
        public int maxBlockRetryCount = 1; // 下载失败时的重试次数, 0=不重试
        public double minDownloadSpeed = 0; // 下载过程中，抛弃下载速度低于此值的数据, 0=不检测

        public int connectTimeout = 5000;
        public int readTimeout = 30000;

        /**
         * Free heap headroom divided by twice the default block size, with a floor of 5. For
         * example, 64 MiB of headroom gives 67108864 / 131072 = 512 buffers. The value is computed
         * once, when the class is loaded.
         */
        private static final int DEFAULT_BUFFER_COUNT = Math.max(
                (int) ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / (2 * 64 * 1024)), 5);

        /**
         * Returns a new instance carrying over the thread, block, buffer, retry and speed limits.
         */
        public DownloadConfig copy() {
            DownloadConfig config = new DownloadConfig();
            config.maxDownloadThreadCount = this.maxDownloadThreadCount;
            config.maxBlockSize = this.maxBlockSize;
            config.maxWritingBufferCount = this.maxWritingBufferCount;
            config.maxWritingThreadCount = this.maxWritingThreadCount;
            config.maxBlockRetryCount = this.maxBlockRetryCount;
            config.minDownloadSpeed = this.minDownloadSpeed;
            return config;
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                    "maxDownloadingThreadCount=%d, maxBlockSize=%d, maxWritingBufferCount=%d, maxWritingingThreadCount=%d, maxBlockRetryCount=%d, minDownloadSpeed=%f",
                    this.maxDownloadThreadCount, this.maxBlockSize, this.maxWritingBufferCount, this.maxWritingThreadCount,
                    this.maxBlockRetryCount, this.minDownloadSpeed);
        }
    }

    /**
     * Reusable byte array that a download thread fills with one block and an output thread writes
     * out. Its state cycles EMPTY, FILLING (acquire), FILLED (fill), WRITING (beginWrite), then
     * back to EMPTY (finishWrite). Each transition returns false and changes nothing if the buffer
     * is not in the expected state. Callers hold bufferLock.
     */
    static final class WriteBuffer {
        static final int STATE_EMPTY = 0; // 缓存为空
        static final int STATE_FILLING = 1; // 正在填充缓存
        static final int STATE_FILLED = 2; // 缓存填充完毕，可以写入
        static final int STATE_WRITING = 3; // 正在将数据写入输出流

        int state = STATE_EMPTY;
        /**
         * Write attempts made since the last acquire; releaseBuffer compares it with
         * maxBlockRetryCount to decide whether to retry.
         */
        int writeCount = 0;
        byte[] buffer;
        /**
         * The block whose bytes are in the array; output threads use it to reach the owning task's
         * writer.
         */
        DownloadTask.Block task = null;

        WriteBuffer(int size) {
            this.buffer = new byte[size];
        }

        boolean acquire() {
            if (this.state != STATE_EMPTY)
                return false;
            this.state = STATE_FILLING;
            this.task = null;
            this.writeCount = 0;
            return true;
        }

        /**
         * A failed fetch sends the buffer straight back to EMPTY. A successful one with a null
         * work leaves task as acquire set it.
         */
        boolean fill(boolean success, DownloadTask.Block work) {
            if (this.state != STATE_FILLING)
                return false;
            if (success) {
                this.state = STATE_FILLED;
                if (work != null) {
                    this.task = work;
                }
            } else {
                this.state = STATE_EMPTY;
            }
            return true;
        }

        boolean beginWrite() {
            if (this.state != STATE_FILLED)
                return false;
            this.state = STATE_WRITING;
            this.writeCount++;
            return true;
        }

        /**
         * A failed write goes back to FILLED, so another output thread can retry the same bytes
         * without downloading them again.
         */
        boolean finishWrite(boolean success) {
            if (this.state != STATE_WRITING)
                return false;
            if (success) {
                this.state = STATE_EMPTY;
            } else {
                this.state = STATE_FILLED;
            }
            return true;
        }
    }

    /**
     * Being volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile DownloadManager instance = null;

    public static final DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadConfig config;

    private HandlerThread operationThread;
    private Handler operationHandler;
    private HandlerThread unzipThread;
    private Handler unzipHandler;

    private DownloadThread[] downloadThreads;
    private OutputThread[] outputThreads;

    private Fetcher fetcher; // Fetcher负责下载网络数据

    /**
     * Weak, so the manager does not keep the context alive. Once it is cleared, getPreferences
     * returns null and readVersionCode returns 0.
     */
    private WeakReference<Context> appContextRef;

    /**
     * Only the head task is worked on, because takeWork peeks at it. Finished tasks are removed
     * from the head.
     */
    private Queue<DownloadTask> taskQueue;
    /**
     * Holds every allocated buffer. Buffers are searched by state, never taken out, and the queue
     * is bounded by maxWritingBufferCount.
     */
    private Queue<WriteBuffer> bufferQueue;

    private volatile boolean initialized = false;
    /**
     * Stays false while upgrade cleanup runs; takeWork parks download threads on taskWaitCond
     * until it becomes true.
     */
    private volatile boolean ready = false;

    private final Lock bufferLock = new ReentrantLock(); // 缓冲区信号量
    private final Condition freeBufferCond = bufferLock.newCondition(); // 缓冲区空闲的条件
    private final Condition filledBufferCond = bufferLock.newCondition();// 缓冲填充完毕的条件

    private final Lock taskLock = new ReentrantLock(); // 任务队列信号量
    private final Condition taskWaitCond = taskLock.newCondition(); // 清理临时文件的条件
    private final Condition taskAddedCond = taskLock.newCondition(); // 任务队列被添加的条件
    private final Condition writeDoneCond = taskLock.newCondition(); // 任务写入完成的条件

    /**
     * Guards findBuffer's scan-then-add, so the size check and the offer happen together.
     */
    private final Lock searchLock = new ReentrantLock(); // 查询数据的信息量

    /**
     * Stays 0 when the package lookup fails, which turns off both the upgrade cleanup and path
     * recording.
     */
    private int versionCode = 0;

    private DownloadManager() {

    }

    @Override
    public void init(Context appContext) {
        initWithConfig(appContext, null);
    }

    /**
     * A second call while initialized only logs. A null config means the defaults are used.
     */
    public void initWithConfig(Context appContext, DownloadConfig config) {
        if (this.initialized) {
            Logger.log("DownloadManager already init, re init should call uninit() first.");
            return;
        }
        this.ready = false;
        if (config != null) {
            this.config = config.copy();
        } else {
            this.config = new DownloadConfig();
        }
        Logger.log("DownloadManager creating, config is %s", this.config.toString());
        this.appContextRef = new WeakReference<>(appContext);
        this.taskQueue = new LinkedBlockingQueue<>();
        // The capacity matches findBuffer's size check, so the pool never grows past
        // maxWritingBufferCount.
        this.bufferQueue = new LinkedBlockingQueue<>(this.config.maxWritingBufferCount);
        this.fetcher = new HttpDownloader(this.config.connectTimeout, this.config.readTimeout);
        this.fetcher.init(appContext);

        this.downloadThreads = new DownloadThread[this.config.maxDownloadThreadCount];
        this.outputThreads = new OutputThread[this.config.maxWritingThreadCount];

        // Upgrade detection. On first run the stored version_code is 0, so any positive current
        // code counts as newer. For example, stored 41 and current 42 clears path_list, stores 42
        // and deletes the recorded files.
        this.versionCode = readVersionCode();
        boolean needClearup = false;
        SharedPreferences prefs = this.getPreferences();
        int latestVersionCode = prefs.getInt("version_code", 0);
        if (prefs != null && this.versionCode > 0 && this.versionCode > latestVersionCode) {
            Set<String> taskList = parseIdSet(prefs.getString("path_list", null));
            // The new version is stored and the path list removed before the deletion thread
            // starts, so later addTask calls record paths under the new version.
            prefs.edit().putInt("version_code", this.versionCode).remove("path_list").commit();
            if (taskList != null && !taskList.isEmpty()) {
                // 后台线程删除临时文件
                final Set<String> savedPaths = taskList;
                new Thread() {
                    @Override
                    public void run() {
                        // Signalling a Condition requires holding its lock. Download threads
                        // parked in takeWork wake up and re-check ready.
                        taskLock.lock();
                        try {
                            for (String block : savedPaths) {
                                if (block != null) {
                                    File fileBlock = new File(block + ".tmp");
                                    File cfgBlock = new File(block + ".cfg");
                                    fileBlock.delete();
                                    cfgBlock.delete();
                                }
                            }
                            log("Temp files of version %d cleared...", latestVersionCode);
                            ready = true;
                            taskWaitCond.signalAll();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            taskLock.unlock();
                        }
                    }
                }.start();
                needClearup = true;
            }
        }
        // With nothing to delete, blocks can be handed out right away.
        if (!needClearup) {
            this.ready = true;
        }

        // Each worker loops until it is interrupted, blocking on the conditions whenever there is
        // no work or no buffer.
        for (int i = 0; i < this.downloadThreads.length; i++) {
            this.downloadThreads[i] = new DownloadThread("lilith_chat_download_" + i);
            this.downloadThreads[i].start();
        }
        for (int i = 0; i < this.outputThreads.length; i++) {
            this.outputThreads[i] = new OutputThread("lilith_chat_output_" + i);
            this.outputThreads[i].start();
        }

        this.operationThread = new HandlerThread("lilith_chat_download_operation");
        this.operationThread.start();
        this.operationHandler = new Handler(this.operationThread.getLooper());
        this.unzipThread = new HandlerThread("lilith_chat_download_unzip");
        this.unzipThread.start();
        this.unzipHandler = new Handler(this.unzipThread.getLooper());
        this.initialized = true;
    }

    /**
     * Returns false only before init or for a null task. Queuing happens later on the operation
     * thread, so true does not show whether the task was merged into an existing one.
     */
    public boolean addTask(DownloadTask task) {
        if (this.taskQueue == null || task == null)
            return false;
        task.applyConfig(this.config);

        final DownloadTask newTask = task;
        this.operationHandler.post(new Runnable() {
            @Override
            public void run() {
                // 记录id到配置文件
                SharedPreferences prefs = getPreferences();
                // The writer's name is the base path whose .tmp and .cfg files the upgrade cleanup
                // deletes.
                String idBlock = newTask != null && newTask.getWriter() != null ? newTask.getWriter().getName() : null;
                // Paths are recorded only while the stored version equals the current one, which
                // init guarantees after an upgrade. A versionCode of 0 never records anything.
                if (prefs != null && idBlock != null && versionCode > 0 && versionCode == prefs.getInt("version_code", 0)) {
                    Set<String> taskList = parseIdSet(prefs.getString("path_list", null));
                    if (taskList == null)
                        taskList = new HashSet<>();
                    taskList.add(idBlock);
                    prefs.edit().putString("path_list", joinIdSet(taskList)).commit();
                }

                // 将任务添加到队列
                taskLock.lock();
                try {
                    // If a task with the same target is already queued, it keeps its progress;
                    // only its listeners are replaced, and the new task is dropped.
                    for (DownloadTask block : taskQueue) {
                        if (block != null && block.isSameTarget(newTask)) {
                            block.setListener(newTask.getListener());
                            block.setProgressListener(newTask.getProgressListener());
                            return;
                        }
                    }
                    taskQueue.offer(newTask);
                    // Wakes download threads parked in takeWork on an empty queue.
                    taskAddedCond.signalAll();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    taskLock.unlock();
                }
            }
        });

        return true;
    }

    private SharedPreferences getPreferences() {
        if (this.appContextRef == null)
            return null;
        Context context = this.appContextRef.get();
        if (context == null)
            return null;
        return context.getSharedPreferences(context.getPackageName() + ".lilith.chat.download.version",
                Context.MODE_PRIVATE);
    }

    /**
     * Splits on ':' into a set, so "a:b:a" gives {a, b}. Null or empty input yields null rather
     * than an empty set, and callers check for that.
     */
    private Set<String> parseIdSet(String idList) {
        if (idList == null || idList.length() <= 0)
            return null;
        Set<String> result = new HashSet<>();
        String[] idArray = idList.split(":");
        if (idArray != null) {
            for (String id : idArray) {
                if (id != null) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    /**
     * Inverse of parseIdSet. Null entries are skipped, and an empty set gives null.
     */
    private String joinIdSet(Set<String> idSet) {
        if (idSet == null || idSet.isEmpty())
            return null;
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String id : idSet) {
            if (id != null) {
                if (first) {
                    first = false;
                } else {
                    sb.append(":");
                }
                sb.append(id);
            }
        }
        return sb.toString();
    }

    /**
     * Returns 0 when the context is gone or the package lookup throws.
     */
    private int readVersionCode() {
        if (this.appContextRef == null)
            return 0;
        Context context = this.appContextRef.get();
        if (context == null)
            return 0;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    /**
     * Each call does at most one step and returns null whenever it waited or retired a task, so
     * DownloadThread keeps calling it. The steps are: wait for ready, wait for a task, probe a
     * task with status 0 to learn its total size, remove a task whose status is 2 or 3, or hand
     * out the next block. When no block is left, it waits for writes to finish.
     */
    private DownloadTask.Block takeWork() {
        if (this.taskQueue == null)
            return null;

        // The head is peeked before taskLock is held. The checks below run under the lock.
        DownloadTask task = this.taskQueue.peek();
        DownloadTask.Block block = null;
        DownloadTask.Result error = null;

        this.taskLock.lock();
        try {
            if (!this.ready) {
                try {
                    this.taskWaitCond.await();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return null;
            }
            if (task == null) {
                try {
                    this.taskAddedCond.await();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            // Probe failures become task errors. The code is 3 when the fetcher rejects the
            // parameters, -2 when the length is missing or the result is null, and otherwise the
            // fetcher's own code.
            if (task.status == 0 && this.fetcher != null) {
                Fetcher.FetchResult result = null;
                try {
                    result = this.fetcher.probe(task.getUrl(), 0, task.options);
                } catch (IllegalArgumentException ex) {
                    error = new DownloadTask.Result();
                    error.code = 3;
                    error.message = "Parameters invalid: " + ex.getMessage();
                }
                if (result != null && result.isSuccess()) {
                    long totalSize = result.extras.getLong("length", -1);
                    if (totalSize > 0) {
                        task.setTotalSize(totalSize);
                    } else {
                        error = new DownloadTask.Result();
                        error.code = -2;
                        error.message = result.message;
                    }
                } else if (error == null) {
                    error = new DownloadTask.Result();
                    error.code = result != null ? result.code : -2;
                    error.message = result != null ? result.message : "result null";
                }
            }
            // If the probe succeeded but status is still 0, the task fails with -1 instead of
            // being probed again on every call.
            if (error == null && task.status == 0) {
                error = new DownloadTask.Result();
                error.code = -1;
                error.message = "download state error, state = " + task.status;
            }
            if (error != null) {
                task.fail(error);
            }
            // 任务已结束，移出队列
            if (task.status == 2 || task.status == 3) {
                // Clearing bufferQueue once the last task is gone lets those buffers be freed;
                // findBuffer allocates new ones on demand.
                this.taskQueue.remove(task);
                if (this.taskQueue.isEmpty() && this.bufferQueue != null) // 当前所有任务已完成
                {
                    this.bufferQueue.clear();
                }
                return null;
            } else {
                block = task.nextBlock();
                // No next block while the task is still running means every block has been handed
                // out and writes are pending. releaseBlock signals writeDoneCond when the task
                // ends.
                if (block == null) {
                    try {
                        this.writeDoneCond.await();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.taskLock.unlock();
        }

        return block;
    }

    /**
     * Called from commitBuffer while bufferLock is held, so the lock order is bufferLock then
     * taskLock. releaseBlock follows the same order. If the buffer rejected the fill, the block is
     * reported with code -1 instead of the fetch result.
     */
    private boolean finishWork(DownloadTask.Block block, boolean success, Fetcher.FetchResult result) {
        if (block == null || block.owner == null)
            return false;
        this.taskLock.lock();
        try {
            if (!success) {
                result = new Fetcher.FetchResult();
                result.code = -1;
                result.message = "buffer not released";
            }
            return block.owner.finishBlock(block, result);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.taskLock.unlock();
        }
        return false;
    }

    private boolean releaseBlock(DownloadTask.Block block, boolean success) {
        if (block == null || block.owner == null)
            return false;
        // onBlockWritten runs outside taskLock. The signal below is sent only once the owner has
        // ended, so takeWork can then remove the task.
        block.owner.onBlockWritten(block, success);
        if (block.owner.status == 2 || block.owner.status == 3) {
            this.taskLock.lock();
            try {
                this.writeDoneCond.signalAll();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                this.taskLock.unlock();
            }
        }
        return true;
    }

    /**
     * Returns the first buffer in the given state. With createIfCan, it allocates one when none
     * matches and the pool is below its limit. Callers hold bufferLock, so searchLock is always
     * taken inside it.
     */
    private WriteBuffer findBuffer(int state, boolean createIfCan) {
        this.searchLock.lock();

        WriteBuffer block = null;
        try {
            for (WriteBuffer buffer : this.bufferQueue) {
                if (buffer != null && buffer.state == state) {
                    block = buffer;
                    break;
                }
            }
            if (createIfCan && block == null && this.bufferQueue.size() < this.config.maxWritingBufferCount) {
                block = new WriteBuffer(this.config.maxBlockSize);
                this.bufferQueue.offer(block);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.searchLock.unlock();
        }

        return block;
    }

    /**
     * When no buffer is EMPTY and the pool is full, this waits for freeBufferCond and returns
     * null, and the caller retries.
     */
    private WriteBuffer acquireBuffer() {
        if (this.bufferQueue == null)
            return null;

        this.bufferLock.lock();
        WriteBuffer block = null;
        try {
            block = this.findBuffer(WriteBuffer.STATE_EMPTY, true);
            if (block == null) {
                try {
                    this.freeBufferCond.await();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return null;
            } else {
                block.acquire();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.bufferLock.unlock();
        }

        return block;
    }

    /**
     * Counts as success only when the fetch result has code 0. A filled buffer wakes the output
     * threads; otherwise the buffer is back to EMPTY and the download threads are woken. The
     * block's outcome is reported to its task either way.
     */
    private boolean commitBuffer(WriteBuffer buffer, Fetcher.FetchResult result, DownloadTask.Block work) {
        if (buffer == null)
            return false;

        boolean success = result != null && result.isSuccess();
        this.bufferLock.lock();
        boolean filledSucceess = false;
        try {
            filledSucceess = buffer.fill(success, work);
            if (filledSucceess && success) {
                this.filledBufferCond.signalAll();
            } else {
                this.freeBufferCond.signalAll();
            }
            this.finishWork(work, filledSucceess, result);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.bufferLock.unlock();
        }

        return filledSucceess;
    }

    /**
     * Marks the found buffer WRITING while still under bufferLock, so two output threads never
     * take the same buffer.
     */
    private WriteBuffer takeFilledBuffer() {
        if (this.bufferQueue == null)
            return null;
        this.bufferLock.lock();

        WriteBuffer buffer = null;
        try {
            buffer = this.findBuffer(WriteBuffer.STATE_FILLED, false);
            if (buffer == null) {
                try {
                    this.filledBufferCond.await();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return null;
            } else {
                buffer.beginWrite();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.bufferLock.unlock();
        }

        return buffer;
    }

    /**
     * A failed write is retried until writeCount exceeds maxBlockRetryCount. With the default of 1
     * that allows two attempts, after which the block is released as failed and the buffer
     * returns to EMPTY.
     */
    private boolean releaseBuffer(WriteBuffer buffer, boolean success) {
        if (buffer == null)
            return false;
        this.bufferLock.lock();

        boolean finishSuccess = false;
        try {
            finishSuccess = buffer.finishWrite(success);
            if (finishSuccess && success) {
                this.releaseBlock(buffer.task, true);
                buffer.task = null;
                this.freeBufferCond.signalAll();
            } else {
                // A buffer that is not yet out of attempts stays FILLED.
                if (buffer.writeCount > this.config.maxBlockRetryCount) {
                    this.releaseBlock(buffer.task, false);
                    buffer.task = null;
                    buffer.state = WriteBuffer.STATE_EMPTY;
                    this.freeBufferCond.signalAll();
                }
                // Wakes an output thread to retry a buffer that was put back to FILLED.
                this.filledBufferCond.signalAll();
            }
            // Returns true only when the write succeeded and the buffer accepted the state change.
            finishSuccess = finishSuccess && success;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.bufferLock.unlock();
        }

        return finishSuccess;
    }

    /**
     * Takes filled buffers and writes them through the owning task's writer. Any exception leaves
     * writeResult false, so releaseBuffer counts it as a failed attempt.
     */
    private final class OutputThread extends Thread {
        OutputThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                boolean writeResult = false;
                WriteBuffer buffer = null;
                try {
                    while (buffer == null) {
                        buffer = takeFilledBuffer();
                    }
                    // A buffer with no block, owner or writer is released as a failed write.
                    if (buffer.task != null && buffer.task.owner != null && buffer.task.owner.getWriter() != null) {
                        writeResult = buffer.task.owner.getWriter().writeBlock(buffer);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (buffer != null) {
                        releaseBuffer(buffer, writeResult);
                    }
                }
            }
        }
    }

    /**
     * Gets a block first and then a buffer, so the block is held while the thread waits for a free
     * buffer. It then fetches the block's byte range into that buffer.
     */
    private final class DownloadThread extends Thread {
        DownloadThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                WriteBuffer buffer = null;
                Fetcher.FetchResult emptyResult = null;
                DownloadTask.Block work = null;
                try {
                    while (work == null) {
                        work = takeWork();
                    }
                    while (buffer == null) {
                        buffer = acquireBuffer();
                    }
                    final DownloadTask.Block captured = work;
                    emptyResult = fetcher.download(work.owner.getUrl(), work.getStartOffset(), work.getEndOffset(),
                            buffer.buffer, work.owner.options, new Fetcher.ProgressListener() {
                                @Override
                                public void onProgress(int index, int downloadedCount) {
                                    // Records the running byte count on the block as the fetch
                                    // reports progress.
                                    captured.downloadedBytes = downloadedCount;
                                }
                            });
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // If the fetch threw, emptyResult is still null, and commitBuffer treats that
                    // as a failed fetch and frees the buffer.
                    if (buffer != null && work != null) {
                        commitBuffer(buffer, emptyResult, work);
                    }
                }
            }
        }
    }

    /**
     * Prefixes every message so that output from this class can be told apart in the shared log.
     */
    private static void log(String format, Object... args) {
        Logger.log("DownloadManager: " + String.format(format, args));
    }
}
