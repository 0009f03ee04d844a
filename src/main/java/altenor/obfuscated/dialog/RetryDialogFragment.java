/*
 * Offers retry, delete or cancel for one message identified by a long id; the id rides in the
 * fragment arguments and each action button calls back into the hosting ChatActivity before
 * dismissing.
 */
package altenor.obfuscated.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.teldevo.support.R;
import com.teldevo.support.activity.ChatActivity;

public class RetryDialogFragment extends DialogFragment {
    public static RetryDialogFragment newInstance(long id) {
        RetryDialogFragment f = new RetryDialogFragment();

        Bundle bundle = new Bundle();
        // Kept in the arguments so the id survives the fragment being recreated, for example after
        // rotation.
        bundle.putLong("id", id);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final long id = getArguments().getLong("id");
        // The cast requires the host to be a ChatActivity; any other activity makes dialog
        // creation fail with a ClassCastException.
        final ChatActivity chatActivity = (ChatActivity) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dk__retry_prompt)
                .setPositiveButton(R.string.dk__retry_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls the host first and only then closes the dialog; delete below
                        // follows the same order.
                        chatActivity.retryMessage(id);
                        dismiss();
                    }
                })
                .setNeutralButton(R.string.dk__retry_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chatActivity.deleteMessage(id);
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.dk__retry_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }
}
