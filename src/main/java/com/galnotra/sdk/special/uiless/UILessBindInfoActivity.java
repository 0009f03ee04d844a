/*
 * Shows the current user's account binding screen: the bound email, a row to set or change the
 * password, and, when the Vietnam switch is on, a real-name row. onCreate picks a landscape or
 * portrait layout, reads the current user from runtime manager 0, and attaches click listeners
 * only to rows that can act in the user's state. onClick sends each row to
 * UILessForgetPassActivity, UILessChangePassActivity or UILessRealNameActivity with integer
 * extras. The real-name screen is started for a result, so onActivityResult can recheck the user's
 * identified flag and lock the row.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LLog;

public class UILessBindInfoActivity extends BaseDialogActivity implements View.OnClickListener {

    /**
     * Passed to startActivityForResult for the real-name screen and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_REAL_NAME = 100012;

    public ImageView backButton;
    public RelativeLayout emailRow;
    public RelativeLayout changePassRow;
    public RelativeLayout realNameRow;
    public TextView realNameStatusText;
    public ImageView realNameArrow;
    public TextView realNameDivider;
    /**
     * Set only when the user has a non-empty bound email; otherwise it stays null and is passed as
     * the "account" extra unchanged.
     */
    public String bindEmail;
    public int accountType;
    public boolean hasPass;
    public boolean identified;
    public User user;

    @Override
    public boolean shouldShowTitleBar(){
        return true;
    }

    @Override
    public boolean isFullscreen() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode and data are not read; the row changes only if the user object loaded in
        // onCreate now reports identified.
        if(requestCode ==REQUEST_REAL_NAME && StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_IS_VIETNAM)){
            if (user != null && user.userInfo.isIdentified()) {
                realNameStatusText.setVisibility(View.VISIBLE);
                realNameArrow.setVisibility(View.GONE);
                realNameStatusText.setText(R.string.lilith_sdk_new_real_name_status);
                // Disabling the row keeps later clicks from opening the real-name screen again.
                realNameRow.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // intent stays null for the back and real-name branches, so the shared launch at the end
        // is skipped; the real-name branch starts its own activity for a result.
        Intent intent = null;

        // emailRow gets a listener only when no email is bound, so this opens the forget-pass
        // screen in its bind flow, ACTION_TYPE 2.
        if (view == emailRow) {
            intent = new Intent(this, UILessForgetPassActivity.class);
            intent.putExtra("ACTION_TYPE", 2);
            intent.putExtra("type", 0);
            intent.putExtra("FROM_TYPE", 3);
        } else if (view == changePassRow) {
            // With a password the change screen gets the account and type. Without one, the
            // forget-pass screen is opened with ACTION_TYPE 4, which in its onCreate jumps
            // straight to registration when a current user exists.
            if (hasPass) {
                intent = new Intent(this, UILessChangePassActivity.class);
                intent.putExtra("account", bindEmail);
                intent.putExtra("type", accountType);
            } else {
                intent = new Intent(this, UILessForgetPassActivity.class);
                intent.putExtra("ACTION_TYPE", 4);
                intent.putExtra("FROM_TYPE", 3);
                intent.putExtra("type", 0);
            }
        } else if (view == backButton) {
            finish();
        } else if (view == realNameRow) {
            // Guard for a user who is already identified: only a log line is written, and the
            // real-name screen is not opened.
            if(user != null && user.userInfo.isIdentified()){
                LLog.e("examplesdk","has real name");
            }else {
                Intent realNameIntent = new Intent(this, UILessRealNameActivity.class);
                realNameIntent.putExtra("ACTION_TYPE", 5);
                realNameIntent.putExtra("FROM_TYPE", 3);
                startActivityForResult(realNameIntent, REQUEST_REAL_NAME);
            }
        }

        if (intent != null) {
            // Added to every intent launched from here; UILessForgetPassActivity reads it as its
            // initial hasPass.
            intent.putExtra("has_pass", hasPass);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only landscape and portrait select a layout; with any other orientation value no content
        // view is set before the lookups below.
        int configuration = this.getResources().getConfiguration().orientation;
        if(configuration == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.lilith_sdk_sp_uiless_new_bind_info_landscape);
            observeNotch(Configuration.ORIENTATION_LANDSCAPE);
        } else if (configuration == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.lilith_sdk_sp_uiless_new_bind_info_portrait);
            observeNotch(Configuration.ORIENTATION_PORTRAIT);
        }

        realNameRow = (RelativeLayout) findViewById(R.id.rl_abroad_account_realname);
        realNameStatusText = (TextView) findViewById(R.id.tv_abroad_account_realname);
        realNameArrow= (ImageView) findViewById(R.id.iv_abroad_account_realname);
        realNameDivider = (TextView) findViewById(R.id.tv_abroad_realname_divide);
        emailRow = (RelativeLayout) findViewById(R.id.rl_abroad_account_email);
        changePassRow = (RelativeLayout) findViewById(R.id.rl_abroad_account_change_pass);
        TextView emailAccountText = (TextView) findViewById(R.id.tv_abroad_account_email);
        TextView passStatusText = (TextView) findViewById(R.id.tv_abroad_account_pass);
        TextView passStatusDivider = (TextView) findViewById(R.id.tv_abroad_account_pass_line);
        ImageView emailArrow = (ImageView) findViewById(R.id.iv_abroad_account_email);
        backButton = (ImageView) findViewById(R.id.iv_abroad_account_back);

        // These two rows always get listeners; emailRow and realNameRow get them only in the cases
        // below, so taps on those rows otherwise do nothing.
        changePassRow.setOnClickListener(new SingleClickListener(this));
        backButton.setOnClickListener(new SingleClickListener(this));

        // Requires a current user, because user.userInfo is read here without a null check.
        UserManager uriManager = (UserManager) SdkRuntime.getInstance().getManager(0);
        user = uriManager.getCurrentUser();
        String email = user.userInfo.getBindEmail();
        hasPass = user.userInfo.isHasPass();
        identified = user.userInfo.isIdentified();

        // The real-name row appears only under the Vietnam switch. Identified users see the status
        // text and no arrow. Others see the arrow and get a click listener.
        if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_IS_VIETNAM)) {
            realNameRow.setVisibility(View.VISIBLE);
            realNameDivider.setVisibility(View.VISIBLE);
            if (identified) {
                realNameStatusText.setVisibility(View.VISIBLE);
                realNameArrow.setVisibility(View.GONE);
                realNameStatusText.setText(R.string.lilith_sdk_new_real_name_status);
            }else {
                realNameArrow.setVisibility(View.VISIBLE);
                realNameStatusText.setVisibility(View.GONE);
                realNameRow.setOnClickListener(new SingleClickListener(this));
            }
        }

        // The label matches the branch onClick takes: a change label when hasPass is true and a
        // set label when it is false.
        passStatusText.setText(hasPass?R.string.lilith_sdk_new_change_pass: R.string.lilith_sdk_new_set_pass);

        // With a bound email, the row shows the address, hides its arrow and stays without a
        // listener; with none, it becomes clickable so an email can be bound.
        if (!TextUtils.isEmpty(email)) {

            bindEmail = email;
            accountType = 0;
            emailAccountText.setText(email);
            emailArrow.setVisibility(View.GONE);
        }else {
            emailRow.setOnClickListener(new SingleClickListener(this));
        }

        // Without a bound email, the password row and its divider are hidden, so password actions
        // are offered only to email-bound accounts.
        if (TextUtils.isEmpty(email)) {
            LLog.d("LLHBindInfoActivity", "email is null");
            changePassRow.setVisibility(View.GONE);
            passStatusDivider.setVisibility(View.GONE);
        }

        hideLogoIfNeeded(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
