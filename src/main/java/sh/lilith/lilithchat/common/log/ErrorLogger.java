/*
 * Reports errors as a broadcast limited to the app's own package, with the action
 * "<package>.lilith.error.log". Each broadcast carries a log type and an info string prefixed with
 * the signed-in user id, which is empty when no user is signed in. logThrottled limits bursts
 * within a one-minute window, while logDetailed and logMessage always send when a context is
 * available.
 */
package sh.lilith.lilithchat.common.log;

import android.content.Context;
import android.content.Intent;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.session.UserSession;

public class ErrorLogger {
    private static long lastResetTime = System.currentTimeMillis();
    private static int errorCount = 0;

    public static void logThrottled(String errInfo, String logType) {
        // The count rises before the limit check, so the first window after class load allows four
        // sends. After a reset, that call sends at count 0, and the window allows five.
        if (System.currentTimeMillis() - lastResetTime < 60 * 1000) { //one minute
            errorCount++;
        } else {
            lastResetTime = System.currentTimeMillis();
            errorCount = 0;
        }

        if (errorCount < 5) {
            Intent intent = new Intent();
            Context context = LilithChatInternal.getAppContext();
            // A null errInfo sends nothing, but it still counts toward the limit.
            if (context != null && errInfo != null) {
                String pkgName = context.getPackageName();
                if (pkgName != null) {
                    String selfId = "";
                    UserInfo2 selfUser = UserSession.getInstance().getUser();
                    // A uid of zero or less is treated as no signed-in user, leaving the id empty.
                    if (selfUser != null && selfUser.uid > 0l) {
                        selfId = String.valueOf(selfUser.uid);
                    }

                    intent.setAction(pkgName + ".lilith.error.log");
                    // Setting the package restricts delivery to receivers inside the same app.
                    intent.setPackage(pkgName);
                    intent.putExtra("log_type", logType);
                    intent.putExtra("log_info", String.format("userId=%s, errorInfo=%s", selfId, errInfo));
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    public static void logDetailed(String logType, String info) {
        Intent intent = new Intent();
        Context context = LilithChatInternal.getAppContext();
        if (context != null) {
            String pkgName = context.getPackageName();
            if (pkgName != null) {
                String selfId = "";
                UserInfo2 selfUser = UserSession.getInstance().getUser();
                if (selfUser != null && selfUser.uid > 0l) {
                    selfId = String.valueOf(selfUser.uid);
                }

                intent.setAction(pkgName + ".lilith.error.log");
                intent.setPackage(pkgName);
                intent.putExtra("log_type", logType);
                // Without info, the broadcast carries only the user id, which is what logMessage
                // relies on.
                if (info != null) {
                    intent.putExtra("log_info", String.format("userId=%s, info=%s", selfId, info));
                } else {
                    intent.putExtra("log_info", String.format("userId=%s", selfId));
                }
                context.sendBroadcast(intent);
            }
        }
    }

    public static void logMessage(String logType) {
        logDetailed(logType, null);
    }
}
