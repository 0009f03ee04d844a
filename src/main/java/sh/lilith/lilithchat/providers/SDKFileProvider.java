/*
 * Builds content Uris for local files through this provider, deriving the authority from the
 * package name so it matches whichever app embeds it.
 */
package sh.lilith.lilithchat.providers;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The chat's file provider (authority "&lt;package&gt;.lilithchat.fileprovider", roots in
 * res/xml/lilithchat_sdk_file_paths.xml): hands out content Uris for the SDK's own files.
 */
public class SDKFileProvider extends FileProvider {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".lilithchat.fileprovider";
    }

    /**
     * Delegates to FileProvider.getUriForFile, which throws IllegalArgumentException for a path
     * outside the configured roots.
     */
    public static Uri getUriForFile(Context context, String path) {
        return getUriForFile(context, getAuthority(context), new File(path));
    }
}
