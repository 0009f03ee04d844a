/*
 * Keeps one process-wide chat session: the current user, a Poller and a TicketConnection each
 * running on its own thread, the device's online state and the latest FAQ refresh result. Static
 * entry points and the connectivity receiver go through dispatch, which runs the matching step at
 * once on the caller's thread. init must be called with a Context before anything that touches
 * poller or connection. LifecycleTracker's foreground and background callbacks register and
 * unregister the connectivity receiver, set the stopped flag and pass the app state on to the
 * connection. FAQ results reach Observable observers as UpdateResult objects.
 */
package altenor.obfuscated.session;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.teldevo.support.Support;

import altenor.obfuscated.async.Job;
import altenor.obfuscated.async.Poller;
import altenor.obfuscated.async.TicketConnection;
import altenor.obfuscated.model.UserInfo;
import altenor.obfuscated.core.LifecycleTracker;
import altenor.obfuscated.core.Sdk;
import altenor.obfuscated.receiver.ConnectivityReceiver;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.storage.Analytics;
import altenor.obfuscated.ticket.CallbackTask;
import altenor.obfuscated.ticket.FaqDownloadTask;
import altenor.obfuscated.ticket.NoopTask;
import altenor.obfuscated.util.DeviceInfo;
import altenor.obfuscated.util.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSession extends Observable implements LifecycleTracker.ForegroundListener {

    // dispatch codes
    private static final int ACTIVATE = 1;
    private static final int POLL_ENDPOINT = 2;
    private static final int OPEN_TICKET = 3;
    private static final int FINISH_CONNECTION = 4;
    private static final int ON_CONNECTIVITY_CHANGED = 5;

    private final UserInfo user;

    /**
     * Volatile so that the double-checked locking in getInstance shows other threads a fully built
     * session.
     */
    private static volatile ChatSession instance = null;
    private Poller poller;
    private TicketConnection connection;
    /**
     * Held weakly so the session does not keep the Context alive; once it is gone getContext
     * yields null, and the receiver and connectivity steps then do nothing.
     */
    private WeakReference<Context> contextRef;

    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Last network state seen; checkConnectivity acts only when a new reading differs from it, so
     * repeated broadcasts with the same state are ignored.
     */
    private boolean connected = false;
    /**
     * Tracks whether connectivityReceiver is registered, so the foreground and background
     * callbacks each register or unregister it at most once.
     */
    private boolean receiverRegistered = false;

    private SessionThreadFactory executor = new SessionThreadFactory();

    // when set, the connection is not told about foreground/background changes
    private boolean suppressed = false;

    /**
     * True while the app is in the background; a reconnect seen in checkConnectivity does not
     * restart polling while it is set.
     */
    private boolean stopped;

    private boolean notifyEnabled;
    /**
     * Null before the first refresh and while a refresh is in progress; refreshFaq replaces it
     * with a new UpdateResult when it finishes.
     */
    private UpdateResult faqState;
    private List<String> tags;

    /**
     * Rebuilds the user from values cached in AppCache; if the cached properties fail to parse,
     * they are removed from the cache and the user starts with null properties.
     */
    private ChatSession() {
        AppCache cache = AppCache.getInstance();
        String userId = cache.getString("user_id");
        String name = cache.getString("name");
        String email = cache.getString("email");
        JSONObject properties = null;
        try {
            properties = cache.getJson("properties");
        } catch (JSONException e) {
            e.printStackTrace();
            // remove broken properties
            cache.remove("properties");
        }
        this.user = new UserInfo(userId, name, email, properties);

        this.stopped = false;
        this.notifyEnabled = false;
    }

    /**
     * Any bundle is read only by the OPEN_TICKET step, and codes without a case are ignored.
     */
    private void dispatch(int code, Bundle bundle) {
        switch (code) {
            case ACTIVATE:
                // no work is attached to this code
                break;
            case POLL_ENDPOINT:
                startPolling();
                break;
            case OPEN_TICKET:
                String ticketId = null;
                // A missing bundle or key leaves the id null, and that null is still passed to
                // setActiveTicket.
                if (bundle != null && bundle.containsKey("ticket_id")) {
                    ticketId = bundle.getString("ticket_id");
                }
                setActiveTicket(ticketId);
                break;
            case FINISH_CONNECTION:
                if (connection != null) {
                    connection.finish();
                }
                break;
            case ON_CONNECTIVITY_CHANGED:
                checkConnectivity();
                break;
        }
    }

    /**
     * Also stores the id in Sdk.userInfo before asking the connection to connect to the ticket, so
     * init must already have run.
     */
    public static void openTicket(String ticketId) {
        Bundle bundle = new Bundle();
        bundle.putString("ticket_id", ticketId);
        Sdk.userInfo = ticketId;
        getInstance().dispatch(OPEN_TICKET, bundle);
    }

    /**
     * Changes only the in-memory user; nothing is written to AppCache here.
     */
    public static void identify(String userId, String name, String email) {
        getInstance().storeUserInfo(userId, name, email);
    }

    /**
     * Null or empty lists are ignored, so earlier tags stay in place; the list is kept by
     * reference, and getTags hands out copies.
     */
    public static void setTags(List<String> tags) {
        if (tags != null && tags.size() > 0) {
            getInstance().tags = tags;
        }
    }

    public static void setProperties(JSONObject properties) {
        getInstance().storeProperties(properties);
    }

    private void storeUserInfo(String userId, String name, String email) {
        user.setUserId(userId);
        user.setName(name);
        user.setEmail(email);
        // Only a non-empty id replaces Support.userId, which the ticket tasks send as the user id
        // when Support.isNewInfo is false.
        if (!TextUtils.isEmpty(userId)) {
            Support.userId = userId;
        }
    }

    /**
     * Unlike storeUserInfo, this persists: properties are written to AppCache under "properties",
     * and null removes that entry, which CreateTicketTask and SyncDeviceTask read later.
     */
    private void storeProperties(JSONObject properties) {
        user.setProperties(properties);
        if (properties != null) {
            AppCache.getInstance().putJson("properties", properties);
        } else {
            AppCache.getInstance().remove("properties");
        }
    }

    /**
     * The unlocked check skips the lock once the instance exists; the second check inside the lock
     * stops two threads that both saw null from building two sessions.
     */
    public static ChatSession getInstance() {
        if (instance == null) {
            synchronized (ChatSession.class) {
                if (instance == null) {
                    instance = new ChatSession();
                }
            }
        }
        return instance;
    }

    /**
     * Relies on init having created connection.
     */
    private void setActiveTicket(String ticketId) {
        connection.connect(ticketId);
    }

    public static void activate() {
        getInstance().dispatch(ACTIVATE, null);
    }

    public static void deactivate() {
        getInstance().dispatch(FINISH_CONNECTION, null);
    }

    public static void onConnectivityChanged() {
        getInstance().dispatch(ON_CONNECTIVITY_CHANGED, null);
    }

    private Context getContext() {
        if (contextRef != null) {
            return contextRef.get();
        }
        return null;
    }

    /**
     * startPolling takes the session key straight from user rather than from this bundle.
     */
    private void sendUserData() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", user);
        dispatch(POLL_ENDPOINT, bundle);
    }

    // for reconnect
    private void checkConnectivity() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Compares a fresh reading with the last one. For example, a false-to-true change updates
        // connected, restarts polling if the poller is idle and the app is not in the background,
        // and tells the connection it may reconnect; a true-to-true reading returns early.
        boolean newConnected = DeviceInfo.isNetworkConnected(context);
        if (newConnected == connected) {
            return;
        }
        connected = newConnected;

        if (poller != null && !poller.isRunning()) {
            if (connected && !stopped) {
                // now online, restart poller
                sendUserData();
            }
        }

        if (connection != null) {
            connection.setReconnect(connected);
        }
    }

    /**
     * Schedules the poller for the user's session key with no delay.
     */
    private void startPolling() {
        poller.schedule(user.getSessionKey(), 0L);
    }

    @Override
    synchronized public void onForeground() {
        stopped = false;
        // Each move to the foreground records an app.started analytics event; a JSON failure is
        // only printed, and the rest of the method still runs.
        try {
            Analytics.getInstance().track(new JSONObject().put("name", "app.started"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The receiver is registered only while the app is in the foreground, and onBackground
        // undoes this. Without a live Context nothing is registered and the flag stays false, so a
        // later call tries again.
        if (!receiverRegistered) {
            Context context = getContext();
            if (context != null) {
                receiverRegistered = true;
                context.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        }
        if (poller != null && !poller.isRunning()) {
            if (connected && !stopped) {
                // now online, restart poller
                sendUserData();
            }
        }

        if (!suppressed && connection != null) {
            connection.setBackgrounded(false);
        }
    }

    public void setRetryDelay(long delay) {
        connection.dispatchById(delay);
    }

    /**
     * A null context leaves the session uninitialized. Each call seeds connected from the current
     * network state, creates a new Poller and TicketConnection, starts both on threads from the
     * session's factory and adds this session as a lifecycle listener.
     */
    public void init(Context context) {
        if (context == null) return;

        this.contextRef = new WeakReference<>(context);
        this.connected = DeviceInfo.isNetworkConnected(context);

        poller = new Poller(context);
        connection = new TicketConnection(context, this.connected);

        executor.newThread(poller).start();
        executor.newThread(connection).start();

        LifecycleTracker.peekInstance().addListener(this);
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    @Override
    public synchronized void onBackground() {
        // The session is marked stopped first, so a later connectivity change does not restart
        // polling; when online it also starts a Job running a NoopTask.
        stopped = true;
        if (connected) {
            Job.of(new NoopTask()).start();
        }

        // Unregistering only when registered avoids the IllegalArgumentException Android throws
        // for a receiver it does not know.
        if (receiverRegistered) {
            Context context = getContext();
            if (context != null) {
                receiverRegistered = false;
                context.unregisterReceiver(connectivityReceiver);
            }
        }

        if (!suppressed && connection != null) {
            connection.setBackgrounded(true);
        }
    }

    public void setMaxDelay(long delay) {
        connection.acknowledge(delay);
    }

    public void sendMessage(String message) {
        connection.sendMessage(message);
    }

    /**
     * The flag is kept even before init, but it reaches the connection as staff availability only
     * if the connection already exists.
     */
    public void setNotifyEnabled(boolean enabled) {
        this.notifyEnabled = enabled;
        if (connection != null) {
            connection.setStaffAvailable(enabled);
        }
    }

    public UpdateResult getFaqState() {
        return faqState;
    }

    /**
     * Clears faqState, then downloads the FAQ in the background when AppCache flags
     * faq_need_update, or reports success at once otherwise. Either way observers receive the new
     * UpdateResult; setChanged must come first, because Observable notifies nobody without it.
     */
    public void refreshFaq() {
        faqState = null;
        if (AppCache.getInstance().getBoolean("faq_need_update")) {
            TaskExecutor.execute(new TaskExecutor.Task2<Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    new FaqDownloadTask(new CallbackTask.Callback2<Boolean>() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(Boolean result) {
                            // The download's Boolean becomes success, so a missing manifest or a
                            // failed unzip or import reports false with no error set.
                            faqState = new UpdateResult();
                            faqState.success = result;
                            setChanged();
                            notifyObservers(faqState);
                        }

                        @Override
                        public void onError(Exception error) {
                            // Any exception from the download, I/O and JSON errors included, ends
                            // up here with success false and the exception kept.
                            faqState = new UpdateResult();
                            faqState.success = false;
                            faqState.error = error;
                            setChanged();
                            notifyObservers(faqState);
                        }
                    }).run();
                    return null;
                }
            }, new Void[0]);
        } else {
            faqState = new UpdateResult();
            faqState.success = true;
            setChanged();
            notifyObservers(faqState);
        }
    }

    public String getSessionId() {
        return connection.getLastTicketId();
    }

    public void connect() {
        connection.confirm();
    }

    public void disconnect() {
        connection.waitForUser();
    }

    /**
     * True only when the device has a network and the connection reports itself connected; needs
     * init.
     */
    public boolean isChatAvailable() {
        return connected && connection.isConnected();
    }

    public boolean isOnline() {
        return connected;
    }

    /**
     * Returns a copy, so callers cannot change the stored list, or null when no tags are set.
     */
    public List<String> getTags() {
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        return new ArrayList<>(tags);
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    /**
     * Result of a FAQ refresh, passed to observers; error is set only when the download threw.
     */
    public static class UpdateResult {
        public boolean success;
        public Exception error;
    }
}
