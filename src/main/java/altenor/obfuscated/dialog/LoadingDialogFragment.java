/*
 * Shows a title-less loading dialog whose optional text travels through the fragment arguments:
 * newInstance stores it, onCreateView reads it back after inflating the layout, and
 * bindLoadContent puts it into the text view.
 */
package altenor.obfuscated.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.teldevo.support.R;

public class LoadingDialogFragment extends DialogFragment {
    private View contentView;
    private String loadContent;

    public static LoadingDialogFragment newInstance(String loadContent) {
        LoadingDialogFragment f = new LoadingDialogFragment();
        Bundle args = new Bundle();
        // An empty or null text stores no key, so later reads yield null and the layout's own text
        // is left in place.
        if (!TextUtils.isEmpty(loadContent)) {
            args.putString("load_content", loadContent);
        }
        f.setArguments(args);
        return f;
    }

    private void bindLoadContent() {
        if (!TextUtils.isEmpty(loadContent)) {
            TextView tvContent = (TextView) contentView.findViewById(R.id.dk__frag_load_content);
            tvContent.setText(loadContent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title bar is dropped here, before the fragment's view is set as the dialog content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        contentView = inflater.inflate(R.layout.dk__fragment_load, container);
        Bundle args = getArguments();
        if (args != null) {
            loadContent = args.getString("load_content");
        }
        bindLoadContent();
        return contentView;
    }
}
