/*
 * Base for dialog-sized SDK screens drawn under the common title bar. onCreate sets a white root,
 * a top margin equal to the title height, a visible divider and title, and no right button; on API
 * 28 and later it also lets the window extend into the display cutout. Each setContentMargins call
 * also refreshes the version footer, so margin changes made through observeNotch refresh it too.
 * The class also offers a loading dialog that closes itself after ten seconds, and a toast that
 * ignores new messages for five seconds after each one it shows.
 */
package com.galnotra.sdk.base.activity;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotra.sdk.R;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.CustomToast;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.NotchHeightMonitor;
import com.galnotra.sdk.UserManager;

public class BaseDialogActivity extends CommonTitleActivity {
	public static final String FROM = "from";
	public static final String SHOULD_IDENTIFY = "should_identify";
	public static final String PHONE_NUMBER = "phone_number";
	public static final String PHONE_ACTION_TYPE = "phone_action_type";
	public static final String AUTH_TYPE = "auth_type";
	public static final String PARAMS_ACTION_TYPE = "params_action_type";

	public final static int REQUEST_CODE_1 = 9001;
	public final static int REQUEST_CODE_2 = 9002;
	public final static int REQUEST_CODE_3 = 9003;

	public static final int ACTION_TYPE_0 = 0;
	public static final int ACTION_TYPE_1 = 1;
	public static final int ACTION_TYPE_2 = 2;
	public static final int ACTION_TYPE_3 = 3;
	public static final int ACTION_TYPE_4 = 4;
	public static final int ACTION_TYPE_5 = 5;
	public static final int ACTION_TYPE_6 = 6;
	public static final int ACTION_TYPE_7 = 7;

	public static final int PAGE_TYPE_0 = 0;
	public static final int PAGE_TYPE_1 = 1;
	public static final int PAGE_TYPE_2 = 2;

	public static final int LOGIN_MODE_0 = 0;
	public static final int LOGIN_MODE_1 = 1;

	public static final int VERIFY_MODE_0 = 0;
	public static final int VERIFY_MODE_1 = 1;

	public static final int BIND_MODE_0 = 0;
	public static final int BIND_MODE_1 = 1;
	public static final int BIND_MODE_2 = 2;

	public LoadingDialog dialog;

	/**
	 * Set on the caller's thread and cleared by the toast's timer thread; true while a shown toast
	 * is still inside its five-second window.
	 */
	public boolean toastShowing = false;

	public void showFormattedToast(int resId, String formatter) {
		// formatter is the single format argument, e.g. a resource "Code sent to %s" with "123"
		// gives "Code sent to 123".
		String content = getResources().getString(resId, formatter);
		showToast(content);
	}

	@Override
	public void setContentMargins(Rect rect) {
		super.setContentMargins(rect);

		showVersionInfo();
	}

	/**
	 * Replaces any dialog already showing; an empty message keeps the dialog's default text.
	 */
	public void showLoading(String dialogMsg) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new LoadingDialog(this);
		if (!TextUtils.isEmpty(dialogMsg)) {
			dialog.setMessage(dialogMsg);
		}
		dialog.show();

		try {
			// The timer reads the field when it fires after 10000 ms, so it dismisses whichever
			// dialog is current at that moment. new Handler() needs a Looper on the calling
			// thread, and a failure there is only printed.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}, 10000);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showToast(String dialogMsg) {
		// A call within five seconds of a shown toast is dropped, e.g. calls at 0 s and 3 s show
		// one toast, and a call at 6 s shows another.
		if (toastShowing) {
			return;
		}
		
		toastShowing = true;
		CustomToast.makeText(this, dialogMsg, Toast.LENGTH_LONG).show();
		//5秒后赋值为false
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
					toastShowing = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	public void showToastResource(int resId) {
		String dialogMsg = getResources().getString(resId);		
		showToast(dialogMsg);
	}

	private void showVersionInfo() {
		// fill real version information
		try {
			// Manager 0 is cast to UserManager; any failure, such as a null manager, skips both
			// the footer and the logo check.
			UserManager userManager = (UserManager) SdkRuntime.getInstance().getManager(0);
			User user = userManager.getCurrentUser();
			String uid = "";
			if (user != null) {
				uid += user.getAppUid();
			}
			String versionName = AppUtils.getSDKVersionName(this);
			int versionCode = AppUtils.getSDKVersionCode(this);

			// For example, version "1.2", code 12 and uid "42" give "SDK 1.2(12) 42"; an empty
			// version name leaves just "SDK " and drops the uid.
			StringBuffer sb = new StringBuffer();
			sb.append("SDK ");
			if (!TextUtils.isEmpty(versionName)) {
				sb.append(versionName + "(" + versionCode + ")");
				if (!TextUtils.isEmpty(uid)) {
					sb.append(" " + uid);
				}
			}
			TextView vv = (TextView) findViewById(R.id.tv_buttom_version);
			if (vv != null) {
				vv.setText(sb.toString());
			}
			hideLogoIfEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void hideLogoIfEnabled() {
		// Unlike BaseActivity.hideLogoIfNeeded, this only hides the logo and leaves the title text
		// alone.
		int logoId = getResources().getIdentifier("iv_lilith_logo", "id", getPackageName());
		if (logoId > 0) {
			ImageView logoView = (ImageView)findViewById(logoId);
			if (logoView != null ) {
				if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_INFO_SDK_HIDE_LOGO)) {
					logoView.setVisibility(View.GONE);
				}	
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRootBackgroundColor(Color.WHITE);
		this.setContentMargins(new Rect(0, getResources().getDimensionPixelSize(R.dimen.lilith_sdk_common_title_height), 0, 0));
		this.setDividerVisibility(View.VISIBLE);
		this.setRightButtonVisibility(View.GONE);
		this.setTitleTextVisibility(View.VISIBLE);

		this.setTitleTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.lilith_sdk_common_dialog_activity_title_size));

		try {
			// API 28 is Android P, and SHORT_EDGES lets the window draw into the cutout on the
			// short edges. These visibility flags are replaced whenever BaseActivity reapplies its
			// immersive flags with immersive mode on.
			if (Build.VERSION.SDK_INT >= 28) {
				//刘海屏适配
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;//窗口扩展到刘海区域
				getWindow().setAttributes(lp);
			} else {
				LLog.d("sdk_notch", "small than android P");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public ViewGroup.LayoutParams getContentLayoutParams() {
		// Fixed size taken from dimension resources and centred in the parent frame.
		int width = getResources().getDimensionPixelSize(R.dimen.lilith_sdk_common_dialog_activity_width);
		int height = getResources().getDimensionPixelSize(R.dimen.lilith_sdk_common_dialog_activity_height);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER;
		return params;
	}

	/**
	 * screenStyle 1 puts the notch height in the top margin and 2 puts it in the left margin; any
	 * other value changes nothing. The rect holds only the notch height, e.g. 80 px gives a top
	 * margin of 80.
	 */
	public void observeNotch(final int screenStyle) {
		NotchHeightMonitor.requestNotchHeight(this, new NotchHeightMonitor.NotchHeightListener() {
			@Override
			public void onNotchHeight(int height) {
				LLog.d("sdk_notch", "BaseDialogActivity height is " + height);
				// 1表示兼容竖全屏，2表示兼容横全屏
				if (screenStyle == 1) {
					setContentMargins(new Rect(0, height, 0, 0));
				} else if (screenStyle == 2) {
					setContentMargins(new Rect(height, 0, 0, 0));
				}		
			}
		});
	}

	/**
	 * Only closes the loading dialog, if one is showing.
	 */
	public void updateScaleFromRoot() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
