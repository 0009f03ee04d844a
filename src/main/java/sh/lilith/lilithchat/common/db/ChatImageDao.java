/*
 * Stores one ChatImage record per image message in ActiveAndroid and looks records up by message
 * type, target id and message index. Every method first checks Cache.isInitialized and, when the
 * database is not ready, returns null or does nothing. Saving runs on a worker thread through
 * ThreadHelper, while queries, deletes and updates run on the calling thread. The methods from
 * getImages onward only delegate to the earlier ones.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.pojo.ChatImage;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class ChatImageDao {
    /**
     * Results come in insertion order (Id ascending).
     */
    public static List<ChatImage> queryImages(int msgType, long targetId) {
        if (!Cache.isInitialized()) {
            return null;
        }
        return new Select().from(ChatImage.class)
                .where("msg_type=? AND target_id=?", msgType, targetId).orderBy("Id ASC").execute();
    }

    public static ChatImage queryImage(int msgType, long targetId, long msgIndex) {
        if (!Cache.isInitialized()) {
            return null;
        }
        List<ChatImage> images = new Select().from(ChatImage.class)
                .where("msg_type=? AND target_id=? AND msg_index=?", msgType, targetId, msgIndex).orderBy("Id ASC").execute();
        // Returns null both when no row matches and when more than one does, e.g. two rows with
        // the same msg_index give null.
        if (images == null || images.size() != 1) return null;

        return images.get(0);
    }

    public static void deleteImages(int msgType, long targetId) {
        if (!Cache.isInitialized()) {
            return;
        }
        // Removes every stored image for this message type and target.
        new Delete().from(ChatImage.class).where("msg_type=? AND target_id=?", msgType, targetId).execute();
    }

    public static void saveMessageImage(final ChatMessage message) {
        if (!Cache.isInitialized()) {
            return;
        }
        // The message's fields are read when the worker runs, not at call time, so changes made to
        // message in between end up in the saved row.
        ThreadHelper.runOnWorkThread(new Runnable() {

            @Override
            public void run() {
                ChatImage chatImage = new ChatImage();
                chatImage.msgType = message.msgType;
                chatImage.targetId = message.targetId;
                chatImage.timestamp = message.timestamp;
                chatImage.url = message.url;
                // updateImageUrl later finds this row through the message index of the message's
                // cursor.
                chatImage.setCursor(message.getCursor());
                // Boolean is stored as 1 or 0, the same encoding updateShowOrigin writes.
                chatImage.showOrigin = (message.showOrigin) ? 1 : 0;
                chatImage.save();
            }
        });
    }

    public static void updateImageUrl(ChatMessage message) {
        if (!Cache.isInitialized()) {
            return;
        }
        // Exceptions are printed and swallowed, so the caller can't tell whether any row changed.
        try {
            new Update(ChatImage.class).set("url=?", message.url)
                    .where("msg_type=? AND target_id=? AND msg_index=?", message.msgType, message.targetId, message.getCursor().getMsgIndex())
                    .execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateShowOrigin(int msgType, double targetId, long msgIndex, boolean showOrigin) {
        if (!Cache.isInitialized()) {
            return;
        }
        try {
            int val = (showOrigin) ? 1 : 0;
            new Update(ChatImage.class).set("show_origin=?", val)
                    .where("msg_type=? AND target_id=? AND msg_index=?", msgType, targetId, msgIndex)
                    .execute();
        } catch (Exception e) {
            // As in updateImageUrl, a failed update is only printed.
            e.printStackTrace();
        }
    }

    /**
     * getImages and getChatImages give the same result as queryImages.
     */
    public static List<ChatImage> getImages(int msgType, long targetId) {
        return queryImages(msgType, targetId);
    }

    public static List<ChatImage> getChatImages(int msgType, long targetId) {
        return queryImages(msgType, targetId);
    }

    public static ChatImage getChatImage(int msgType, long targetId, long msgIndex) {
        return queryImage(msgType, targetId, msgIndex);
    }

    public static void deleteChatImages(int msgType, long targetId) {
        deleteImages(msgType, targetId);
    }

    public static void updateDisplayStatus(int msgType, long targetId, long msgIndex, boolean showOrigin) {
        updateShowOrigin(msgType, targetId, msgIndex, showOrigin);
    }

    public static void saveChatImage(ChatMessage message) {
        saveMessageImage(message);
    }
}
