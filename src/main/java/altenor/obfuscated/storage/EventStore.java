/*
 * Stores events keyed by ticket in the events table and reports changes to registered listeners on
 * the main thread. The listener list and the read-write lock are static, so every EventStore
 * instance shares them; writes take the write lock and queries the read lock. Events enter through
 * saveEvent, which may update an earlier row, or importEvents, which inserts only unseen ones.
 * Each carries an integer status that markEventFailed, markTicketFailed and clearPending move
 * between values. Notifications are posted to the main looper, so listeners run after the call
 * that caused them returns to its looper.
 */
package altenor.obfuscated.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import altenor.obfuscated.model.ChangeStatusEvent;
import altenor.obfuscated.model.Event;
import altenor.obfuscated.model.EventFactory;

public class EventStore {
    /**
     * New rows from saveEvent and importEvents arrive through onEventsLoaded. loadEvent and
     * takeEvent use onEventAdded instead.
     */
    public interface EventListener {
        void onEventsLoaded(List<Event> events);
        void onEventAdded(Event event);
        void onEventUpdated(Event event);
        void onTicketStatusChanged(String ticketId);
    }

    private static final String[] columns = new String[] {"_id", "type", "timestamp", "json", "status"};
    private final DatabaseHelper helper;
    /**
     * Shared by every instance; addListener and removeListener change it directly.
     */
    private static final List<EventListener> listeners = new LinkedList<>();
    /**
     * Static, so locking spans all EventStore instances.
     */
    private static final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    public EventStore(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /*
     * Caller must hold the write lock.
     */
    private Event insertIfAbsent(SQLiteDatabase db, JSONObject object) throws JSONException {
        long eventId = -1;
        Cursor cursor = db.query("events",
                new String[] {"_id", "status"},
                "ticket_id = ? AND timestamp = ?",
                new String[] {object.getString("ticket_id"), object.getString("timestamp")}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("ticket_id", object.getString("ticket_id"));
                values.put("timestamp", object.getString("timestamp"));
                values.put("type", object.getString("type"));
                values.put("status", 2);
                values.put("json", object.toString());
                eventId = db.insert("events", null, values);
            }
        } finally {
            cursor.close();
        }

        if (eventId != -1) {
            try {
                return EventFactory.create(eventId, 2, object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Wraps a single event in a list so it reaches listeners through onEventsLoaded, not
     * onEventAdded.
     */
    private void notifyEventsAdded(final Event event) {
        if (event != null) {
            List<Event> list = new ArrayList<>();
            list.add(event);
            notifyEventsLoaded(list);
        }
    }

    /**
     * Null or empty lists post nothing. Listeners receive the same list instance.
     */
    private void notifyEventsLoaded(final List<Event> events) {
        if (events != null && !events.isEmpty()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners) {
                        listener.onEventsLoaded(events);
                    }
                }
            });
        }
    }

    private void notifyEventAdded(final Event event) {
        if (event != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners) {
                        listener.onEventAdded(event);
                    }
                }
            });
        }
    }

    private void notifyEventUpdated(final Event event) {
        if (event != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners) {
                        listener.onEventUpdated(event);
                    }
                }
            });
        }
    }

    /**
     * Posted even when ticketId is null.
     */
    private void notifyTicketStatusChanged(final String ticketId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onTicketStatusChanged(ticketId);
                }
            }
        });
    }

    /**
     * Writes one event under the write lock and returns its row id, or -1 when nothing was stored.
     * For status 1 or 3 the target row comes from reply_to for message and change_status types, or
     * from the attachment filename without its extension: "417.jpg" gives 417. That row is updated
     * in place; otherwise, or when no id can be derived, a new row is inserted.
     */
    public long saveEvent(JSONObject json, int status, byte[] localImage) {
        long eventId = -1;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        boolean isUpdate = false;
        Lock lock = rwLock.writeLock();
        lock.lock();
        try {
            values.put("ticket_id", json.getString("ticket_id"));
            values.put("timestamp", json.getString("timestamp"));
            values.put("type", json.getString("type"));
            values.put("json", json.toString());
            values.put("status", status);
            // Leaving the column out means an update keeps the image already stored.
            if (localImage != null) {
                values.put("local_image_data", localImage);
            }
            if (status == 1 ||
                    status == 3) {
                String type = json.getString("type");
                if (("message".equals(type) || "change_status".equals(type)) && json.has("reply_to")) {
                    eventId = json.getLong("reply_to");
                } else if ("attachment".equals(type) && json.has("filename")) {
                    String filename = json.getString("filename");
                    if (filename != null) {
                        int dot = filename.lastIndexOf('.');
                        String eventIdStr;
                        if (dot != -1) {
                            eventIdStr = filename.substring(0, dot);
                        } else {
                            // A name without a dot is parsed whole. A non-numeric name such as
                            // "abc" leaves eventId at -1, so the event is inserted instead.
                            eventIdStr = filename;
                        }
                        try {
                            eventId = Long.parseLong(eventIdStr);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            if (eventId != -1) {
                // isUpdate is set whatever number of rows changed. An id with no row still returns
                // that id and reports onEventUpdated.
                db.update("events", values, "_id=?", new String[] {String.valueOf(eventId)});
                isUpdate = true;
            }
            if (eventId == -1) {
                // On insert failure eventId stays -1, and no listener is called.
                eventId = db.insert("events", null, values);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
            // listeners are notified after the lock is released, also when a database call failed
            Event event = null;
            if (eventId != -1) {
                try {
                    // The event is built from the input JSON and the given status, not reread from
                    // the database.
                    event = EventFactory.create(eventId, status, json);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                if (isUpdate) {
                    notifyEventUpdated(event);
                } else {
                    notifyEventsAdded(event);
                }
            }
        }
        return eventId;
    }

    /**
     * Reads and deletes the row under one write lock and announces it through onEventAdded.
     * Returns null when no row has that id. The where clause embeds the long id directly, so it
     * needs no arguments.
     */
    public Event takeEvent(long eventId) {
        Event event = null;
        SQLiteDatabase db = helper.getWritableDatabase();
        Lock lock = rwLock.writeLock();
        lock.lock();
        Cursor cursor = db.query("events",
                columns,
                "_id = " + eventId,
                null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                event = EventFactory.fromCursor(cursor);
                db.delete("events", "_id = " + eventId, null);
                notifyEventAdded(event);
            }
        } finally {
            cursor.close();
            lock.unlock();
        }
        return event;
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Same lookup as takeEvent, but the row stays. It still notifies onEventAdded, and it takes
     * the write lock although it only reads.
     */
    public Event loadEvent(long eventId) {
        Event event = null;
        SQLiteDatabase db = helper.getWritableDatabase();
        Lock lock = rwLock.writeLock();
        lock.lock();
        Cursor cursor = db.query("events",
                columns,
                "_id = " + eventId,
                null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                event = EventFactory.fromCursor(cursor);
                notifyEventAdded(event);
            }
        } finally {
            cursor.close();
            lock.unlock();
        }
        return event;
    }

    /**
     * Deletes like takeEvent but tells no listener.
     */
    public Event removeEvent(long eventId) {
        Event event = null;
        SQLiteDatabase db = helper.getWritableDatabase();
        Lock lock = rwLock.writeLock();
        lock.lock();
        Cursor cursor = db.query("events",
                columns,
                "_id = " + eventId,
                null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                event = EventFactory.fromCursor(cursor);
                db.delete("events", "_id = " + eventId, null);
            }
        } finally {
            cursor.close();
            lock.unlock();
        }
        return event;
    }

    /**
     * The ticket's status is that of its newest event by timestamp, and only if that event is a
     * ChangeStatusEvent. A null id, no rows, or a newer non-status event gives "ongoing". For
     * example, a change_status followed by a later message yields "ongoing".
     */
    public String getTicketStatus(String ticketId) {
        String status = "ongoing";
        if (ticketId == null) {
            return status;
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Lock lock = rwLock.readLock();
        lock.lock();
        Cursor cursor = db.query("events", columns, "ticket_id = ?",
                new String[] {ticketId}, null, null, "timestamp DESC", "1");
        try {
            if (cursor.moveToFirst()) {
                Event event = EventFactory.fromCursor(cursor);
                if (event != null) {
                    if (event instanceof ChangeStatusEvent) {
                        status = event.getStatus();
                    }
                }
            }
        } finally {
            cursor.close();
            lock.unlock();
        }
        return status;
    }

    public List<Event> getEvents() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Lock lock = rwLock.readLock();
        lock.lock();
        Cursor cursor = db.query("events", columns, null, null, null, null, "timestamp ASC");
        List<Event> events = new ArrayList<>();
        while (cursor.moveToNext()) {
            Event event = EventFactory.fromCursor(cursor);
            // && binds tighter than ||, so null events are always dropped. A closed change_status
            // event is dropped unless it is the last row, which keeps only a closing event at the
            // very end.
            if (event == null || !cursor.isLast() && event.getType().equals("change_status") && event.getStatus().equals("closed")) {
                continue;
            }
            events.add(event);
        }
        cursor.close();
        lock.unlock();
        return events;
    }

    /**
     * The whole import is one transaction; a JSON error rolls back every insert, and then no
     * events are reported to listeners.
     */
    public void importEvents(JSONObject object) {
        List<Event> events = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();
        Lock lock = rwLock.writeLock();
        lock.lock();
        try {
            db.beginTransaction();
            JSONArray array = object.getJSONArray("events");
            for (int i = 0; i < array.length(); ++i) {
                // Rows already present give null here and are not announced.
                Event event = insertIfAbsent(db, array.getJSONObject(i));
                if (event != null) {
                    events.add(event);
                }
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
            events.clear();
        } finally {
            db.endTransaction();
            lock.unlock();
        }
        // Runs after the lock is released, as one onEventsLoaded call for the whole batch.
        if (!events.isEmpty()) {
            notifyEventsLoaded(events);
        }
    }

    /**
     * No duplicate check: adding a listener twice gives two callbacks per event.
     */
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * No listener is notified of the deletion.
     */
    public void clearEvents() {
        SQLiteDatabase db = helper.getWritableDatabase();
        Lock lock = rwLock.writeLock();
        lock.lock();
        db.delete("events", null, null);
        lock.unlock();
    }

    /**
     * Only a row with status 0 moves to 4 and is announced with onEventUpdated. Other statuses and
     * unknown ids are left alone. The write lock is reentrant, so clearPending can call this while
     * already holding it.
     */
    public void markEventFailed(long eventId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Lock lock = rwLock.writeLock();
        lock.lock();
        Cursor cursor = db.query("events",
                columns,
                "_id = " + eventId,
                null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                // Returning still runs the finally block, so the cursor closes and the lock is
                // released.
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            if (0 == status) {
                ContentValues values = new ContentValues();
                values.put("status", 4);
                db.update("events", values, "_id = " + eventId, null);
                // The cursor holds the row as read before the update, so the Event has the old
                // status until it is set to 4 by hand.
                Event event = EventFactory.fromCursor(cursor);
                event.setStatus(4);
                notifyEventUpdated(event);
            }
        } finally {
            cursor.close();
            lock.unlock();
        }
    }

    /**
     * Returns status-2 rows, oldest first. Events whose source is LOCAL, events that are not
     * conversational, and rows fromCursor returns null for are skipped.
     */
    public List<Event> getPendingEvents() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Lock lock = rwLock.readLock();
        lock.lock();
        Cursor cursor = db.query("events", columns, "status = 2", null, null, null, "timestamp ASC");
        List<Event> events = new ArrayList<>();
        while (cursor.moveToNext()) {
            Event event = EventFactory.fromCursor(cursor);
            if (event != null &&
                    event.getSource() != Event.EventSource.LOCAL &&
                    event.isConversational()) {
                events.add(event);
            }
        }
        cursor.close();
        lock.unlock();
        return events;
    }

    /**
     * change_status rows with status 0 are deleted outright. Message rows with status 0 go through
     * markEventFailed, one query and one notification per row.
     */
    public void clearPending() {
        SQLiteDatabase db = helper.getWritableDatabase();
        Lock lock = rwLock.writeLock();
        lock.lock();
        try {
            db.delete("events",
                    "type = ? AND status = ?",
                    new String[] {"change_status", "0"});
            Cursor cursor = db.query("events", new String[] {"_id"}, "type = ? AND status = ?",
                    new String[] {"message", "0"}, null, null, null);
            while (cursor.moveToNext()) {
                markEventFailed(cursor.getLong(0));
            }
            cursor.close();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null when the row is missing or the blob is null. Any exception while reading is
     * swallowed and also gives null.
     */
    public byte[] getLocalImage(long eventId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Lock lock = rwLock.readLock();
        lock.lock();
        Cursor cursor = db.query("events",
                new String[] {"local_image_data"},
                "_id = " + eventId, null, null, null, null);
        byte[] data = null;
        try {
            if (cursor.moveToFirst()) {
                data = cursor.getBlob(cursor.getColumnIndex("local_image_data"));
            }
        } catch (Exception ex) {
           ;
        } finally {
            cursor.close();
            lock.unlock();
        }
        return data;
    }

    /**
     * Moves every status-2 event of the ticket to 3. The listener is told about the ticket after
     * the lock is released, even when no row changed.
     */
    public void markTicketFailed(String ticketId) {
        ContentValues values = new ContentValues();
        values.put("status", 3);
        SQLiteDatabase db = helper.getWritableDatabase();
        Lock lock = rwLock.writeLock();
        lock.lock();
        db.update("events", values, "status = ? AND ticket_id = ?",
                new String[] {"2", ticketId});
        lock.unlock();
        notifyTicketStatusChanged(ticketId);
    }
}
