/*
 * Small file and clipboard helpers: a per-user folder under the app's private files, deletion
 * through FileUtils, and text copying with the app context from LilithChatInternal.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;

import java.io.File;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.clipboard.ClipboardHelper;

/** The user's message folder, file removal and copying text to the clipboard. */
public class ClipboardUtils {
    /** The folder holding one user's message files, made when missing. */
    public static File getUserDir(Context context, long uid) {
        File dir = new File(context.getFilesDir(), "lilithchat" + File.separator + uid);
        // The result of mkdirs is not checked, so the File is returned whether or not the folder
        // exists.
        dir.mkdirs();
        return dir;
    }

    public static void deleteFile(String path) {
        FileUtils.deleteFile(path);
    }

    public static void copy(String text) {
        ClipboardHelper.create(LilithChatInternal.getAppContext()).copyText(text);
    }
}
