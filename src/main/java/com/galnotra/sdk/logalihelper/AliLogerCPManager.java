/*
 * Builds log records for caller-supplied events and sends each one through
 * AliLogerLocalParmsCenter.upLoadCPExpeditedLogInfo. Every record gets event_name and event_time.
 * custom_content is either a plain string, a map converted by AliLogUtils.mapToJsonString, or up
 * to five list items keyed info1 to info5. The cpReportLog overloads all end in the private
 * writeLog, while cpReportEvents builds its record itself.
 */
package com.galnotra.sdk.logalihelper;

import android.text.TextUtils;

import com.aliyun.sls.android.producer.Log;
import com.galnotra.sdk.logalihelper.loggercenter.AliLogerLocalParmsCenter;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AliLogerCPManager {

    /**
     * Volatile, so the double-checked getInstance publishes only a fully constructed instance to
     * threads that skip the lock.
     */
    private static volatile AliLogerCPManager instance;

    private AliLogerCPManager() {

    }

    public static AliLogerCPManager getInstance() {
        if (instance == null) {
            synchronized (AliLogerCPManager.class) {
                if (instance == null) {
                    instance = new AliLogerCPManager();
                }
            }
        }
        return instance;
    }

    /**
     * 功能描述:日志上报
     */
    public void cpReportLog(String event,
                            String projectName,
                            String logStore,
                            String topic,
                            String customData1//自定义日志(String格式)
    ) {
        // With no map, writeLog writes customData1 verbatim as custom_content, even when it is
        // null or empty.
        writeLog(event, projectName, logStore, topic, customData1, null);
    }


    /**
     * 功能描述:日志上报
     */
    public void cpReportLog(String event,
                            String customData1,//自定义日志(String格式)
                            HashMap<String,String> customData2//自定义日志(json格式)
    ) {
        // Null project, store and topic are handed to buildLog, which decides what they resolve
        // to.
        writeLog(event, null,null,null,customData1,customData2);
    }

    /**
     * 功能描述:日志上报
     */
    public void cpReportLog(String event,
                            HashMap<String,String> customData
    ) {
        // Sends a null string, so writeLog takes the map branch whenever customData is non-null.
        cpReportLog(event, null, customData);
    }


    /**
     * 统一写日志入口
     */
    private void writeLog(String event,//事件标识
                          String projectName,
                          String logStore,
                          String topic,
                          String customData1,//自定义日志(String格式)
                          HashMap<String,String> customData2//自定义日志(json格式)
    ) {
        try {
            Log log = AliLogProducerFactory.getInstance().buildLog(projectName, logStore, topic);
            log.putContent("event_name", event);//事件标识
            log.putContent("event_time", AliLogUtils.getFormattedUtcTime());//事件时间
            //custom_content
            if(customData2 != null && TextUtils.isEmpty(customData1)) {
                String json = AliLogUtils.mapToJsonString(customData2);
                log.putContent("custom_content", json);
            }else{
                log.putContent("custom_content", customData1);
            }

            //上报日志
            AliLogerLocalParmsCenter.getInstance().upLoadCPExpeditedLogInfo(log);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 功能描述:日志上报
     */
    public void cpReportEvents(String event, List<String> listData) {
        cpReportEvents(event, null, null, null, listData);
    }


    /**
     * 功能描述:日志上报
     */
    public void cpReportEvents(
            String event,//事件标识
            String projectName,
            String logStore,
            String topic,//topic
            List<String> listData//自定义日志(list格式)
    ) {
        try {
            Log log = AliLogProducerFactory.getInstance().buildLog(projectName, logStore, topic);
            HashMap<String, String> map = new HashMap();
            log.putContent("event_name", event);//事件标识
            log.putContent("event_time", AliLogUtils.getFormattedUtcTime());//事件时间
            // A null or empty list adds no custom_content key at all, whereas writeLog always
            // writes one.
            if (listData != null && !listData.isEmpty()) {
                int total = listData.size();
                // 最多取前 5 条，键为 info1..info5
                for (int i = 0; i < 5 && total > i; i++) {
                    // Locale.US keeps the key's digits ASCII whatever the device locale is.
                    map.put(String.format(Locale.US, "info%d", i + 1), listData.get(i));
                }
                //custom_content
                String json = AliLogUtils.mapToJsonString(map);
                log.putContent("custom_content", json);
            }
            //上报日志
            AliLogerLocalParmsCenter.getInstance().upLoadCPExpeditedLogInfo(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
