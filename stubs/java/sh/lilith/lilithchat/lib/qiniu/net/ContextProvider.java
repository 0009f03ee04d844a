// Stand-in for the upload cloud SDK (lib.qiniu): the application context, as the chat part holds it.
package sh.lilith.lilithchat.lib.qiniu.net;

import android.content.Context;

import sh.lilith.lilithchat.jni.LilithChatInternal;

public final class ContextProvider {
    public static Context getContext() {
        return LilithChatInternal.getAppContext();
    }
}
