/*
 * Builds the shared producer settings for the SLS log clients through a lazily created singleton.
 * On the first commonConfig call it fills a tag map from AliLogProducerFactory device info.
 * configure then applies those tags, fixed batching limits and a per-cache persistence file to the
 * config it is given. The session id and debug flag are only stored and returned here.
 */
package com.galnotra.sdk.logalihelper.helper;

import android.content.Context;

import com.aliyun.sls.android.producer.LogProducerConfig;
import com.galnotra.sdk.logalihelper.AliLogProducerFactory;
import com.galnotra.sdk.logalihelper.AliLogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 设置日志推送基本配置信息
 */
public class LogConfigSettingHelper {
    private static LogConfigSettingHelper instance = null;
    private static final int FLAG_ON = 1;
    private static final int FLAG_OFF = 0;
    private String logSessionId = "";

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** debug 模式 **/
    private boolean debug = false;

    public void setLogSessionId(String sessionId) {
        this.logSessionId = sessionId;
    }

    public String getLogSessionId() {
        return logSessionId;
    }

    /**
     * Null until the first commonConfig call. After that the same map is reused for every config,
     * so device info from the first context is kept for the life of the singleton.
     */
    private Map<String, String> tags = null;

    private String extraText;

    private LogConfigSettingHelper() {
    }

    /**
     * Changes the given config in place and returns that same object, so callers may reassign the
     * result or ignore it.
     */
    private LogProducerConfig configure(Context context, LogProducerConfig config, String topic, String cacheDir) {

        config.setTopic(topic);
        //公共属性
        if(tags != null) {
            try {
                for (Map.Entry<String, String> entry : tags.entrySet()) {
                    // A null key or value makes toString throw, and the catch below then skips
                    // that tag and every tag after it in iteration order.
                    config.addTag(entry.getKey().toString(), entry.getValue().toString());
                }
            } catch (Exception e) {
                // 标签异常时忽略剩余标签
            }
        }
        // Batches are capped at 1 MiB or 1024 logs, the buffer at 64 MiB, and three threads send.
        config.setPacketLogBytes(1024 * 1024);
        config.setPacketLogCount(1024);
        config.setPacketTimeout(3000);
        config.setMaxBufferLimit(64 * 1024 * 1024);
        config.setSendThreadCount(3);
        config.setPersistent(1);//默认1
        // Each cache name gets its own file in the app files dir; for example, cp_cache becomes
        // <filesDir>/cp_cache.dat. The four names used by AliLogerLocalParmsCenter therefore map
        // to four separate files.
        config.setPersistentFilePath(context.getFilesDir()+ File.separator + cacheDir + ".dat");//文件绝对路径
        config.setPersistentForceFlush(0);//是否强制写入文件，默认0

        // Integer resources can override the defaults of 10 files, 1 MB per file and 65536 logs.
        int maxFileCont = AliLogUtils.getIntegerResource(context, "lilith_sdk_sls_persistent_max_file_count", 10);
        int maxFileSize = AliLogUtils.getIntegerResource(context,"lilith_sdk_sls_persistent_max_file_size",1);
        int maxLogCount = AliLogUtils.getIntegerResource(context, "lilith_sdk_sls_persistent_max_log_count", 65536);

        System.out.println(" === maxFileCont === " + maxFileCont +" === " +
                "maxFileSize === " + maxFileSize +" === maxLogCount === " + maxLogCount + " === " + maxFileSize * maxFileCont +"M");

        config.setPersistentMaxFileCount(maxFileCont);//目录最大容纳文件数量，默认10
        // The resource is in megabytes, so 1 becomes 1048576 bytes. Because this is int
        // arithmetic, the conversion holds only for values below 2048.
        config.setPersistentMaxFileSize(maxFileSize * 1024 * 1024);//最大的日志文件容量（字节），默认1M
        config.setPersistentMaxLogCount(maxLogCount);//需要缓存的最大日志数，默认65536
        config.setDropDelayLog(0);//删除延迟日志，默认0
        config.setDropUnauthorizedLog(0);//删除非法日志，默认0
        return config;
    }

    /**
     * Creates the single instance on first use; the tag map and session id live on it.
     */
    public static LogConfigSettingHelper getInstance() {
        if (instance == null) {
            synchronized(LogConfigSettingHelper.class) {
                if (instance == null) {
                    instance = new LogConfigSettingHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Every config leaves with topic "common". Tags are gathered only when the map is still null,
     * so a later call with another context reuses the first call's tags.
     */
    public LogProducerConfig commonConfig(Context context, LogProducerConfig config , String cacheDir) {

        if(tags == null) {
            //增加前端特殊属性
            tags = new HashMap<String, String>();
            tags.putAll(AliLogProducerFactory.getInstance().collectDeviceInfo(context));
        }
        //新建缓存文件
       return configure(context, config,"common", cacheDir);
    }

}
