/*
 * Shows the account-info screen and drives social-account binding, account switching and
 * captcha-gated login retries from it. onCreate picks a layout by orientation, wires the rows and
 * the bind list, and builds one login strategy per supported type, passing this activity as their
 * LoginCallback. onLoginSucceeded records the last strategy and its extra map, which the captcha
 * listener and the switch-account dialog later reuse to resend the login through the LoginHandler.
 * The account and bind listeners are registered only between onResume and onPause, so server
 * replies reach this screen only while it is in the foreground.
 */
package com.galnotra.sdk.special.uiless;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotra.sdk.AccountApiCallback;
import com.galnotra.sdk.AccountListProvider;
import com.galnotra.sdk.LoginBroadcaster;
import com.galnotra.sdk.LoginHandler;
import com.galnotra.sdk.LoginInfoAdapter;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.UpdateEventListener;
import com.galnotra.sdk.ValidationUtils;
import com.galnotra.sdk.VerifyManager;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click handler for the rows, its own item-click handler for the bind list, and
 * the callback for every login strategy it creates.
 */
@NotifyLifeCycle
public class UILessUserInfoActivity extends BaseDialogActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener,
        BaseLoginStrategy.LoginCallback {

  public static final String TAG = "UILessUserInfoActivity";
  public RelativeLayout accountInfoRow;
  public RelativeLayout otherAccountRow;
  public BaseLoginStrategy fbLoginStrategy;
  public BaseLoginStrategy googleLoginStrategy;
  public BaseLoginStrategy twitterLoginStrategy;
  public BaseLoginStrategy lineLoginStrategy;
  public TextView vipContentView;
  public TextView bindPhoneTitleView;

  /** 最后一次登录回调的登录strategy，用于重新发起登录 */
  public BaseLoginStrategy currentLoginStrategy;

  /** 登录拦截信息保存，用于切换账号 */
  public Map<String, String> extraInfo = new HashMap<>();

  /**
   * Counts taps on the version text; it is reset after the sixth tap and on every onResume.
   */
  public int clickCount = 0;
  /** 验证码 */
  public VerifyManager.VerifyListener captchaListener =
      new VerifyManager.VerifyListener() {
        // A failed verification immediately starts a new one with the same arguments and this same
        // listener.
        @Override
        public void onVerifyFailed(String s) {
          LLog.d(TAG, "captcha onFail");
          VerifyManager.getInstance()
              .startVerifyByTypeWithFlag(
                  UILessUserInfoActivity.this,
                  "qq",
                  "",
                  "",
                  "",
                  false,
                  captchaListener);
        }

        @Override
        public void onVerifySucceeded(String moduleId, String ticket, String randStr) {
          LLog.d(TAG, "captcha onSuccess: ticket = " + ticket + ", randStr = " + randStr);
          // An empty ticket or randStr cannot be sent with the login, so verification is started
          // again instead.
          if (TextUtils.isEmpty(ticket) || TextUtils.isEmpty(randStr)) {
            // 验证结果为空, 重新尝试
            VerifyManager.getInstance()
                .startVerifyByTypeWithFlag(
                    UILessUserInfoActivity.this,
                    "qq",
                    "",
                    "",
                    "",
                    false,
                    captchaListener);
            return;
          }

          // Copies extraInfo into a fresh map so the captcha keys are not written into the stored
          // map that the switch-account dialog reuses.
          HashMap<String, String> extra = new HashMap<>();
          extra.putAll(extraInfo);
          // 把 ticket 和 randstr 封装到 extra 中
          extra.put("captcha_ticket", ticket);
          extra.put("captcha_randstr", randStr);
          // 重新把登录请求发送出去
          LoginHandler loginHandler = (LoginHandler) SdkRuntime.getInstance().getHandler(0);
          // Resends the login through the handler at index 0, using the strategy that
          // onLoginSucceeded last stored; until that callback has run, currentLoginStrategy is
          // still null.
          loginHandler.startLogin(extra, null, currentLoginStrategy);
        }
      };

  @Override
  public boolean isFullscreen() {
    return true;
  }

  @Override
  public boolean shouldShowTitleBar() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    LLog.w(TAG, "onActivityResult:11==" + requestCode);
    super.onActivityResult(requestCode, resultCode, data);
    // Called after super so that a verification flow started from this screen receives the result
    // it is waiting for.
    VerifyManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    // Each branch either builds the intent to start or returns early; only the row, switch-text
    // and close views registered in onCreate are matched, and any other view returns without
    // starting anything.
    Intent intent = null;
    if (v == accountInfoRow) {
      // 可以编辑关联账号页面
      intent = new Intent(this, UILessBindInfoActivity.class);
    } else if (v == otherAccountRow) {
      // 更多功能页面
      intent = new Intent(this, UILessMoreFunctionActivity.class);
    } else if (v == closeView) {
        // Closing releases the SDK callbacks and returns without starting another activity.
        BaseActivity.releaseSdkCallbacks();
        return;
    } else if (v == switchAccountView) {
      intent = new Intent(this, UILessLoginActivity.class);
      // Opens the login screen with ACTION_TYPE set to 3.
      intent.putExtra("ACTION_TYPE", 3);
    } else {
      return;
    }
    startActivity(intent);
  }

  public ImageView closeView;
  public TextView switchAccountView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout and the notch handling both follow the current orientation; a value other than
    // landscape or portrait matches neither branch.
    final int ori = getResources().getConfiguration().orientation;

    if (ori == Configuration.ORIENTATION_LANDSCAPE) {
      setContentView(R.layout.lilith_sdk_sp_uiless_new_login_info_landscape);
        observeNotch(Configuration.ORIENTATION_LANDSCAPE);
    } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
      setContentView(R.layout.lilith_sdk_sp_uiless_new_login_info_portrait);
        observeNotch(Configuration.ORIENTATION_PORTRAIT);
    }

    accountInfoRow = (RelativeLayout) findViewById(R.id.rl_abroad_account_info);
    final RelativeLayout switchAccountRow = (RelativeLayout) findViewById(R.id.rl_abroad_account_vip);
    otherAccountRow = (RelativeLayout) findViewById(R.id.rl_abroad_account_other);
    switchAccountView = (TextView) findViewById(R.id.iv_abroad_account_switch);
    closeView = (ImageView) findViewById(R.id.iv_abroad_account_close);
    TextView textView = (TextView) findViewById(R.id.tv_bind_social_title);

    // When this switch is on, the social-binding title is hidden.
    if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_IS_VIETNAM_PB)) {
      textView.setVisibility(View.GONE);
    }
    final TextView versionText = (TextView) findViewById(R.id.tv_buttom_version);
    if (versionText != null) {
      versionText.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCount++;
              // On the sixth tap the SDK info is copied to the clipboard and shown in a toast; the
              // count is reset even when that throws.
              if (clickCount == 6) {
              try {
                  String sdkInfo = AppUtils.getSDKInfo(AppUtils.getSDKVersionName(UILessUserInfoActivity.this));
                  ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                  ClipData mClipData = ClipData.newPlainText("Label", sdkInfo);
                  cm.setPrimaryClip(mClipData);
                  Toast.makeText(UILessUserInfoActivity.this, sdkInfo, Toast.LENGTH_LONG)
                      .show();
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
                  clickCount = 0;
              }
            }
          });
    }

    // Every row is routed through SingleClickListener to this activity's onClick.
    otherAccountRow.setOnClickListener(new SingleClickListener(this));
    switchAccountRow.setOnClickListener(new SingleClickListener(this));
    accountInfoRow.setOnClickListener(new SingleClickListener(this));
    switchAccountView.setOnClickListener(new SingleClickListener(this));
    closeView.setOnClickListener(new SingleClickListener(this));
    // 设置绑定列表
    ListView lv = (ListView) findViewById(R.id.lv_abroad_account_info);
    // Rows come from AccountListProvider; each row view's tag must hold the Integer type code that
    // onItemClick switches on.
    LoginInfoAdapter adapter = new LoginInfoAdapter(this, AccountListProvider.getAvailableAccounts());
    lv.setAdapter(adapter);
    // 设置 listView 的高度为实际高度
    adjustListViewHeight(lv);
    lv.setOnItemClickListener(this);

      // FACEBOOK登录策略
      LoginType typeFacebook = LoginType.parseValue(2, -1);
      // Each strategy gets this activity as its callback, so successful logins land in
      // onLoginSucceeded; the type codes 2, 9, 11 and 10 match the cases in onItemClick.
      fbLoginStrategy = StrategyFactory.getInstance().createLoginStrategy(
          this, typeFacebook,this);

      LoginType typeGoogle = LoginType.parseValue(9, -1);
      googleLoginStrategy = StrategyFactory.getInstance().createLoginStrategy(
          this, typeGoogle, this);

      // TWITTER登录策略
      LoginType typeTwitter = LoginType.parseValue(11, -1);
      twitterLoginStrategy = StrategyFactory.getInstance().createLoginStrategy(
          this, typeTwitter, this);


      LoginType typeLine = LoginType.parseValue(10, -1);
      lineLoginStrategy = StrategyFactory.getInstance().createLoginStrategy(
          this, typeLine, this);

      bindPhoneTitleView = (TextView) findViewById(R.id.tv_domestic_bind_bindphone_title);
      vipContentView = (TextView) findViewById(R.id.tv_abroad_account_vip_content);
      // With this switch on, the bind-phone title and VIP text are replaced by their no-logo
      // variants.
      if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_HIDE_LOGO)) {
          bindPhoneTitleView.setText(R.string.lilith_sdk_new_lilith_account_no_lilith);
          vipContentView.setText(R.string.lilith_sdk_new_lilith_account_vip_no_lilith);
      }
      hideLogoIfNeeded(this);
  }

  /**
   * Measures every row with an unspecified size spec (measure(0, 0)), sums the heights and adds
   * one divider between each pair of rows; for example, three 50px rows with a 2px divider give
   * 150 + 2 × 2 = 154px.
   */
  private void adjustListViewHeight(ListView lv) {
    ListAdapter adapter = lv.getAdapter();
    if (adapter == null) {
      return;
    }
    int count = adapter.getCount();
    int totalHeight = 0;
    for (int i = 0; i < count; i++) {
      View tmp = adapter.getView(i, null, lv);
      tmp.measure(0, 0);
      totalHeight += tmp.getMeasuredHeight();
    }
    ViewGroup.LayoutParams layoutParams = lv.getLayoutParams();
    layoutParams.height = totalHeight + (lv.getDividerHeight() * (adapter.getCount() - 1));
    lv.setLayoutParams(layoutParams);
  }

    @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Unboxing the tag requires every clicked row to carry an Integer.
    int type = (Integer) view.getTag();
    // 如果点击的是更多账号时，进入更多账号的的页面
    if(100 == type){
        startActivity(new Intent(this, UILessMoreLoginActivity.class));
    }
    // A disabled row triggers no bind flow.
    if (!view.isEnabled()) {
      // Do nothing.
      return;
    }

    // Starts binding with the strategy that matches the row's type code, and only logs when that
    // strategy could not be created.
    switch (type) {
      case 2:
        if(fbLoginStrategy != null)
          fbLoginStrategy.startBind();
        else
          LLog.e(TAG, "fb_loginStrategy is null");
        break;
      case 9:
        if(googleLoginStrategy != null)
          googleLoginStrategy.startBind();
        else
          LLog.e(TAG, "google_loginStrategy is null");
        break;
      case 10:
          if(lineLoginStrategy != null)
              lineLoginStrategy.startBind();
          else
              LLog.e(TAG, "line_loginStrategy is null");
        break;
      case 11:
          if(twitterLoginStrategy != null)
              twitterLoginStrategy.startBind();
          else
              LLog.e(TAG, "twitter_loginStrategy is null");
          break;
      default:
          LLog.d(TAG, "type wrong");
        break;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Removing both listeners here, and adding them again in onResume, keeps events from reaching
    // a paused screen.
    removeActivityListener(bindListener);
    removeActivityListener(accountListener);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Starts each visit with a fresh tap count, so taps from an earlier visit never count toward
    // the six.
    clickCount = 0;
    addActivityListener(accountListener, 0);
    addActivityListener(bindListener, 0);
  }
  /** 账号服务 接收器 */
  public final UpdateEventListener accountListener =
      new UpdateEventListener() {
        @Override
        public void onFailedWithData(int code, Map<String, String> extra, JSONObject obj) {
          // Code 12006 asks the user to confirm an account switch; any other failure shows the
          // connection error with its code.
          if(code == 12006){
              onAccountSwitchRequired(UILessUserInfoActivity.this);
          }else{
              showConnectionError(UILessUserInfoActivity.this, getResources()
                      .getString(R.string.lilith_sdk_err_connection, String.valueOf(code)));
          }
        }

        @Override
        public void onSuccessWithData(int code, Map<String, String> extra, JSONObject obj) {
            // A successful account call is broadcast to other listeners as a login success.
            LoginBroadcaster.getInstance().broadcastLoginSuccess(UILessUserInfoActivity.this);
        }
      };

  public static void showConnectionError(UILessUserInfoActivity uiLessUserInfoActivity, String s) {
    uiLessUserInfoActivity.showToast(s);
  }

  public static void onAccountSwitchRequired(final UILessUserInfoActivity uiLessUserInfoActivity) {
      uiLessUserInfoActivity.showSwitchAccountDialog();
  }

  /**
   * These static accessors read and write the instance fields directly; incrementClickCount
   * returns the value before the increment, so a count of 5 returns 5 and leaves 6.
   */
  public static int getClickCount(UILessUserInfoActivity uiLessUserInfoActivity) {
    return uiLessUserInfoActivity.clickCount;
  }

  public static int setClickCount(UILessUserInfoActivity uiLessUserInfoActivity, int i) {
    uiLessUserInfoActivity.clickCount = i;
    return i;
  }

  public static int incrementClickCount(UILessUserInfoActivity uiLessUserInfoActivity) {
    return uiLessUserInfoActivity.clickCount++;
  }

  private void showSwitchAccountDialog() {
    // The back key cannot cancel the dialog, though a touch outside it can.
    AlertDialog dialog =
        ValidationUtils.createAlertBuilder(UILessUserInfoActivity.this)
            .setCancelable(false)
            .setMessage(R.string.lilith_sdk_sp_uiless_switch_account_msg)
            .setNegativeButton(
                R.string.lilith_sdk_abroad_common_cancel,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                      dialog.dismiss();
                    }
                  }
                })
            .setPositiveButton(
                R.string.lilith_sdk_abroad_common_confirm,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Confirming resends the login with the stored extra map and strategy, but
                    // only when both are non-null; the dialog is dismissed either way.
                    if (getExtraInfo2(UILessUserInfoActivity.this) != null && getLoginStrategy(UILessUserInfoActivity.this) != null) {
                        LoginHandler loginHandler = (LoginHandler) SdkRuntime.getInstance().getHandler(0);
                        loginHandler.startLogin(
                                getExtraInfo2(UILessUserInfoActivity.this), null, getLoginStrategy(UILessUserInfoActivity.this));
                    }
                    if (dialog != null) {
                      dialog.dismiss();
                    }
                  }
                })
            .create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * Returns the raw Map that onLoginSucceeded last stored, or the initial empty map.
   */
  public static Map getExtraInfo2(UILessUserInfoActivity uiLessUserInfoActivity) {
    return uiLessUserInfoActivity.extraInfo;
  }

  public static BaseLoginStrategy getLoginStrategy(UILessUserInfoActivity uiLessUserInfoActivity) {
    return uiLessUserInfoActivity.currentLoginStrategy;
  }

  public static void showBindError(UILessUserInfoActivity uiLessUserInfoActivity, String s) {
      uiLessUserInfoActivity.showToast(s);
  }

  public static VerifyManager.VerifyListener getCaptchaListener(
      UILessUserInfoActivity uiLessUserInfoActivity) {
    return uiLessUserInfoActivity.captchaListener;
  }

  public final AccountApiCallback bindListener =
      new AccountApiCallback() {
          @Override
          public void onFailed(int code, Map<String, String> extra, JSONObject obj) {
              // Codes 11027 and 11028 start captcha verification, whose success resends the login;
              // any other code shows the connection error.
              if(code == 11027
                      || code == 11028){
                  VerifyManager.getInstance()
                          .startVerifyByTypeWithFlag(
                                  UILessUserInfoActivity.this,
                                  "qq",
                                  "",
                                  "",
                                  "",
                                  false,
                                  captchaListener);
              }else {
                  showBindError(UILessUserInfoActivity.this, getResources()
                          .getString(R.string.lilith_sdk_err_connection, String.valueOf(code)));
              }
          }

          @Override
          public void onSucceeded(int code, Map<String, String> extra, JSONObject obj) {
            // A successful bind is broadcast to other listeners.
            LoginBroadcaster.getInstance().broadcastBindSuccess(UILessUserInfoActivity.this);
          }
      };

  @Override
  public void onLoginSucceeded(int code, Map<String, String> extra, BaseLoginStrategy source) {
    // 登录拦截相关
    currentLoginStrategy = source;
    // Replaces, rather than merges, the stored extra map; the captcha listener and the switch
    // dialog both read this map and the strategy stored with it.
    extraInfo = extra;
  }

  /**
   * A failed login leaves the strategy and extra map from the last success unchanged.
   */
  @Override
  public void onLoginFailed(int code, Map<String, String> extra, BaseLoginStrategy source) {
    // 登录拦截相关
  }
}
