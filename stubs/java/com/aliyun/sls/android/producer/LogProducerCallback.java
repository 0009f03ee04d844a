// Stand-in for the Aliyun Log Service Android producer (com.aliyun.sls.android.producer): no log service; a client appends each log as one JSON line to its persistent file (when set) and reports the result to its callback.
package com.aliyun.sls.android.producer;

public interface LogProducerCallback {
    void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes);
}
