/*
 * Takes an email, asks runtime handler 20 (CheckAccountHandler) about that account, and from the
 * response decides whether to continue to UILessRegisterActivity. The continuation passes on the
 * from type, action type, account type, has_pass and the typed text. actionType from the intent
 * sets the screen's text and the outcome. In flow 2, an account with an app uid is refused and a
 * failure with code 903 continues. In flow 4, a current user skips the screen and goes straight to
 * registration. responseListener gets results only while the activity is resumed and copies the
 * server's has_pass into both this activity and the current user.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnotra.sdk.AuthResultListener;
import com.galnotra.sdk.CheckAccountHandler;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserManager;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@NotifyLifeCycle
public class UILessForgetPassActivity extends BaseDialogActivity implements View.OnClickListener,TextWatcher {

    public EditText emailInput;
    public Button sendButton;
    public String phone;
    public int accountType = 0;
    public int actionType = 0 ;
    /**
     * The default of 2 holds only without an intent; onCreate otherwise overwrites it with the
     * extra, which itself defaults to 0.
     */
    public int fromType = 2;
    public boolean hasPass = false;
    public User user;
    public static final String TAG = "UILessForgetPassActivity";
    public final AuthResultListener responseListener = new AuthResultListener() {
        @Override
        public void onSuccess(int cmd, int errorCode, Map<String, String> info, JSONObject jsonObject) {
            // has_app_uid is optional and defaults to false. has_pass is read with getBoolean, so
            // a missing key throws and lands in the catch, where nothing else happens: no toast
            // and no navigation.
            boolean hasAppUid = false;
            try {
                if (jsonObject.has("has_app_uid")) {
                    hasAppUid = jsonObject.getBoolean("has_app_uid");
                }

                hasPass = jsonObject.getBoolean("has_pass");
                if(user!= null){
                    user.userInfo.setHasPass(hasPass);
                }
                // Example: actionType 2 with has_app_uid true shows the already-bound toast. Any
                // other action type, or has_app_uid false, continues to registration.
                if (hasAppUid && 2 == actionType) {

                    showToastResource(R.string.lilith_sdk_input_account_aready_bound);
                } else {
                    startRegisterActivity();
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int cmd, int errorCode, Map<String, String> info, JSONObject jsonObject) {
            LLog.d(TAG,"cmd==" + cmd + "==errCode==" + errorCode + "==response==" + jsonObject);

            if (jsonObject != null) {
                try {

                    // getInt throws when "code" is missing, which goes to the catch below. Code
                    // 903 in flow 2 records hasPass false on the user and continues to
                    // registration; in other flows it shows the account-not-found toast.
                    if (jsonObject.getInt("code") == 903) {

                        hasPass = false;

                        if (2 == actionType) {
                            if(user != null){
                                user.userInfo.setHasPass(hasPass);
                            }
                            startRegisterActivity();

                        } else {
                            showToastResource(R.string.lilith_sdk_input_account_not_found);
                        }

                    } else {
                        showToast(getResources().getString(R.string.lilith_sdk_err_connection, String.valueOf(errorCode)));
                    }

                } catch (JSONException e) {
                    // Shown when the failure body lacks an integer "code", as for any other
                    // failure.
                    showToast(getResources().getString(R.string.lilith_sdk_err_connection, String.valueOf(errorCode)));
                    e.printStackTrace();
                }
            } else {
                showToast(getResources().getString(R.string.lilith_sdk_err_connection, String.valueOf(errorCode)));
            }

        }
    };

    private void checkEmailAccount(){

        String emailText = emailInput.getText().toString();
        // Only emptiness and an "@" are checked, on the untrimmed text; trimming comes after.
        // Example: "  a@b " passes and is sent as "a@b".
        if(TextUtils.isEmpty(emailText)||!emailText.contains("@")){
            showToastResource(R.string.lilith_sdk_input_email_number_error);
            return;
        }

        String account = emailText.trim();
        // The check always uses type 0, which overwrites the type read from the intent; that same
        // value is then forwarded to registration.
        accountType = 0;
        CheckAccountHandler checkAccountHandler = (CheckAccountHandler) SdkRuntime.getInstance().getHandler(20);
        checkAccountHandler.checkAccount(account,accountType);
    }
    private void startRegisterActivity(){

        Intent intent = new Intent(UILessForgetPassActivity.this,UILessRegisterActivity.class);
        intent.putExtra("FROM_TYPE",fromType);
        intent.putExtra("ACTION_TYPE",actionType);
        intent.putExtra("type",accountType);
        intent.putExtra("has_pass",hasPass);
        // The raw, untrimmed input is sent with a leading underscore; onCreate here drops the
        // first character of an incoming "phone" extra, the reverse of this step.
        intent.putExtra("phone","_" + emailInput.getText());
        startActivity(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Not called for flows 2 and 3, because onCreate removes this watcher there and leaves the
        // button enabled.
        boolean isInputEmpty = editable.toString().isEmpty();
        sendButton.setEnabled(!isInputEmpty);
    }

    @Override
    public boolean shouldShowTitleBar(){
        return true;
    }

    @Override
    public boolean isFullscreen() {
        return true;
    }

    public  void onBackAction(View v){
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view == sendButton) {
            checkEmailAccount();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int configuration = this.getResources().getConfiguration().orientation;
        if (configuration == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.lilith_sdk_sp_uiless_new_forget_password_landscape);
            observeNotch(Configuration.ORIENTATION_LANDSCAPE);
        }else if(configuration == Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.lilith_sdk_sp_uiless_new_forget_password_portrait);
            observeNotch(Configuration.ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        if (intent != null) {
            accountType = intent.getIntExtra("type", 0);
            fromType = intent.getIntExtra("FROM_TYPE", 0);
            hasPass = intent.getBooleanExtra("has_pass", false);

            if(!TextUtils.isEmpty(intent.getStringExtra("phone")))
                phone = intent.getStringExtra("phone").substring(1).trim();
            actionType = intent.getIntExtra("ACTION_TYPE",0);

        }

        TextView forgetTitleText = (TextView) findViewById(R.id.tv_abroad_forget_title);
        TextView forgetContextText = (TextView) findViewById(R.id.tv_abroad_forget_context);
        sendButton = (Button) findViewById(R.id.et_abroad_forget_pass_send);
        emailInput = (EditText) findViewById(R.id.et_abroad_forget_pass);
        sendButton.setOnClickListener(new SingleClickListener(this));
        emailInput.addTextChangedListener(this);

        // Prefilling needs more than one character, so a one-character value leaves the field
        // empty.
        if (null != phone && phone.length() > 1) {
            emailInput.setText(phone);
            emailInput.setSelection(phone.length());
            sendButton.setEnabled(true);
        }

        // Flows 2 and 3 change the title and keep the button enabled whatever the text, so an
        // empty submission reaches checkEmailAccount and gets its email error toast.
        if(2 == actionType){
            forgetTitleText.setText(R.string.lilith_sdk_sp_uiless_swith_or_link_link_title);
            forgetContextText.setText(R.string.lilith_sdk_new_by_account_storage);
            if(accountType == 0){
                emailInput.setHint(R.string.lilith_sdk_please_input_email_number);
            }
            emailInput.removeTextChangedListener(this);
            sendButton.setEnabled(true);
        }else if (3 == actionType){
            forgetTitleText.setText(R.string.lilith_sdk_new_set_pass);
            emailInput.removeTextChangedListener(this);
            sendButton.setEnabled(true);
        }

        UserManager uriManager = (UserManager) SdkRuntime.getInstance().getManager(0);
        user = uriManager.getCurrentUser();
        // In flow 4 with a current user, registration starts at once with the field's current
        // text, which is the prefilled phone if any. finish then closes this screen, although
        // onCreate still runs to its end.
        if (user != null && 4 == actionType) {

            startRegisterActivity();
            finish();
        }

        hideLogoIfNeeded(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; a check answered while paused is not handled
        // here.
        removeActivityListener(responseListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        addActivityListener(responseListener,0);
    }
}
