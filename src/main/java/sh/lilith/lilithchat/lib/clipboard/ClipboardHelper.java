/*
 * Copies text to the system clipboard, choosing at creation between the older text clipboard and
 * the ClipData clipboard used from HONEYCOMB on.
 */
package sh.lilith.lilithchat.lib.clipboard;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

import sh.lilith.lilithchat.lib.log.Logger;

public class ClipboardHelper {
	Context context;

	/**
	 * Callers should use this factory rather than the constructor, so newer devices get the
	 * ClipData version.
	 */
	public static ClipboardHelper create(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return new ModernClipboardHelper(context);
		else
			return new ClipboardHelper(context);
	}

	public ClipboardHelper(Context context) {
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	public void copyText(CharSequence text) {
		ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(text);
	}

	private static class ModernClipboardHelper extends ClipboardHelper {

		public ModernClipboardHelper(Context context) {
			super(context);
		}

		/**
		 * Puts plain-text ClipData under a fixed label; any exception is only logged as a warning,
		 * so callers never see a failed copy.
		 */
		@Override
		public void copyText(CharSequence text) {
			try {
				android.content.ClipboardManager clip = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setPrimaryClip(ClipData.newPlainText("label", text));
			} catch (Exception e) {
				Logger.warn("Clipboard is broken");
			}
		}
	}
}
