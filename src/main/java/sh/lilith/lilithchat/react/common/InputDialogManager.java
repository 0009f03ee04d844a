/*
 * A singleton that bridges a native input dialog to JavaScript. It forwards text edits, selection
 * moves, confirm, cancel and clear as "LLCInputDialogTextChanged" events, each tagged with a
 * numeric type: 1 text change, 2 confirm, 3 cancel, 4 selection, 5 clear. It also shows, hides,
 * dismisses or clears a single RNInputDialog by posting work to the main thread. Every event is
 * dropped when the React context is inactive or no map can be created.
 */
package sh.lilith.lilithchat.react.common;

import android.app.Activity;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.react.views.RNInputDialog;

public class InputDialogManager extends ReactContextHolder {

    private static final InputDialogManager INSTANCE = new InputDialogManager();

    public static InputDialogManager getInstance() {
        return INSTANCE;
    }

    /**
     * Holds the whole text from the last beforeTextChanged call, so that onTextChanged can cut out
     * the replaced part.
     */
    private String lastText;
    /**
     * The last selection reported to JS, starting at 0..0, so a caret first placed at 0 sends no
     * event.
     */
    private int selectionStart;
    private int selectionEnd;
    private RNInputDialog dialog;

    private InputDialogManager() {
    }

    /**
     * Must run before each onTextChanged call, because onTextChanged slices lastText with the same
     * start and before values.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lastText = s.toString();
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both counts zero means nothing was removed or inserted, so there is nothing to report.
        if (count == 0 && before == 0)
            return;
        // Example: "abc" with "b" replaced by "x" gives start=1, before=1, count=1, so text is
        // "x", previousText is "b" and end is 2, measured in the old text.
        String text = s.toString().substring(start, start + count);
        String previousText = lastText.substring(start, start + before);
        // A same-length replacement with identical characters (for example, an input method
        // recommitting "b" over "b") is not reported.
        if (count == before && text.equals(previousText)) {
            return;
        }
        if (!isContextActive()) return;
        WritableMap writableMap = ReactMapFactory.createMap();
        if (writableMap == null) return;
        writableMap.putInt("type", 1);
        writableMap.putString("fullText", s.toString());
        writableMap.putString("text", text);
        writableMap.putString("previousText", previousText);
        writableMap.putInt("start", start);
        writableMap.putInt("end", start + before);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCInputDialogTextChanged", writableMap);
    }

    public void onSelectionChanged(int selStart, int selEnd) {
        // The new range is stored even when no event could be sent, so repeating the same
        // selection later still stays silent.
        if (selectionStart != selStart
                || selectionEnd != selEnd) {
            if (isContextActive()) {
                WritableMap writableMap = ReactMapFactory.createMap();
                if (writableMap != null) {
                    writableMap.putInt("type", 4);
                    writableMap.putInt("start", selStart);
                    writableMap.putInt("end", selEnd);
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("LLCInputDialogTextChanged", writableMap);
                }
            }
            selectionStart = selStart;
            selectionEnd = selEnd;
        }
    }

    public void onConfirm() {
        if (!isContextActive()) return;
        WritableMap writableMap = ReactMapFactory.createMap();
        if (writableMap == null) return;
        writableMap.putInt("type", 2);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCInputDialogTextChanged", writableMap);
    }

    public void onCancel() {
        if (!isContextActive()) return;
        WritableMap writableMap = ReactMapFactory.createMap();
        if (writableMap == null) return;
        writableMap.putInt("type", 3);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCInputDialogTextChanged", writableMap);
    }

    public void onClear() {
        if (!isContextActive()) return;
        WritableMap writableMap = ReactMapFactory.createMap();
        if (writableMap == null) return;
        writableMap.putInt("type", 5);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCInputDialogTextChanged", writableMap);
    }

    public void showDefault() {
        showDialog(null, null, false);
    }

    public void show(String text, String hintText) {
        showDialog(text, hintText, false);
    }

    /**
     * If a dialog is already showing, it is only shown again and the new text, hint and multiline
     * values are ignored. Otherwise a new dialog is built on the main thread and replaces the
     * field.
     */
    public void showDialog(final String text, final String hintText, final boolean multiline) {
        if (isDialogShowing()) {
            if (dialog != null) {
                ThreadHelper.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                });
            }
            return;
        }
        final Activity activity = ReactViewManager.getInstance().getActivity();
        if (activity != null) {
            ThreadHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    // The activity is fetched again on the main thread, because the one checked
                    // before posting may have gone by the time the runnable runs.
                    Activity activity = ReactViewManager.getInstance().getActivity();
                    if (activity != null) {
                        dialog = new RNInputDialog(activity, text, 0, false, multiline, false, hintText, 500, true);
                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Acts only while the dialog is showing. The field is checked again inside the runnable
     * because it can change before the main thread gets to it.
     */
    public void hideDialog() {
        if (!isDialogShowing()) return;
        if (dialog != null) {
            ThreadHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.hide();
                    }
                }
            });
        }
    }

    public void dismissDialog() {
        if (!isDialogShowing()) return;
        if (dialog != null) {
            ThreadHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Unlike hide and dismiss, this runs whether or not the dialog is currently showing.
     */
    public void clearDialog() {
        if (dialog != null) {
            ThreadHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.clear();
                    }
                }
            });
        }
    }

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }
}
