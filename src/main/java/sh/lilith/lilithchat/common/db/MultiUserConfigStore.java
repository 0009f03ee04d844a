package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.pojo.MultiUserConfig;

/**
 * Per-user last common message id; -1 means "none stored" or that the database is not ready.
 */
public class MultiUserConfigStore {
  public static long getLastCommonMsgId(long userId) {
    if (!Cache.isInitialized()) {
      return -1;
    }
    List<MultiUserConfig> result =
        new Select().from(MultiUserConfig.class).where("userid=?", userId).execute();
    // Anything other than exactly one row, including duplicates, is reported as -1.
    if (result != null && result.size() == 1) {
      return result.get(0).lastCommonMsgId;
    }

    return -1;
  }

  public static void updateLastCommonMsgId(long userId, long msgId) {
    if (!Cache.isInitialized()) {
      return;
    }
    try {
      long lastCommonMsdId = getLastCommonMsgId(userId);
      // The insert runs asynchronously on a worker thread, so a second call right after this one
      // may also see -1 and insert a duplicate row.
      if (lastCommonMsdId == -1) {
        saveLastCommonMsgId(userId, msgId);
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
    ThreadHelper.runOnWorkThread(new Runnable() {
      @Override public void run() {
        MultiUserConfig store = new MultiUserConfig();
        store.userId = userId;
        store.lastCommonMsgId = msgId;
        store.save();
      }
    });

  }
}
