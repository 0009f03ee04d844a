/*
 * Listens for a login broadcast scoped to the app package and, when it arrives, starts the
 * official-inform service for the current user if that service reports stopped. It also reads a
 * version number from a preferences file named with the package prefix.
 */
package sh.lilith.lilithchat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import sh.lilith.lilithchat.common.official_inform.OfficialInformManager;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.session.UserSession;

public class ForumLoginReceiver extends BroadcastReceiver {

    static private Context getContext() {
        return LilithChatInternal.getAppContext();
    }

    /**
     * Both the login action and the preferences file name are the app package name plus a suffix.
     * Without an app context the result is an empty string.
     */
    static private String prefixWithPackage(String postfix) {
        Context context = getContext();
        if (context == null) {
            return "";
        } else {
            return String.format("%s%s", context.getPackageName(), postfix);
        }
    }

    static public String getLoginAction() {
        return prefixWithPackage(".lilithforum.login");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (getLoginAction().equals(action)) {

            syncLoginUser();
        }
    }

    /**
     * Initialises only when the service reports stopped, so repeated broadcasts don't start it
     * again.
     */
    public void syncLoginUser() {
        if (OfficialInformManager.getInstance().isStopped()) {
            long user = UserSession.getInstance().getUser().uid;
            OfficialInformManager.getInstance().initOfficialInform(user);
        }
    }

    static public int getForumVersion() {
        String prefFile = prefixWithPackage(".lilithforum");

        Context context = getContext();

        SharedPreferences pref = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);

        // Gives -1 when the preferences file has no version key.
        int version = pref.getInt("version", -1);

        return version;
    }
}
