/*
 * Builds and uploads the SDK's own log records: a one-time install event, an extra-id event gated
 * by a change check, and leveled debug, error and statistic events. Each record is a Log from
 * AliLogProducerFactory.buildLog, filled with event_name, a UTC event_time and custom fields, then
 * handed to AliLogerLocalParmsCenter. The public leveled methods all funnel into the private
 * writeLog, which decides how custom_content is encoded and which upload path is taken. Exceptions
 * thrown while a method runs are caught and printed rather than passed to the caller.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.aliyun.sls.android.producer.Log;
import com.galnotra.sdk.logalihelper.loggercenter.AliLogerLocalParmsCenter;

import java.util.HashMap;
import java.util.Map;

//sdk内部使用的日志
public class AliLogTrackInteriorManager {


    /**
     * Creates the single instance lazily. The volatile field declared below ensures the unlocked
     * first check sees only a fully built object.
     */
    public static AliLogTrackInteriorManager getInstance() {
        if (instance == null) {
            synchronized (AliLogTrackInteriorManager.class) {
                if (instance == null) {
                    instance = new AliLogTrackInteriorManager();
                }
            }
        }
        return instance;
    }

    /**
     * 上报 extraId 的日志。
     *
     * @param extraId 获取到的新 extraId
     */
    public void reportExtraId(Context context, String extraId) {
        // A null context returns before anything runs, so the session key is not stored either.
        if (context == null) {
            return;
        }
        try {
            // 1. 存储当前的 extraId
            AppConfigHolder.getInstance().setSessionKey(extraId);
            // 2. 判断是否允许上报
            if (!AliLogUtils.checkAndroidIdChanged(context)) {
                // Reached when checkAndroidIdChanged returns false. The session key stored above
                // is kept even though no log is sent.
                System.out.println("=== hasReportExtraId is false === ");
                return;
            }
            // 3. 构建日志
            String presetProject = "";
            String logStore = "";
            String topic = "";
            Log log = AliLogProducerFactory.getInstance().buildLog(presetProject, logStore, topic);
            log.putContent("event_name", "extra_id_log");
            log.putContent("event_time", AliLogUtils.getFormattedUtcTime());
            HashMap<String, String> custom = new HashMap<>();
            // A null or empty extraId is written as "", so the adid key is present in every
            // record.
            custom.put("adid", TextUtils.isEmpty(extraId) ? "" : extraId);
            //获取sdkVersion
            Map<String, String> commParams = null;
            // sdk_version is copied only when the common args map exists and contains that key;
            // otherwise the record goes out without it.
            commParams = AliLogProducerFactory.getInstance().getLlhReportArgs();
            if (commParams != null && commParams.containsKey("sdk_version")) {
                //sdkVersion
                custom.put("sdk_version", commParams.get("sdk_version"));
            }
            // The custom fields are merged straight into the Log's content map, where they sit
            // alongside event_name and event_time.
            log.getContent().putAll(custom);
            AliLogerLocalParmsCenter.getInstance().upLoadSDKInteriorLogInfo(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Volatile, so a thread reading instance outside the lock sees it only after the constructor
     * has finished.
     */
    private static volatile AliLogTrackInteriorManager instance;

    private AliLogTrackInteriorManager() {
    }

    /**
     * 上报安装日志,延迟0.5s
     * 仅在首次安装时上报，上报后做标记。
     *
     * @param context 上下文
     */
    public void reportInstall(Context context) {
        try {
            // 1. 判断是否首次安装
            if (AliLogUtils.checkInstallStatus(context)) {
                // new Handler() binds to the calling thread's Looper, so this method must be
                // called from a thread that has one. Otherwise the constructor throws, the outer
                // catch swallows the exception, and no install report is made.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 获取公共信息_map
                        Map<String, String> commParams = null;
                        // 2. 构建日志
                        String presetProject = "";
                        String logStore = "";
                        String topic = "";
                        Log log = AliLogProducerFactory.getInstance().buildLog(presetProject, logStore, topic);
                        HashMap<String, String> custom = new HashMap<>();
                        log.putContent("event_name", "lilith_install");//事件标识
                        log.putContent("event_time", AliLogUtils.getFormattedUtcTime());// 事件时间

                        try {
                            // Install args are merged only if this call succeeds and returns a
                            // map. If it fails, the log still goes out carrying just event_name
                            // and event_time.
                            commParams = AliLogProducerFactory.getInstance().getInstallArgs();
                            if (commParams != null) {
                                custom.putAll(commParams);
                                log.getContent().putAll(custom);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The upload comes before saveInstallRecord. If the process ends within
                        // the 500 ms delay, nothing is recorded, and checkInstallStatus sees the
                        // same saved state on the next call.
                        AliLogerLocalParmsCenter.getInstance().upLoadSDKInteriorLogInfo(log);
                        // 3. 标记已上报，下次不再调用
                        AliLogUtils.saveInstallRecord(context);
                    }
                }, 500L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报调试日志。
     */
    public void uploadDebuglog(String event, String eModule, String playerId) {
        // Level 2 is used here, error logs use 1 and the other public methods use 0; each is
        // written to log_level as decimal text.
        writeLog(event, eModule, "", "", "", playerId, null, 2, true);
    }

    /**
     * 上报错误日志。
     */
    public void uploadErrorlog(String event, String eModule, String playerId) {
        writeLog(event, eModule, "", "", "", playerId, null, 1, true);
    }

    /**
     * 上报 logger init 之前的统计日志。
     */
    public void uploadLoginBeforeInteriorLog(String event, String module) {
        // Passes a null playerId and a null map, so writeLog writes custom_content as an empty
        // string.
        writeLog(event, module, "", "", "", null, null, 0, true);
    }

    /**
     * 上报 logger init 之前的统计日志。
     */
    public void uploadLoginBeforeInteriorLog(String event, String module, String playerId) {
        writeLog(event, module, "", "", "", playerId, null, 0, true);
    }

    /**
     * 上报 logger init 之前的统计日志。
     */
    public void uploadLoginBeforeInteriorLog(String event, String module, HashMap<String, String> customData) {
        // Passing "" as playerId lets a non-null customData take the JSON branch in writeLog; a
        // null customData falls through to an empty custom_content.
        writeLog(event, module, "", "", "", "", customData, 0, true);
    }

    /**
     * 上报 logger init 之after的简短字符串日志。
     */
    public void uploadLoginAfterInteriorLog(String event, String module, String projectName, String logStore, String topic, String playerId) {
        // Example: playerId "p1" with no map makes custom_content the mapToJsonString form of a
        // one-entry map, logInfo to p1. An empty playerId gives "" instead.
        writeLog(event, module, projectName, logStore, topic, playerId, null, 0, true);
    }

    /**
     * 上报 logger init 之after的长字符串map日志。
     */
    public void uploadLoginAfterInteriorLog(String event, String module, String projectName, String logStore, String topic, HashMap<String, String> customData) {
        writeLog(event, module, projectName, logStore, topic, "", customData, 0, true);
    }

    /**
     * 统一写日志入口
     */
    private void writeLog(String event,//事件标识
                          String eModule,//事件模块标识
                          String projectName,
                          String logStore,
                          String topic,
                          String playerId,//单个字符串日志
                          HashMap<String, String> customData,//自定义日志
                          int logeLlevel,//日志等级
                          boolean idDebugLevelAddBaseInfo
    ) {
        try {
            // projectName, logStore and topic pass straight to buildLog; every method that does
            // not take them sends empty strings for all three.
            Log log = AliLogProducerFactory.getInstance().buildLog(projectName, logStore, topic);
            //custom_content
            if (customData != null && TextUtils.isEmpty(playerId)) {
                // 转成 JSON 后放入
                String json = AliLogUtils.mapToJsonString(customData);
                log.putContent("custom_content", json);
            } else if (customData == null && !TextUtils.isEmpty(playerId)) {
                HashMap<String, String> custom = new HashMap<>();
                custom.put("logInfo", playerId);
                // 转成 JSON 后放入
                String json = AliLogUtils.mapToJsonString(custom);
                log.putContent("custom_content", json);
            } else {
                log.putContent("custom_content", "");
            }

            // Appending "" turns the int into its decimal text; for example, 1 becomes "1".
            log.putContent("log_level", logeLlevel + "");//日志等级
            log.putContent("event_name", event);//事件标识
            log.putContent("event_time", AliLogUtils.getFormattedUtcTime());//事件时间
            log.putContent("event_module_tag", eModule);//事件模块标识
            //上报日志
            if (idDebugLevelAddBaseInfo) {
                AliLogerLocalParmsCenter.getInstance().upLoadSDKInteriorErrorLogInfo(log);
            } else {
                AliLogerLocalParmsCenter.getInstance().upLoadSDKInteriorLogInfo(log);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
