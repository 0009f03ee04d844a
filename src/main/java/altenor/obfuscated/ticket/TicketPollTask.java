/*
 * Fetches one ticket from /api/tickets/{id}, retrying every 50 seconds until a reply comes, then
 * imports its events. When either the stored or the returned status is confirmed, both ticket
 * flags in AppCache are cleared; execute always returns null.
 */
package altenor.obfuscated.ticket;

import android.content.Context;

import com.teldevo.support.Support;

import altenor.obfuscated.api.WebApiClient;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.storage.EventStore;

import org.json.JSONObject;

public class TicketPollTask extends CallbackTask {

    private final EventStore eventStore;
    private final String ticketId;

    public TicketPollTask(String ticketId, Context context) {
        this.ticketId = ticketId;
        this.eventStore = new EventStore(context);

    }

    @Override
    public Object execute() {
        return pollTicket();
    }

    public Void pollTicket() {
        JSONObject object;
        while (true) {
            String userId;
            if (Support.isNewInfo) {
                userId = Support.appUid;
            } else {
                userId = Support.userId;
            }
            // The ticket id and user id are put into the path and query as given; the user id is
            // the app uid or Support.userId, depending on Support.isNewInfo.
            String url = "/api/tickets/" + ticketId + "?user_id=" + userId;
            object = WebApiClient.getInstance().get(url, null);
            if (object == null) {
                // Waits on the task's monitor, so a notify can cut the 50-second wait short; an
                // interrupt is printed and polling goes on.
                synchronized (this) {
                    try {
                        wait(50000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                break;
            }
        }
        eventStore.importEvents(object);
        // Either source reporting confirmed is enough; any other value leaves the flags as they
        // were.
        if ("confirmed".equals(eventStore.getTicketStatus(ticketId))
                || "confirmed".equals(object.optString("status"))) {
            AppCache cache = AppCache.getInstance();
            cache.putBoolean("has_ongoing_ticket", false);
            cache.putBoolean("has_tickets", false);
        }
        return null;
    }
}
