// Stand-in for the Aliyun Log Service Android producer (com.aliyun.sls.android.producer): no log service; a client appends each log as one JSON line to its persistent file (when set) and reports the result to its callback.
package com.aliyun.sls.android.producer;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    private final Map<String, String> content = new LinkedHashMap<String, String>();
    private final long logTime = System.currentTimeMillis() / 1000;

    public void putContent(String key, String value) {
        if (key != null) {
            content.put(key, value == null ? "" : value);
        }
    }

    public Map<String, String> getContent() {
        return content;
    }

    public long getLogTime() {
        return logTime;
    }
}
