/*
 * Builds Event objects from JSON or from a row of the events table. The JSON "type" decides the
 * class: "change_status" makes a ChangeStatusEvent, and anything else makes a plain Event.
 */
package altenor.obfuscated.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class EventFactory {

    public static Event create(long id, int status, JSONObject json) throws JSONException {
        // getString throws JSONException when "type" is absent, so a body with no type is rejected
        // rather than built.
        String type = json.getString("type");
        if ("change_status".equals(type)) {
            return new ChangeStatusEvent(id, status, json);
        }
        return new Event(id, status, json);
    }

    /**
     * Reads a row of the columns _id, type, timestamp, json, status; null when its JSON is broken.
     */
    public static Event fromCursor(Cursor cursor) {
        try {
            // Only the _id, status and json columns are read here. A missing column throws
            // IllegalArgumentException from getColumnIndexOrThrow, which is not caught.
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("json")));
            return create(id, status, json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
