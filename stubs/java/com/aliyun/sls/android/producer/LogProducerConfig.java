// Stand-in for the Aliyun Log Service Android producer (com.aliyun.sls.android.producer): no log service; a client appends each log as one JSON line to its persistent file (when set) and reports the result to its callback.
package com.aliyun.sls.android.producer;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogProducerConfig {
    String endpoint;
    String project;
    String logstore;
    String accessKeyId;
    String accessKeySecret;
    String securityToken;
    String topic;
    final Map<String, String> tags = new LinkedHashMap<String, String>();
    int persistent;
    String persistentFilePath;
    int persistentMaxLogCount = 65536;

    public LogProducerConfig(Context context, String endpoint, String project, String logstore, String accessKeyId,
                             String accessKeySecret) throws LogProducerException {
        this(context, endpoint, project, logstore, accessKeyId, accessKeySecret, null);
    }

    public LogProducerConfig(Context context, String endpoint, String project, String logstore, String accessKeyId,
                             String accessKeySecret, String securityToken) throws LogProducerException {
        if (context == null) {
            throw new LogProducerException("context is null");
        }
        this.endpoint = endpoint;
        this.project = project;
        this.logstore = logstore;
        resetSecurityToken(accessKeyId, accessKeySecret, securityToken);
    }

    public void resetSecurityToken(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setLogstore(String logstore) {
        this.logstore = logstore;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    /**
     * This and the other empty setters are ignored here, while the real config applies each value
     * to its producer.
     */
    public void setPacketLogBytes(int num) {
    }

    public void setPacketLogCount(int num) {
    }

    public void setPacketTimeout(int num) {
    }

    public void setMaxBufferLimit(int num) {
    }

    public void setSendThreadCount(int num) {
    }

    public void setPersistent(int num) {
        persistent = num;
    }

    public void setPersistentFilePath(String path) {
        persistentFilePath = path;
    }

    public void setPersistentForceFlush(int num) {
    }

    public void setPersistentMaxFileCount(int num) {
    }

    public void setPersistentMaxFileSize(int num) {
    }

    public void setPersistentMaxLogCount(int num) {
        persistentMaxLogCount = num;
    }

    public void setDropDelayLog(int num) {
    }

    public void setDropUnauthorizedLog(int num) {
    }
}
