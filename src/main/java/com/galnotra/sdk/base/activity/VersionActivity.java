/*
 * Adds version details and brand hiding to the notch-aware screen. setupVersionText builds the
 * footer from a fixed label, the SDK version name and the current user's uid. It then wires a tap
 * counter that, on the sixth tap, swaps the footer for a block of device and SDK diagnostics from
 * getSdkInfo. hideBrandLogo looks up views by resource name and, when the hide-logo switch is on,
 * hides the logo and strips the brand word from a bind-phone title.
 */
package com.galnotra.sdk.base.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotra.sdk.HttpEngine;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;

public class VersionActivity extends NotchActivity {

    /**
     * Counts footer taps and goes back to 0 after each sixth tap, so taps 6, 12 and so on show the
     * diagnostics.
     */
    public int clickCount = 0;

    @Override
    public void setupVersionText(ViewGroup contentView, int activityThemeTypeInt) {
        super.setupVersionText(contentView, activityThemeTypeInt);
        User user = ((UserManager) SdkRuntime.getInstance().getManager(0)).getCurrentUser();
        String appUid = "";
        if (user != null) {
            // With no current user the uid stays empty and no underscore suffix is added.
            appUid = user.getAppUid() + "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("PARK SDK ");
        String version = AppUtils.getSDKVersionName(this);
        // The uid is appended only when a version name exists, so an empty version leaves just the
        // label, while uid 42 adds _42 after the version.
        if (!TextUtils.isEmpty(version)) {
            stringBuffer.append(version);
            if (!TextUtils.isEmpty(appUid)) {
                stringBuffer.append( "_" + appUid);
            }
        }


        TextView tvBottomVersion = (TextView)findViewById(R.id.tv_buttom_version);
        if (tvBottomVersion != null) {
            tvBottomVersion.setText(stringBuffer.toString());
        }
        // Receives the footer text itself, which getSdkInfo then prints after the SDK Version
        // heading.
        bindVersionClick(tvBottomVersion, stringBuffer.toString());
    }

    /**
     * Does nothing when the footer view is absent. The counter is shared by all taps, and the
     * swapped-in text is not restored.
     */
    private void bindVersionClick(final TextView tvBottomVersion, final String appUid){
        if(tvBottomVersion != null){
            // the sixth tap replaces the version text with device and SDK details
            tvBottomVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickCount++;
                    if(clickCount == 6){
                        VersionActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(tvBottomVersion != null){
                                    tvBottomVersion.setText(getSdkInfo(appUid));
                                }
                            }
                        });
                        clickCount = 0;
                    }
                }
            });
        }
    }

    /**
     * Builds one line per item, each ending in a newline. The OAID is read from the oaid
     * preferences file and is empty if it was never stored. The host, app id and device values
     * come from their helpers at call time.
     */
    private String getSdkInfo(String appUid) {
        Context context = LilithSDK.getInstance().getApplication().getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("oaid",
                Context.MODE_PRIVATE);

        String msa_oaid = preferences.getString("msa_oaid", "");
        String sdkHost = HttpEngine.getFinalHostUrl();
        String appId = SdkRuntime.getInstance().getAppConfig().getAppId();

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("SDK Version: ").append(appUid).append("\n");
        stringBuffer.append("App ID: ").append(appId).append("\n");
        stringBuffer.append("Device Mode: ").append(DeviceUtils.getDeviceModel()).append("\n");
        stringBuffer.append("Android id: ").append(DeviceUtils.getAndroidId(context)).append("\n");
        stringBuffer.append("ABI: ").append(DeviceUtils.getDeviceAbi()).append("\n");
        stringBuffer.append("Google id: ").append(DeviceUtils.getGoogleAdId(context)).append("\n");
        stringBuffer.append("OAID: ").append(msa_oaid).append("\n");
        stringBuffer.append("SDK Host: ").append(sdkHost).append("\n");
        stringBuffer.append("DeviceId: ").append(DeviceUtils.getDeviceId(context)).append("\n");
        stringBuffer.append("Network Type: ").append(DeviceUtils.getNetworkType(context)).append("\n");
        Log.d("test", "getSDKInfo2: " + stringBuffer.toString());
        return stringBuffer.toString();
    }

    @Override
    public void hideBrandLogo(Context context) {
        try {
            // The identifier is looked up by name, so a layout without that id returns 0 and the
            // step is skipped.
            int drawableId = context.getResources().getIdentifier("iv_lilith_logo", "id", context.getPackageName());
            if(drawableId > 0) {
                ImageView iv = (ImageView) findViewById(drawableId);
                if(iv != null){

                    // The logo is hidden only when the hide-logo switch is on, and it is never
                    // shown again here.
                    if(StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_HIDE_LOGO)) {
                        iv.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int nullPhoneTitleIdentifier = context.getResources().getIdentifier("tv_domestic_bind_bindphone_title", "id", context.getPackageName());
            if(nullPhoneTitleIdentifier > 0) {
                TextView titleTextView = (TextView) findViewById(nullPhoneTitleIdentifier);
                if(titleTextView != null && StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_HIDE_LOGO)){
                    String oldTitle = titleTextView.getText().toString();
                    // The first check removes the native-script brand word and keeps the casing.
                    // The second lowercases the whole title before removing the Latin one, so Bind
                    // ACME Phone becomes bind  phone.
                    if(oldTitle.contains("阿克米")){
                        oldTitle = oldTitle.replaceAll("阿克米","");
                    }else if(oldTitle.toLowerCase().contains("acme")){
                        oldTitle = oldTitle.toLowerCase().replaceAll("acme","");
                    }
                    titleTextView.setText(oldTitle + "");
                }
            }
        } catch (Exception e) {

        }
    }
}
