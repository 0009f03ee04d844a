/*
 * Returns the text unchanged, or an empty string for null.
 */
package sh.lilith.lilithchat.lib.util;

/** Text as it goes to the clipboard. */
public class TextUtils2 {
    public static String toClipboardText(String text) {
        return text == null ? "" : text;
    }
}
