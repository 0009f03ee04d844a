/*
 * Routes SDK log messages two ways: to Android logcat under the shared debugEnabled switch, and to
 * a trace-reporting path. For each call, that path is chosen by whether LilithSDK says this is the
 * main process. In the main process reports go to LilithSDK.reportTraceLog; elsewhere they go
 * through SdkRuntime handler 14 with an action type. The report methods pass 1 for errors and
 * crashes, 2 for debug text and 0 for trace entries, and each catches exceptions thrown while
 * reporting. d reports every message even when logcat output is off, e, i and w only print, and re
 * and tr report only outside the main process.
 */
package com.galnotra.sdk.common.util;

import android.util.Log;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SdkRuntime;

import org.json.JSONObject;

/**
 * SDK日志
 */
public class LLog {
    /**
     * Public and mutable, defaulting to true; it gates only logcat output, never reporting, and
     * setDebug writes it.
     */
    public static boolean debugEnabled = true;
    /**
     * Used by the one-argument d for both logcat and the debug report.
     */
    public static final String TAG = "LILITH_LOG";

    /**
     * 捕获崩溃日志
     * @param threadId 当前线程ID
     * @param threadName 当前线程名字
     * @param throwable 捕获的异常
     */
    public static void crash(long threadId,String threadName,Throwable throwable){
        // Reported in any process as an error entry; the try also catches a null throwable, whose
        // toString would throw, so a crash handler never fails here.
        try{
            reportErrorLog("crash",
                    "threadId:"+threadId+" threadName= "+threadName+" " +
                    "=Throwable="+throwable.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void d(String msg) {
        if (debugEnabled) {
            Log.d(TAG, msg);
        }

        // Runs whether or not debugEnabled is set, so debug text is reported even when logcat is
        // silent.
        reportTraceDebugLog(TAG,msg);
    }

    public static void d(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }

        reportTraceDebugLog(tag,msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }

        // tr must be non-null, since its toString runs here, outside the try in
        // reportTraceDebugLog; logcat gets only the message, and the throwable text is only
        // reported.
        reportTraceDebugLog(tag,msg+" Throwable = "+tr.toString());
    }

    /**
     * Like i and w, e only prints and never reports.
     */
    public static void e(String tag, String msg) {
        if (debugEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.e(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.i(tag, msg, tr);
        }
    }

    /**
     * 打印错误日志，非主进程时上报错误日志，主进程不上报
     * @param tag 标签
     * @param msg 错误内容
     */
    public static void re(String tag, String msg) {
        if (debugEnabled) {
            Log.e(tag, msg);
        }


        // This return means re never reaches the main-process branch inside reportErrorLog; only
        // other processes report.
        if(LilithSDK.getInstance().isMainProcess()){
            //主进程不上报
            return;
        }

        //其他进程上报错误日志
        reportErrorLog(tag, msg);
    }

    public static void re(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.e(tag, msg);
        }

        if(LilithSDK.getInstance().isMainProcess()){
            //主进程不上报
            return;
        }

        // tr must be non-null, because toString runs before reportErrorLog's try.
        reportErrorLog(tag, msg + "=Throwable=" + tr.toString());
    }

    public static void re(String tag, String msg, JSONObject json) {
        if (debugEnabled) {
            Log.e(tag, msg);
        }

        if(LilithSDK.getInstance().isMainProcess()){
            //主进程不上报
            return;
        }

        // A null json is concatenated as the text null.
        reportErrorLog(tag, msg + "=json=" + json);
    }

    /**
     * Passes 1 as the level; the main-process call carries no action type, the other one an empty
     * string.
     */
    public static void reportErrorLog(String TAG, String msg) {
        try {
            if(LilithSDK.getInstance().isMainProcess()){
                LilithSDK.getInstance().reportTraceLog(TAG,1,msg);
            }else {
                SdkRuntime.getInstance().getHandler(14).reportTraceLog(TAG, "", 1, msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same routing as reportErrorLog but with level 2; every d overload ends here.
     */
    public static void reportTraceDebugLog(String TAG, String msg) {
        try {
            if(LilithSDK.getInstance().isMainProcess()){
                LilithSDK.getInstance().reportTraceLog(TAG,2,msg);
            }else {
                SdkRuntime.getInstance().getHandler(14).reportTraceLog(TAG, "", 2, msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * actionType reaches only the non-main-process handler; the main-process call drops it.
     */
    public static void reportTraceLog(String TAG, String actionType, String msg) {
        try {
            if(LilithSDK.getInstance().isMainProcess()){
                LilithSDK.getInstance().reportTraceLog(TAG,0,msg);
            }else {
                SdkRuntime.getInstance().getHandler(14).reportTraceLog(TAG, actionType, 0, msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setDebug(boolean debugEnabled) {
        LLog.debugEnabled = debugEnabled;
    }

    /**
     * Reports the protocol id alone, with an empty action type and message.
     */
    public static void tr(String protocolId) {
        tr(protocolId, "", "");
    }

    public static void tr(String protocolId, String actionType, String msg) {
        try {
            // Unlike reportTraceLog, this does nothing in the main process.
            if(LilithSDK.getInstance().isMainProcess()){
                return;
            }
            SdkRuntime.getInstance().getHandler(14).reportTraceLog(protocolId, actionType, 0, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void w(String tag, String msg) {
        if (debugEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.w(tag, msg, tr);
        }
    }
}
