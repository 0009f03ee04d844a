/*
 * Persists client log lines as LogItem rows through ActiveAndroid and reads them back in batches
 * of up to count rows, either oldest first or at random. Handled rows are then removed by id with
 * delete.
 */
package sh.lilith.lilithchat.sdk.logger;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;
import java.util.Set;

/**
 * The client log rows waiting for upload (ActiveAndroid table chat_logger).
 */
class LogStore {

    /** @return false when the row could not be stored (no database yet) */
    static boolean add(long timestamp, String text) {
        // Any exception while building or saving the row counts as not stored, and the caller
        // learns only the boolean.
        try {
            LogItem item = new LogItem();
            item.setTimeStamp(timestamp);
            item.setText(text);
            item.save();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The oldest rows first. */
    static List<LogItem> query(int count) {
        // Because rows are sorted by ascending timestamp, repeated query and delete rounds drain
        // the table oldest first.
        return new Select().from(LogItem.class).orderBy("timestamp ASC").limit(count).execute();
    }

    static List<LogItem> queryRandom(int count) {
        // SQLite's RANDOM() ordering picks a random sample of up to count rows.
        return new Select().from(LogItem.class).orderBy("RANDOM()").limit(count).execute();
    }

    static void delete(Set<Long> ids) {
        // A null set deletes nothing.
        if (ids == null) {
            return;
        }
        for (Long id : ids) {
            // One DELETE runs per id, and an id that is not in the table deletes nothing.
            new Delete().from(LogItem.class).where("Id=?", id).execute();
        }
    }
}
