/*
 * Builds a one-button alert dialog whose message comes from the fragment arguments, falling back
 * to a stock failure string.
 */
package altenor.obfuscated.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.teldevo.support.R;

public class MessageDialogFragment extends DialogFragment {
    public static MessageDialogFragment newInstance(String message) {

        MessageDialogFragment f = new MessageDialogFragment();

        Bundle bundle = new Bundle();
        // Stored even when null or empty; onCreateDialog handles that case.
        bundle.putString("message", message);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        // Null or empty messages, including a null passed to newInstance, are replaced by the
        // resource string rather than showing a blank dialog.
        if (TextUtils.isEmpty(message)) {
            message = getResources().getString(R.string.dk__submit_failed_alert);
        }
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getContext().getText(R.string.dk__failed_alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button only closes the dialog; it reports nothing back to the host.
                        dismiss();
                    }
                })
                .create();
    }
}
