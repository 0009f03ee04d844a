/*
 * Keeps recent login accounts in SQLite across three tables: account_info keyed by app uid,
 * third_party keyed by uid, login type and auth type, and user_extra keyed by uid and key. Every
 * account save stamps modify_time with the current time. When an insert is made with deleteOld
 * set, pruneOldAccounts runs in the same transaction: it trims account_info to the newest
 * MAX_ACCOUNTS timestamps, then removes third_party and user_extra rows whose uid is gone. Reads
 * list at most six accounts, newest first, and rebuild LoginType from the stored login and auth
 * type columns. Table and column names are put into the SQL with String.format; row values are
 * passed as bound arguments.
 */
package com.galnotra.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountSQLiteHelper extends SQLiteOpenHelper {

    public static final String TAG = "AccountSQLiteHelper";
    /**
     * Caps both the number of accounts left after a prune and the limit of every recent-accounts
     * query.
     */
    public static final int MAX_ACCOUNTS = 6;

    public static final String SQL_COUNT_ROWS = "SELECT COUNT(*) FROM %s";
    /**
     * Placeholders in order: five columns, the table, the sort column, then the limit, which goes
     * into the SQL as text rather than as a bound argument.
     */
    public static final String SQL_SELECT_RECENT_ACCOUNTS = "SELECT %s,%s,%s,%s,%s FROM %s ORDER BY %s DESC LIMIT %s";
    public static final String SQL_SELECT_ACCOUNTS_BY_LOGIN = "SELECT %s,%s,%s,%s,%s FROM %s WHERE %s = ? AND %s = ? ORDER BY %s DESC LIMIT %s";
    public static final String SQL_SELECT_DISTINCT_4 = "SELECT DISTINCT %s,%s,%s,%s FROM %s WHERE %s = ?";
    public static final String SQL_SELECT_DISTINCT_6 = "SELECT DISTINCT %s,%s,%s,%s,%s,%s FROM %s WHERE %s = ?";
    /**
     * onCreate fills the slots in order, so app_uid is the INTEGER PRIMARY KEY, platform_id is
     * INTEGER, platform_token is VARCHAR and modify_time is INTEGER; reordering the arguments
     * there changes the column types.
     */
    public static final String SQL_CREATE_ACCOUNT_INFO = "CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY,%s VARCHAR,%s VARCHAR,%s INTEGER,%s INTEGER,%s INTEGER,%s VARCHAR,%s INTEGER)";
    public static final String SQL_WHERE_EQ = "%s = ?";
    public static final String SQL_WHERE_EQ_KEY = "%s = ?";
    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";
    public static final String SQL_DELETE_EXCEPT_RECENT = "DELETE FROM %s WHERE %s NOT IN(SELECT %s FROM %s ORDER BY %s DESC LIMIT %s)";

    /**
     * The composite key allows one row per uid and login/auth type pair; saveThirdParty's conflict
     * strategy acts on this key.
     */
    public static final String SQL_CREATE_THIRD_PARTY = "CREATE TABLE IF NOT EXISTS %s(%s INTEGER,%s INTEGER,%s INTEGER,%s VARCHAR,%s VARCHAR,PRIMARY KEY(%s,%s,%s))";
    public static final String SQL_SELECT_THIRD_PARTY_DISTINCT_4 = "SELECT DISTINCT %s,%s,%s,%s FROM %s WHERE %s = ?";
    public static final String SQL_SELECT_THIRD_PARTY_BY_TYPE = "SELECT DISTINCT %s,%s FROM %s WHERE %s = ? AND %s = ? AND %s = ?";
    public static final String SQL_WHERE_THREE_EQ = "%s = ? AND %s = ? AND %s = ?";

    /**
     * Keyed on (app_uid, key), so each user has one value per key and a repeat save of a key is a
     * conflict.
     */
    public static final String SQL_CREATE_USER_EXTRA = "CREATE TABLE IF NOT EXISTS %s(%s INTEGER,%s VARCHAR,%s VARCHAR,PRIMARY KEY(%s,%s))";
    public static final String SQL_SELECT_USER_EXTRA = "SELECT DISTINCT %s,%s FROM %s WHERE %s = ?";
    /**
     * Used by pruneOldAccounts to drop rows whose uid no longer appears in account_info.
     */
    public static final String SQL_DELETE_NOT_IN = "DELETE FROM %s WHERE %s NOT IN(SELECT %s FROM %s)";

    public static final String accountInfoTable = "account_info";
    public static final String appUidColumn = "app_uid";
    public static final String showNameColumn = "show_name";
    public static final String appTokenColumn = "app_token";
    public static final String loginTypeColumn = "login_type";
    public static final String authTypeColumn = "auth_type";
    public static final String modifyTimeColumn = "modify_time";
    public static final String platformIdColumn = "platform_id";
    public static final String platformTokenColumn = "platform_token";

    public static final String thirdPartyTable = "third_party";
    /**
     * Holds the same text as appUidColumn, which the queries on this table use instead; the two
     * must stay equal.
     */
    public static final String thirdPartyAppUidColumn = "app_uid";
    public static final String thirdPartyLoginTypeColumn = "login_type";
    public static final String thirdPartyAuthTypeColumn = "auth_type";
    public static final String openIdColumn = "open_id";
    public static final String accessTokenColumn = "access_token";

    public static final String userExtraTable = "user_extra";
    /**
     * Same text as appUidColumn; saveUserExtra writes with this name while pruning and deleting
     * use appUidColumn.
     */
    public static final String appUidIndexColumn = "app_uid";
    public static final String keyColumn = "key";
    public static final String valueColumn = "value";

    public AccountSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * The account_info delete must come first, because the two later deletes compare against the
     * accounts that remain. Example: with seven accounts stamped t1 to t7, the t1 row goes, then
     * its third_party and user_extra rows.
     */
    private void pruneOldAccounts(SQLiteDatabase sqLiteDatabase) {
        if (null == sqLiteDatabase) return;
        // Rows are kept by timestamp, not by uid, so every row that shares a modify_time with one
        // of the six newest survives, and ties can leave more than six rows.
        sqLiteDatabase.execSQL(String.format(SQL_DELETE_EXCEPT_RECENT, accountInfoTable, modifyTimeColumn, modifyTimeColumn,
                accountInfoTable, modifyTimeColumn, MAX_ACCOUNTS));
        sqLiteDatabase.execSQL(String.format(SQL_DELETE_NOT_IN, thirdPartyTable, appUidColumn,
                appUidColumn, accountInfoTable));
        sqLiteDatabase.execSQL(String.format(SQL_DELETE_NOT_IN, userExtraTable, appUidColumn,
                appUidColumn, accountInfoTable));
    }

    /**
     * A null user gives null without opening the database.
     */
    public ThirdPartyInfo findThirdParty(User user, LoginType loginType) {
        if (null == user) return null;
        return queryThirdParty(user.getAppUid(), loginType);
    }

    public List<User> getRecentAccounts() {
        return getRecentAccounts(MAX_ACCOUNTS);
    }

    /**
     * A limit of zero or less returns an empty list without touching the database; a limit of 10
     * is cut to 6.
     */
    public List<User> getRecentAccounts(int limit) {
        List<User> users = new ArrayList<User>();
        if (limit <= 0) {
            return users;
        }

        if (limit > MAX_ACCOUNTS) {
            limit = MAX_ACCOUNTS;
        }

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor accountInfoCursor = sqLiteDatabase.rawQuery(String.format(SQL_SELECT_RECENT_ACCOUNTS,
                appUidColumn, showNameColumn, appTokenColumn, loginTypeColumn, authTypeColumn,
                accountInfoTable, modifyTimeColumn, limit + ""), null);

        // Columns come back as uid, name, token, login type, auth type; User takes uid, token and
        // the parsed LoginType, and the name is set afterwards.
        while (accountInfoCursor.moveToNext()) {
            User user = new User(accountInfoCursor.getLong(0),
                    accountInfoCursor.getString(2),
                    LoginType.parseValue(accountInfoCursor.getInt(3), accountInfoCursor.getInt(4)));
            user.setName(accountInfoCursor.getString(1));
            users.add(user);
        }
        accountInfoCursor.close();
        return users;
    }

    public List<User> getRecentAccounts(LoginType loginType) {
        return getRecentAccounts(loginType, MAX_ACCOUNTS);
    }

    public List<User> getRecentAccounts(LoginType loginType, int limit) {
        List<User> usersMatch = new ArrayList<User>();
        // TYPE_NONE is treated like null and never matched against stored rows.
        if (null == loginType || loginType == LoginType.TYPE_NONE) {
            return usersMatch;
        }
        if (limit <= 0) {
            return usersMatch;
        }
        if (limit > MAX_ACCOUNTS) {
            limit = MAX_ACCOUNTS;
        }

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        // The login and auth types are bound as strings in WHERE order, login_type first, then
        // auth_type.
        Cursor accountInfoCursor = sqLiteDatabase.rawQuery(String.format(SQL_SELECT_ACCOUNTS_BY_LOGIN,
                appUidColumn, showNameColumn, appTokenColumn, loginTypeColumn,
                authTypeColumn, accountInfoTable, loginTypeColumn, authTypeColumn, modifyTimeColumn,
                (limit + "")),
                new String[]{loginType.getLoginType() + "", loginType.getAuthType() + ""});

        while (accountInfoCursor.moveToNext()) {
            User user = new User(accountInfoCursor.getLong(0),
                    accountInfoCursor.getString(2),
                    LoginType.parseValue(accountInfoCursor.getInt(3), accountInfoCursor.getInt(4)));
            user.setName(accountInfoCursor.getString(1));
            usersMatch.add(user);
        }
        accountInfoCursor.close();
        return usersMatch;
    }

    /**
     * All three deletes share one transaction. If any of them throws, the exception is logged and
     * the transaction ends without being marked successful, so all three deletes roll back. The
     * result reflects only the account_info delete.
     */
    public boolean deleteAccount(long appUID) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        int deleteCount = 0;
        try {
            deleteCount = sqLiteDatabase.delete(accountInfoTable, String.format(SQL_WHERE_EQ, appUidColumn),
                    new String[]{String.valueOf(appUID)});
            sqLiteDatabase.delete(thirdPartyTable, String.format(SQL_WHERE_EQ, appUidColumn),
                    new String[]{String.valueOf(appUID)});
            sqLiteDatabase.delete(userExtraTable, String.format(SQL_WHERE_EQ, appUidColumn),
                    new String[]{String.valueOf(appUID)});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            LLog.w(TAG, "deleteAccountByAppUID:", e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return deleteCount != 0;
    }

    public boolean updateAccountStatus(long appUID, int color, boolean modifyTime) {
        return false;
    }

    /**
     * Matches all three key columns; true when at least one row was removed.
     */
    public boolean deleteThirdParty(long appUID, LoginType loginType) {
        if (null == loginType) return false;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        int deleteCount = sqLiteDatabase.delete(thirdPartyTable,
                String.format(SQL_WHERE_THREE_EQ, appUidColumn, loginTypeColumn, authTypeColumn),
                new String[]{String.valueOf(appUID), String.valueOf(loginType.getLoginType()),
                        String.valueOf(loginType.getAuthType())});
        return deleteCount != 0;
    }

    /**
     * An empty open id, an empty token or a null type returns false with nothing written. When
     * replace is false and a row with the same uid and type pair exists, CONFLICT_ABORT makes
     * insertWithOnConflict return -1, and so false.
     */
    public boolean saveThirdParty(long appUid, LoginType loginTypeT, String openID, String accessToken,
                                  boolean replace) {
        if (TextUtils.isEmpty(openID)) return false;
        if (TextUtils.isEmpty(accessToken)) return false;
        if (null == loginTypeT) return false;
        int replaceStrategy = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_ABORT;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(appUidColumn, appUid);
        contentValues.put(loginTypeColumn, loginTypeT.getLoginType());
        contentValues.put(authTypeColumn, loginTypeT.getAuthType());
        contentValues.put(openIdColumn, openID);
        contentValues.put(accessTokenColumn, accessToken);
        long insertID = sqLiteDatabase.insertWithOnConflict(thirdPartyTable, null, contentValues, replaceStrategy);
        return insertID != -1;
    }

    /**
     * Writes one row per map entry in one transaction; a null or empty map returns false.
     */
    public boolean saveUserExtra(long appUid, Map<String, String> extras, boolean replace) {
        if (null == extras) return false;
        if (extras.isEmpty()) return false;
        int replaceStrategy = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_ABORT;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        boolean allSuccess = true;
        try {
            Set<String> keySet = extras.keySet();
            for (String key : keySet) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(appUidIndexColumn, appUid);
                contentValues.put(keyColumn, key);
                contentValues.put(valueColumn, extras.get(key));
                long lastInsertedId = sqLiteDatabase.insertWithOnConflict(userExtraTable, null, contentValues, replaceStrategy);
                // Latches false at the first failed insert. The transaction is still marked
                // successful, so under CONFLICT_ABORT the other keys are kept while the result is
                // false.
                if (allSuccess) {
                    allSuccess = (lastInsertedId != -1);
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            LLog.w(TAG, "insertUserExtra:", e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return allSuccess;
    }

    public boolean deleteAccount(User user) {
        if (null == user) return false;
        return deleteAccount(user.getAppUid());
    }

    public boolean updateAccountStatus(User user, int leftKick, boolean modifyTime) {
        if (null == user) return false;
        return updateAccountStatus(user.getAppUid(), leftKick, modifyTime);
    }

    public boolean saveUserExtra(User user, Map<String, String> extra, boolean replace) {
        if (null == user) return false;
        return saveUserExtra(user.getAppUid(), extra, replace);
    }

    /**
     * Looks the uid up first. A new uid is inserted with the chosen conflict strategy and an
     * optional prune. An existing uid gets a plain update of name, token, types and modify_time;
     * replace and deleteOld are then ignored and the platform columns are left as they were.
     */
    public boolean saveAccount(User user, boolean replace, boolean deleteOld) {
        if (null == user) return false;
        ContentValues contentValues = new ContentValues();
        contentValues.put(appUidColumn, user.getAppUid());
        contentValues.put(showNameColumn, user.getName());
        contentValues.put(appTokenColumn, user.getAppToken());
        // A null LoginType is stored as -1 in both type columns.
        contentValues.put(loginTypeColumn, user.getLoginType() == null ? -1 : user.getLoginType().getLoginType());
        contentValues.put(authTypeColumn, user.getLoginType() == null ? -1 : user.getLoginType().getAuthType());
        contentValues.put(modifyTimeColumn, System.currentTimeMillis());
        // getAccount returns null on a read error as well as on no match, and both cases take the
        // insert path.
        User accountInfo = getAccount(user.getAppUid());
        if (null == accountInfo) {
            int replaceStrategy = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_ABORT;
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            long insertID = -1;
            try {
                insertID = sqLiteDatabase.insertWithOnConflict(accountInfoTable, null, contentValues, replaceStrategy);
                if (deleteOld) {
                    pruneOldAccounts(sqLiteDatabase);
                }
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                LLog.w(TAG, "insertAccount:", e);
            } finally {
                sqLiteDatabase.endTransaction();
            }
            return insertID != -1;
        } else {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // The new modify_time moves this account to the front of the recent-account lists.
            int updatedRows = sqLiteDatabase.update(accountInfoTable, contentValues, String.format(SQL_WHERE_EQ, appUidColumn),
                    new String[]{user.getAppUid() + ""});
            return updatedRows > 0;
        }
    }

    public boolean saveThirdParty(ThirdPartyInfo curPlatformAccount, boolean replace) {
        if (null == curPlatformAccount) return false;
        return saveThirdParty(curPlatformAccount.getAppUid(), curPlatformAccount.getLoginType(),
                curPlatformAccount.getOpenId(), curPlatformAccount.getAccessToken(), replace);
    }

    /**
     * Defaults to replacing any row with the same uid and pruning afterwards.
     */
    public boolean saveAccount(PlatformLoginInfo platformLoginInfo) {
        return saveAccount(platformLoginInfo, true, true);
    }

    /**
     * Unlike saveAccount(User), this always inserts and also stores the platform id and token.
     * With replace true, SQLite's REPLACE removes an existing row for the uid and writes the new
     * one; with false, an existing uid makes the insert fail and the method return false. No query
     * in this class selects the two platform columns.
     */
    public boolean saveAccount(PlatformLoginInfo platformLoginInfo, boolean replace, boolean deleteOld) {
        if ((null == platformLoginInfo) || (null == platformLoginInfo.getUser())) {
            return false;
        }
        User user = platformLoginInfo.getUser();

        int replaceStrategy = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_ABORT;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(appUidColumn, user.getAppUid());
        contentValues.put(showNameColumn, user.getName());
        contentValues.put(appTokenColumn, user.getAppToken());
        contentValues.put(loginTypeColumn, user.getLoginType() == null ? -1 : user.getLoginType().getLoginType());
        contentValues.put(authTypeColumn, user.getLoginType() == null ? -1 : user.getLoginType().getAuthType());
        contentValues.put(platformIdColumn, platformLoginInfo.getPlatformId());
        contentValues.put(platformTokenColumn, platformLoginInfo.getPlatformToken());
        contentValues.put(modifyTimeColumn, System.currentTimeMillis());
        sqLiteDatabase.beginTransaction();
        long insertID = -1;
        try {
            insertID = sqLiteDatabase.insertWithOnConflict(accountInfoTable, null, contentValues, replaceStrategy);
            if (deleteOld) {
                pruneOldAccounts(sqLiteDatabase);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            LLog.w(TAG, "insertAccount:", e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return insertID != -1;
    }

    /**
     * Columns here are name, token, login type, auth type, so the indexes differ from
     * getRecentAccounts. Any exception is printed and gives null.
     */
    public User getAccount(long appUid) {
        User user = null;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();

            Cursor cursor = sqLiteDatabase
                    .rawQuery(
                            String.format(SQL_SELECT_DISTINCT_4, showNameColumn, appTokenColumn,
                                    loginTypeColumn, authTypeColumn, accountInfoTable, appUidColumn),
                            new String[]{appUid + ""});

            if (cursor.moveToNext()) {
                user = new User(appUid, cursor.getString(1),
                        LoginType.parseValue(cursor.getInt(2), cursor.getInt(3)));
                user.setName(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Gives the most recently modified account of that type, or null when the type is null or
     * TYPE_NONE or no account matches.
     */
    public User getFirstAccount(LoginType loginType) {
        List<User> recentAccounts = getRecentAccounts(loginType, 1);
        if (null == recentAccounts) return null;
        if (recentAccounts.isEmpty()) return null;
        return recentAccounts.get(0);
    }

    public int countUserExtras(long appUid) {
        return 0;
    }

    public Map<String, String> getUserExtras(User user) {
        if (null == user) return null;
        return queryUserExtras(user.getAppUid());
    }

    /**
     * Always returns a map, empty when the uid has no extras; the primary key means one value per
     * key.
     */
    public Map<String, String> queryUserExtras(long appUid) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor userExtraCursor = sqLiteDatabase.rawQuery(
                String.format(SQL_SELECT_USER_EXTRA,
                        keyColumn, valueColumn, userExtraTable, appUidIndexColumn),
                new String[]{appUid + ""});
        Map<String, String> userExtras = new HashMap<String, String>();
        while (userExtraCursor.moveToNext()) {
            userExtras.put(userExtraCursor.getString(0), userExtraCursor.getString(1));
        }
        userExtraCursor.close();
        return userExtras;
    }

    /**
     * The lookup uses the full primary key, so at most one row can match; a null type gives null.
     */
    public ThirdPartyInfo queryThirdParty(long appUid, LoginType loginType) {
        if (null == loginType) return null;
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(
                String.format(SQL_SELECT_THIRD_PARTY_BY_TYPE, openIdColumn,
                        accessTokenColumn, thirdPartyTable, appUidColumn, loginTypeColumn, authTypeColumn),
                new String[]{appUid + "", loginType.getLoginType() + "", loginType.getAuthType() + ""});
        ThirdPartyInfo info = null;
        if (cursor.moveToNext()) {
            info = new ThirdPartyInfo(appUid, loginType, cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return info;
    }

    /**
     * Same defaults as the PlatformLoginInfo overload: replace and prune.
     */
    public boolean saveAccount(User user) {
        return saveAccount(user, true, true);
    }

    /**
     * IF NOT EXISTS lets onUpgrade call this after dropping only some of the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format(SQL_CREATE_ACCOUNT_INFO, accountInfoTable, appUidColumn, showNameColumn, appTokenColumn, loginTypeColumn, authTypeColumn, platformIdColumn, platformTokenColumn, modifyTimeColumn));
        db.execSQL(String.format(SQL_CREATE_THIRD_PARTY, thirdPartyTable, appUidColumn, loginTypeColumn, authTypeColumn, openIdColumn, accessTokenColumn, appUidColumn, loginTypeColumn, authTypeColumn));
        db.execSQL(String.format(SQL_CREATE_USER_EXTRA, userExtraTable, appUidColumn, keyColumn, valueColumn, appUidColumn, keyColumn));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the upgrade from version 1 to 2 keeps the stored accounts
        if (oldVersion != 1 || newVersion != 2)
            db.execSQL(String.format(SQL_DROP_TABLE, accountInfoTable));

        // The third_party and user_extra tables are dropped on every upgrade, including 1 to 2, so
        // third-party tokens and extras are always lost. onCreate then recreates whatever was
        // dropped. Example: 1 to 2 keeps account_info rows, while 2 to 3 drops all three tables.
        db.execSQL(String.format(SQL_DROP_TABLE, thirdPartyTable));
        db.execSQL(String.format(SQL_DROP_TABLE, userExtraTable));
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any downgrade drops all three tables, so every stored account is lost.
        db.execSQL(String.format(SQL_DROP_TABLE, accountInfoTable));
        db.execSQL(String.format(SQL_DROP_TABLE, thirdPartyTable));
        db.execSQL(String.format(SQL_DROP_TABLE, userExtraTable));
        onCreate(db);
    }
}
