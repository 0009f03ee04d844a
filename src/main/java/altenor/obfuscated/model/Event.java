/*
 * One stored chat row: its database id, its mutable row status and the JSON body that every other
 * getter reads. The getters use optString and optDouble, so a missing key yields "" or NaN rather
 * than an exception. isOpen and isClosed test the row status, while getStatus reads the status
 * text from the JSON.
 */
package altenor.obfuscated.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One stored chat row: its row id, row status and the JSON the server or the kit wrote.
 * Row status: 0 sending, 1 sent or own, 2 unread staff, 3 read staff, 4 failed.
 */
public class Event {

    public enum EventSource {
        LOCAL,
        REMOTE
    }

    private final long id;
    private int status;
    /**
     * Final reference, but the object is shared with whoever passed it in and is not copied.
     */
    private final JSONObject json;

    public Event(long id, int status, JSONObject json) {
        this.id = id;
        this.status = status;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return json.optString("type");
    }

    /**
     * The status text of a status change, such as "closed"; "" for other events.
     */
    public String getStatus() {
        return json.optString("status");
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Rows written by staff carry a staff_id; everything else comes from this user.
     */
    public EventSource getSource() {
        return json.has("staff_id") ? EventSource.REMOTE : EventSource.LOCAL;
    }

    /**
     * Only "message" and "attachment" rows count as conversational; status changes and other types
     * do not.
     */
    public boolean isConversational() {
        String type = getType();
        return "message".equals(type) || "attachment".equals(type);
    }

    public String getText() {
        return json.optString("text");
    }

    public JSONObject getJson() {
        return json;
    }

    public String getSubtype() {
        return json.optString("subtype");
    }

    /**
     * The timestamp as local date and time, or "" when there is none.
     */
    public String getDecodedContent() {
        // The timestamp is seconds as a double. NaN is the marker for a missing key, so a stored 0
        // still formats.
        double seconds = json.optDouble("timestamp", Double.NaN);
        if (Double.isNaN(seconds)) {
            return "";
        }
        // Seconds are scaled to milliseconds and truncated: 12.3456 becomes 12345 ms.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date((long) (seconds * 1000)));
    }

    /**
     * The image URL of an attachment.
     */
    public String getSummary() {
        return json.optString("url");
    }

    /**
     * Status 0 (sending).
     */
    public boolean isOpen() {
        return status == 0;
    }

    /**
     * Status 4 (failed).
     */
    public boolean isClosed() {
        return status == 4;
    }
}
