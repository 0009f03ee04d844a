// Stand-in for the Aliyun Log Service Android producer (com.aliyun.sls.android.producer): no log service; a client appends each log as one JSON line to its persistent file (when set) and reports to its callback what the service would answer (11 without endpoint/project/logstore, 6 without a key).
package com.aliyun.sls.android.producer;

import org.json.JSONObject;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class LogProducerClient {
    private final LogProducerConfig config;
    private final LogProducerCallback callback;

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    public LogProducerResult addLog(Log log) {
        if (log == null) {
            return LogProducerResult.LOG_PRODUCER_INVALID;
        }
        JSONObject line = new JSONObject();
        try {
            line.put("__time__", log.getLogTime());
            line.put("__topic__", config.topic == null ? "" : config.topic);
            line.put("__project__", config.project);
            line.put("__logstore__", config.logstore);
            for (Map.Entry<String, String> tag : config.tags.entrySet()) {
                line.put("__tag__:" + tag.getKey(), tag.getValue());
            }
            for (Map.Entry<String, String> entry : log.getContent().entrySet()) {
                line.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            return LogProducerResult.LOG_PRODUCER_INVALID;
        }
        byte[] bytes = line.toString().getBytes(StandardCharsets.UTF_8);
        // As the service answers: no endpoint, project or logstore is invalid (11), no key is
        // unauthorized (6).
        LogProducerResult result = LogProducerResult.LOG_PRODUCER_OK;
        if (isEmpty(config.endpoint) || isEmpty(config.project) || isEmpty(config.logstore)) {
            result = LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID;
        } else if (isEmpty(config.accessKeyId) || isEmpty(config.accessKeySecret)) {
            result = LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED;
        }
        if (config.persistent == 1 && config.persistentFilePath != null) {
            synchronized (LogProducerClient.class) {
                try (Writer writer = new FileWriter(config.persistentFilePath, true)) {
                    writer.write(line.toString());
                    writer.write('\n');
                } catch (IOException e) {
                    result = LogProducerResult.LOG_PRODUCER_PERSISTENT_ERROR;
                }
            }
        }
        if (callback != null) {
            // Runs on the caller's thread before addLog returns, unlike the real producer, which
            // reports from its sender thread after a send. compressedBytes repeats logBytes, as
            // nothing is compressed here.
            callback.onCall(result.code(), UUID.randomUUID().toString(),
                    result.isLogProducerResultOk() ? "" : result.name(), bytes.length, bytes.length);
        }
        return result;
    }

    public void destroyLogProducer() {
        // Nothing to stop: the stand-in holds no sender thread and opens its file per log.
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
