/*
 * Shows a dialog where the user types an activation code and, when a link is stored, a second
 * button that opens that link with an ACTION_VIEW Intent. The confirm button checks the text with
 * ValidationUtils.isEightCharAlphanumeric, stores an accepted code under activate_code in the
 * UserManager and then calls the caller's listener; a rejected code only shows a toast. Cancelling
 * removes any stored code and calls the same listener with which set to 3 instead of the value the
 * dialog passes for the confirm button.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class ActivateCodeDialog extends CommonDialog {

	/**
	 * Receives both the accepted-code click and the cancel, so it must tell them apart by the
	 * which argument.
	 */
	public ButtonClickListener callback;

	/**
	 * Stays null when the UserManager holds no activate_url, which keeps the right button hidden.
	 */
	public String activateUrl;

	public ActivateCodeDialog(final Context context, final ButtonClickListener callback) {
		super(context, R.dimen.lilith_sdk_acti_code_dialog_width, R.dimen.lilith_sdk_common_dialog_height);

		this.callback = callback;

		// Chooses between the abroad and domestic string resource for the title and button labels.
		final boolean funcEnable = SdkRuntime.getInstance().isForeign();

		setTitleText(ValidationUtils.getStringResource(getContext(), funcEnable,
				"lilith_sdk_abroad_acti_dialog_title", "lilith_sdk_domestic_acti_dialog_title"));

		setTitleVisibility(View.GONE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		addContentView(getLayoutInflater().inflate(R.layout.lilith_sdk_acti_code, null), params);

		setLeftButtonVisibility(View.VISIBLE);

		setLeftButton(ValidationUtils.getStringResource(getContext(), funcEnable,
				"lilith_sdk_abroad_common_confirm", "lilith_sdk_domestic_quit_confirm"),
				new ButtonClickListener() {
					@Override
					public void onButtonClick(final CommonDialog dialog, final int which) {
						EditText editText = (EditText) findViewById(R.id.acti_code_text);
						if (editText != null) {
							Editable editable = editText.getText();

							final UserManager um = (UserManager) SdkRuntime.getInstance().getManager(0);

							if (editable != null) {
								String text = editable.toString();

								// Null text, or text that fails the check, falls through to the
								// toast below; this listener does not dismiss the dialog itself in
								// either case.
								if (ValidationUtils.isEightCharAlphanumeric(text)) {

									// The code is stored before the callback runs, so the callback
									// can read it back from the UserManager.
									um.putString("activate_code", text);

									if (ActivateCodeDialog.this.callback != null) {
										ActivateCodeDialog.this.callback.onButtonClick(dialog, which);
									}

									return;
								}
							}

							CustomToast.makeText(getContext(),
									ValidationUtils.getStringResource(getContext(), SdkRuntime.getInstance().isForeign(),
											"lilith_sdk_abroad_err_acti_code_format",
											"lilith_sdk_domestic_err_acti_code_format"),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		UserManager um = (UserManager) SdkRuntime.getInstance().getManager(0);

		if (um.contains("activate_url")) {

			activateUrl = um.getString("activate_url");
		}

		if (!TextUtils.isEmpty(activateUrl)) {
			setRightButtonVisibility(View.VISIBLE);

			// Weights are set only on the path where both buttons are visible.
			setButtonWeights(3.f, 5.f);

			setRightButton(ValidationUtils.getStringResource(getContext(), funcEnable,
					"lilith_sdk_abroad_acti_acquire", "lilith_sdk_domestic_acti_acquire"),
					new ButtonClickListener() {
						@Override
						public void onButtonClick(CommonDialog dialog, int which) {
							Activity activity = getActivity();

							// With no Activity available the click does nothing.
							if (activity != null) {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activateUrl)));
							}
						}
					});
		}
		else
		{
			setRightButtonVisibility(View.GONE);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		((UserManager) SdkRuntime.getInstance().getManager(0))
				.remove("activate_code");

		if (callback != null) {
			callback.onButtonClick(this, 3);
		}
	}
}
