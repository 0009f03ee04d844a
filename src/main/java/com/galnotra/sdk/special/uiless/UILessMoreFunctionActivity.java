/*
 * Shows a "more functions" dialog screen with entries for resetting login, network diagnosis and
 * cancelling the account, plus a close button. onCreate inflates the layout for the current
 * orientation and wires each entry to onClick through a SingleClickListener. It then hides
 * sections based on the current user's bound contacts and on two StrategyFactory switches. onClick
 * dispatches by view identity: reset login and network diagnose start new activities, close
 * finishes, and the cancel-account entry sends a broadcast through the context field set in
 * onCreate.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.activity.NetworkDiagnoseActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.model.User;

@NotifyLifeCycle
public class UILessMoreFunctionActivity extends BaseDialogActivity implements View.OnClickListener {
	public LinearLayout diagnoseLayout;
	public LinearLayout cancelAccountLayout;
	public ImageView closeButton;
	public RelativeLayout resetLoginEntry;
	public RelativeLayout networkDiagnoseEntry;
	public RelativeLayout cancelAccountEntry;
	/**
	 * Set to this activity in onCreate and used by hideLogoIfNeeded() to build and send the
	 * cancel-account broadcast, so that method relies on onCreate having run.
	 */
	public Context context;
	
	@Override
	public boolean shouldShowTitleBar() {
		return true;
	}

	@Override
	public boolean isFullscreen() {
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// Each branch compares the clicked view by reference against a field bound in onCreate, so
		// a view not stored in one of these fields does nothing.
		if (v == resetLoginEntry) {
			openResetLogin();
		} else if (v == closeButton) {
			finish();
		} else if (v == networkDiagnoseEntry) {
			showVersionInfo();
		} else if (v == cancelAccountEntry) {
			hideLogoIfNeeded();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and the observeNotch argument both follow the current orientation: landscape
		// passes 2 and portrait passes 1.
		int orientation = this.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.lilith_sdk_sp_uiless_new_more_function_landscape);
			observeNotch(2);
		}
		else if(orientation == Configuration.ORIENTATION_PORTRAIT){
			setContentView(R.layout.lilith_sdk_sp_uiless_new_more_function_portrait);
			observeNotch(1);
		}
		context = this;
		closeButton = (ImageView) findViewById(R.id.iv_abroad_more_function_close);		
		resetLoginEntry = (RelativeLayout) findViewById(R.id.rl_abroad_reset_login_entrance);
		networkDiagnoseEntry = (RelativeLayout) findViewById(R.id.rl_abroad_network_diagnose);
		diagnoseLayout = (LinearLayout)findViewById(R.id.ll_diagnose);
		cancelAccountLayout = (LinearLayout)findViewById(R.id.ll_abroad_cancel_account);
		cancelAccountEntry = (RelativeLayout) findViewById(R.id.rl_abroad_cancel_account);
		LinearLayout uiLessResetLoginLayout = (LinearLayout) findViewById(R.id.ll_abroad_reset_login);
		
		// Every entry gets this activity wrapped in its own SingleClickListener as the target, so
		// all taps end up in onClick above.
		resetLoginEntry.setOnClickListener(new SingleClickListener(this));
		networkDiagnoseEntry.setOnClickListener(new SingleClickListener(this));
		closeButton.setOnClickListener(new SingleClickListener(this));
		cancelAccountEntry.setOnClickListener(new SingleClickListener(this));
		UserManager userManager = (UserManager) SdkRuntime.getInstance()
				.getManager(0);
		final User user = userManager.getCurrentUser();
		// The reset-login section is hidden only when a user is logged in and has neither a bound
		// email nor a bound phone; with no current user it stays visible.
		if (user != null) {
			if (TextUtils.isEmpty(user.userInfo.getBindEmail())
					&& TextUtils.isEmpty(user.userInfo.getBindPhone())) {
				uiLessResetLoginLayout.setVisibility(View.GONE);
			}
		}

		hideLogoIfNeeded(this);

		// The two switches work in opposite senses: diagnose is shown only when TYPE_SHOW_DIAGNOSE
		// is on, while cancel-account is hidden when TYPE_HIDE_CANCEL_ACCOUNT is on.
		if(!StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_SHOW_DIAGNOSE)){
			diagnoseLayout.setVisibility(View.GONE);
		}
		if(StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_HIDE_CANCEL_ACCOUNT)){
			cancelAccountLayout.setVisibility(View.GONE);
		}
	}


	private void showVersionInfo() {
		Intent intent = new Intent(UILessMoreFunctionActivity.this,
				NetworkDiagnoseActivity.class);
		startActivity(intent);
	}

	private void openResetLogin() {
		Intent intent = new Intent(UILessMoreFunctionActivity.this,
				UILessResetLoginActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The broadcast action comes from getSdkDirName for the stored context, and the "type" extra
	 * is always the fixed value 10000002.
	 */
	private void hideLogoIfNeeded() {
		Intent intent = new Intent(BroadcastActions.StorageNames.getSdkDirName(context));
		intent.putExtra("type", 10000002);
		context.sendBroadcast(intent);
	}

	@Override
	public void handleBackPressed() {
		finish();
	}
}
