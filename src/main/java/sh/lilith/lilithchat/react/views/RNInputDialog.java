/*
 * Shows a transparent full-screen Dialog that hosts an RNEditText and a send button for text entry
 * started from JavaScript. The constructor builds the view tree through createSoftInputView, which
 * sets up the field in setupTextInput and maps the numeric input type in convertInputType. Text
 * edits, selection, clear, confirm and cancel go to the InputDialogManager singleton. Keyboard
 * height is posted to MessageQueue after measure passes, and 0 is posted on dismiss. Send paths
 * call onClear and then onConfirm; back paths call onCancel.
 */
package sh.lilith.lilithchat.react.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.util.DensityUtils;
import sh.lilith.lilithchat.open.AndroidBug5497Workaround;
import sh.lilith.lilithchat.react.common.InputDialogManager;
import sh.lilith.lilithchat.react.common.OrientationEmitter;

public class RNInputDialog extends Dialog implements TextWatcher, View.OnClickListener, SelectionWatcher {
    private static final int BACKGROUND_COLOR = Color.WHITE;
    private static final int ROOT_BACKGROUND_COLOR = Color.TRANSPARENT;
    private static final int HINT_COLOR = 0x61000000;
    private static final int LayoutParams_FLAG_TRANSLUCENT_STATUS = 67108864;
    private static final int LayoutParams_FLAG_TRANSLUCENT_NAVIGATION = 134217728;

    private Context mContext;
    private boolean mIsTitleBarShow = false;

    public RNInputDialog(final Context context, String predefinedText, int mInputTypeInitValue,
                         boolean mAutoCorrect, boolean mMultiline, boolean mSecureTextEntry, String placeHolder,
                         int mMaxLengthInitValue, boolean mAutoFocus) {
        // mContext is stored before createSoftInputView runs, because that method inflates and
        // measures with it.
        super(context);
        this.mContext = context;
        // requestFeature must be called before setContentView; Android throws if the content is
        // already set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE); // Remove title
        getWindow().setBackgroundDrawable(new ColorDrawable(ROOT_BACKGROUND_COLOR));

        View contentView = createSoftInputView(predefinedText, mInputTypeInitValue, mAutoCorrect, mMultiline,
                mSecureTextEntry, placeHolder, mMaxLengthInitValue, mAutoFocus);
        setContentView(contentView);
        // The window fills the screen, so the transparent root frame covers everything and catches
        // taps outside the input layout.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Dimming is cleared so the screen behind the transparent background stays undarkened.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // WindowManager.LayoutParams.FLAG_FULLSCREEN 0x00000400
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From Android P on, short-edges cutout mode lets the full-screen window also cover the
        // display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Height 0 tells MessageQueue listeners the keyboard area is gone; this runs on every
        // dismiss path.
        MessageQueue.getInstance().post(Message2.MessageType.INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED, 0);
    }

    public void clear() {
        // Each accessor looks the field up by id and skips the work if it is missing.
        EditText editText = (EditText) findViewById(R.id.lilithchat_sdk_inputdialog_edittext);
        if (editText != null) {
            Editable text = editText.getText();
            if (text != null) {
                text.clear();
            }
        }
    }

    /**
     * The caret is moved to the end of the new text. That end is read from the field, which may
     * keep less than str.
     */
    public void setSoftInputStr(String str) {
        EditText editText = (EditText) findViewById(R.id.lilithchat_sdk_inputdialog_edittext);
        if (editText != null) {
            editText.setText(str);
            editText.setSelection(editText.getText().length());
        }
    }

    public void setCharacterLimit(int maxLength) {
        EditText editText = (EditText) findViewById(R.id.lilithchat_sdk_inputdialog_edittext);
        if (editText != null) {
            // The filter array is replaced as a whole, so a limit of 0 or less removes every
            // filter and not just the length one.
            if (maxLength > 0) {
                editText.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(maxLength)
                });
            } else {
                editText.setFilters(new InputFilter[]{});
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Both text callbacks pass the raw arguments straight to InputDialogManager.
        InputDialogManager.getInstance().beforeTextChanged(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        InputDialogManager.getInstance().onTextChanged(s, start, before, count);
    }

    /**
     * Edits reach JS through onTextChanged; a confirm is only sent by the send button or key.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // Invoked by RNEditText only while the field has focus or when it gains focus.
        InputDialogManager.getInstance().onSelectionChanged(selStart, selEnd);
    }

    @Override
    public void onClick(View view) {
        // Only the send button is handled; onClear is called before the confirm report, as in the
        // IME send action.
        if (view.getId() == R.id.lilithchat_sdk_inputdialog_send) {
            InputDialogManager.getInstance().onClear();
            reportStrAndHide(getSoftInputStr(), false);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the Dialog's default dismiss on back does not run here; this
        // path is reached when the RNEditText does not consume back first.
        reportStrAndHide(getSoftInputStr(), true);
    }

    /**
     * Only notifies the manager, onCancel when isNeedToCancel is true and onConfirm otherwise; the
     * dialog is not dismissed here.
     */
    private void reportStrAndHide(String msg, boolean isNeedToCancel) {
        if (isNeedToCancel == true) {
            InputDialogManager.getInstance().onCancel();
        } else {
            InputDialogManager.getInstance().onConfirm();
        }
    }

    private String getSoftInputStr() {
        EditText editText = (EditText) findViewById(R.id.lilithchat_sdk_inputdialog_edittext);
        if (editText == null) {
            return null;
        }
        // Leading and trailing whitespace are dropped, so "  hi " gives "hi".
        String str = editText.getText().toString();
        return str.trim();
    }

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private View createSoftInputView(String predefinedText, int inputType, boolean autoCorrect, boolean multiline,
                                     boolean secureTextEntry, String placeHolder, int maxLength, boolean autoFocus) {
        // Inflated without a parent; the cast below requires the edit field's parent in this
        // layout to be a RelativeLayout.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.lilithchat_sdk_input_dialog, null);

        RNEditText editText = (RNEditText) layout.findViewById(R.id.lilithchat_sdk_inputdialog_edittext);
        // In portrait the field spans the full width with a fixed height of 44 dp.
        if ("portrait".equals(OrientationEmitter.getInstance().orientation)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)editText.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = DensityUtils.dpToPx(mContext, 44.0f);
            editText.setLayoutParams(params);
        }

        editText.setSelectionWatcher(this);
        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for plain IME actions, so it is only read when present.
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputDialogManager.getInstance().onClear();
                    reportStrAndHide(getSoftInputStr(), false);
                    return true;
                }
                return false;
            }
        });
        setupTextInput(editText, predefinedText, inputType, autoCorrect, multiline, secureTextEntry, placeHolder, maxLength);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // On each focus gain the keyboard is forced visible and the full-screen flag
                    // is applied again.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });
        // Without autoFocus the field stays unfocused, so no selection reaches the manager until
        // the user focuses it.
        if (autoFocus) {
            editText.requestFocus();
        }
        editText.setOnBackPressedListener(new RNEditTextOnBackPressedListener() {
            @Override
            public void onBackPressed() {
                // Back from the field reports cancel and then dismisses, which also posts height
                // 0.
                reportStrAndHide(getSoftInputStr(), true);
                RNInputDialog.this.dismiss();
            }
        });

        Button button = (Button) layout.findViewById(R.id.lilithchat_sdk_inputdialog_send);
        button.setOnClickListener(this);

        // Each measure pass schedules a task 100 ms later on the main thread, so several passes
        // post several height messages.
        final FrameLayout rootView = new FrameLayout(mContext) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                ThreadHelper.postOnMainDelayed(100L, new Runnable() {
                    @Override
                    public void run() {
                        int screenHeight = AndroidBug5497Workaround.getInstance().getScreenHeight();
                        int usableHeight = AndroidBug5497Workaround.getInstance().getUsableHeight();
                        // Height is screen minus usable height plus 40 px, then converted to dp;
                        // for a 2000 px screen with 1200 px usable, 840 px is converted.
                        int height = screenHeight - usableHeight + 40;
                        MessageQueue.getInstance().post(Message2.MessageType.INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED, DensityUtils.pxToDp(RNInputDialog.this.mContext, height));
                    }
                });
            }
        };

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Taps that reach this root frame rather than a child of the inflated layout dismiss the
        // dialog.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        rootView.setLayoutParams(lp);
        rootView.setBackgroundColor(ROOT_BACKGROUND_COLOR);

        // A view may have only one parent and addView throws otherwise; the freshly inflated
        // layout normally has none.
        if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        rootView.addView(layout);
        return rootView;
    }

    private void setupTextInput(EditText editText, String predefinedText, int inputTypeInitValue,
                                boolean autoCorrect, boolean multiline, boolean secureTextEntry,
                                String placeHolder, int maxLength) {
        // set initial text
        editText.setText(predefinedText);
        // set placeHolder
        editText.setHint(placeHolder);
        // The hint is given a fixed hint colour.
        editText.setHintTextColor(HINT_COLOR);
        // set input type
        editText.setInputType(convertInputType(inputTypeInitValue,
                autoCorrect,
                multiline,
                secureTextEntry));
        // No full-screen extract UI is used, and the IME shows a send action that the editor
        // listener handles.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEND);
        // filter
        if (maxLength > 0) {
            // Filters are added after setText, so a predefined text longer than maxLength is not
            // cut; the limit applies to later edits.
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(maxLength)
            });
        }
        // The watcher is added after the initial text is set, so that text does not reach
        // InputDialogManager as an edit.
        editText.addTextChangedListener(this);
        // The caret starts at the end of the predefined text.
        editText.setSelection(editText.getText().length());
        editText.setClickable(true);
        editText.setFocusableInTouchMode(true);
    }

    private int convertInputType(int type, boolean autoCorrect, boolean multiline,
                                 boolean textPassword) {
        // Base flags come from the three booleans; autoCorrect false gives NO_SUGGESTIONS instead
        // of AUTO_CORRECT.
        int result = autoCorrect ? InputType.TYPE_TEXT_FLAG_AUTO_CORRECT :
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        result |= multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0;
        result |= textPassword ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0;

        // Values outside 0 to 10 return just the base flags, with no TYPE_CLASS bits set.
        if (type >= 0 && type <= 10) {
            int[] inputTypes = new int[]{
                    InputType.TYPE_CLASS_TEXT, // 0
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, // 1
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL, // 2
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, // 3
                    InputType.TYPE_CLASS_NUMBER, // 4
                    InputType.TYPE_CLASS_PHONE, // 5
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                            | InputType.TYPE_TEXT_FLAG_CAP_WORDS, // 6
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, // 7
                    InputType.TYPE_CLASS_TEXT, // 8
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, // 9
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI //10
            };

            // Number and phone types take no text flags
            if ((inputTypes[type] & InputType.TYPE_CLASS_NUMBER) != 0) {
                // This test catches both the number class and the phone class, since the phone
                // class value includes the number bit, so entries 2, 4 and 5 are returned without
                // the base flags.
                return inputTypes[type];
            }

            // For text entries the base flags are ORed in; type 7 with autoCorrect, multiline and
            // password all false gives CLASS_TEXT | EMAIL_ADDRESS | NO_SUGGESTIONS.
            return inputTypes[type] | result;
        }
        return result;
    }
}
