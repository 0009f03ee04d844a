/*
 * Syncs the user and device with the server through /api/devices and turns the reply into local
 * state in AppCache, the EventStore and ChatSession. execute stores the given user, posts the
 * device payload, and then either clears the ticket state or applies the reply. Applying a reply
 * opens the ongoing or the last ticket, or deactivates the session and clears events when there is
 * neither. It also flags a FAQ update when the versions differ, renews the login time and ends
 * with a FAQ refresh. registerDevice posts the same kind of payload from a background Job and
 * ignores the reply.
 */
package altenor.obfuscated.ticket;

import android.content.Context;
import android.text.TextUtils;

import com.teldevo.support.Support;

import altenor.obfuscated.model.UserInfo;
import altenor.obfuscated.api.WebApiClient;
import altenor.obfuscated.session.ChatSession;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.async.Job;
import altenor.obfuscated.storage.EventStore;
import altenor.obfuscated.util.DeviceInfo;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncDeviceTask extends CallbackTask {
    private final Context context;
    private final UserInfo user;
    private final boolean forceSync;

    public SyncDeviceTask(Context context, UserInfo user, boolean forceSync) {
        this.context = context;
        this.user = user;
        this.forceSync = forceSync;
    }

    /**
     * faq_need_update is set before the final refreshFaq, which reads that flag to decide whether
     * to download. The reply must carry faq.version, faq.css and avatar, or JSONException is
     * thrown and nothing after that point runs.
     */
    private void applySyncResponse(JSONObject object) throws JSONException {
        AppCache cache = AppCache.getInstance();
        if (cache.getInt("stored_faq_version") != object.getJSONObject("faq").getInt("version")) {
            cache.putBoolean("faq_need_update", true);
        }
        cache.putString("app_avatar_url", object.getString("avatar"));
        cache.putString("faq_css_url", object.getJSONObject("faq").getString("css"));
        // Storing the current time restarts the twelve-hour clock that isLoginStale checks.
        cache.putString("device_logged_in_at", DeviceInfo.formatUtc(new Date()));

        EventStore eventStore = new EventStore(context);
        if (object.has("ongoing_ticket")) {
            JSONObject ticket = object.getJSONObject("ongoing_ticket");
            cache.putBoolean("has_ongoing_ticket", true);
            cache.putBoolean("has_tickets", true);
            String ticketId = ticket.getString("id");
            ChatSession.openTicket(ticketId);
        } else {
            boolean hasLastTicketId = object.has("last_ticket_id");
            cache.putBoolean("has_ongoing_ticket", false);
            if (!hasLastTicketId) {
                cache.putBoolean("has_tickets", false);
                ChatSession.deactivate();
                eventStore.clearEvents();
            } else {
                cache.putBoolean("has_tickets", true);
                String lastTicketId = object.getString("last_ticket_id");
                ChatSession.openTicket(lastTicketId);
            }
        }
        ChatSession.getInstance().refreshFaq();
    }

    /**
     * Builds the same fields as buildDevicePayload but posts from a Job and ignores the reply; a
     * JSON error while building is printed and nothing is sent.
     */
    public static void registerDevice() {
        try {
            AppCache cache = AppCache.getInstance();
            final JSONObject params = new JSONObject();

            String userId;
            if (Support.isNewInfo) {
                userId = Support.appUid;
            } else {
                userId = cache.getString("user_id");
            }
            String userName = cache.getString("name");
            String email = cache.getString("email");

            if (!TextUtils.isEmpty(userId)) {
                params.put("user_id", userId);
            }
            if (!TextUtils.isEmpty(userName)) {
                params.put("name", userName);
            }
            if (!TextUtils.isEmpty(email)) {
                params.put("email", email);
            }

            Map<String, String> deviceProperties = DeviceInfo.collectDeviceParams();
            for (String key : deviceProperties.keySet()) {
                params.put(key, deviceProperties.get(key));
            }

            JSONObject userProperties = cache.getJson("properties");
            if (userProperties != null) {
                params.put("properties", userProperties);
            }

            Job.of(new Runnable() {
                @Override
                public void run() {
                    WebApiClient.getInstance().post("/api/devices", params);
                }
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the payload and returns the server's reply, or null on failure. An empty id, name or
     * email is left out, and device details are merged in as top-level fields.
     */
    private JSONObject buildDevicePayload() throws JSONException {
        AppCache cache = AppCache.getInstance();
        JSONObject params = new JSONObject();

        String userId;
        if (Support.isNewInfo) {
            userId = Support.appUid;
        } else {
            userId = cache.getString("user_id");
        }
        String userName = cache.getString("name");
        String email = cache.getString("email");

        if (!TextUtils.isEmpty(userId)) {
            params.put("user_id", userId);
        }
        if (!TextUtils.isEmpty(userName)) {
            params.put("name", userName);
        }
        if (!TextUtils.isEmpty(email)) {
            params.put("email", email);
        }

        Map<String, String> deviceProperties = DeviceInfo.collectDeviceParams();
        for (String key : deviceProperties.keySet()) {
            params.put(key, deviceProperties.get(key));
        }

        JSONObject userProperties = cache.getJson("properties");
        if (userProperties != null) {
            params.put("properties", userProperties);
        }

        return WebApiClient.getInstance().post("/api/devices", params);
    }

    /**
     * Saves the user, then skips the server when the sync is not forced, no ongoing ticket is
     * cached and the last login is under twelve hours old, only refreshing the FAQ; otherwise it
     * posts and applies the reply.
     */
    private boolean syncIfNeeded() throws JSONException {
        saveUserInfo();
        if (!forceSync && !AppCache.getInstance().getBoolean("has_ongoing_ticket") && !isLoginStale()) {
            ChatSession.getInstance().refreshFaq();
            return true;
        }
        JSONObject object = buildDevicePayload();
        if (object != null) {
            applySyncResponse(object);
        }
        return object != null;
    }

    /**
     * Stale when no login time is stored, the stored time cannot be parsed, or at least 12 whole
     * hours have passed. The TimeUnit conversion truncates, so 11 h 59 min counts as 11 and is
     * still fresh, while exactly 12 h is stale.
     */
    private boolean isLoginStale() {
        String lastLogin = AppCache.getInstance().getString("device_logged_in_at");
        boolean staleLogin = lastLogin == null;
        if (!staleLogin) {
            try {
                Date now = new Date();
                Date loginAt = DeviceInfo.parseUtc(lastLogin);
                long hour = TimeUnit.HOURS.convert(now.getTime() - loginAt.getTime(), TimeUnit.MILLISECONDS);
                if (hour >= 12) {
                    staleLogin = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                staleLogin = true;
            }
        }
        return staleLogin;
    }

    /**
     * True when the user's id is null or differs from the cached user_id; a null user counts as
     * unchanged. For example, id "a" against cached "a" gives false, and id "b" against cached "a"
     * gives true.
     */
    private boolean userChanged() {
        if (user == null) {
            return false;
        }
        if (user.getUserId() != null
                && user.getUserId().equals(AppCache.getInstance().getString("user_id"))) {
            return false;
        }
        return true;
    }

    /**
     * A null field removes its cache entry rather than storing null.
     */
    private void saveUserInfo() {
        if (user == null) {
            return;
        }
        AppCache cache = AppCache.getInstance();
        if (user.getUserId() != null) {
            cache.putString("user_id", user.getUserId());
        } else {
            cache.remove("user_id");
        }
        if (user.getName() != null) {
            cache.putString("name", user.getName());
        } else {
            cache.remove("name");
        }
        if (user.getEmail() != null) {
            cache.putString("email", user.getEmail());
        } else {
            cache.remove("email");
        }
    }

    @Override
    public Object execute() throws JSONException {
        return syncUser();
    }

    public Boolean syncUser() throws JSONException {
        AppCache cache = AppCache.getInstance();
        // Must run before the cache writes below; afterwards the cached id would always equal the
        // user's, and a change would never be seen.
        boolean changed = userChanged();
        // buildDevicePayload reads the identity back from the cache, so these writes must come
        // before it.
        cache.putString("user_id", user.getUserId());
        cache.putString("name", user.getName());
        cache.putString("email", user.getEmail());
        cache.putJson("properties", user.getProperties());

        JSONObject object = buildDevicePayload();
        // A failed post returns false and leaves the cache holding the new user.
        if (object == null) {
            return false;
        }

        boolean success;
        // No tickets, an unchanged user and a recent login clear local ticket state; a stale login
        // has this reply applied, which renews it, rather than posting again through syncIfNeeded.
        if (!object.has("ongoing_ticket") && !object.has("last_ticket_id") && !changed && !isLoginStale()) {
            new EventStore(context).clearEvents();
            cache.putBoolean("has_ongoing_ticket", false);
            cache.putBoolean("has_tickets", false);
            success = syncIfNeeded();
        } else {
            applySyncResponse(object);
            success = true;
        }
        return success;
    }
}
