/*
 * Reads and writes ChatMessageExt rows through ActiveAndroid, turning each row's extJson text into
 * a JSONObject keyed by msgIndex. query is load given a start and a count instead of two bounds,
 * and deleteAll is delete. Before Cache is initialized, reads give an empty map and writes do
 * nothing.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.pojo.ChatMessageExt;

/**
 * The ext json of file-stored messages (chat_message_ext), keyed by conversation and message
 * index. Rows whose json does not parse are left out of the maps.
 */
public final class ExtJsonDao {

    private ExtJsonDao() {
    }

    /** The ext json of the messages with index first..last (both included). */
    public static Map<Integer, JSONObject> load(int msgType, long targetId, int first, int last) {
        Map<Integer, JSONObject> ret = new HashMap<>();
        if (!Cache.isInitialized())
            return ret;
        List<ChatMessageExt> rows = new Select().from(ChatMessageExt.class)
                .where("msg_type=? AND target_id=? AND msg_index>=? AND msg_index<=?", msgType, targetId, first, last)
                .execute();
        if (rows == null)
            return ret;
        for (ChatMessageExt row : rows) {
            // Rows without json are skipped, as are rows that fail to parse. A later row with the
            // same msgIndex replaces an earlier one in the map.
            if (row.extJson == null)
                continue;
            try {
                ret.put(row.msgIndex, new JSONObject(row.extJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /** The ext json of count messages from startIndex on. */
    public static Map<Integer, JSONObject> query(int msgType, long targetId, int startIndex, int count) {
        // Example: startIndex 10 with count 5 loads 10..14. Count 0 puts last below first and so
        // gives an empty map.
        return load(msgType, targetId, startIndex, startIndex + count - 1);
    }

    public static void save(ChatMessageExt ext) {
        if (!Cache.isInitialized() || ext == null)
            return;
        ext.save();
    }

    public static void delete(int msgType, long targetId) {
        if (!Cache.isInitialized())
            return;
        // Removes every ext row of the conversation, whatever its index.
        new Delete().from(ChatMessageExt.class).where("msg_type=? AND target_id=?", msgType, targetId).execute();
    }

    public static void deleteAll(int msgType, long targetId) {
        delete(msgType, targetId);
    }
}
