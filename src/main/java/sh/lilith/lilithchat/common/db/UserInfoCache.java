/*
 * Serves user basic info and group member info from three layers: a weak in-memory map, SQLite
 * through the DAOs, and the stored HTTP answers in HttpResponseCache. A hit from a lower layer is
 * copied into the higher ones, and one lock guards the maps and these read-through paths. Missing
 * or stale users are requested from the server in batches on a worker thread. Each answer is
 * parsed and merged by updateCache, which keeps an entry only when its timestamp is newer and
 * posts a MessageQueue event for what changed. parseChatExtUserInfo builds an entry from chat_ext_
 * fields instead.
 */
package sh.lilith.lilithchat.common.db;

import android.text.TextUtils;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiEndpoints;
import sh.lilith.lilithchat.common.api.HttpResponseCache;
import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.cache.ResponseCallback;
import sh.lilith.lilithchat.pojo.BubbleConfig;
import sh.lilith.lilithchat.pojo.GroupMemberInfo;
import sh.lilith.lilithchat.pojo.GuildInfo;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class UserInfoCache {
  /**
   * Caps the ids per server request. Ids found past 50 are left out of that call, not queued for a
   * later one.
   */
  private static int MAX_BATCH_SIZE = 50;

  /**
   * 30 minutes, or 1,800,000 ms. A stored user whose timestamp is at least this old is refetched
   * when requestMissingUsers is asked to refetch.
   */
  private static long CACHE_TTL_MILLIS = 30 * 60 * 1000;

  /**
   * Keys are held weakly, so an entry can vanish once nothing else references its Long key. A miss
   * here only means falling back to SQLite and the stored HTTP answer.
   */
  private WeakHashMap<Long, UserBasicInfo> userInfoCache;
  /** Group members by group id and user id, held weakly as the users are. */
  private WeakHashMap<String, GroupMemberInfo> groupMemberCache;

  /**
   * Guards both maps and the read-through paths in getUserInfo, getGroupMember, getUserInfoMaps
   * and the update methods.
   */
  private final Lock lock = new ReentrantLock();
  /**
   * Joins the group id and user id into the member key, e.g. group 7 and user 42 give "7_42".
   */
  private static String SEPARATOR = "_";

  private UserInfoCache() {
    userInfoCache = new WeakHashMap<Long, UserBasicInfo>();
    groupMemberCache = new WeakHashMap<String, GroupMemberInfo>();
  }

  /**
   * Empties only the memory maps. SQLite and the stored HTTP answers remain, so later reads refill
   * the maps from them.
   */
  public void clearCache() {
    if (null != userInfoCache) {
      userInfoCache.clear();
    }
    if (null != groupMemberCache) {
      groupMemberCache.clear();
    }
  }

  /**
   * Wraps one member and one user into lists for requestMissingUsers. With no user nothing is
   * requested, because that method returns on an empty user list.
   */
  public void fetchMissingUsers(GroupMemberInfo groupMemberInfo, UserBasicInfo userBasicInfo, boolean hasTimestamp) {
    List<GroupMemberInfo> groupMemberInfos = new ArrayList<>();
    if (groupMemberInfo != null) {
      groupMemberInfos.add(groupMemberInfo);
    }

    List<UserBasicInfo> userBasicInfos = new ArrayList<>();
    if (userBasicInfo != null) {
      userBasicInfos.add(userBasicInfo);
    }
    requestMissingUsers(groupMemberInfos, userBasicInfos, hasTimestamp);
  }

  // 一次性批量获取用户数据
  public void requestMissingUsers(List<GroupMemberInfo> groupMembers, final List<UserBasicInfo> users,
      final boolean refetch) {
    // 一步将所有的查询到的信息都处理好，减少麻烦
    if (users.size() == 0) {
      return;
    }
    // The DB scan and the request run off the calling thread, so the method returns at once.
    ThreadHelper.execute(new Runnable() {
      @Override
      public void run() {
        long current = System.currentTimeMillis();
        final JSONArray userIDs = new JSONArray();
        List<UserBasicInfo> dbUsers = UserBasicInfoDao.getAllUserBasicInfo();
        // Picks ids that are nonzero, not yet chosen and absent from SQLite, e.g. users [0, 5, 5,
        // 9] with 9 stored give [5].
        for (UserBasicInfo info : users) {
          if (info.userId != 0 && !arrayContainsUserId(userIDs, info.userId)) {
            if (!listContainsUserId(dbUsers, info.userId)) {
              if (userIDs.length() < MAX_BATCH_SIZE) {
                userIDs.put(info.userId);
              }
            }
          }
        }
        // 数据是否过期的
        if (refetch) {
          // With refetch, stored users past the TTL are added too if they were asked for. So with
          // 9 stored 31 minutes ago, the ids become [5, 9].
          for (UserBasicInfo info : dbUsers) {
            if (current - info.timestamp >= CACHE_TTL_MILLIS) {
              // 超过30分钟需要重新从服务器获取
              if (info.userId != 0 && listContainsUserId(users, info.userId) && userIDs.length() < MAX_BATCH_SIZE) {
                userIDs.put(info.userId);
              }
            }
          }
        }
        // 检测需要查询的用户
        if (userIDs.length() == 0) {
          return;
        }
        // Kept final so the retry resends the same arguments.
        final JSONArray array1 = new JSONArray();
        final JSONArray array2 = new JSONArray();
        ApiEndpoints.requestUserBasicInfo(array1, array2, userIDs, true, false,
            new ResponseCallback<JSONObject>() {
              @Override
              public void onResponse(JSONObject response, boolean fromCache, int who, int status, String reason) {
                if (status == 0) {
                  cacheUserInfoList(response);
                } else {
                  // 如果返回错误的话，需要重试拉取
                  ThreadHelper.schedule(10L, new Runnable() {
                    @Override
                    public void run() {
                      requestUserInfo(array1, array2, userIDs);
                    }
                  });
                }
              }
            });
      }
    });
  }

  /**
   * Batch load users. Meanwhile, we can specify whether refresh or use cache data. we can determine API
   * request by refresh flag
   */
  public void loadUsers(List<UserBasicInfo> infoList, boolean refetch, final UserInfoLoadCallback callback) {
    // The callback always runs on the main thread, whether nothing was asked, nothing needed
    // fetching, or the server answered with success or failure.
    if (infoList.size() == 0) {
      ThreadHelper.postOnMain(new Runnable() {
        @Override
        public void run() {
          if (callback != null) {
            callback.onDone();
          }
        }
      });
      return;
    }
    ThreadHelper.execute(new Runnable() {
      @Override
      public void run() {
        JSONArray array = new JSONArray();
        List<UserBasicInfo> dbUsers = UserBasicInfoDao.getAllUserBasicInfo();
        // With refetch, only ids missing from SQLite are sent, each once and at most 50. Without
        // it, every id in the list is sent as given.
        for (UserBasicInfo info : infoList) {
          if (refetch) {
            if (!arrayContainsUserId(array, info.userId) && !listContainsUserId(dbUsers, info.userId)) {
              if (array.length() < MAX_BATCH_SIZE) {
                array.put(info.userId);
              }
            }
          } else {
            array.put(info.userId);
          }
        }

        if (array.length() == 0) {
          ThreadHelper.postOnMain(new Runnable() {
            @Override
            public void run() {
              if (callback != null) {
                callback.onDone();
              }
            }
          });
          return;
        }
        ApiEndpoints.requestUserBasicInfo(new JSONArray(), new JSONArray(), array, true, false,
            new ResponseCallback<JSONObject>() {
              @Override
              public void onResponse(JSONObject response, boolean fromCache, int who, int status, String reason) {
                if (status == 0) {
                  cacheUserInfoList(response);
                }
                ThreadHelper.postOnMain(new Runnable() {
                  @Override
                  public void run() {
                    if (callback != null) {
                      callback.onDone();
                    }
                  }
                });
              }
            });
      }
    });
  }

  /**
   * A linear scan, which stays cheap because a batch holds at most 50 ids. optLong reads a
   * non-number slot as 0.
   */
  private static boolean arrayContainsUserId(JSONArray array, long userId) {
    for (int i = 0; i < array.length(); i++) {
      if (array.optLong(i) == userId) {
        return true;
      }
    }
    return false;
  }

  public static boolean listContainsUserId(List<UserBasicInfo> list, long userId) {
    for (UserBasicInfo info : list) {
      if (info.userId == userId) {
        return true;
      }
    }
    return false;
  }

  /**
   * A single-shot request used by the retry; a failure here is dropped.
   */
  private void requestUserInfo(JSONArray array1, JSONArray array2, JSONArray userIDs) {
    ApiEndpoints.requestUserBasicInfo(array1, array2, userIDs, true, false,
        new ResponseCallback<JSONObject>() {
          @Override
          public void onResponse(JSONObject response, boolean fromCache, int who, int status, String reason) {
            if (status == 0) {
              cacheUserInfoList(response);
            }
          }
        });
  }

  /*
   * Determine whether we can get user information in SQLite and cache
   */
  public UserBasicInfo getUserInfo(long userId) {
    // Returns null when all three layers miss. If a step throws, whatever was found before it is
    // returned, and the lock is released either way.
    lock.lock();
    UserBasicInfo info = null;
    try {
      if (userInfoCache.containsKey(userId)) {
        return userInfoCache.get(userId);
      }
      info = UserBasicInfoDao.getUserBasicInfo(userId);
      if (info != null) {
        userInfoCache.put(userId, info);
        return info;
      }
      JSONObject cache = HttpResponseCache.getCache().get(ApiEndpoints.USER_BASIC_INFO, userId);
      if (null != cache) {
        info = parseUserInfo(cache);
        if (info != null) {
          userInfoCache.put(userId, info);
          UserBasicInfoDao.saveUserBasicInfo(info);
        }
      }
      return info;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      lock.unlock();
    }
    return info;
  }

  /*
   * A group's member from memory, SQLite or the stored member API answer, which is written back to both
   */
  public GroupMemberInfo getGroupMember(long userId, long groupId) {
    String key = groupId + SEPARATOR + userId;
    lock.lock();
    try {
      GroupMemberInfo info = groupMemberCache.get(key);
      if (info == null) {
        info = GroupMemberInfoDao.getGroupMemberInfo(groupId, userId);
      }
      // The parsed answer takes its group and user ids from the arguments, as parseGroupMember
      // does not read them from the JSON.
      if (info == null) {
        info = parseGroupMember(groupId, userId, HttpResponseCache.getCache().get(ApiEndpoints.GROUP_MEMBER_INFO, groupId, userId));
        GroupMemberInfoDao.saveGroupMemberInfo(info);
      }
      if (info != null) {
        groupMemberCache.put(key, info);
      }
      return info;
    } catch (Exception e) {
      // Any failure returns null, and the lock is still released in finally.
      e.printStackTrace();
      return null;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Null JSON gives null. Missing fields become empty strings or 0, and the timestamp is the parse
   * time in milliseconds.
   */
  private static GroupMemberInfo parseGroupMember(long groupId, long userId, JSONObject jinfo) {
    if (null == jinfo) {
      return null;
    }
    GroupMemberInfo info = new GroupMemberInfo();
    info.groupId = groupId;
    info.uid = userId;
    info.nickname = jinfo.optString("nickname");
    info.avatarUrl = jinfo.optString("avatar_url");
    info.role = jinfo.optInt("role");
    info.timestamp = System.currentTimeMillis();
    return info;
  }

  /**
   * The holder class is loaded on the first call, so the instance is created lazily and once, with
   * class initialization making that thread-safe.
   */
  public static final UserInfoCache getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Receives the parsed info from fetchUserInfo, or null on any failure.
   */
  public interface UserInfoCallback {
    void onResult(UserBasicInfo info);
  }

  public interface UserInfoLoadCallback {
    void onDone();
  }

  private static class SingletonHolder {
    private static final UserInfoCache INSTANCE = new UserInfoCache();
  }

  /**
   * Needs both the nickname and avatar keys, else returns null. If a later step throws, such as a
   * bubble config missing one of its four entries, the entry is returned with only the fields set
   * before that step, and vipLevel, emblem and timestamp stay unset.
   */
  public static UserBasicInfo parseChatExtUserInfo(long userId, JSONObject source, long timestamp) {
    if (source == null
        || !source.has(MESSAGE_EXT_USER_INFO_TITLE)
        || !source.has(MESSAGE_EXT_USER_INFO_AVATAR)) {
      return null;
    }

    UserBasicInfo userBasicInfo = new UserBasicInfo();
    userBasicInfo.userId = userId;

    try {
      userBasicInfo.nickname = source.getString(MESSAGE_EXT_USER_INFO_TITLE);
      userBasicInfo.avatarUrl = source.getString(MESSAGE_EXT_USER_INFO_AVATAR);
      userBasicInfo.avatarFrameUrl = source.optString(MESSAGE_EXT_USER_INFO_AVATAR_FRAME);
      userBasicInfo.badgeUrl = source.optString(MESSAGE_EXT_USER_INFO_BADGE);
      userBasicInfo.gameExtra = source.optString(MESSAGE_EXT_USER_GAME_EXTRA);

      JSONObject guildJSON = source.optJSONObject(MESSAGE_EXT_USER_INFO_GUILD);
      if (guildJSON != null) {
        userBasicInfo.guildJSON = guildJSON.toString();
        userBasicInfo.guildInfo = new GuildInfo(guildJSON);
      }

      JSONObject bubbleJSON = source.optJSONObject(MESSAGE_EXT_USER_INFO_BUBBLE_CONFIGS);
      if (bubbleJSON != null) {
        userBasicInfo.bubbleConfigsJSON = bubbleJSON.toString();
        userBasicInfo.bubbleConfig = new BubbleConfig();
        userBasicInfo.bubbleConfig.leftNormal = BubbleConfig.parseBubble(bubbleJSON.getJSONObject("left_normal"));
        userBasicInfo.bubbleConfig.rightNormal = BubbleConfig.parseBubble(bubbleJSON.getJSONObject("right_normal"));
        userBasicInfo.bubbleConfig.leftPressed = BubbleConfig.parseBubble(bubbleJSON.getJSONObject("left_pressed"));
        userBasicInfo.bubbleConfig.rightPressed = BubbleConfig.parseBubble(bubbleJSON.getJSONObject("right_pressed"));
      }

      // With the key absent, optString gives an empty string, whose parse fails in the inner
      // catch. In that case subTitleList is set but the map is not.
      String subtitleList = source.optString(MESSAGE_EXT_USER_INFO_SUB_TITLE_LIST);
      if (subtitleList != null) {
        userBasicInfo.subTitleList = subtitleList;
        try {
          JSONArray subtitleListJSON = new JSONArray(subtitleList);
          ConcurrentHashMap<String, UserBasicInfo.SubTitleItem> subTitle =
              new ConcurrentHashMap<String, UserBasicInfo.SubTitleItem>();
          for (int i = 0; i < subtitleListJSON.length(); i++) {
            JSONObject subtitleJSON = subtitleListJSON.getJSONObject(i);
            UserBasicInfo.SubTitleItem subTitleItem = new UserBasicInfo.SubTitleItem();
            subTitleItem.key = subtitleJSON.getString("key");
            subTitleItem.content = subtitleJSON.getString("content");
            subTitleItem.bgUrl = subtitleJSON.optString("bg_url");
            // A repeated key keeps the later item.
            subTitle.put(subTitleItem.key, subTitleItem);
          }
          userBasicInfo.setSubTitleMap(subTitle);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      userBasicInfo.vipLevel = source.optInt(MESSAGE_EXT_USER_INFO_VIP_LEVEL);
      userBasicInfo.emblem = source.optString(MESSAGE_EXT_USER_INFO_EMBLEM);
      userBasicInfo.timestamp = timestamp;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return userBasicInfo;
  }

  /**
   * Null JSON gives null. Otherwise an entry is returned even if a step throws, holding the fields
   * read up to then. A missing uid becomes 0.
   */
  public static UserBasicInfo parseUserInfo(JSONObject jinfo) {
    if (null == jinfo) {
      return null;
    }
    UserBasicInfo info = null;
    try {
      info = new UserBasicInfo();
      info.userId = jinfo.optLong("uid");
      info.avatarUrl = jinfo.optString("avatar_url");
      info.nickname = jinfo.optString("nickname");
      info.vipLevel = jinfo.optInt("vip_level");
      info.avatarFrameUrl = jinfo.optString("avatar_frame_url");
      // last_fetch_time is in seconds and is scaled to milliseconds, e.g. 1700 gives 1,700,000.
      // Without it the current time is used, truncated to whole seconds.
      info.timestamp = jinfo.optLong("last_fetch_time", (System.currentTimeMillis() / 1000L)) * 1000;

      JSONObject guildJSON = jinfo.optJSONObject("guild");
      if (guildJSON != null) {
        // The guild's name becomes the title, and the kingdom's avatar becomes the badge.
        info.title = guildJSON.optString("name");
        info.guildJSON = guildJSON.toString();
      }

      JSONObject kingdomJSON = jinfo.optJSONObject("kingdom");
      if (kingdomJSON != null) {
        info.badgeUrl = kingdomJSON.optString("avatar_url");
      }

      JSONArray subtitleListJSON = jinfo.optJSONArray("sub_title_list");
      if (subtitleListJSON != null) {
        info.subTitleList = subtitleListJSON.toString();
      }

      JSONObject bubbleJSON = jinfo.optJSONObject("bubble_configs");
      if (bubbleJSON != null) {
        info.bubbleConfigsJSON = bubbleJSON.toString();
      }

      info.gameExtra = jinfo.optString("game_extra");
      info.sex = jinfo.optInt("sex");
      info.emblem = jinfo.optString("emblem_urls");
      info.parseJsonFields();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return info;
  }

  /**
   * Field names read by parseChatExtUserInfo.
   */
  private static final String MESSAGE_EXT_USER_INFO_TITLE = "chat_ext_user_nickname";
  private static final String MESSAGE_EXT_USER_INFO_AVATAR = "chat_ext_user_avatar";
  private static final String MESSAGE_EXT_USER_INFO_AVATAR_FRAME = "chat_ext_user_avatar_frame";
  private static final String MESSAGE_EXT_USER_INFO_BADGE = "chat_ext_user_badge_url";
  private static final String MESSAGE_EXT_USER_INFO_GUILD = "chat_ext_user_guild";
  private static final String MESSAGE_EXT_USER_INFO_BUBBLE_CONFIGS = "chat_ext_bubble_configs";
  private static final String MESSAGE_EXT_USER_INFO_SUB_TITLE_LIST = "chat_ext_user_subtitle";
  private static final String MESSAGE_EXT_USER_INFO_VIP_LEVEL = "chat_ext_vip_level";
  private static final String MESSAGE_EXT_USER_INFO_EMBLEM = "chat_ext_user_emblem";
  private static final String MESSAGE_EXT_USER_GAME_EXTRA = "chat_ext_game_extra";

  /**
   * Callers hold the lock. The stored copy comes from memory or SQLite, and a SQLite copy is
   * cached on the way. A new entry is kept only when strictly newer, e.g. stored 5000 and new 5000
   * return false with nothing written. Accepted entries go to both memory and SQLite.
   */
  private boolean updateCache(UserBasicInfo newInfo) {
    if (newInfo == null) {
      return false;
    }

    UserBasicInfo oldInfo = null;
    if (userInfoCache.containsKey(newInfo.userId)) {
      oldInfo = userInfoCache.get(newInfo.userId);
    } else {
      oldInfo = UserBasicInfoDao.getUserBasicInfo(newInfo.userId);
      if (oldInfo != null) {
        userInfoCache.put(newInfo.userId, oldInfo);
      }
    }

    if (oldInfo != null && oldInfo.timestamp >= newInfo.timestamp) {
      return false;
    }

    userInfoCache.put(newInfo.userId, newInfo);
    UserBasicInfoDao.saveUserBasicInfo(newInfo);

    return true;
  }

  public void updateUserInfo(UserBasicInfo newInfo) {
    lock.lock();

    boolean updated = false;
    try {
      updated = updateCache(newInfo);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      lock.unlock();
    }

    // The event is posted after the lock is released, and only when the entry was stored.
    if (updated) {
      MessageQueue.getInstance().post(Message2.MessageType.USER_BASIC_INFO_UPDATED, newInfo);
    }
  }

  public void updateUserInfos(List<UserBasicInfo> newInfos) {
    List<UserBasicInfo> updatedInfos = new LinkedList<UserBasicInfo>();

    lock.lock();
    try {
      // A null entry is skipped. If one throws, the loop stops, but entries stored before it are
      // still announced in one list event.
      for (UserBasicInfo newInfo : newInfos) {
        if (updateCache(newInfo)) {
          updatedInfos.add(newInfo);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      lock.unlock();
    }

    if (updatedInfos.size() > 0) {
      MessageQueue.getInstance().post(Message2.MessageType.USER_BASIC_INFO_LIST_UPDATED, updatedInfos);
    }
  }

  /**
   * If the factory returns null, that null is returned. Ids of 0 and users found in no layer are
   * skipped, so the result can be shorter than the input while keeping input order.
   */
  public WritableArray getUserInfoMaps(ReadableArray userIdList) {
    WritableArray userInfoList = ReactMapFactory.createWritableArray();
    if(null == userInfoList) {
      return userInfoList;
    }

    lock.lock();
    try {
      for (int i = 0; i < userIdList.size(); i++) {
        long userId = ReactMapFactory.readLong(userIdList, i);
        if (userId == 0) {
          continue;
        }

        UserBasicInfo info = null;
        if (userInfoCache.containsKey(userId)) {
          info = userInfoCache.get(userId);
        } else {
          info = UserBasicInfoDao.getUserBasicInfo(userId);
          if (info != null) {
            userInfoCache.put(userId, info);
          } else {
            JSONObject cache = HttpResponseCache.getCache().get(ApiEndpoints.USER_BASIC_INFO, userId);
            if (null == cache) {
              continue;
            }

            info = parseUserInfo(cache);
            if (info != null) {
              userInfoCache.put(userId, info);
              UserBasicInfoDao.saveUserBasicInfo(info);
            }
          }
        }

        if (info != null) {
          userInfoList.pushMap(info.toWritableMap());
        }
      }
    } finally {
      lock.unlock();
    }

    return userInfoList;
  }

  public void fetchUserInfo(final long userId, final UserInfoCallback callback) {
    // Failed or empty answers, and answers lacking a nickname or avatar, give the callback null on
    // the response thread. Otherwise parsing, the update and the callback run on the
    // ThreadHelper.execute thread.
    ApiEndpoints.requestUserBasicInfoById(userId, false, true, new ResponseCallback<JSONObject>() {
      @Override public void onResponse(final JSONObject response, boolean fromCache, int who, int status, String reason) {

        if (status != 0 || null == response) {
          if (callback != null) {
            callback.onResult(null);
          }
          return;
        }

        String avatarURL = response.optString("avatar_url");
        String nickname = response.optString("nickname");
        if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(avatarURL)) {
          if (callback != null) {
            callback.onResult(null);
          }
          return;
        }

        ThreadHelper.execute(new Runnable() {
          @Override public void run() {

            UserBasicInfo info = parseUserInfo(response);
            UserInfoCache.getInstance().updateUserInfo(info);

            if (callback != null) {
              callback.onResult(info);
            }
          }
        });
      }
    });
  }

  public void prefetchUserInfo(final long userId) {
    // Fetches for the side effect only: the answer is stored through updateUserInfo, with no
    // callback.
    fetchUserInfo(userId, null);
  }

  /**
   * Answers without a user_basic_info array are ignored. Each non-null entry is parsed and passed
   * with its user id to sendRequestByKeyWithBody under USER_BASIC_INFO. The whole batch is then
   * merged by updateUserInfos.
   */
  private void cacheUserInfoList(final JSONObject response) {
    if (response.has("user_basic_info")) {
      JSONArray jusers = response.optJSONArray("user_basic_info");
      if (null == jusers) {
        return;
      }
      final List<UserBasicInfo> infos = new ArrayList<UserBasicInfo>();
      for (int i = 0; i < jusers.length(); i++) {
        JSONObject jinfo = jusers.optJSONObject(i);
        if (jinfo == null) {
          continue;
        }
        UserBasicInfo info = parseUserInfo(jinfo);
        infos.add(info);
        ApiEndpoints.sendRequestByKeyWithBody(ApiEndpoints.USER_BASIC_INFO, jinfo, info.userId);
      }

      // 更新到内存中的地方
      if (infos.size() > 0) {
        updateUserInfos(infos);
      }
    }
  }
}
