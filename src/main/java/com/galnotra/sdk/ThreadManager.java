/*
 * Starts six named HandlerThreads and a cached thread pool lazily, the first time any getter runs,
 * and stops them all in onDestroy. Every method is synchronized on the instance. The executor
 * field doubles as the created flag: non-null means everything exists. After onDestroy, the next
 * getter builds fresh threads and handlers, so handlers fetched earlier still point at loopers
 * that have quit.
 */
package com.galnotra.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK 进程的线程中心。每个 Handler 各有一条后台线程（都不是 UI 线程），网络请求等阻塞操作可以直接在上面执行。
 */
public class ThreadManager implements Lifecycle {

    private HandlerThread handlerThread;
    private HandlerThread mainThread;
    private HandlerThread workThread;
    private HandlerThread subThread;
    private HandlerThread consumeThread;
    private HandlerThread requestThread;

    private Handler handler;
    private Handler mainHandler;
    private Handler workHandler;
    private Handler subThreadHandler;
    private Handler consumeHandler;
    private Handler requestHandler;

    private ExecutorService executor;

    @Override
    public synchronized void onCreate() {
        // Repeated calls, including the one inside every getter, stop here once everything has
        // been created.
        if (executor != null) {
            return;
        }
        handlerThread = startThread("lilith_sdk_handler");
        mainThread = startThread("lilith_sdk_main");
        workThread = startThread("lilith_sdk_work");
        subThread = startThread("lilith_sdk_sub");
        consumeThread = startThread("lilith_sdk_consume");
        requestThread = startThread("lilith_sdk_request");

        handler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(mainThread.getLooper());
        workHandler = new Handler(workThread.getLooper());
        subThreadHandler = new Handler(subThread.getLooper());
        consumeHandler = new Handler(consumeThread.getLooper());
        requestHandler = new Handler(requestThread.getLooper());

        executor = Executors.newCachedThreadPool();
    }

    /**
     * start must come before getLooper, which returns null for a thread that is not alive.
     */
    private static HandlerThread startThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    /**
     * Handler of the SDK request thread.
     */
    public synchronized Handler getHandler() {
        // Creating on demand means a getter never returns null, even before onCreate or after
        // onDestroy.
        onCreate();
        return handler;
    }

    /**
     * Handler of the SDK's own main worker thread (not the UI thread).
     */
    public synchronized Handler getMainHandler() {
        onCreate();
        return mainHandler;
    }

    public synchronized Handler getWorkHandler() {
        onCreate();
        return workHandler;
    }

    public synchronized Handler getSubThreadHandler() {
        onCreate();
        return subThreadHandler;
    }

    public synchronized Handler getConsumeHandler() {
        onCreate();
        return consumeHandler;
    }

    /**
     * Uses the lilith_sdk_request thread, which is separate from the lilith_sdk_handler thread
     * behind getHandler.
     */
    public synchronized Handler getRequestHandler() {
        onCreate();
        return requestHandler;
    }

    public synchronized ExecutorService getExecutor() {
        onCreate();
        return executor;
    }

    @Override
    public synchronized void onDestroy() {
        if (executor == null) {
            return;
        }
        for (HandlerThread thread : new HandlerThread[]{handlerThread, mainThread, workThread,
                subThread, consumeThread, requestThread}) {
            // quitSafely lets messages that are already due run, drops later delayed ones and then
            // ends the loop. It does not wait for the thread to finish.
            thread.quitSafely();
        }
        // shutdown lets running and queued tasks finish but accepts no new ones.
        executor.shutdown();
        // Clearing the executor marks the manager as not created, so the guard in onCreate lets
        // the next getter rebuild everything.
        executor = null;
        handler = mainHandler = workHandler = subThreadHandler = consumeHandler = requestHandler = null;
    }
}
