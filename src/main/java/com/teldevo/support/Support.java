/*
 * Keeps static, process-wide state. init stores the application context and starts the kit's
 * services once. show then opens one of two screens, chosen by a cached flag. show reads AppCache,
 * which init sets up.
 */
package com.teldevo.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.teldevo.support.activity.ChatActivity;
import com.teldevo.support.activity.TicketActivity;

import altenor.obfuscated.api.WebApiClient;
import altenor.obfuscated.async.Job;
import altenor.obfuscated.core.LifecycleTracker;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.session.ChatSession;
import altenor.obfuscated.session.SessionThreadFactory;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * The support kit's entry: init sets the kit going, show opens its screens.
 */
public class Support {

    /**
     * An unread staff message, as given to NewMessageListener.
     */
    public static class Message {
        public final long id;
        public final String text;

        public Message(long id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    public interface NewMessageListener {
        void onUnreadMessagesUpdate(List<Message> unreadMessages);
    }

    /**
     * When set, appUid is sent as the user id instead of the identified one.
     */
    public static boolean isNewInfo;
    public static String appUid;
    public static String userId;

    /**
     * Non-null only after init; it also acts as the guard that makes init run once.
     */
    private static Context context;

    public static String getVersion() {
        // A fixed string, not read from any build data.
        return "1.0";
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Starts the kit once: settings, the web API client, the job queue, the foreground tracker and
     * the chat session, in that order. Later calls are ignored.
     */
    public static synchronized void init(Context ctx, String token, String signKey, String appId) {
        // This check together with synchronized makes repeated or concurrent calls return without
        // redoing setup. A token, signKey or appId passed later is ignored.
        if (context != null) {
            return;
        }
        // Storing the application context keeps this static field from holding an activity.
        context = ctx.getApplicationContext();
        AppCache.init(context);
        WebApiClient.init(context, token, signKey, appId);
        // Jobs run on an unbounded cached pool whose threads come from SessionThreadFactory.
        Job.init(context, Executors.newCachedThreadPool(new SessionThreadFactory()));
        // The cast requires the application context to be an Application instance.
        LifecycleTracker.install((Application) context);
        ChatSession.getInstance().init(context);
    }

    /**
     * Opens the chat when the user has a ticket, otherwise the ticket form.
     */
    public static void show(Activity activity) {
        // has_tickets is read again on every call, so the screen reflects the cached flag at that
        // moment.
        if (AppCache.getInstance().getBoolean("has_tickets")) {
            ChatActivity.startChatActivity(activity);
        } else {
            TicketActivity.startTicketActivity(activity);
        }
    }
}
