/*
 * Owns a dedicated LogProducerClient for diagnostic logs, built from the diagnose config held by
 * AliLogerLocalParmsCenter. AliLogerDiagnoseManagerInit must run before uploadInteriorLog, which
 * adds records directly to that client. The send callback clears failureCount on success. For
 * result codes 6 or 11, it asks SlsInitializer to fetch the config again and reports failure to
 * the caller's callback.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerResult;
import com.galnotra.sdk.logalihelper.base.AliLogerInteriorCallBack;
import com.galnotra.sdk.logalihelper.loggercenter.AliLogerLocalParmsCenter;

public class AliLogerDiagnoseManager {
    private static volatile AliLogerDiagnoseManager instance;

    /**
     * Read again on every init call, so a refreshed config takes effect only when init runs next.
     */
    LogProducerConfig diagnoseConfig;

    private LogProducerClient producerClient;


    private AliLogerDiagnoseManager() {

    }

    public static AliLogerDiagnoseManager getInstance() {
        if (instance == null) {
            synchronized (AliLogerDiagnoseManager.class) {
                if (instance == null) {
                    instance = new AliLogerDiagnoseManager();
                }
            }
        }
        return instance;
    }


    public void AliLogerDiagnoseManagerInit(Context mContext, AliLogerInteriorCallBack callback) {
        try {
            diagnoseConfig = AliLogerLocalParmsCenter.getInstance().getDiagnoseConfigGlobal();
            if (diagnoseConfig != null) {
                // The new client is assigned before the old one is destroyed, so producerClient
                // never points at a destroyed client.
                LogProducerClient oldClient = producerClient;
                producerClient = new LogProducerClient(diagnoseConfig, new LogProducerCallback() {
                    @Override
                    public void onCall(int code, String message, String errorMessage, int rawBytesSize, int compressedBytesSize) {
                        System.out.printf("===== 6 oncall %s %s %s logBytes:%s compressedBytes:%s %n",
                                LogProducerResult.fromInt(code), message, errorMessage, rawBytesSize, compressedBytesSize);
                        // Any OK result sets failureCount back to zero, which allows refetches
                        // again after a later failure.
                        if (LogProducerResult.fromInt(code).isLogProducerResultOk()) {
                            failureCount = 0;
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }else{
                            // Other failure codes are ignored, with no refetch and no callback.
                            if(code ==  6 || code == 11){
                                // Example: starting from 0, the first two such failures raise the
                                // count to 1, then 2, and each triggers a refetch. A third failure
                                // sees 2 > 1 and returns without refetching or calling back.
                                if (failureCount > 1){
                                    return;
                                }
                                failureCount = failureCount+1;
                                // Uses the context captured when init ran, not one supplied at
                                // send time.
                                SlsInitializer.getInstance().fetchConfigAsync(mContext);
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        }
                    }
                });
                if (oldClient != null) {
                    oldClient.destroyLogProducer();
                }
            } else {
                // With no diagnose config, this branch counts and refetches without the limit
                // check used in the callback, so every such init call refetches.
                failureCount = failureCount+1;
                SlsInitializer.getInstance().fetchConfigAsync(mContext);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        } catch (Throwable throwable) {
            throw throwable;
        }

    }


    //=====远程诊断功能=======
    private int attemptCount = 0;
    /**
     * Counts config refetches across init calls. A successful send sets it back to zero.
     */
    private int failureCount = 0;


    /**
     * If init has not built a client, producerClient is null. The resulting exception is caught
     * and printed, and the record is dropped.
     */
    public void uploadInteriorLog(String fireEventKey, String ruleId, String infoJson) {
        try {
            // Empty project, store and topic go to buildLog, and the record is sent through this
            // class's own client rather than AliLogerLocalParmsCenter.
            Log log = AliLogProducerFactory.getInstance().buildLog("", "", "");
            //custom_content
            log.putContent("custom_content", TextUtils.isEmpty(infoJson) ? "" : infoJson);
            log.putContent("rule_id", TextUtils.isEmpty(ruleId) ? "" : ruleId);//规则标识
            log.putContent("event_name", fireEventKey);//事件标识
            log.putContent("event_time", AliLogUtils.getFormattedUtcTime());//事件时间

            // 交给 client 发送
            producerClient.addLog(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
