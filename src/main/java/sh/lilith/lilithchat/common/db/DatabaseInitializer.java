package sh.lilith.lilithchat.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;

import java.util.Locale;

import sh.lilith.lilithchat.pojo.ChatImage;
import sh.lilith.lilithchat.pojo.ChatMessageExt;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.GroupMemberInfo;
import sh.lilith.lilithchat.pojo.MultiUserConfig;
import sh.lilith.lilithchat.pojo.NewFriendReq;
import sh.lilith.lilithchat.pojo.NewFriendReqToOthers;
import sh.lilith.lilithchat.pojo.ShareMessage;
import sh.lilith.lilithchat.pojo.ShareMessageChannel;
import sh.lilith.lilithchat.pojo.UnreadCount;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.sdk.logger.LogItem;

public class DatabaseInitializer {
    public static void initDatabase(Context context, long uid) {
        // Disposing first lets a second call, for example after switching users, start from a
        // fresh cache instead of keeping the previous database open.
        if (Cache.isInitialized()) {
            Cache.dispose();
        }
        // The name embeds the uid, so uid 42 gives "lilithchat.db_42.db" and each account gets its
        // own file.
        Configuration.Builder builder = buildConfiguration(context)
                .setDatabaseName(String.format(Locale.US, "%s_%d.db",
                        "lilithchat.db", uid));
        ActiveAndroid.initialize(builder.create());

        // make sure columns and the index added in later versions exist
        addColumn(ActiveAndroid.getDatabase(), "new_friend_req", "request_source", "int", null);
        addColumn(ActiveAndroid.getDatabase(), "conversation_message", "uid", "long", "0");
        addColumn(ActiveAndroid.getDatabase(), "user_basic_info2", "sub_title_list", "TEXT", "''");
        addColumn(ActiveAndroid.getDatabase(), "user_basic_info2", "avatar_frame_url", "TEXT", "''");
        addColumn(ActiveAndroid.getDatabase(), "user_basic_info2", "bubble_configs_json", "TEXT", "''");
        addColumn(ActiveAndroid.getDatabase(), "user_basic_info2", "vip_level", "INTEGER", "0");
        addColumn(ActiveAndroid.getDatabase(), "user_basic_info2", "guild_json", "TEXT", "''");
        addColumn(ActiveAndroid.getDatabase(), "new_friend_req", "status", "INTEGER", "0");
        // SQLite refuses to create a unique index while existing rows repeat a (msg_type,
        // sender_id) pair; in that case createUniqueIndex returns false and startup continues.
        createUniqueIndex(ActiveAndroid.getDatabase(), "llc_unx_conversation_message", "conversation_message", new String[]{"msg_type", "sender_id"});
        addColumn(ActiveAndroid.getDatabase(), "chat_image", "show_origin", "int", "0");
        addColumn(ActiveAndroid.getDatabase(), "conversation_message", "last_msg_id", "long", "0");
        addColumn(ActiveAndroid.getDatabase(), "conversation_message", "last_read_msg_id", "long", "0");
        addColumn(ActiveAndroid.getDatabase(), "conversation_message", "available", "int", "1");
        addColumn(ActiveAndroid.getDatabase(), "conversation_message", "notify_msg_index_list", "TEXT", "''");
        addColumn(ActiveAndroid.getDatabase(), "conversation_message", "active_timestamp", "long", "0");
        addColumn(ActiveAndroid.getDatabase(), "new_friend_req_to_others", "request_id", "long", "0");
        addColumn(ActiveAndroid.getDatabase(), "user_basic_info2", "game_extra", "TEXT", "''");
        addColumn(ActiveAndroid.getDatabase(), "conversation_message", "sub_type", "int", "0");
        addColumn(ActiveAndroid.getDatabase(), "user_basic_info2", "sex", "int", "0");
        addColumn(ActiveAndroid.getDatabase(), "conversation_message", "server_msg_id", "long", "0");
        addColumn(ActiveAndroid.getDatabase(), "conversation_message", "cache_timestamp", "long", "0");
        addColumn(ActiveAndroid.getDatabase(), "user_basic_info2", "emblem", "TEXT", "''");
    }

    public static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            while (cursor.moveToNext()) {
                String columnIndex = cursor.getString(cursor.getColumnIndex("name"));
                // Compared without case, since SQLite column names are case-insensitive.
                if (columnName.equalsIgnoreCase(columnIndex)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The default is appended as a raw SQL literal, so text defaults are passed already quoted,
     * and null omits the DEFAULT clause. Returns false only when the column already exists, so
     * true means an ALTER was attempted, including when execSQL threw.
     */
    public static boolean addColumn(SQLiteDatabase db, String tableName, String columnName, String dataType, String defaultValue) {
        if (hasColumn(db, tableName, columnName)) {
            return false;
        }
        StringBuilder sql = new StringBuilder("ALTER TABLE ")
                .append(tableName)
                .append(" ADD COLUMN ")
                .append(columnName)
                .append(" ")
                .append(dataType);
        try {
            if (defaultValue != null) {
                sql.append(" DEFAULT ").append(defaultValue);
            }
            db.execSQL(sql.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean hasIndex(SQLiteDatabase db, String indexName) {
        Cursor cursor = db.rawQuery("PRAGMA index_info(" + indexName + ")", null);
        if (cursor == null) {
            return false;
        }
        try {
            if (cursor.moveToNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Column names are joined with ", ", so {"msg_type","sender_id"} produces "ON
     * conversation_message(msg_type, sender_id)". Returns true only when this call created the
     * index.
     */
    public static boolean createUniqueIndex(SQLiteDatabase db, String indexName, String tableName, String[] colNames) {
        if (hasIndex(db, indexName)) {
            return false;
        }
        StringBuilder indexSql = new StringBuilder("CREATE UNIQUE INDEX ")
                .append(indexName)
                .append(" ON ").append(tableName).append("(")
                .append(TextUtils.join(", ", colNames))
                .append(");");
        try {
            db.execSQL(indexSql.toString());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static Configuration.Builder buildConfiguration(Context context) {
        // Version 37 and this list of model classes tell ActiveAndroid which tables to map;
        // initDatabase adds the database name on top of this builder.
        return (new Configuration.Builder(context)).setDatabaseVersion(37)
                .addModelClass(ConversationMessage.class)
                .addModelClass(ChatImage.class)
                .addModelClass(UnreadCount.class)
                .addModelClass(NewFriendReq.class)
                .addModelClass(ChatMessageExt.class)
                .addModelClass(GroupMemberInfo.class)
                .addModelClass(UserBasicInfo.class)
                .addModelClass(ChatMessageTableInfo.class)
                .addModelClass(LogItem.class)
                .addModelClass(NewFriendReqToOthers.class)
                .addModelClass(MultiUserConfig.class)
                .addModelClass(ShareMessage.class)
                .addModelClass(ShareMessageChannel.class)
                ;
    }


    /**
     * Looks the name up in sqlite_master as a bound parameter restricted to type "table", so a
     * view or index with the same name does not count.
     */
    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name=?", new String[]{"table", tableName});
            if (cursor == null) {
                return false;
            }
            return cursor.moveToNext();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
