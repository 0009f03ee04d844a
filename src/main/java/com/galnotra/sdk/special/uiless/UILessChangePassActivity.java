/*
 * Changes the password for the account passed in the intent as "account" and "type". The three
 * fields start as visible text, and tapping a field's row toggles its visibility through one
 * shared flag. Submitting checks the inputs locally, then calls changePassword on runtime handler
 * 6, cast to AccountApi. The result comes back asynchronously through passwordChangeListener,
 * which is registered only between onResume and onPause. Success shows a dialog that cannot be
 * cancelled; failure shows a toast with the error code.
 */
package com.galnotra.sdk.special.uiless;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotra.sdk.AccountApi;
import com.galnotra.sdk.EventResultHandler;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StringValidator;
import com.galnotra.sdk.ValidationUtils;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;

import java.util.Map;

@NotifyLifeCycle
public class UILessChangePassActivity extends BaseDialogActivity implements View.OnClickListener,TextWatcher {

    public EditText oldPassInput;
    public EditText newPassInput;
    public EditText confirmPassInput;
    public TextView oldPassToggleText;
    public TextView newPassToggleText;
    public TextView confirmPassToggleText;
    public RelativeLayout oldPassRow;
    public RelativeLayout newPassRow;
    public RelativeLayout confirmPassRow;
    public Button submitButton;
    /**
     * One flag shared by all three rows, starting true to match the visible input type set in
     * onCreate. Example: tap the old row and the old field is hidden, so the flag becomes false.
     * Then tap the new row: !false is true, so the already visible new field is set visible again
     * and shows no change.
     */
    public boolean passwordVisible = true;
    public AlertDialog successDialog;
    public String account;
    public int accountType;

    /**
     * The current text is captured first. After the input type changes it is written back with the
     * cursor at its end; this step is skipped when the text is empty.
     */
    private void togglePasswordVisibility(EditText input,TextView icon,boolean visible){
        String text = input.getText().toString();
        Resources res = getResources();
        if(visible){
            icon.setBackground(res.getDrawable(R.drawable.lilith_sdk_sp_uiless_new_visible_passwords));
            input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }else {
            icon.setBackground(res.getDrawable(R.drawable.lilith_sdk_sp_uiless_new_invisible_passwords));
            input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        passwordVisible = visible;
        if (!text.isEmpty()) {
            input.setText(text);
            input.setSelection(text.length());
        }
    }

    /**
     * Only the first failing rule shows a toast. An empty or non-alphanumeric value in any field
     * gives the number error. A new password equal to the old one gives the equal error, and a
     * confirmation that differs gives the mismatch error. Example: old "abc1", new "abc1", confirm
     * "xyz" shows the equal error, not the mismatch, because equality is checked first.
     */
    private boolean validatePasswords(String oldPass, String newPass, String confirmPass) {
        int errorCode = 0;
        if(TextUtils.isEmpty(oldPass)||TextUtils.isEmpty(newPass)||TextUtils.isEmpty(confirmPass)||
        !StringValidator.isAlphanumericPassword(oldPass)||!StringValidator.isAlphanumericPassword(newPass)||
        !StringValidator.isAlphanumericPassword(confirmPass) ){
            errorCode = R.string.lilith_sdk_input_password_number_error;
        }else if (oldPass.equals(newPass)){
            errorCode = R.string.lilith_sdk_input_name_equal_error;
        }else if (newPass.equals(confirmPass)){
            return true;
        }else {
            errorCode = R.string.lilith_sdk_input_password_inconsistent;
        }
        showToastResource(errorCode);
        return false;
    }

    /**
     * Registered in onResume and removed in onPause, so results arriving while paused are not
     * delivered here. Failures show a short message.
     */
    public final EventResultHandler passwordChangeListener = new EventResultHandler() {

        @Override
        public void onSuccess(int cmd, int errorCode, Map<String, String> params) {

            // cmd and errorCode are not checked, so any success event delivered to this listener
            // shows the dialog.
            showSuccessDialog();
        }

        @Override
        public void onFailure(int cmd, int errorCode, Map<String, String> params) {
            showToast(getResources().getString(R.string.lilith_sdk_err_connection, String.valueOf(errorCode)));
        }
    };
    private void showSuccessDialog(){

        // An earlier dialog that is still showing is dismissed before the field is replaced, so a
        // second success does not leave it on screen with no reference.
        if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
        }

        AlertDialog.Builder builder = ValidationUtils.createAlertBuilder(this);
        successDialog = builder.setCancelable(false).setMessage(R.string.lilith_sdk_new_pass_change_success)
                .setNegativeButton(R.string.lilith_sdk_abroad_common_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // Only the dialog closes here and SDK callbacks are released; the
                                // activity itself is not finished.
                                BaseActivity.releaseSdkCallbacks();
                            }
                        })
                .create();
        // Together with setCancelable(false), this blocks both back presses and outside taps, so
        // the confirm button is the only way to close the dialog.
        successDialog.setCanceledOnTouchOutside(false);

        successDialog.show();
    }

    private void submitPasswordChange(){

        String oldPassword = oldPassInput.getText().toString();
        String newPassword = newPassInput.getText().toString();
        String confirmPassword = confirmPassInput.getText().toString();

        if(!validatePasswords(oldPassword,newPassword,confirmPassword)){

            return;
        }
        // account is null when the intent had no "account" extra. The outcome arrives only through
        // passwordChangeListener, so it is seen only while this activity is resumed.
        AccountApi uiApi = (AccountApi) SdkRuntime.getInstance().getHandler(6);
        uiApi.changePassword(account,accountType,oldPassword,newPassword);

    }

    @Override
    public boolean shouldShowTitleBar() {
        return true;
    }

    public void onBackAction(View v) {
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only the confirm field has this watcher, so the button's enabled state follows that
        // field alone. Empty old or new fields are caught later by validatePasswords.
        boolean isInputEmpty = TextUtils.isEmpty(editable);
        submitButton.setEnabled(!isInputEmpty);
    }

    @Override
    public boolean isFullscreen() {
        return true;
    }
    @Override
    public void handleBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        if(view == submitButton){
            // All four views use SingleClickListener wrapping this activity, so their clicks
            // arrive here.
            submitPasswordChange();
        }else if (view == oldPassRow) {
            togglePasswordVisibility(oldPassInput, oldPassToggleText, !passwordVisible);
        } else if (view == newPassRow) {
            togglePasswordVisibility(newPassInput, newPassToggleText, !passwordVisible);
        } else if (view == confirmPassRow) {
            togglePasswordVisibility(confirmPassInput, confirmPassToggleText, !passwordVisible);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int configuration = this.getResources().getConfiguration().orientation;
        // Only landscape and portrait select a layout; with any other orientation value no content
        // view is set.
        if (configuration == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.lilith_sdk_sp_uiless_new_change_pass_landscape);
            observeNotch(Configuration.ORIENTATION_LANDSCAPE);
        }else if(configuration == Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.lilith_sdk_sp_uiless_new_change_pass_portrait);
            observeNotch(Configuration.ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        if(intent!= null){
            account = intent.getStringExtra("account");
            // "type" defaults to 0, the same value UILessBindInfoActivity sets for an email
            // account.
            accountType = intent.getIntExtra("type",0);
        }

        oldPassInput = (EditText) findViewById(R.id.et_abroad_set_passwords_old);
        newPassInput = (EditText) findViewById(R.id.et_abroad_set_passwords_new);
        confirmPassInput = (EditText) findViewById(R.id.et_abroad_set_passwords_new_again);
        oldPassRow = (RelativeLayout) findViewById(R.id.rl_abroad_set_passwords_old);
        newPassRow = (RelativeLayout) findViewById(R.id.rl_abroad_set_passwords_new);
        confirmPassRow = (RelativeLayout) findViewById(R.id.rl_abroad_set_passwords_new_again);
        oldPassToggleText = (TextView) findViewById(R.id.tv_abroad_set_passwords_old);
        newPassToggleText = (TextView) findViewById(R.id.tv_abroad_set_passwords_new);
        confirmPassToggleText = (TextView) findViewById(R.id.tv_abroad_set_passwords_new_again);

        // All three inputs start as visible passwords, in line with passwordVisible starting true.
        oldPassInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        newPassInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmPassInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        submitButton = (Button) findViewById(R.id.bt_abroad_set_password_send);

        submitButton.setOnClickListener(new SingleClickListener(this));
        oldPassRow.setOnClickListener(new SingleClickListener(this));
        newPassRow.setOnClickListener(new SingleClickListener(this));
        confirmPassRow.setOnClickListener(new SingleClickListener(this));
        // Only the confirm field drives the submit button's enabled state through
        // afterTextChanged.
        confirmPassInput.addTextChangedListener(this);

        hideLogoIfNeeded(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so results are delivered only while the
        // activity is in the foreground.
        removeActivityListener(passwordChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        addActivityListener(passwordChangeListener,0);
    }
}
