/*
 * Holds the kit's shared static settings and turns changes in the stored events into
 * unread-message updates for outside listeners. The first listener added registers a single store
 * listener. Every event load, add, update or ticket status change then rebuilds the pending list
 * and passes it to every registered listener.
 */
package altenor.obfuscated.core;

import android.content.pm.ActivityInfo;

import com.teldevo.support.Support;

import altenor.obfuscated.model.Event;
import altenor.obfuscated.storage.EventStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The kit's shared settings and the unread-message notices for Support.NewMessageListener.
 */
public class Sdk {

    public static class Config {
        public Locale locale = Locale.getDefault();
        public int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * The id of the ticket the chat session last opened.
     */
    public static String userInfo;
    public static String contactEmail;
    /**
     * When set, the Japanese feedback-mail action replaces the chat action.
     */
    public static boolean enabled;

    /**
     * One shared Config; getSettings and getConfig both return this same object, so a change made
     * through either is seen by both.
     */
    private static final Config config = new Config();
    private static final List<Support.NewMessageListener> messageListeners = new ArrayList<>();
    private static EventStore.EventListener storeListener;

    public static Config getSettings() {
        return config;
    }

    public static Config getConfig() {
        return config;
    }

    /**
     * Staff messages and attachments not read yet.
     */
    public static int getUnreadCount() {
        return new EventStore(Support.getContext()).getPendingEvents().size();
    }

    /**
     * Listeners are called on the main thread whenever stored events change, with the unread
     * staff messages.
     */
    public static synchronized void addNewMessageListener(Support.NewMessageListener listener) {
        // Adding the same listener twice is ignored, so it is called once per change.
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
        // The store listener is created and registered only once. It stays registered after the
        // last outside listener is removed; notifyUnread then returns early.
        if (storeListener == null) {
            storeListener = new EventStore.EventListener() {
                @Override
                public void onEventsLoaded(List<Event> events) {
                    notifyUnread();
                }

                @Override
                public void onEventAdded(Event event) {
                    notifyUnread();
                }

                @Override
                public void onEventUpdated(Event event) {
                    notifyUnread();
                }

                @Override
                public void onTicketStatusChanged(String ticketId) {
                    notifyUnread();
                }
            };
            // The listener goes onto a new EventStore made from Support's context.
            new EventStore(Support.getContext()).addListener(storeListener);
        }
    }

    public static synchronized void removeNewMessageListener(Support.NewMessageListener listener) {
        messageListeners.remove(listener);
    }

    private static void notifyUnread() {
        List<Support.NewMessageListener> listeners;
        synchronized (Sdk.class) {
            // With no listeners there is no need to read the store at all.
            if (messageListeners.isEmpty()) {
                return;
            }
            // Copied under the lock and called outside it, so a listener may add or remove
            // listeners without blocking or changing the list being walked.
            listeners = new ArrayList<>(messageListeners);
        }
        List<Support.Message> unread = new ArrayList<>();
        // Each pending event becomes a Message of its row id and text. An empty pending list still
        // sends an empty list, so listeners can clear their badge.
        for (Event event : new EventStore(Support.getContext()).getPendingEvents()) {
            unread.add(new Support.Message(event.getId(), event.getText()));
        }
        for (Support.NewMessageListener listener : listeners) {
            // Every listener gets the same list instance.
            listener.onUnreadMessagesUpdate(unread);
        }
    }
}
