/*
 * Collects real-name identity data in a dialog form and submits it to the RealNameVerifier
 * handler. onCreate binds the fields, fills the sex spinner from a string array and hides email
 * and phone unless TYPE_IS_VIETNAM_PB is on. It also enables the next button only while both name
 * and ID number are non-empty. The two date fields open a shared picker through DateSelectCallback
 * and show the chosen date as dd-MM-yyyy. Tapping next runs hideLogoIfNeeded(), which validates
 * the inputs, reorders the dates and submits, or shows noticeText on any problem; resultListener,
 * registered between onResume and onPause, closes the screen on success.
 */
package com.galnotra.sdk.special.uiless;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.galnotra.sdk.PayResultListener;
import com.galnotra.sdk.R;
import com.galnotra.sdk.RealNameVerifier;
import com.galnotra.sdk.SdkFlag;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyFactory;
import com.galnotra.sdk.StringValidator;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class UILessRealNameActivity extends BaseDialogActivity implements
		View.OnClickListener {

	public ImageView backImage;
	public EditText realNameEdit;
	public EditText idNumberEdit;
	public TextView birthDateText;
	public EditText idNumberPlaceEdit;
	public TextView idNumberDateText;
	public EditText emailEdit;
	public EditText phoneEdit;
	public TextView noticeText;
	public Button nextButton;

	/**
	 * Holds the spinner position as a decimal string, e.g. the second entry gives "1"; it stays
	 * null until the spinner reports a selection.
	 */
	public String sex;

	/**
	 * Success finishes this screen; failure does nothing and leaves the form as it is.
	 */
	public final PayResultListener resultListener = new PayResultListener() {
		@Override
		public void onSuccess(int action, int productType,
				Map<String, String> params) {
			finish();
		}

		@Override
		public void onFailure(int action, int productType,
				Map<String, String> params) {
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

	/**
	 * Lets both date fields share showDatePicker while each one formats and stores the chosen date
	 * in its own TextView.
	 */
	public interface DateSelectCallback {
		void onDateSelected(Date date);
	}

	/**
	 * Hides the soft keyboard first, then builds a picker with localized button texts; the
	 * selected Date goes straight to callback.
	 */
	private void showDatePicker(final DateSelectCallback callback) {

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘

		TimePickerView pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {
				callback.onDateSelected(date);
			}
		})
                .setCancelText(getResources().getString(R.string.lilith_sdk_new_real_name_cancel))//取消按钮文字
				.setSubmitText(getResources().getString(R.string.lilith_sdk_new_real_name_submit))//确认按钮文字
                .setLabel("","","","","","")//设置空字符串以隐藏单位提示   hide label
				.build();
		pvTime.show();
	}


	@Override
	public void onClick(View view) {
		// Dispatch is by view reference; each clickable view reaches here through a
		// SingleClickListener wrapper attached in onCreate.
		if (view == birthDateText) {
			showDatePicker(new DateSelectCallback() {
				@Override
				public void onDateSelected(Date date) {
					// Formats day-month-year with dashes, e.g. 7 March 1990 becomes "07-03-1990",
					// which hideLogoIfNeeded() later splits on the dashes. Picking a birth date
					// can enable next when name and ID are filled, but it never disables it.
					SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
					String d = formatter.format(date);
					birthDateText.setText(d);
					birthDateText.setTextColor(getResources().getColor(R.color.lilith_sdk_font_content_black));
					if (!TextUtils.isEmpty(realNameEdit.getText().toString())
							&& !TextUtils.isEmpty(idNumberEdit.getText().toString())) {
						nextButton.setEnabled(true);
					}
				}
			});
		} else if (view == idNumberDateText) {
			showDatePicker(new DateSelectCallback() {
				@Override
				public void onDateSelected(Date date) {
					// Uses the same format as the birth date; this field has no effect on the next
					// button.
					SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
					String d = formatter.format(date);
					idNumberDateText.setText(d);
					idNumberDateText.setTextColor(getResources().getColor(R.color.lilith_sdk_font_content_black));
				}
			});
		} else if (view == nextButton) {
			// Calls the zero-argument hideLogoIfNeeded() below, which validates and submits the
			// form.
			hideLogoIfNeeded();
		} else if (view == backImage) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation = this.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.lilith_sdk_sp_uiless_new_realname_landscape);
			observeNotch(2);
		}
		else if(orientation == Configuration.ORIENTATION_PORTRAIT){
			setContentView(R.layout.lilith_sdk_sp_uiless_new_realname_portrait);
			observeNotch(1);
		}
		backImage = (ImageView) findViewById(R.id.iv_abroad_account_back);
		realNameEdit = (EditText) findViewById(R.id.et_abroad_set_real_name);
		idNumberEdit = (EditText) findViewById(R.id.et_abroad_set_id_number);
		birthDateText = (TextView) findViewById(R.id.tv_abroad_set_birth_date);
		Spinner sexSpinner = (Spinner) findViewById(R.id.et_abroad_set_sex);
		idNumberPlaceEdit = (EditText) findViewById(R.id.et_abroad_set_id_number_place);
		idNumberDateText = (TextView) findViewById(R.id.tv_abroad_set_id_number_date);
		LinearLayout mobileLl = (LinearLayout) findViewById(R.id.ll_abroad_set_phone);
		LinearLayout emailLl = (LinearLayout) findViewById(R.id.ll_abroad_set_email);
		emailEdit = (EditText) findViewById(R.id.et_abroad_set_email);
		phoneEdit = (EditText) findViewById(R.id.et_abroad_set_phone);
		noticeText = (TextView) findViewById(R.id.tv_abroad_set_notice);
		nextButton = (Button) findViewById(R.id.bt_abroad_set_next);
		backImage.setOnClickListener(new SingleClickListener(this));
		birthDateText.setOnClickListener(new SingleClickListener(this));
		idNumberDateText.setOnClickListener(new SingleClickListener(this));
		nextButton.setOnClickListener(new SingleClickListener(this));

		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.lilith_sdk_new_real_name_sex, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		sexSpinner.setAdapter(adapter);

		sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				sex = "" + position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		// This watcher and the one below mirror each other: each enables next only when its own
		// field and the other field are both non-empty, and disables it otherwise.
		idNumberEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().isEmpty()
						&& !TextUtils.isEmpty(realNameEdit.getText().toString())) {
					nextButton.setEnabled(true);
				} else {
					nextButton.setEnabled(false);
				}
			}
		});

		realNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().isEmpty()
						&& !TextUtils.isEmpty(idNumberEdit.getText().toString())) {
					nextButton.setEnabled(true);
				} else {
					nextButton.setEnabled(false);
				}
			}
		});

		// The email and phone rows are shown only under TYPE_IS_VIETNAM_PB; the same switch
		// decides in hideLogoIfNeeded() whether their values are read and checked.
		if (!StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_IS_VIETNAM_PB)) {
			emailLl.setVisibility(View.GONE);
			mobileLl.setVisibility(View.GONE);
		}

		hideLogoIfNeeded(this);
	}

	private void hideLogoIfNeeded() {
	    try {
            String realName = realNameEdit.getText().toString();
            String idNumber = idNumberEdit.getText().toString();
            String birthDate = birthDateText.getText().toString();
            String idNumberPlace = idNumberPlaceEdit.getText().toString();
            String idNumberDate = idNumberDateText.getText().toString();

            // Without the switch, email and mobile are submitted as empty strings.
            String email = "";
            String mobile = "";
            if (StrategyFactory.getInstance().isSwitchEnabled(SdkFlag.TYPE_IS_VIETNAM_PB)) {
                email = emailEdit.getText().toString();
                mobile = phoneEdit.getText().toString();
                // An empty email or mobile is accepted. A non-empty email without '@' or a
                // non-numeric mobile shows the notice and returns before anything is submitted.
                if ((!TextUtils.isEmpty(email) && !email.contains("@"))
                        || (!TextUtils.isEmpty(mobile) && !StringValidator.isNumeric(mobile))) {
                    noticeText.setVisibility(View.VISIBLE);
                    return;
                }
            }

            // Reverses dd-MM-yyyy into yyyyMMdd, e.g. "07-03-1990" splits into 07, 03 and 1990 and
            // becomes "19900307". Text with fewer than three dash-separated parts throws on the
            // index, and the catch below shows the notice.
            String[] split = birthDate.split("-");
            birthDate = split[2] + split[1] + split[0];

            split = idNumberDate.split("-");
            idNumberDate = split[2] + split[1] + split[0];
            // The ID number must be all digits and exactly 9 or 12 characters long, e.g.
            // "123456789" passes while an 11-digit value shows the notice.
            if (StringValidator.isNumeric(idNumber)
                    && (idNumber.length() == 9 || idNumber.length() == 12)) {
                // The notice is hidden before submitting, so an earlier error message disappears
                // on a valid attempt.
                noticeText.setVisibility(View.GONE);
                RealNameVerifier realNameVerifier = (RealNameVerifier) SdkRuntime.getInstance().getHandler(19);
                realNameVerifier.submitRealNameInfo(realName,
                        birthDate,
                        idNumber,
                        sex,
                        idNumberPlace,
                        idNumberDate,
                        email,
                        mobile);
            } else {
                noticeText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
	        //避免产生未考虑的异常
            noticeText.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removal pairs with the add in onResume, which limits registration of resultListener to
		// the resumed period.
		removeActivityListener(resultListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		addActivityListener(resultListener, 0);
	}
}
