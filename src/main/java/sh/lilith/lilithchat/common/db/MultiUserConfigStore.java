/*
 * Keeps, per user id, the last common message id in the MultiUserConfig table through
 * ActiveAndroid. Reads return -1 when the database is not ready or no row exists. Writes go
 * through saveLastCommonMsgId, which hands the select-then-insert-or-update to a worker thread.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.pojo.MultiUserConfig;

public class MultiUserConfigStore {
  public static long getLastCommonMsgId(long userId) {
    if (!Cache.isInitialized()) {
      return -1;
    }
    List<MultiUserConfig> result =
        new Select().from(MultiUserConfig.class).where("userid=?", userId).execute();
    // Duplicate rows left by older versions all hold the id the last update wrote.
    if (result != null && !result.isEmpty()) {
      return result.get(0).lastCommonMsgId;
    }

    return -1;
  }

  /**
   * Synchronized so two writers cannot both see no row and each insert one. The Update branch
   * rewrites every row with this user id. Exceptions are printed and swallowed.
   */
  public static synchronized void updateLastCommonMsgId(long userId, long msgId) {
    if (!Cache.isInitialized()) {
      return;
    }
    try {
      List<MultiUserConfig> rows =
          new Select().from(MultiUserConfig.class).where("userid=?", userId).execute();
      // The insert runs synchronously under the lock, so a following call sees the new row.
      if (rows == null || rows.isEmpty()) {
        MultiUserConfig store = new MultiUserConfig();
        store.userId = userId;
        store.lastCommonMsgId = msgId;
        store.save();
      } else {
        new Update(MultiUserConfig.class)
            .set("last_common_msg_id=?", msgId).where("userid=?", userId).execute();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void saveLastCommonMsgId(final long userId, final long msgId) {
    if (!Cache.isInitialized()) {
      return;
    }
    // Returns before the write happens, so a read right after may still see the old id.
    ThreadHelper.runOnWorkThread(new Runnable() {
      @Override public void run() {
        updateLastCommonMsgId(userId, msgId);
      }
    });

  }
}
