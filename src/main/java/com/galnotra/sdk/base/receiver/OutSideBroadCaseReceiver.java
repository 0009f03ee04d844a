/*
 * Handles broadcasts sent on the SDK's outside action name, reads the integer "type" extra and
 * starts the matching flow on the Activity held by LilithSDK. Any other action, or a null action
 * name, is ignored. While the SDK's captcha state is set, verification requests are refused with a
 * failure broadcast on the same action, so the sender gets an answer either way.
 */
package com.galnotra.sdk.base.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.VerifyManager;
import com.galnotra.sdk.common.util.LLog;

import java.lang.ref.WeakReference;

public class OutSideBroadCaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent data) {

        String dir = BroadcastActions.StorageNames.getOutsideDirName(context);

        // Both this check and sendFailureBroadcast use getOutsideDirName as the action name, so
        // replies travel on the channel the request arrived on.
        if(dir == null || !dir.equals(data.getAction())){
            return;
        }

        int api = data.getIntExtra("type", -1);
        LLog.i("OutSideBroadCaseReceiver", "onReceive" + api);
        WeakReference<Activity> mActivity = LilithSDK.getInstance().getActivityReference();
        switch (api){
            // bind account
            case 1000:
                if(mActivity != null){
                    LilithSDK.getInstance().startBindAccount(mActivity.get());
                }
                break;
            // phone verify
            case 1002:
                if(mActivity != null){
                    LilithSDK.getInstance().startPhoneVerify(mActivity.get());
                }
                break;

            // verify by service type
            case 1004:
                if(mActivity != null && data.hasExtra("verify_service_type")){

                    String serviceType = data.getStringExtra("verify_service_type");
                    String notifyUrl = data.getStringExtra("notify_url");
                    String contextForCaptcha = data.getStringExtra("context");
                    String flag = data.getStringExtra("flag");
                    // While getCaptchaState() is true no new verification starts, and the
                    // request's flag is echoed back so the refusal can be matched to its request.
                    if(LilithSDK.getInstance().getCaptchaState()){
                        sendFailureBroadcast(context, flag);
                    }else{
                        VerifyManager.getInstance().startVerifyByTypeWithFlag(mActivity.get(), serviceType, contextForCaptcha, notifyUrl, flag, true, null);
                    }

                }
                break;

            // network diagnose
            case 1010:
                if(mActivity != null) {
                    String configJson = data.getStringExtra("diagnose_config");
                    String logPrefix = data.getStringExtra("diagnose_tag");
                    // diagnose_showPage defaults to false, so without it the diagnosis runs
                    // without the page and uses diagnose_tag as its log prefix.
                    if(data.getBooleanExtra("diagnose_showPage", false)){
                        LilithSDK.getInstance().startNetworkDiagnoseWithPage(mActivity.get(), configJson);
                    }else{
                        LilithSDK.getInstance().startNetworkDiagnoseWithConfig(mActivity.get(), configJson, logPrefix);
                    }
                }
                break;
        }

    }

    /**
     * Builds the refusal reply: type 1005, success false, empty token and notify_result,
     * error_code 100, and the caller's flag.
     */
    private void sendFailureBroadcast(Context context, String flag){

        Intent resultIntent = new Intent(BroadcastActions.StorageNames.getOutsideDirName(context));
        resultIntent.putExtra("type", 1005);
        resultIntent.putExtra("success", false);
        resultIntent.putExtra("token", "");
        resultIntent.putExtra("notify_result", "");
        resultIntent.putExtra("error_code", 100);
        resultIntent.putExtra("flag", flag);
        context.sendBroadcast(resultIntent);

    }
}
