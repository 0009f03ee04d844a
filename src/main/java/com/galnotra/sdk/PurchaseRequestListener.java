/*
 * Handles the server's reply to a purchase request and reports it through the abstract
 * onPurchaseResult, together with the Purchase and request params that setPurchase and
 * setRequestParams stored before the reply. A transport failure, an unparsable or unsuccessful
 * response, or a missing purchase all report failure. An unsuccessful response passes the server's
 * error code; the other failures pass -1. On success, the data object's "transactions" array is
 * collected into a set of non-empty strings.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.galnotra.sdk.base.network.JsonResponse;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseRequestListener implements HttpEngine.HttpCallback {
    public static final String LOG_TAG = "PayRequestListener";
    public Purchase purchase;
    public Map<String, String> requestParams;

    /**
     * Returns null when there is no data or no purchase, and an empty set when the array is absent
     * or empty. Elements that fail getString are logged and skipped, and duplicates collapse.
     * Example: ["a","","a","b"] gives {"a","b"}.
     */
    private Set<String> parseTransactions(JSONObject dataObj) {
        Set<String> transactions = new HashSet();
        if ((null == dataObj) || (null == purchase)) return null;
        if (dataObj.has("transactions")) {
            JSONArray transactionArr = dataObj.optJSONArray("transactions");
            if ((null != transactionArr) && (transactionArr.length() > 0)) {
                for (int i = 0; i < transactionArr.length(); i++) {
                    try {
                        String strTmp = transactionArr.getString(i);
                        if (!TextUtils.isEmpty(strTmp)) {
                            transactions.add(strTmp);
                        }
                    } catch (JSONException e) {
                        LLog.w(LOG_TAG, "checkRecvData:", e);
                    }
                }
            }
        }
        return transactions;
    }

    @Override
    public final void onFailure(int requestCode, Exception e, Bundle bundle) {
        // The exception is not passed on; only the bundle reaches onPurchaseResult.
        onPurchaseResult(purchase, requestParams, bundle, false, -1, null);
    }

    @Override
    public final void onResponse(int requestCode, String dataResponse, Bundle extraArgs) {
        LLog.d(LOG_TAG, "recv data = " + dataResponse);
        JsonResponse jsonResponse = JsonResponse.parseData("/v2/api/", dataResponse);
        if (null == jsonResponse) {
            onPurchaseResult(purchase, requestParams, extraArgs, false, -1, null);
            return;
        }
        if (!jsonResponse.isSuccess()) {
            onPurchaseResult(purchase, requestParams, extraArgs, false, jsonResponse.getErrCode(), null);
            return;
        }
        JSONObject dataObj = jsonResponse.getData();
        // Even a successful server reply counts as failure when no purchase was set.
        if (null == purchase) {
            onPurchaseResult(purchase, requestParams, extraArgs, false, -1, null);
            return;
        }
        if (null != purchase) {
            // When the reply has no data object, parseTransactions returns null, so success is
            // reported with a null set.
            Set<String> transactions = parseTransactions(dataObj);
            onPurchaseResult(this.purchase, this.requestParams, extraArgs, true, 0,
                    transactions);
        }
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public void setRequestParams(Map<String, String> requestParams) {
        this.requestParams = requestParams;
    }

    public abstract void onPurchaseResult(Purchase purchase, Map<String, String> requestParams,
                                          Bundle extraArgs, boolean success, int errCode, Set<String> transactions);

}
