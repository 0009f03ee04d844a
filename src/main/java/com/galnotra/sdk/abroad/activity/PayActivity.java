/*
 * Runs one in-app payment and reports the outcome by broadcast before closing. onCreate copies the
 * item extras from the launching intent into payParams, picks the first pay strategy the factory
 * can create, shows a connecting dialog and starts the payment. The strategy reports back through
 * onSuccess or onFailure, which close the dialog and call sendPayResult. The paths that cannot
 * start a payment also end in sendPayResult, with failure.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.R;
import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.strategy.pay.BasePayStrategy;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

@NotifyLifeCycle
public class PayActivity extends BaseActivity implements BasePayStrategy.PayCallback {
    public final String TAG3 = "PayActivity";

    public static final int REQUEST_CODE_PAY = 1000;

    /**
     * Tried in this order. The first type for which createPayStrategy returns non-null is used.
     */
    public static final PayType[] SUPPORTED_PAY_TYPES = {PayType.TYPE_GOOGLE, PayType.TYPE_PLAY_PHONE,
            PayType.TYPE_MY_CARD, PayType.TYPE_HUAWEI_ABROAD, PayType.TYPE_SAMSUNG};

    /**
     * 支付等待对话框
     */
    public LoadingDialog loadingDialog;

    /**
     * Holds the item extras as strings under the same keys as the intent extras. It is passed to
     * the strategy through setInitInfo and read again by sendPayResult.
     */
    public final Map<String, String> payParams = new HashMap<String, String>();

    public BasePayStrategy payStrategy;

    /**
     * 发送支付结果， finish activity
     */
    private void sendPayResult(final boolean isSuccess, final BasePayStrategy payStrategy) {

        // The price is stored as text in payParams, so it is parsed back here. For example, "499"
        // gives 499, while a missing or unparsable pay_value leaves 0.
        int itemPrice = 0;
        if (payParams.containsKey("pay_value")) {
            try {
                itemPrice = Integer.parseInt(payParams.get("pay_value"));
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // The broadcast action comes from the SDK directory name, and type 5 marks this as a pay
        // result. A null strategy is reported as TYPE_NONE.
        final Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(this));
        intent.putExtra("type", 5);
        intent.putExtra("success", isSuccess);
        intent.putExtra("price", itemPrice);
        intent.putExtra("item_id", payParams.get("pay_item_id"));
        intent.putExtra("pay_type", payStrategy == null ? PayType.TYPE_NONE : (PayType) payStrategy.getType());
        this.sendBroadcast(intent);
        // Finishing here ends the activity for every result sent, whether it came from a callback
        // or from onCreate.
        finish();
    }

    @Override
    public void onSuccess(final int itemType, final Map<String, String> extraInfoMap, final BasePayStrategy payStrategy) {

        LLog.d(TAG3, "Pay success...");

        // The dialog is dismissed before the result is sent, because sendPayResult finishes the
        // activity.
        if ((loadingDialog != null) && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        sendPayResult(true, payStrategy);

    }

    @Override
    public void onFailure(final int errCode, final Map<String, String> extraInfoMap, final BasePayStrategy payStrategy) {

        LLog.d(TAG3, "Pay failed,errCode=" + errCode);

        if ((loadingDialog != null) && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        sendPayResult(false, payStrategy);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // 设置窗口透明
        setTranslucent(true);

        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null) {
            // The item type defaults to 1 when the extra is absent. It is later handed to the
            // strategy through setItemType.
            int payItemType = 1;

            if (intent.hasExtra("pay_item_type")) {
                payItemType = intent.getIntExtra("pay_item_type", 1);
            }

            if (intent.hasExtra("pay_item_id")) {
                final String itemId = intent.getStringExtra("pay_item_id");
                payParams.put("pay_item_id", itemId);
            }

            if (intent.hasExtra("pay_value")) {
                final int itemPrice = intent.getIntExtra("pay_value", 0);
                // Stored as text because payParams holds only strings; for example, 499 becomes
                // "499".
                payParams.put("pay_value", itemPrice + "");
            }

            if (intent.hasExtra("pay_name")) {
                final String productName = intent.getStringExtra("pay_name");
                payParams.put("pay_name", productName);
            }

            if (intent.hasExtra("pay_desc")) {
                final String desc = intent.getStringExtra("pay_desc");
                payParams.put("pay_desc", desc);
            }

            if (intent.hasExtra("context")) {
                final String context = intent.getStringExtra("context");
                payParams.put("context", context);
            }

            // 创建支付策略，顺序支持SUPPORTED_PAY_TYPES
            for (final PayType payType : SUPPORTED_PAY_TYPES) {
                // The field is reassigned on each pass. After the loop it holds the first non-null
                // strategy, or null if no type could be created.
                payStrategy = StrategyFactory.getInstance().createPayStrategy(this, payType,
                        this);
                if (payStrategy != null) {
                    break;
                }
            }

            if (payStrategy != null) {
                payStrategy.setItemType(payItemType);
            } else {
                // With no usable strategy, failure is broadcast with TYPE_NONE and the method
                // returns before any dialog is shown.
                sendPayResult(false, null);
                return;
            }
            // 显示等待对话框
            if ((loadingDialog != null) && loadingDialog.isShowing()) {
                // Any earlier dialog is closed so that only one connecting dialog is on screen.
                loadingDialog.dismiss();
            }
            loadingDialog = new LoadingDialog(this, true).setMessage(R.string.lilith_sdk_abroad_connecting);
            loadingDialog.show();

            // 开始启动
            payStrategy.setInitInfo(payParams).pay();
        } else {
            // Without a launch intent there are no item details, so failure is reported at once.
            sendPayResult(false, null);
        }
    }
}
