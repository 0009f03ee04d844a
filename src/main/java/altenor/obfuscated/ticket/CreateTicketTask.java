/*
 * Creates a support ticket by uploading a form to /api/tickets with the user's identity, the
 * description, cached properties, device details, session tags and any attachments. When a reply
 * comes it imports the returned events, marks the user as having an ongoing ticket and opens that
 * ticket in ChatSession. execute returns whether a reply came.
 */
package altenor.obfuscated.ticket;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.teldevo.support.Support;

import altenor.obfuscated.api.WebApiClient;
import altenor.obfuscated.session.ChatSession;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.storage.EventStore;
import altenor.obfuscated.util.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTicketTask extends CallbackTask {
    private final Context context;
    private final String name;
    private final String email;
    private final String description;
    private final List<Uri> attachments;

    public CreateTicketTask(Context context, String name, String email, String description, List<Uri> attachments) {
        this.context = context;
        this.name = name;
        this.email = email;
        this.description = description;
        this.attachments = attachments;
    }

    @Override
    public Object execute() throws JSONException {
        return createTicket();
    }

    public Boolean createTicket() throws JSONException {
        AppCache cache = AppCache.getInstance();

        Map<String, Object> params = new HashMap<>();
        // With Support.isNewInfo the app uid is sent; otherwise the cached user_id is sent only if
        // AppCache has one, and the field is left out when neither applies.
        if (Support.isNewInfo) {
            params.put("user_id", Support.appUid);
        } else if (cache.hasFlag("user_id")) {
            params.put("user_id", cache.getString("user_id"));
        }

        if (name != null) {
            params.put("name", name);
        }
        if (email != null) {
            params.put("email", email);
        }
        params.put("description", description);

        String propertiesString = cache.getString("properties");
        // An empty properties string or "{}" is left out rather than sent as an empty object.
        if (!TextUtils.isEmpty(propertiesString) && !"{}".equals(propertiesString)) {
            params.put("properties", propertiesString);
        }

        Map<String, String> deviceProperties = DeviceInfo.collectDeviceParams();
        JSONObject deviceObject = new JSONObject();
        for (String key : deviceProperties.keySet()) {
            deviceObject.put(key, deviceProperties.get(key));
        }
        // Device details go in as a single JSON-encoded string field built from the map, not as
        // separate form fields.
        params.put("device_properties", deviceObject.toString());

        // Tags come from the ChatSession singleton and are sent as a String array.
        List<String> tags = ChatSession.getInstance().getTags();
        if (tags != null && !tags.isEmpty()) {
            String[] tagArray = new String[tags.size()];
            for (int i = 0; i < tags.size(); i++) {
                tagArray[i] = tags.get(i);
            }
            params.put("tags", tagArray);
        }

        Map<String, Uri> files = new HashMap<>();
        if (attachments != null && !attachments.isEmpty()) {
            for (Uri uri : attachments) {
                // Each attachment gets a random UUID as its form key, so no two entries share a
                // key, even when the same Uri appears twice.
                files.put(UUID.randomUUID().toString(), uri);
            }
        }

        JSONObject object = WebApiClient.getInstance().uploadFiles("/api/tickets", params, files);
        if (object != null) {
            EventStore eventStore = new EventStore(context);
            eventStore.importEvents(object);
            cache.putBoolean("has_tickets", true);
            cache.putBoolean("has_ongoing_ticket", true);
            // getString throws JSONException when the reply has no id; CallbackTask.run then
            // reports it through onError, after the events and flags above have already been
            // stored.
            ChatSession.openTicket(object.getString("id"));
        }
        return object != null;
    }
}
