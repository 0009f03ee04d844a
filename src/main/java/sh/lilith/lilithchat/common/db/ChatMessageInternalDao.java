/*
 * Stores a conversation's chat messages in SQLite tables, one table per partition, reached through
 * the ActiveAndroid database. Each table is created from the column schema built once in the
 * static block, and each has a ChatMessageTableInfo record whose min/max message id and message
 * count are updated in memory on writes and persisted with save(). Writes with a positive msgId
 * are checked against every table TableRegistry lists for that id, so a server message is stored
 * only once. Reads order rows by (timestamp, msg_id, _id), continue across the partition tables
 * TableRegistry lists, and get each message's cursor from the caller's MessageLookup. Failures are
 * printed rather than thrown, and callers see them only as an empty, null or false result.
 */
package sh.lilith.lilithchat.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageCursor;
import sh.lilith.lilithchat.lib.LogUtil;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;

public class ChatMessageInternalDao {
    /**
     * Shared column and index description, filled once by the static block and turned into CREATE
     * statements by ensureTable for each new partition table.
     */
    private static final SchemaBuilder schema = new SchemaBuilder();

    /**
     * Called after each successful insert with the SQLite row id, before the table's id range and
     * count are updated.
     */
    public interface InsertListener {
        void onInserted(ChatMessage message, long rowId);
    }

    /**
     * Maps a (partition id, row id) key to the MessageCursor that every message read back from a
     * table carries.
     */
    public interface MessageLookup {
        MessageCursor resolve(DbKeys.MessageKey messageKey);
    }

    static {
        // Flag 9 on _id is bits 1 and 8, which toSqlDefinition writes as PRIMARY KEY
        // AUTOINCREMENT; msg_id gets DEFAULT -1. _id, msg_id and timestamp each join the index
        // named by DbKeys.fieldKey for that field, so when those names differ buildSchemaSql
        // yields one CREATE TABLE and three CREATE INDEX statements.
        schema.addColumn("_id", Long.class, 9, new String[]{DbKeys.fieldKey("id")}).addColumn("msg_id", Long.class, 0, Long.valueOf(-1L), new String[]{DbKeys.fieldKey("msg_id")}).addColumn("timestamp", Long.class, new String[]{DbKeys.fieldKey("timestamp")}).addColumn("flags", Long.class).addColumn("uid", Long.class).addColumn("nickname", String.class).addColumn("title", String.class).addColumn("content", String.class).addColumn("ext_content", String.class).addColumn("ext_json", String.class);
    }

    /**
     * Returns the registry record for the conversation's partition table and creates the table
     * first if it does not exist yet. Returns null while Cache is not initialized.
     */
    public static ChatMessageTableInfo ensureTable(ConversationKey key, int partitionId) {
        long tableId = DbKeys.tableId(partitionId);
        String tableName = DbKeys.tableName(key, tableId);
        if (!Cache.isInitialized()) {
            return null;
        }
        ChatMessageTableInfo info = null;
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // The CREATE INDEX statements have no IF NOT EXISTS clause, so the schema is run only when
        // this check finds no table; an existing table is just looked up in the registry.
        boolean exists = DatabaseInitializer.tableExists(db, tableName);
        if (!exists) {
            String[] sqls = schema.buildSchemaSql(tableName);
            if (sqls != null && sqls.length > 0) {
                // The registry entry and all CREATE statements share one transaction. A failing
                // statement skips setTransactionSuccessful, so endTransaction rolls back
                // everything done inside it.
                db.beginTransaction();
                try {
                    info = TableRegistry.register(key, tableId, partitionId, tableName);
                    for (String sql : sqls) {
                        db.execSQL(sql);
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        db.endTransaction();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } else {
            info = TableRegistry.find(key, partitionId);
        }
        return info;
    }

    /**
     * Inserts one row on the caller's database. SQLiteDatabase.insert returns -1 on failure, so
     * only a row id of 0 or more counts as success and triggers the listener and the bookkeeping.
     */
    private static boolean insertMessage(ChatMessage m, ChatMessageTableInfo table, InsertListener listener, SQLiteDatabase db) {
        ContentValues values = toContentValues(m);
        long rowId = db.insert(table.tableName, null, values);
        boolean insertOk = rowId >= 0;
        if (insertOk) {
            if (listener != null) {
                listener.onInserted(m, rowId);
            }
            // A negative min or max means the range is still empty. For example, with min 100 and
            // max 200, inserting msgId 50 gives min 50 and max 200. Ids of 0 or less (messages
            // without a server id) leave the range alone.
            if (m.msgId > 0) {
                if (table.minMessageId < 0 || m.msgId < table.minMessageId) {
                    table.minMessageId = m.msgId;
                }
                if (table.maxMessageId < 0 || m.msgId > table.maxMessageId) {
                    table.maxMessageId = m.msgId;
                }
            }
            // The count changes only in memory; the caller persists it with table.save().
            table.messageCount++;
        }
        return insertOk;
    }

    /**
     * Stores a batch in one transaction and returns the messages it handled. For a positive msgId
     * already present in any table of its conversation, no row is added: the stored flags may be
     * cleared, and the incoming message takes the stored cursor and timestamp. A new custom
     * message may instead overwrite the row with the same unique index, and everything else is
     * inserted. A message whose insert returns false is still added to the result.
     */
    public static List<ChatMessage> saveMessages(ChatMessageTableInfo table, List<ChatMessage> messages, InsertListener listener, MessageLookup lookup) {
        List<ChatMessage> ret = new ArrayList<>();
        if (messages != null && !messages.isEmpty() && Cache.isInitialized()) {
            SQLiteDatabase db = ActiveAndroid.getDatabase();
            db.beginTransaction();
            try {
                boolean inserted = false;
                for (ChatMessage m : messages) {
                    if (m.msgId > 0) {
                        // The conversation is taken from the message's own msgType and targetId,
                        // not from the table passed in, so the duplicate search covers all of that
                        // conversation's partitions.
                        Pair<ChatMessage, ChatMessageTableInfo> existing = findInAllTables(ConversationKey.of(m.msgType, m.targetId), m.msgId, lookup, db);
                        if (existing == null) {
                            boolean merged = false;
                            // a stored message with the same unique index takes the new content instead of a new row
                            if (m.isCustomMessage() && m.extContent != null && m.extContent.opt("chat_ext_unique_index") != null) {
                                // The lookup only searches the target table, and the match takes
                                // over that row's cursor so the caller sees the updated row, not a
                                // new one.
                                ChatMessage same = findByExtContent(m.extContent.optString("chat_ext_unique_index"), table, lookup, db);
                                if (same != null) {
                                    m.setCursor(same.getCursor());
                                    updateMessageRow(m, DbKeys.messageKey(same.getCursor()), table, db);
                                    merged = true;
                                }
                            }
                            if (!merged && insertMessage(m, table, listener, db)) {
                                inserted = true;
                            }
                            ret.add(m);
                            continue;
                        }
                        ChatMessage stored = existing.first;
                        long oldFlags = stored.getFlags();
                        // An incoming message can clear a stored flag but never set one. For
                        // example, a stored row that is flagged receives an unflagged copy and
                        // becomes unflagged, while an unflagged stored row stays unflagged even
                        // when the copy is flagged.
                        if (!m.isFlagged()) {
                            stored.setFlagged(false);
                        }
                        if (!m.isMarked()) {
                            stored.setMarked(false);
                        }
                        // The row is written only when clearing actually changed the flag bits.
                        if (oldFlags != stored.getFlags()) {
                            updateMessageFlagsRow(stored, existing.second, db);
                        }
                        m.setCursor(stored.getCursor());
                        m.setOriginalCursor(stored.getOriginalCursor());
                        // Taking the stored timestamp keeps the returned message in the same sort
                        // position as its row.
                        m.timestamp = stored.timestamp;
                        ret.add(m);
                        continue;
                    }
                    if (insertMessage(m, table, listener, db)) {
                        inserted = true;
                    }
                    ret.add(m);
                }
                // Only inserts change messageCount. An in-place update through updateMessageRow
                // saves the record itself when the id range moves.
                if (inserted) {
                    table.save();
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                // The list is emptied so that the caller, like the database, sees nothing from a
                // batch that was rolled back.
                ret.clear();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Every column except _id is filled, so SQLite assigns the row id on insert and an update
     * never moves a row. extContent is stored as its JSON text, and a null extContent stays NULL.
     */
    private static ContentValues toContentValues(ChatMessage m) {
        ContentValues values = new ContentValues();
        values.put("msg_id", Long.valueOf(m.msgId));
        values.put("timestamp", Long.valueOf(m.timestamp));
        values.put("flags", Long.valueOf(m.getFlags()));
        values.put("uid", Long.valueOf(m.uid));
        values.put("nickname", m.nickname);
        values.put("title", m.title);
        values.put("content", m.content);
        values.put("ext_content", m.extContent == null ? null : m.extContent.toString());
        values.put("ext_json", m.extJson);
        return values;
    }

    /**
     * Builds a message from the cursor's current row. The conversation fields come from the key,
     * not from columns, and the cursor and original cursor are both resolved from (partitionId,
     * _id). If ext_content is not valid JSON, extContent is left unset and the rest of the message
     * is kept. The value returned is the one syncAliases() returns.
     */
    private static ChatMessage readMessage(ConversationKey key, Cursor u, int partitionId, MessageLookup lookup) {
        if (u == null) {
            return null;
        }
        ChatMessage m = new ChatMessage();
        long rowId = u.getLong(u.getColumnIndex("_id"));
        m.setCursor(lookup.resolve(new DbKeys.MessageKey(partitionId, rowId)));
        m.setOriginalCursor(m.getCursor());
        m.msgId = u.getLong(u.getColumnIndex("msg_id"));
        m.timestamp = u.getLong(u.getColumnIndex("timestamp"));
        m.setFlags(u.getLong(u.getColumnIndex("flags")));
        m.uid = u.getLong(u.getColumnIndex("uid"));
        m.nickname = u.getString(u.getColumnIndex("nickname"));
        m.title = u.getString(u.getColumnIndex("title"));
        m.content = u.getString(u.getColumnIndex("content"));
        m.msgType = key.msgType;
        m.targetId = key.targetId;
        try {
            String ext = u.getString(u.getColumnIndex("ext_content"));
            if (ext != null) {
                m.extContent = new JSONObject(ext);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        m.extJson = u.getString(u.getColumnIndex("ext_json"));
        return m.syncAliases();
    }

    /**
     * Runs updateMessageRow in its own transaction. Returns false while Cache is not initialized
     * or when an exception was caught.
     */
    public static boolean updateMessage(ChatMessage m, DbKeys.MessageKey key, ChatMessageTableInfo table) {
        if (!Cache.isInitialized()) {
            return false;
        }
        boolean updated = false;
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.beginTransaction();
        try {
            updated = updateMessageRow(m, key, table, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return updated;
    }

    /**
     * Overwrites all columns of the row at key.rowId in the given table. The partition in the key
     * plays no part here, and messageCount is not touched.
     */
    private static boolean updateMessageRow(ChatMessage m, DbKeys.MessageKey key, ChatMessageTableInfo table, SQLiteDatabase db) {
        String tableName = table.tableName;
        ContentValues values = toContentValues(m);
        boolean updated = false;
        int rows = db.update(tableName, values, "_id=?", new String[]{"" + key.rowId});
        // Like an insert, an update can widen the min/max range, and the record is saved only when
        // one of the bounds moved.
        if (rows > 0) {
            updated = true;
            boolean dirty = false;
            if (m.msgId > 0) {
                if (table.minMessageId < 0 || m.msgId < table.minMessageId) {
                    table.minMessageId = m.msgId;
                    dirty = true;
                }
                if (table.maxMessageId < 0 || m.msgId > table.maxMessageId) {
                    table.maxMessageId = m.msgId;
                    dirty = true;
                }
            }
            if (dirty) {
                table.save();
            }
        }
        return updated;
    }

    /**
     * Reconciles a locally stored message, found in earlyTable at the row in its cursor, with the
     * state in m. If a different row of the conversation already has m's positive msgId, the local
     * row is deleted. Otherwise the flags are written, plus msg_id and timestamp when the id
     * changed. Returns true only if a row was updated or deleted.
     */
    public static boolean syncMessage(ConversationKey key, ChatMessage m, ChatMessageTableInfo earlyTable, MessageLookup lookup) {
        boolean ret = false;
        DbKeys.MessageKey mKey = DbKeys.messageKey(m.getCursor());
        if (!Cache.isInitialized()) {
            return false;
        }
        ActiveAndroid.beginTransaction();
        try {
            SQLiteDatabase db = ActiveAndroid.getDatabase();
            // The search runs only for positive ids; for 0 or less the local row is simply
            // updated.
            Pair<ChatMessage, ChatMessageTableInfo> remote = m.msgId > 0 ? findInAllTables(key, m.msgId, lookup, db) : null;
            // The message's own row is not a separate server copy.
            if (remote != null && remote.second.tableName.equals(earlyTable.tableName)
                    && DbKeys.messageKey(remote.first.getCursor()).rowId == mKey.rowId) {
                remote = null;
            }
            if (remote == null) {
                // The stored row is read to compare ids. If it no longer exists, nothing is
                // written and false is returned.
                ChatMessage local = getMessageById(earlyTable, mKey.rowId, lookup);
                if (local != null) {
                    boolean dirty = false;
                    ContentValues values = new ContentValues();
                    values.put("flags", Long.valueOf(m.getFlags()));
                    // For example, a local row with msg_id -1 receiving msgId 5001 gets both the
                    // new id and the new timestamp, and the range grows to include 5001. When the
                    // ids are equal, only flags is written.
                    if (m.msgId != local.msgId) {
                        values.put("msg_id", Long.valueOf(m.msgId));
                        values.put("timestamp", Long.valueOf(m.timestamp));
                        if (m.msgId > 0) {
                            if (earlyTable.minMessageId < 0 || m.msgId < earlyTable.minMessageId) {
                                earlyTable.minMessageId = m.msgId;
                                dirty = true;
                            }
                            if (earlyTable.maxMessageId < 0 || m.msgId > earlyTable.maxMessageId) {
                                earlyTable.maxMessageId = m.msgId;
                                dirty = true;
                            }
                        }
                    }
                    if (db.update(earlyTable.tableName, values, "_id=?", new String[]{"" + mKey.rowId}) > 0) {
                        ret = true;
                        if (dirty) {
                            earlyTable.save();
                        }
                    }
                }
            } else if (db.delete(earlyTable.tableName, "_id=?", new String[]{"" + mKey.rowId}) > 0) {
                // the message is already stored under its server id, so the local row goes
                ret = true;
                // The record loses one message and is saved at once because the row is gone.
                earlyTable.messageCount--;
                earlyTable.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return ret;
    }

    /**
     * Writes only the flags column of the message's row, in its own transaction. Returns false for
     * null arguments, an uninitialized Cache or a caught exception.
     */
    public static boolean updateMessageFlags(ChatMessage m, ChatMessageTableInfo table) {
        if (m == null || table == null || !Cache.isInitialized()) {
            return false;
        }
        boolean ret = false;
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.beginTransaction();
        try {
            ret = updateMessageFlagsRow(m, table, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.Logger.d("updateMessageFlags fail,reason=" + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The row is picked by the row id in m's cursor. The result is true only when at least one row
     * matched.
     */
    private static boolean updateMessageFlagsRow(ChatMessage m, ChatMessageTableInfo table, SQLiteDatabase db) {
        if (m == null || table == null || db == null) {
            return false;
        }
        DbKeys.MessageKey mKey = DbKeys.messageKey(m.getCursor());
        ContentValues values = new ContentValues();
        values.put("flags", Long.valueOf(m.getFlags()));
        int rows = db.update(table.tableName, values, "_id=?", new String[]{"" + mKey.rowId});
        if (rows <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Drops every partition table the registry lists for the conversation and then clears those
     * registry entries, all in one transaction. It returns true whether or not an exception was
     * caught, so the return value does not report a failed drop.
     */
    public static boolean dropTables(ConversationKey key) {
        ActiveAndroid.beginTransaction();
        try {
            List<ChatMessageTableInfo> tables = TableRegistry.listTables(key);
            if (tables != null && !tables.isEmpty()) {
                for (ChatMessageTableInfo t : tables) {
                    // The name is derived from the key and partition the same way ensureTable
                    // derives it, instead of being read from the record.
                    ActiveAndroid.execSQL("DROP TABLE IF EXISTS " + DbKeys.tableName(key, DbKeys.tableId(t.partitionId)));
                }
            }
            TableRegistry.clearTables(key);
            ActiveAndroid.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Sets ext_json to an empty string in every row of each given table, in one transaction.
     * Returns false only for a null or empty list, and true otherwise, including after a caught
     * exception.
     */
    public static boolean clearExtJson(ConversationKey key, List<ChatMessageTableInfo> tables) {
        if (tables != null && !tables.isEmpty()) {
            ActiveAndroid.beginTransaction();
            try {
                for (ChatMessageTableInfo t : tables) {
                    ActiveAndroid.execSQL("UPDATE " + DbKeys.tableName(key, DbKeys.tableId(t.partitionId)) + " SET ext_json=?", new Object[]{""});
                }
                ActiveAndroid.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        return false;
    }

    /**
     * Runs a query with no LIMIT clause.
     */
    private static void queryMessages(List<ChatMessage> ret, MessageLookup lookup, ChatMessageTableInfo table, String selection, String[] selectionArgs, String orderBy) {
        queryMessages(ret, lookup, table, selection, selectionArgs, orderBy, null);
    }

    /**
     * Passing -1 as the cap means queryMessagesLimited stops only when the cursor is used up.
     */
    private static void queryMessages(List<ChatMessage> ret, MessageLookup lookup, ChatMessageTableInfo table, String selection, String[] selectionArgs, String orderBy, String limit) {
        queryMessagesLimited(ret, lookup, table, selection, selectionArgs, orderBy, limit, -1);
    }

    /**
     * Appends rows to ret in cursor order. The max is compared with the whole size of ret,
     * including rows from earlier calls, so callers pass the overall cap: with 7 messages already
     * in ret and max 10, at most 3 more are added. After an exception, the rows read so far stay
     * in ret.
     */
    private static void queryMessagesLimited(List<ChatMessage> ret, MessageLookup lookup, ChatMessageTableInfo table, String selection, String[] selectionArgs, String orderBy, String limit, int max) {
        if (!Cache.isInitialized()) {
            return;
        }
        Cursor u = null;
        try {
            u = ActiveAndroid.getDatabase().query(table.tableName, null, selection, selectionArgs, null, null, orderBy, limit);
            while (u.moveToNext()) {
                ChatMessage m = readMessage(ConversationKey.of(table.msgType, table.targetId), u, table.partitionId, lookup);
                if (m != null) {
                    ret.add(m);
                    if (max > 0 && ret.size() >= max) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (u != null) {
                u.close();
            }
        }
    }

    /**
     * Reads every message of every partition table, in the table order the registry gives for the
     * flag. Within each table, reverse=true sorts ascending and reverse=false sorts descending by
     * (timestamp, msg_id, _id).
     */
    public static List<ChatMessage> getMessages(ConversationKey key, boolean reverse, MessageLookup lookup) {
        List<ChatMessage> ret = new ArrayList<>();
        List<ChatMessageTableInfo> tables = TableRegistry.listTables(key, reverse);
        if (tables != null && !tables.isEmpty()) {
            String orderBy = reverse ? "timestamp ASC, msg_id ASC, _id ASC" : "timestamp DESC, msg_id DESC, _id DESC";
            ActiveAndroid.beginTransaction();
            try {
                for (ChatMessageTableInfo t : tables) {
                    queryMessages(ret, lookup, t, null, null, orderBy);
                }
                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Collects up to max messages, walking the tables in registry order and sorting each one by
     * the flag. The descending result is then reversed, so the list always ends up oldest first. A
     * max of 0 or less returns an empty list.
     */
    public static List<ChatMessage> getRecentMessages(ConversationKey key, int max, boolean ascend, MessageLookup lookup) {
        List<ChatMessage> ret = new ArrayList<>();
        List<ChatMessageTableInfo> tables = TableRegistry.listTables(key, ascend);
        if (tables != null && !tables.isEmpty()) {
            ActiveAndroid.beginTransaction();
            String orderBy = ascend ? "timestamp ASC, msg_id ASC, _id ASC" : "timestamp DESC, msg_id DESC, _id DESC";
            try {
                int remaining = max;
                for (ChatMessageTableInfo t : tables) {
                    if (remaining <= 0) {
                        break;
                    }
                    // A LIMIT is added only when fewer rows are wanted than the table holds. For
                    // example, with max 20 and a first table of 12 messages, all 12 rows are read
                    // and 8 remain, and a next table of 50 messages gets LIMIT 8. The max argument
                    // still caps the total if messageCount is stale.
                    queryMessagesLimited(ret, lookup, t, null, null, orderBy, remaining < t.messageCount ? String.valueOf(remaining) : null, max);
                    remaining = max - ret.size();
                }
                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        if (!ascend) {
            Collections.reverse(ret);
        }
        return ret;
    }

    /**
     * Reads a single row by _id. Returns null for a null table, an uninitialized Cache, a missing
     * row or a caught exception.
     */
    public static ChatMessage getMessageById(ChatMessageTableInfo table, long rowId, MessageLookup lookup) {
        if (table == null || !Cache.isInitialized()) {
            return null;
        }
        Cursor u = null;
        try {
            u = ActiveAndroid.getDatabase().query(table.tableName, null, "_id=?", new String[]{String.valueOf(rowId)}, null, null, null, "1");
            if (!u.moveToNext()) {
                return null;
            }
            return readMessage(ConversationKey.of(table.msgType, table.targetId), u, table.partitionId, lookup);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (u != null) {
                u.close();
            }
        }
    }

    /**
     * Finds the row whose ext_content holds this chat_ext_unique_index: the substring match only
     * narrows the rows, the value itself must be equal ("12" does not match "123"). Returns the
     * first such row, or null.
     */
    private static ChatMessage findByExtContent(String extContent, ChatMessageTableInfo table, MessageLookup lookup, SQLiteDatabase db) {
        if (table == null || db == null) {
            return null;
        }
        Cursor u = null;
        try {
            // The value is wrapped in % for LIKE, so a % or _ inside it also acts as a wildcard.
            // The equality check below drops those false hits, and _id ASC makes the oldest
            // matching row win.
            u = db.query(table.tableName, null, "ext_content like ?", new String[]{"%" + extContent + "%"}, null, null, "_id ASC");
            while (u.moveToNext()) {
                ChatMessage readMessage = readMessage(ConversationKey.of(table.msgType, table.targetId), u, table.partitionId, lookup);
                if (readMessage != null && readMessage.extContent != null
                        && extContent.equals(readMessage.extContent.optString("chat_ext_unique_index"))) {
                    return readMessage;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (u != null) {
                u.close();
            }
        }
    }

    /**
     * Checks each table the registry returns for this id in that order, and returns the first hit
     * together with its table. Returns null when there is no table or no row.
     */
    private static Pair<ChatMessage, ChatMessageTableInfo> findInAllTables(ConversationKey key, long msgId, MessageLookup lookup, SQLiteDatabase db) {
        List<ChatMessageTableInfo> tables = TableRegistry.findTablesByMessage(key, msgId);
        if (tables == null || tables.isEmpty()) {
            return null;
        }
        for (ChatMessageTableInfo t : tables) {
            ChatMessage m = findInTable(msgId, t, lookup, db);
            if (m != null) {
                return new Pair<>(m, t);
            }
        }
        return null;
    }

    /**
     * Returns the first row with this msg_id, limited to one. The query has no ORDER BY, so if a
     * table held duplicates, which one is returned is not fixed.
     */
    private static ChatMessage findInTable(long msgId, ChatMessageTableInfo table, MessageLookup lookup, SQLiteDatabase db) {
        if (table == null) {
            return null;
        }
        Cursor u = null;
        try {
            u = db.query(table.tableName, null, "msg_id=?", new String[]{String.valueOf(msgId)}, null, null, null, "1");
            if (!u.moveToNext()) {
                return null;
            }
            ChatMessage readMessage = readMessage(ConversationKey.of(table.msgType, table.targetId), u, table.partitionId, lookup);
            if (readMessage == null) {
                return null;
            }
            return readMessage;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (u != null) {
                u.close();
            }
        }
    }

    /**
     * Public form of findInAllTables that opens its own ActiveAndroid transaction and returns null
     * while Cache is not initialized.
     */
    public static Pair<ChatMessage, ChatMessageTableInfo> findMessageWithTable(ConversationKey key, long msgId, MessageLookup lookup) {
        if (!Cache.isInitialized()) {
            return null;
        }
        ActiveAndroid.beginTransaction();
        try {
            Pair<ChatMessage, ChatMessageTableInfo> findInAllTables = findInAllTables(key, msgId, lookup, ActiveAndroid.getDatabase());
            ActiveAndroid.setTransactionSuccessful();
            return findInAllTables;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Returns the anchor message and everything after it in the chosen direction: the rest of
     * earlyTable first, then every row of each further table the registry lists from the anchor's
     * table id. The reverse direction is read newest first and then reversed, so the result is
     * always oldest first.
     */
    public static List<ChatMessage> getMessagesAround(ChatMessageTableInfo earlyTable, ChatMessage message, boolean reverse, MessageLookup lookup) {
        List<ChatMessage> ret = new ArrayList<>();
        if (message == null || earlyTable == null) {
            return ret;
        }
        ActiveAndroid.beginTransaction();
        try {
            String orderAsc = reverse ? "timestamp DESC, msg_id DESC, _id DESC" : "timestamp ASC, msg_id ASC, _id ASC";
            // The predicate is a row-value comparison on (timestamp, msg_id, _id) in the same
            // order as the sort. For example, with an anchor at timestamp 1000, msg_id 7 and _id
            // 3, the forward case keeps timestamp>1000, or timestamp 1000 with msg_id>7, or
            // timestamp 1000, msg_id 7 and _id>=3. The >= and <= keep the anchor itself.
            String selection = reverse ? "(timestamp<?) OR (timestamp=? AND msg_id<?) OR (timestamp=? AND msg_id=? AND _id<=?)" : "(timestamp>?) OR (timestamp=? AND msg_id>?) OR (timestamp=? AND msg_id=? AND _id>=?)";
            DbKeys.MessageKey mKey = DbKeys.messageKey(message.getCursor());
            String timestamp = String.valueOf(message.timestamp);
            String msgId = String.valueOf(message.msgId);
            String rowId = String.valueOf(mKey.rowId);
            queryMessages(ret, lookup, earlyTable, selection, new String[]{timestamp, timestamp, msgId, timestamp, msgId, rowId}, orderAsc);
            // The starting table id comes from the message's cursor, not from earlyTable's record.
            List<ChatMessageTableInfo> tables = TableRegistry.listTables(ConversationKey.of(earlyTable.msgType, earlyTable.targetId), mKey.tableId, reverse);
            if (tables != null) {
                for (ChatMessageTableInfo t : tables) {
                    queryMessages(ret, lookup, t, null, null, orderAsc);
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
        if (reverse) {
            Collections.reverse(ret);
        }
        return ret;
    }

    /**
     * Same capped walk as getMessagesAroundFiltered, with no extra filter.
     */
    public static List<ChatMessage> getMessagesAround(ChatMessageTableInfo table, ChatMessage message, int atMost, boolean reverse, MessageLookup lookup) {
        return getMessagesAroundFiltered(table, message, atMost, reverse, null, null, lookup);
    }

    /**
     * Like the uncapped getMessagesAround, but returns at most atMost messages that also pass an
     * optional SQL filter. The filter applies to the anchor table together with the position
     * predicate, and on its own to the further tables. An atMost of 0 yields LIMIT 0 and an empty
     * list.
     */
    public static List<ChatMessage> getMessagesAroundFiltered(ChatMessageTableInfo table, ChatMessage message, int atMost, boolean reverse, String filter, String[] filterArgs, MessageLookup lookup) {
        List<ChatMessage> ret = new ArrayList<>();
        if (!Cache.isInitialized()) {
            return ret;
        }
        if (message != null && table != null) {
            ActiveAndroid.beginTransaction();
            try {
                String orderBy = reverse ? "timestamp DESC, msg_id DESC, _id DESC" : "timestamp ASC, msg_id ASC, _id ASC";
                String position = reverse ? "(timestamp<?) OR (timestamp=? AND msg_id<?) OR (timestamp=? AND msg_id=? AND _id<=?)" : "(timestamp>?) OR (timestamp=? AND msg_id>?) OR (timestamp=? AND msg_id=? AND _id>=?)";
                // The filter is put in parentheses so that its ORs cannot bind to the position
                // predicate's ORs.
                String selection = filter != null ? "(" + position + ") AND (" + filter + ")" : position;
                DbKeys.MessageKey mKey = DbKeys.messageKey(message.getCursor());
                // the six position arguments come first, the filter arguments follow
                String[] selectionArgs = new String[filterArgs != null ? 6 + filterArgs.length : 6];
                selectionArgs[0] = String.valueOf(message.timestamp);
                selectionArgs[1] = selectionArgs[0];
                selectionArgs[2] = String.valueOf(message.msgId);
                selectionArgs[3] = selectionArgs[0];
                selectionArgs[4] = selectionArgs[2];
                selectionArgs[5] = String.valueOf(mKey.rowId);
                if (filterArgs != null) {
                    for (int i = 0; i < filterArgs.length; i++) {
                        selectionArgs[i + 6] = filterArgs[i];
                    }
                }
                Cursor u = null;
                try {
                    u = ActiveAndroid.getDatabase().query(table.tableName, null, selection, selectionArgs, null, null, orderBy, String.valueOf(atMost));
                    while (u.moveToNext()) {
                        ChatMessage m = readMessage(ConversationKey.of(table.msgType, table.targetId), u, table.partitionId, lookup);
                        if (m != null) {
                            ret.add(m);
                            if (ret.size() >= atMost) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (u != null) {
                        u.close();
                    }
                }
                // Only the shortfall is read from the neighbouring tables, with LIMIT used the
                // same way as in getRecentMessages.
                int remaining = atMost - ret.size();
                if (remaining > 0) {
                    List<ChatMessageTableInfo> tables = TableRegistry.listTables(ConversationKey.of(table.msgType, table.targetId), mKey.tableId, reverse);
                    if (tables != null) {
                        for (ChatMessageTableInfo t : tables) {
                            if (remaining <= 0) {
                                break;
                            }
                            queryMessagesLimited(ret, lookup, t, filter, filterArgs, orderBy, remaining < t.messageCount ? String.valueOf(remaining) : null, atMost);
                            remaining = atMost - ret.size();
                        }
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        if (reverse) {
            Collections.reverse(ret);
        }
        return ret;
    }

    /**
     * Returns the messages from start to end inclusive, in ascending order. Only a compareTo
     * result of exactly -1 is taken as head before tail, which means the range spans several
     * tables. A result of 0 means both are in one table, and any other result gives an empty list.
     */
    public static List<ChatMessage> getMessagesBetween(ChatMessageTableInfo head, ChatMessage start, ChatMessageTableInfo tail, ChatMessage end, MessageLookup lookup) {
        List<ChatMessage> ret = new ArrayList<>();
        if (head == null || start == null || tail == null || end == null) {
            return ret;
        }
        int relation = head.compareTo(tail);
        DbKeys.MessageKey startKey = DbKeys.messageKey(start.getCursor());
        DbKeys.MessageKey endKey = DbKeys.messageKey(end.getCursor());
        if (relation != -1) {
            if (relation == 0) {
                // Within one table, end must sort after start for a range query. If the two
                // compare equal, only start is returned, and if end sorts first the list stays
                // empty.
                int inner = start.compareWith(end);
                if (inner == -1) {
                    String s_t = String.valueOf(start.timestamp);
                    String s_m = String.valueOf(start.msgId);
                    String s_k = String.valueOf(startKey.rowId);
                    String e_t = String.valueOf(end.timestamp);
                    String e_m = String.valueOf(end.msgId);
                    String e_k = String.valueOf(endKey.rowId);
                    // The two keyset predicates are ANDed: at or after start and at or before end,
                    // both on (timestamp, msg_id, _id).
                    queryMessages(ret, lookup, head, "((timestamp>?) OR (timestamp=? AND msg_id>?) OR (timestamp=? AND msg_id=? AND _id>=?)) AND ((timestamp<?) OR (timestamp=? AND msg_id<?) OR (timestamp=? AND msg_id=? AND _id<=?))", new String[]{s_t, s_t, s_m, s_t, s_m, s_k, e_t, e_t, e_m, e_t, e_m, e_k}, "timestamp ASC, msg_id ASC, _id ASC");
                } else if (inner == 0) {
                    ret.add(start);
                }
            }
        } else {
            ActiveAndroid.beginTransaction();
            try {
                String s_t2 = String.valueOf(start.timestamp);
                String s_m2 = String.valueOf(start.msgId);
                String s_k2 = String.valueOf(startKey.rowId);
                // From the head table, rows at or after start are read; then every row of the
                // tables the registry lists between the two partitions; then rows of the tail
                // table at or before end.
                queryMessages(ret, lookup, head, "(timestamp>?) OR (timestamp=? AND msg_id>?) OR (timestamp=? AND msg_id=? AND _id>=?)", new String[]{s_t2, s_t2, s_m2, s_t2, s_m2, s_k2}, "timestamp ASC, msg_id ASC, _id ASC");
                List<ChatMessageTableInfo> tables = TableRegistry.listTables(ConversationKey.of(head.msgType, head.targetId), head.partitionId, tail.partitionId);
                for (ChatMessageTableInfo t : tables) {
                    queryMessages(ret, lookup, t, null, null, "timestamp ASC, msg_id ASC, _id ASC");
                }
                String e_t2 = String.valueOf(end.timestamp);
                String e_m2 = String.valueOf(end.msgId);
                String e_k2 = String.valueOf(endKey.rowId);
                queryMessages(ret, lookup, tail, "(timestamp<?) OR (timestamp=? AND msg_id<?) OR (timestamp=? AND msg_id=? AND _id<=?)", new String[]{e_t2, e_t2, e_m2, e_t2, e_m2, e_k2}, "timestamp ASC, msg_id ASC, _id ASC");
                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Describes one column. The SQL type comes from the Java type: integral types and boolean map
     * to INTEGER, float and double to REAL, char and String to TEXT, and byte arrays to BLOB. Any
     * other type leaves sqlType unset.
     */
    public static class ColumnDef<T> {
        public String name;
        public T defaultValue;
        public int flags;
        public Class type;
        public String sqlType;

        public ColumnDef(String _name, int _flags, Class<T> _type, T defaultValue) {
            this.name = _name;
            this.flags = _flags;
            this.defaultValue = defaultValue;
            if (_type != null) {
                this.type = _type;
                if (Byte.class.isAssignableFrom(_type) || Byte.TYPE.isAssignableFrom(_type)) {
                    this.sqlType = "INTEGER";
                } else if (Short.class.isAssignableFrom(_type) || Short.TYPE.isAssignableFrom(_type)) {
                    this.sqlType = "INTEGER";
                } else if (Integer.class.isAssignableFrom(_type) || Integer.TYPE.isAssignableFrom(_type)) {
                    this.sqlType = "INTEGER";
                } else if (Long.class.isAssignableFrom(_type) || Long.TYPE.isAssignableFrom(_type)) {
                    this.sqlType = "INTEGER";
                } else if (Float.class.isAssignableFrom(_type) || Float.TYPE.isAssignableFrom(_type)) {
                    this.sqlType = "REAL";
                } else if (Double.class.isAssignableFrom(_type) || Double.TYPE.isAssignableFrom(_type)) {
                    this.sqlType = "REAL";
                } else if (Boolean.class.isAssignableFrom(_type) || Boolean.TYPE.isAssignableFrom(_type)) {
                    this.sqlType = "INTEGER";
                } else if (Character.class.isAssignableFrom(_type) || Character.TYPE.isAssignableFrom(_type)) {
                    this.sqlType = "TEXT";
                } else if (String.class.isAssignableFrom(_type)) {
                    this.sqlType = "TEXT";
                } else if (Byte[].class.isAssignableFrom(_type) || byte[].class.isAssignableFrom(_type)) {
                    this.sqlType = "BLOB";
                }
            }
        }

        /**
         * Flag bits work as follows: 1 is PRIMARY KEY, and 8 adds AUTOINCREMENT only together with
         * 1. Bits 2 (UNIQUE) and 4 (NOT NULL) apply only to non-key columns. The default is
         * appended with toString(), so msg_id becomes "msg_id INTEGER DEFAULT -1" and _id becomes
         * "_id INTEGER PRIMARY KEY AUTOINCREMENT".
         */
        public String toSqlDefinition() {
            StringBuilder sb = new StringBuilder(this.name);
            sb.append(" ").append(this.sqlType);
            if ((this.flags & 1) == 1) {
                sb.append(" PRIMARY KEY");
                if ((this.flags & 8) == 8) {
                    sb.append(" AUTOINCREMENT");
                }
            } else {
                if ((this.flags & 2) == 2) {
                    sb.append(" UNIQUE");
                }
                if ((this.flags & 4) == 4) {
                    sb.append(" NOT NULL");
                }
            }
            if (this.defaultValue != null) {
                sb.append(" DEFAULT ").append(this.defaultValue.toString());
            }
            return sb.toString();
        }
    }

    /**
     * Both maps are HashMaps, so the column order in CREATE TABLE and the order of the index
     * statements follow hash order, not the order of addColumn calls. Columns inside one index
     * keep the order they were added in.
     */
    public static class SchemaBuilder {
        private final Map<String, ColumnDef> columns = new HashMap<>();
        private final Map<String, List<ColumnDef>> indexes = new HashMap<>();

        public <T> SchemaBuilder addColumn(String column, Class<T> _class) {
            return addColumn(column, _class, 0);
        }

        public <T> SchemaBuilder addColumn(String column, Class<T> _class, int flag) {
            return addColumn(column, _class, flag, (String[]) null);
        }

        public <T> SchemaBuilder addColumn(String column, Class<T> _class, int flag, String[] indexes) {
            return addColumn(column, _class, flag, null, indexes);
        }

        public <T> SchemaBuilder addColumn(String column, Class<T> _class, String[] indexes) {
            return addColumn(column, _class, 0, null, indexes);
        }

        /**
         * The overload every other addColumn delegates to. Each index key listed here gets this
         * column appended, and a missing list is created on first use.
         */
        public <T> SchemaBuilder addColumn(String column, Class<T> type, int flag, T defaultValue, String[] indexes) {
            ColumnDef<T> def = new ColumnDef<>(column, flag, type, defaultValue);
            this.columns.put(column, def);
            if (indexes != null && indexes.length > 0) {
                for (String idx : indexes) {
                    List<ColumnDef> list = null;
                    if (this.indexes.containsKey(idx)) {
                        list = this.indexes.get(idx);
                    }
                    if (list == null) {
                        list = new ArrayList<>();
                        this.indexes.put(idx, list);
                    }
                    list.add(def);
                }
            }
            return this;
        }

        /**
         * Element 0 is the CREATE TABLE IF NOT EXISTS statement, followed by one CREATE INDEX
         * index_<table>_<key> per index key. Because those index statements fail if the index
         * already exists, they are meant for a table that was just created.
         */
        public String[] buildSchemaSql(String tableName) {
            String[] sqls = new String[this.indexes.size() + 1];
            StringBuilder first = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" ( ");
            if (!this.columns.isEmpty()) {
                boolean isFirst = true;
                for (Map.Entry<String, ColumnDef> entry : this.columns.entrySet()) {
                    if (!isFirst) {
                        first.append(", ");
                    }
                    first.append(entry.getValue().toSqlDefinition());
                    isFirst = false;
                }
            }
            sqls[0] = first.append(" )").toString();
            if (!this.indexes.isEmpty()) {
                int index = 1;
                for (Map.Entry<String, List<ColumnDef>> entry2 : this.indexes.entrySet()) {
                    StringBuilder idx = new StringBuilder("CREATE INDEX ").append("index_").append(tableName).append("_").append(entry2.getKey());
                    idx.append(" ON ").append(tableName).append("(");
                    boolean isFirst2 = true;
                    for (ColumnDef def : entry2.getValue()) {
                        if (!isFirst2) {
                            idx.append(", ");
                        }
                        idx.append(def.name);
                        isFirst2 = false;
                    }
                    sqls[index] = idx.append(")").toString();
                    index++;
                }
            }
            return sqls;
        }
    }
}
