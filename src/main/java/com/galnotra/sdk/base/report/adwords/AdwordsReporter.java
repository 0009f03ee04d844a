/*
 * Sends Google AdWords conversion and remarketing pings. onCreateInSdkProcess reads a conversion
 * id and three labels from the app config and reports the install conversion at once. It then
 * loads per-event rules from the asset lilith_sdk_adwords_report.json. report and
 * reportWithRevenue look up the event name in those rules: flag bits choose a labelled conversion
 * ping, a remarketing ping or both, and a params array renames extra pairs by position. Events
 * absent from the rules send nothing.
 */
package com.galnotra.sdk.base.report.adwords;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.common.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdwordsReporter extends BaseReporter {

    /**
     * Bit flags combined in a rule's "flag"; for example, 3 gives 3&1=1 and 3&2=2, so both pings
     * are sent.
     */
    public static final int FLAG_LABEL = 0x01;
    public static final int FLAG_REMARKETING = 0x02;

    public String conversionId;
    public String installLabel;
    public String launchLabel;
    public String purchaseLabel;

    /**
     * Stays null if the asset is missing or holds invalid JSON, and then both report methods send
     * nothing.
     */
    public JSONObject labelConfig;

    /**
     * Sends value "0.00" as a non-repeatable conversion; skipped when the id or the install label
     * is empty.
     */
    private void reportInstallConversion() {
        if(!TextUtils.isEmpty(conversionId) && !TextUtils.isEmpty(installLabel)) {
            AdWordsConversionReporter.reportWithConversionId(SdkRuntime.getInstance().getContext(),
                    conversionId, installLabel, "0.00", false);
        }
    }

    @Override
    public void onCreateInMainProcess() {

    }

    @Override
    public void onCreateInSdkProcess() {
        conversionId = SdkRuntime.getInstance().getAppConfig().getGoogleConversionId();
        installLabel = SdkRuntime.getInstance().getAppConfig().getGoogleLabelInstall();
        launchLabel = SdkRuntime.getInstance().getAppConfig().getGoogleLabelLaunch();
        purchaseLabel = SdkRuntime.getInstance().getAppConfig().getGoogleLabelPurchase();
        // Sent before the rules are loaded because it does not depend on them.
        reportInstallConversion();

        // 从assets中读取上报配置
        String json = AppUtils.readStringFromAssets(LilithSDK.getInstance().getApplication(), "lilith_sdk_adwords_report.json");
        if (!TextUtils.isEmpty(json)) {
            try {
                labelConfig = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void report(String eventName, String eventId, Map<String, String> extra) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        if (labelConfig != null && labelConfig.has(eventName)) {
            JSONObject eventObj = labelConfig.optJSONObject(eventName);
            if (eventObj.has("flag")) {
                int flag = eventObj.optInt("flag");
                //唯一Label
                if ((flag & FLAG_LABEL) == FLAG_LABEL && eventObj.has("label")) {
                    // Needs a "label" key in the rule and sends a repeatable conversion worth
                    // "0.00".
                    AdWordsConversionReporter.reportWithConversionId(SdkRuntime.getInstance().getContext(),
                            conversionId, eventObj.optString("label"), "0.00", true);
                }

                //Remarketing
                if ((flag & FLAG_REMARKETING) == FLAG_REMARKETING) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("action_type", eventName);

                    if (eventObj.has("params")) {
                        JSONArray paramKeys = eventObj.optJSONArray("params");
                        if (paramKeys != null && paramKeys.length() > 0 && extra != null && extra.size() > 0) {
                            // Index advances once per extra key in the map's iteration order,
                            // including empty keys, and the loop stops when it passes the params
                            // length. With params ["level","role"] and extras ("lv","10"),
                            // ("r",""), ("x","1"), it sends level=10, skips role because the value
                            // is empty, and stops at x.
                            int index = 0;
                            for (String key : extra.keySet()) {
                                if(!TextUtils.isEmpty(key)){
                                    String value = extra.get(key);
                                    if (index >= paramKeys.length()) {
                                        break;
                                    }
                                    if (!TextUtils.isEmpty(value)) {
                                        data.put(paramKeys.optString(index, key), value);
                                    }
                                }
                                index++;
                            }
                        }
                    }

                    // data always holds action_type, plus any renamed extras.
                    AdWordsRemarketingReporter.reportWithConversionId(SdkRuntime.getInstance().getContext(),
                            conversionId, data);
                }
            }
        }
    }

    @Override
    public void reportResume(Bundle onResumeBundle) {
        // All resume work is skipped without a conversion id.
        if (!TextUtils.isEmpty(conversionId)) {
            AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(SdkRuntime.getInstance().getContext(), conversionId);
            if(onResumeBundle != null && onResumeBundle.containsKey("intent")) {
                Intent intent = onResumeBundle.getParcelable("intent");
                // The resuming intent's data URI is registered as the referrer.
                AdWordsConversionReporter.registerReferrer(SdkRuntime.getInstance().getContext(), intent.getData());
            }
            if (!TextUtils.isEmpty(launchLabel)) {
                // A repeatable launch conversion is sent on every resume when the launch label is
                // set.
                AdWordsConversionReporter.reportWithConversionId(SdkRuntime.getInstance().getContext(),
                        conversionId, launchLabel, "0.00", true);
            }
        }
    }

    @Override
    public void reportWithRevenue(String eventName, String eventId, String currency, double amount, Map<String, String> extra) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        if (labelConfig != null && labelConfig.has(eventName)) {
            JSONObject eventObj = labelConfig.optJSONObject(eventName);
            if (eventObj.has("flag")) {
                int flag = eventObj.optInt("flag");
                //唯一Label
                if ((flag & FLAG_LABEL) == FLAG_LABEL) {
                    // The rule's own label wins. Otherwise an event named "Purchase" (any case)
                    // uses the configured purchase label; any other event, or a null purchase
                    // label, sends no conversion.
                    String label = null;
                    if (eventObj.has("label")) {
                        label = eventObj.optString("label");
                    } else if ("Purchase".equalsIgnoreCase(eventName)) {
                        label = purchaseLabel;
                    }
                    if (label != null) {
                        // Amount is sent as its decimal string, so 4.99 becomes "4.99" and 5
                        // becomes "5.0".
                        AdWordsConversionReporter.reportWithConversionId(SdkRuntime.getInstance().getContext(),
                                conversionId, label, String.valueOf(amount), currency, true);
                    }
                }

                //Remarketing
                if ((flag & FLAG_REMARKETING) == FLAG_REMARKETING) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("action_type", eventName);
                    // Because renamed extras are put afterwards, a params entry named "value" or
                    // "currency" overwrites these.
                    data.put("value", String.valueOf(amount));
                    data.put("currency", currency);

                    if (eventObj.has("params")) {
                        JSONArray paramKeys = eventObj.optJSONArray("params");
                        if (paramKeys != null && paramKeys.length() > 0 && extra != null && extra.size() > 0) {
                            int index = 0;
                            for(String key : extra.keySet()){
                                if(!TextUtils.isEmpty(key)){
                                    String value = extra.get(key);
                                    if(index >= paramKeys.length()){
                                        break;
                                    }
                                    if(!TextUtils.isEmpty(value)){
                                        data.put(paramKeys.optString(index, key),value);
                                    }
                                }
                                index++;
                            }
                        }
                    }

                    AdWordsRemarketingReporter.reportWithConversionId(SdkRuntime.getInstance().getContext(),
                            conversionId, data);
                }
            }
        }

    }
}
