/*
 * Stores share messages in share_messages2 and the channel each one targets in
 * share_messages_channel2, both keyed by share id and type. The two rows are inserted together in
 * one transaction, and later moved to another state with a fresh timestamp. They are queried back
 * by type, with state 0 being what the unsent queries select, either across all channels or joined
 * to one target id and message type. Every method first checks that ActiveAndroid is initialized,
 * and otherwise returns null, 0 or nothing.
 */
package sh.lilith.lilithchat.common.db;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.pojo.ShareMessage;

public class ShareMessageStore {

  /**
   * executeSingle yields the first matching row, or null when none matches.
   */
  public static ShareMessage getShareMessage(long shareMessageId, int type) {
    if (!Cache.isInitialized()) {
      return null;
    }

    Select s = new Select();
    ShareMessage message =
        s.from(ShareMessage.class).where("type=? AND share_id=?", type, shareMessageId).executeSingle();
    return message;
  }

  public static void updateShareState(long shareMessageId, int type, int state) {
    if (!Cache.isInitialized()) {
      return;
    }

    // Each state change restamps the row with the current time in milliseconds.
    long cTimestamp = System.currentTimeMillis();

    String sql = "UPDATE share_messages2 SET state=?, timestamp=? WHERE share_id=? AND " + "type=?";
    Object[] paramsObj = new Object[] { state, cTimestamp, shareMessageId, type };
    ActiveAndroid.execSQL(sql, paramsObj);
  }

  /**
   * Both inserts share one transaction. setTransactionSuccessful is reached only when both
   * statements ran, and endTransaction otherwise rolls back, so a message row never commits
   * without its channel row. Failures are swallowed, leaving the caller no signal.
   */
  public static void insertShareMessage(long shareMessageId, int type, int state, long groupId, int groupType) {
    if (!Cache.isInitialized()) {
      return;
    }

    ActiveAndroid.beginTransaction();

    try {
      long cTimestamp = System.currentTimeMillis();

      // 保存分享消息
      String shareMessageSql =
          "INSERT OR IGNORE INTO share_messages2 (share_id, type, state, " + "timestamp) VALUES  (?, ?, ?, ?)";
      // OR IGNORE skips a row that the table's constraints reject as a duplicate, so the stored
      // state and timestamp are kept.
      Object[] shareMessageParams = new Object[] { shareMessageId, type, state, cTimestamp };
      ActiveAndroid.execSQL(shareMessageSql, shareMessageParams);

      // 保存分享消息的频道与类型
      String shareMessageTarget =
          "INSERT OR IGNORE INTO share_messages_channel2 (share_id, type, target_id, " + "msg_type) VALUES  (?, ?, ?, ?)";
      Object[] shareMessageTargetParams = new Object[] { shareMessageId, type, groupId, groupType };
      ActiveAndroid.execSQL(shareMessageTarget, shareMessageTargetParams);

      ActiveAndroid.setTransactionSuccessful();
    } catch (Exception e) {
    } finally {
      try {
        ActiveAndroid.endTransaction();
      } catch (Exception e2) {
      }
    }
  }

  public static List<ShareMessage> getUnsentShareMessages(int type) {
    if (!Cache.isInitialized()) {
      return null;
    }

    return new Select().from(ShareMessage.class).where("type=? AND state=?", type, 0).execute();
  }

  public static int countUnsentShareMessages(int type) {
    if (!Cache.isInitialized()) {
      return 0;
    }

    return new Select().from(ShareMessage.class).where("type=? AND state=?", type, 0).count();
  }

  /**
   * Returns null when the database is not ready, but an empty list when the query fails. targetId
   * and msgType are filled from the arguments, which is exact because the WHERE clause matches
   * only those values.
   */
  public static List<ShareMessage> getUnsentShareMessagesByChannel(int type, long groupId, int groupType) {
    if (!Cache.isInitialized()) {
      return null;
    }

    List<ShareMessage> list = new ArrayList<ShareMessage>();
    Cursor query = null;
    try {
      // The join pairs each message with its channel row on both share id and type. All four
      // filters are passed as strings.
      query =
          ActiveAndroid.getDatabase().rawQuery(
              "SELECT share_messages2.share_id, share_messages2.type, "
                  + "share_messages2.state, share_messages2.timestamp "
                  + "FROM share_messages2 join share_messages_channel2 ON (share_messages2.share_id=share_messages_channel2.share_id AND share_messages2.type=share_messages_channel2.type) "
                  + "WHERE (share_messages2.type=? AND state=? AND target_id=? AND msg_type=?)",
              new String[] { String.valueOf(type), String.valueOf(0), String.valueOf(groupId),
                  String.valueOf(groupType) });
      if (query != null) {
        while (query.moveToNext()) {
          ShareMessage message = new ShareMessage();
          message.shareMessageId = query.getLong(0);
          message.type = query.getInt(1);
          message.state = query.getInt(2);
          message.timestamp = query.getLong(3);
          message.targetId = groupId;
          message.msgType = groupType;
          list.add(message);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (query != null) {
        query.close();
      }
    }
    return list;
  }

  /**
   * Counts the same rows that getUnsentShareMessagesByChannel returns. A failed query leaves the
   * count at 0.
   */
  public static int countUnsentShareMessagesByChannel(int type, long groupId, int groupType) {
    if (!Cache.isInitialized()) {
      return 0;
    }
    int count = 0;
    Cursor query = null;
    try {
      query =
          ActiveAndroid.getDatabase().rawQuery(
              "SELECT count(1) FROM share_messages2 join " + "share_messages_channel2 ON (share_messages2.share_id=share_messages_channel2.share_id AND "
                  + "share_messages2.type=share_messages_channel2.type) "
                  + "WHERE (share_messages2.type=? AND state=? AND target_id=? AND msg_type=?)",
              new String[] { String.valueOf(type), String.valueOf(0), String.valueOf(groupId),
                  String.valueOf(groupType) });
      if (query != null && query.moveToFirst()) {
        count = query.getInt(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (query != null) {
        query.close();
      }
    }
    return count;
  }
}
