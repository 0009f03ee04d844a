/*
 * Keeps the SLS producer configs and the clients that send the SDK's own logs, and rebuilds or
 * updates them from an SLSCallbackInfo. initInteriorDycClient builds four configs from one info
 * object, passes each through LogConfigSettingHelper.commonConfig, and replaces three static
 * clients that all share one callback. refreshConfigToken and resetConfig later change endpoint,
 * names and credentials on those same config objects in place, so they take effect only after an
 * init. The callback asks SlsInitializer to fetch config again on results 6 and 11, and the three
 * upLoad methods hand logs to whichever client is current.
 */
package com.galnotra.sdk.logalihelper.loggercenter;

import android.content.Context;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;
import com.aliyun.sls.android.producer.LogProducerResult;
import com.galnotra.sdk.logalihelper.SlsInitializer;
import com.galnotra.sdk.logalihelper.base.SLSCallbackInfo;
import com.galnotra.sdk.logalihelper.helper.LogConfigSettingHelper;
import com.galnotra.sdk.logalihelper.logInterface.LogAliProcessListener;

/**
 * 本地log参数管理中心
 */

public class AliLogerLocalParmsCenter {

    /**
     * All four configs share one endpoint and one set of credentials. Only the first three get a
     * client; the diagnose config is reachable only through the public field and its getter.
     */
    private LogProducerConfig commonConfigGlobal = null;
    private LogProducerConfig errorLogConfig = null;
    private LogProducerConfig cpLogConfig = null;
    public LogProducerConfig diagnoseConfigGlobal = null;

    public LogProducerConfig getDiagnoseConfigGlobal() {
        return diagnoseConfigGlobal;
    }


    /**
     * These three clients are static and are replaced with new objects on each init, not changed
     * in place.
     */
    private static LogProducerClient logCPLogClient;
    public static LogProducerClient logClientExpedited;
    public static LogProducerClient logInteriorErrorLogClient;
    private static volatile AliLogerLocalParmsCenter sInstance = null;
    private Context mContext = null;
    private SLSCallbackInfo mSlsCallbackInfo  =null;
    /**
     * Count the re-fetches made after results 11 and 6. Only the callback changes them; a
     * successful send sets them back to zero.
     */
    private int refreshCount = 0;
    private int refreshCountUnauth = 0;
    private LogAliProcessListener mLogProcessListener;

    private AliLogerLocalParmsCenter() {

    }

    public static AliLogerLocalParmsCenter getInstance() {
        if (sInstance == null) {
            synchronized(AliLogerLocalParmsCenter.class) {
                if (sInstance == null) {
                    sInstance = new AliLogerLocalParmsCenter();
                }
            }
        }
        return sInstance;
    }

    /**
     * Static, so the instance setters below change a single value shared by the whole process.
     */
    private static String appUid = "";
    private static String appToken = "";

    public String getAppToken() {
        return appToken;
    }

    public String getAppUid() {
        return appUid;
    }

    public LogAliProcessListener getmLogProcessListener() {
        return mLogProcessListener;
    }



    /**
     * 初始化client
     * @param context
     * @param userId
     * @param slsCallbackInfo
     * @throws LogProducerException
     */
    public void initInteriorDycClient(Context context, String userId, SLSCallbackInfo slsCallbackInfo) throws LogProducerException {
        // The context is kept for the send callback, which passes it to fetchConfigAsync.
        mContext = context;
        if(slsCallbackInfo == null) {
            System.out.printf(">>> initInteriorDycClient fail slsCallbackInfo is null >>>");
            // A missing info object becomes an empty one. The clients below are then built with
            // empty endpoint, project, logstore and credentials instead of failing on null.
            slsCallbackInfo = new SLSCallbackInfo();
        }
        mSlsCallbackInfo = slsCallbackInfo;
        String accessKeyId = slsCallbackInfo.getAccessKeyId();
        String accessKeySecret = slsCallbackInfo.getAccessKeySecret();
        String securityToken = slsCallbackInfo.getSecurityToken();
        // Every config here uses the expedite endpoint; the info's plain endpoint is not read.
        String endpoint = slsCallbackInfo.getExpedite_endpoint();
        String projectName = slsCallbackInfo.getProject();
        String logstore = slsCallbackInfo.getLogstore();
        String diaLogStorePName = slsCallbackInfo.getDgc_project_name();
        String diaLogStoreSName = slsCallbackInfo.getDgc_log_store_name();
        String interiorErrorStoreSName = slsCallbackInfo.getSdk_error_logstore();
        //用户相关日志CP接入器
        cpLogConfig = new LogProducerConfig(context, endpoint, projectName, "client-" + userId, accessKeyId,
                accessKeySecret, securityToken);
        // The config above writes to the logstore "client-" plus the user id. commonConfig adds
        // the shared tags and the cp_cache.dat persistence file.
        cpLogConfig = LogConfigSettingHelper.getInstance().commonConfig(context, cpLogConfig, "cp_cache");
        LogProducerClient oldCPLogClient = logCPLogClient;
        // The new client is stored before the old one is destroyed, so the field is not left null
        // during the swap.
        logCPLogClient = new LogProducerClient(cpLogConfig, callbackListener);
        if (oldCPLogClient != null) {
            oldCPLogClient.destroyLogProducer();
        }

        //表层错误接入器
        errorLogConfig = new LogProducerConfig(context, endpoint, projectName, interiorErrorStoreSName, accessKeyId,
                accessKeySecret, securityToken);
        errorLogConfig = LogConfigSettingHelper.getInstance().commonConfig(context, errorLogConfig,"e_cache");
        LogProducerClient oldErrorLogClient = logInteriorErrorLogClient;
        logInteriorErrorLogClient = new LogProducerClient(errorLogConfig, callbackListener);
        if (oldErrorLogClient != null) {
            oldErrorLogClient.destroyLogProducer();
        }

        //内部埋点接入器
        commonConfigGlobal = new LogProducerConfig(context, endpoint, projectName, logstore, accessKeyId,
                accessKeySecret, securityToken);
        commonConfigGlobal = LogConfigSettingHelper.getInstance().commonConfig(context, commonConfigGlobal, "ex_cache");
        LogProducerClient oldExpeditedClient = logClientExpedited;
        logClientExpedited = new LogProducerClient(commonConfigGlobal, callbackListener);
        if (oldExpeditedClient != null) {
            oldExpeditedClient.destroyLogProducer();
        }

        //诊断
        diagnoseConfigGlobal = new LogProducerConfig(context, endpoint, diaLogStorePName, diaLogStoreSName, accessKeyId,
                accessKeySecret);
        // This config is built without a security token and with the dgc project and logstore. No
        // client is created for it, and it first gets a token only through refreshConfigToken.
        diagnoseConfigGlobal = LogConfigSettingHelper.getInstance().commonConfig(context, diagnoseConfigGlobal,  "diagnose_cache");

    }

    public void setLogProcessListener(LogAliProcessListener logProcessListener) {
        this.mLogProcessListener = logProcessListener;
    }

    public void setAppToken(String appToken) {
        AliLogerLocalParmsCenter.appToken = appToken;
    }

    public void setAppUid(String appUid) {
        AliLogerLocalParmsCenter.appUid = appUid;
    }
    LogProducerCallback callbackListener = new LogProducerCallback() {
        @Override
        public void onCall(int resultCode, String reqId, String errorMessage, int rawSize, int compressedSize) {

            // Results 6 and 11 start an async config fetch. Each code is allowed two fetches, at
            // counts 0 and 1, between successful sends (result 0 sets both counts back to zero);
            // after that it only prints, and the status line below is skipped.
            if(resultCode == 0) {
                // Any successful send restores both retry budgets.
                refreshCount = 0;
                refreshCountUnauth = 0;
            }
            if(resultCode == 6) {

                // On the first two results 6 in a row the count is 0 and then 1, so a fetch runs
                // and the count becomes 1 and then 2. The third such result sees 2 and stops.
                if(refreshCountUnauth > 1 ) {
                    //说明重新拉取services协议不对
                    System.out.println("=== LOG_PRODUCER_SEND_UNAUTHORIZED is count === " + refreshCountUnauth);
                    return;
                }
                // mContext is the context from the last initInteriorDycClient call.
                SlsInitializer.getInstance().fetchConfigAsync(mContext);
                refreshCountUnauth ++;

            } else if(resultCode == 11 ) {
                if(refreshCount > 1 ) {
                    //说明重新拉取services协议不对
                    System.out.println("=== LOG_PRODUCER_PARAMETERS_INVALID is count  === " + refreshCount);
                    return;
                }

                SlsInitializer.getInstance().fetchConfigAsync(mContext);
                refreshCount ++;
            }

            // Reached for every result other than 6 or 11, and for those two only when a fetch was
            // started.
            System.out.printf("===== 6 oncall %s %s %s logBytes:%s compressedBytes:%s %n", LogProducerResult.fromInt(resultCode), reqId, errorMessage, rawSize, compressedSize);
        }
    };

    /**
     * 刷新token
     * @param slsCallbackInfo
     */
    public void refreshConfigToken(SLSCallbackInfo slsCallbackInfo) {
        // resetConfig runs first, so endpoints and names change before credentials. A null info
        // changes nothing and only prints.
        if(slsCallbackInfo != null) {
            resetConfig(slsCallbackInfo); //endpoint project logstore
            if(cpLogConfig != null) {
                cpLogConfig.resetSecurityToken(slsCallbackInfo.getAccessKeyId(), slsCallbackInfo.getAccessKeySecret(), slsCallbackInfo.getSecurityToken());
            }
            if(commonConfigGlobal != null) {
                commonConfigGlobal.resetSecurityToken(slsCallbackInfo.getAccessKeyId(), slsCallbackInfo.getAccessKeySecret(), slsCallbackInfo.getSecurityToken());
            }
            if(errorLogConfig != null) {
                errorLogConfig.resetSecurityToken(slsCallbackInfo.getAccessKeyId(), slsCallbackInfo.getAccessKeySecret(), slsCallbackInfo.getSecurityToken());
            }
            if(diagnoseConfigGlobal != null) {
                // The same key, secret and token go to all four configs, so the diagnose config,
                // built without a token, gains one here.
                diagnoseConfigGlobal.resetSecurityToken(slsCallbackInfo.getAccessKeyId(), slsCallbackInfo.getAccessKeySecret(), slsCallbackInfo.getSecurityToken());
            }
        } else {
            System.out.println("=== refresh ConfigToken slsCallbackInfo is null ===");
        }
    }

    /**
     * 刷新指定内容
     * @param slsCallbackInfo
     */
    public void resetConfig(SLSCallbackInfo slsCallbackInfo) {
        // Only configs already built by initInteriorDycClient are touched. Before that call every
        // check below fails and nothing changes.
        if(slsCallbackInfo != null) {
            String endpoint = slsCallbackInfo.getExpedite_endpoint();
            String projectName = slsCallbackInfo.getProject();
            String logstore = slsCallbackInfo.getLogstore();
            String diaLogStorePName = slsCallbackInfo.getDgc_project_name();
            String diaLogStoreSName = slsCallbackInfo.getDgc_log_store_name();
            String interiorErrorStoreSName = slsCallbackInfo.getSdk_error_logstore();
            if(cpLogConfig != null) {
                //分别设置endpoint、projectName
                cpLogConfig.setEndpoint(endpoint);
                cpLogConfig.setProject(projectName);
            }
            if(commonConfigGlobal != null) {
                //分别设置endpoint、projectName、logstore
                commonConfigGlobal.setEndpoint(endpoint);
                commonConfigGlobal.setProject(projectName);
                commonConfigGlobal.setLogstore(logstore);
            }
            if(errorLogConfig != null) {
                //设置好logstore
                errorLogConfig.setEndpoint(endpoint);
                errorLogConfig.setProject(projectName);
                errorLogConfig.setLogstore(interiorErrorStoreSName);
            }
            if( diagnoseConfigGlobal != null) {
                //设置好logstore
                diagnoseConfigGlobal.setEndpoint(endpoint);
                // The diagnose config takes the dgc project, not the main one.
                diagnoseConfigGlobal.setProject(diaLogStorePName);
                diagnoseConfigGlobal.setLogstore(diaLogStoreSName);
            }
        } else {
            System.out.println("=== refresh resetConfig slsCallbackInfo is null ===");
        }

    }

    public void upLoadSDKInteriorErrorLogInfo(Log log) {
        // Reads the static field once, so the null check and addLog use the same client even if an
        // init swaps it in between. Logs are dropped while no client exists.
        LogProducerClient errorLogClient = logInteriorErrorLogClient;
        if (errorLogClient != null) {
            errorLogClient.addLog(log);
        }
    }

    public void upLoadSDKInteriorLogInfo(Log log) {
        // Logs here go to the info's main logstore.
        LogProducerClient globalCommonLogClient = logClientExpedited;
        if (globalCommonLogClient != null) {
            globalCommonLogClient.addLog(log);
        }
    }

    public void upLoadCPExpeditedLogInfo(Log log) {
        // Logs here go to the per-user "client-" logstore.
        LogProducerClient cpLog = logCPLogClient;
        if (cpLog != null) {
            cpLog.addLog(log);
        }
    }

}
