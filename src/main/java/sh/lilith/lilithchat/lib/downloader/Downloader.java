/*
 * Package-private one-method contract taking a Context to set itself up.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.content.Context;

/** A part of the downloader that needs the app's context before it works. */
interface Downloader {
    void init(Context context);
}
