// Stand-in for the Aliyun Log Service Android producer (com.aliyun.sls.android.producer): no log service; a client appends each log as one JSON line to its persistent file (when set) and reports the result to its callback.
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
