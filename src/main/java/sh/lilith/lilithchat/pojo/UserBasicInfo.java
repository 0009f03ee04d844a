/*
 * Stores a user's profile as one row per user id, with bubble, subtitle and guild data kept twice:
 * as JSON text in persisted columns and as parsed objects in plain fields. updateFromMap takes a
 * React map, builds the objects and writes their JSON text, so a fresh instance is ready to save.
 * After a row is loaded, parseJsonFields must run to rebuild bubbleConfig and guildInfo, while
 * getSubTitleMap parses the subtitle map lazily. toWritableMap sends the objects back to React and
 * reads subtitles through that getter.
 */
package sh.lilith.lilithchat.pojo;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactJsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

@Table(name = "user_basic_info2")
public class UserBasicInfo extends Model implements ReactConvertible {
    /**
     * Saving another row with the same user id replaces the stored one.
     */
    @Column(name = "user_id", onUniqueConflicts = Column.ConflictAction.REPLACE,
            uniqueGroups = "UNQ_user_base_info2")
    public long userId;
    @Column(name = "server_id", indexGroups = "IDX_user_base_info2")
    public String serverId = "";
    @Column(name = "game_id", indexGroups = "IDX_user_base_info2")
    public int gameId;
    @Column(name = "avatar_url")
    public String avatarUrl;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "title")
    public String title;
    @Column(name = "badge_url")
    public String badgeUrl;
    @Column(name = "timestamp")
    public long timestamp;
    @Column(name = "vip_level")
    public int vipLevel;
    @Column(name = "avatar_frame_url")
    public String avatarFrameUrl;

    // Bubble configs
    @Column(name = "bubble_configs_json")
    public String bubbleConfigsJSON;
    /**
     * Has no column, so it is null after loading until parseJsonFields or updateFromMap sets it.
     */
    public BubbleConfig bubbleConfig;

    // SubTitle list
    @Column(name = "sub_title_list")
    public String subTitleList;
    /**
     * Cache of the parsed subTitleList; once filled it is returned as is, even if subTitleList
     * changes later.
     */
    private Map<String, SubTitleItem> subTitleMap;

    // Guild data
    @Column(name = "guild_json")
    public String guildJSON;
    public GuildInfo guildInfo;

    // Extra game data
    @Column(name = "game_extra")
    public String gameExtra;

    @Column(name = "sex")
    public int sex;

    @Column(name = "emblem")
    public String emblem;

    public void setSubTitleMap(ConcurrentHashMap <String, SubTitleItem>subTitleMap) {
        this.subTitleMap = subTitleMap;
    }

    public Map<String, SubTitleItem> getSubTitleMap() {
        // The text check comes first, so an empty or "[]" list returns null even when a map was
        // set through setSubTitleMap.
        if (TextUtils.isEmpty(subTitleList) || "[]".equalsIgnoreCase(subTitleList)) {
            return null;
        }

        if (subTitleMap == null) {
            // The map is cached before parsing, so if parsing fails partway the items read so far
            // stay cached and later calls do not retry.
            subTitleMap = new ConcurrentHashMap<String, SubTitleItem>();

            try {
                // Parsed as a JSON array of objects with key, content and optional bg_url, the
                // form updateFromMap writes.
                JSONArray infoArray = new JSONArray(subTitleList);
                JSONObject itemJSON = null;

                for (int i = 0; i < infoArray.length(); ++i) {
                    SubTitleItem item = new SubTitleItem();
                    itemJSON = infoArray.getJSONObject(i);
                    // A missing key or content throws and ends the loop; bg_url falls back to an
                    // empty string.
                    item.key = itemJSON.getString("key");
                    item.content = itemJSON.getString("content");
                    item.bgUrl = itemJSON.optString("bg_url");

                    // Items sharing a key overwrite each other, and the last one is kept.
                    subTitleMap.put(item.key, item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return subTitleMap;
    }

    public void parseJsonFields() {
        try {
            // With empty or null bubble JSON the existing bubbleConfig is left as it was.
            if (null != this.bubbleConfigsJSON && this.bubbleConfigsJSON.length() > 0) {
                JSONObject json = new JSONObject(this.bubbleConfigsJSON);

                BubbleConfig config = new BubbleConfig();
                config.leftNormal = BubbleConfig.parseItem(json.optJSONObject
                        ("left_normal"));
                config.leftPressed = BubbleConfig.parseItem(json.optJSONObject
                        ("left_pressed"));
                config.rightNormal = BubbleConfig.parseItem(json.optJSONObject
                        ("right_normal"));
                config.rightPressed = BubbleConfig.parseItem(json.optJSONObject
                        ("right_pressed"));

                this.bubbleConfig = config;
            }

            boolean guildTitleParsed = false;

            if (null != this.guildJSON && guildJSON.length() > 0) {
                // Malformed JSON here or in the bubble block jumps to the catch and skips every
                // later step, including the title cleanup below.
                JSONObject json = new JSONObject(guildJSON);
                this.guildInfo = new GuildInfo(json);

                // A bracketed title is replaced by the guild's title: with guild JSON present,
                // "[x]" becomes guildInfo.title, while a title like "Knight" stays.
                if (null != this.title && this.title.startsWith("[") && this.title.endsWith("]")) {
                    guildTitleParsed = true;
                    this.title = guildInfo.title;
                }
            }

            if (!guildTitleParsed) {
                // Without guild data a bracketed title is blanked, so "[x]" becomes "" while other
                // titles stay.
                if (null != this.title && this.title.startsWith("[") && this.title.endsWith("]")) {
                    this.title = "";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads camelCase keys; serverId and gameId are not among them, so they keep their current
     * values.
     */
    public void updateFromMap(ReadableMap map) {
        userId = ReactMapFactory.getLong(map, "userId");
        avatarUrl = ReactMapFactory.getString(map, "avatarUrl");
        nickname = ReactMapFactory.getString(map, "nickname");
        title = ReactMapFactory.getString(map, "title");
        badgeUrl = ReactMapFactory.getString(map, "badgeUrl");
        timestamp = ReactMapFactory.getLong(map, "timestamp");
        vipLevel = ReactMapFactory.getInt(map, "vipLevel");
        avatarFrameUrl = ReactMapFactory.getString(map, "avatarFrameUrl");

        // Bubble configs
        this.bubbleConfig = new BubbleConfig();
        // The bubble config is always replaced with a new one built from the bubbleConfigs entry.
        this.bubbleConfig.updateFromMap(ReactMapFactory.getMap(map, "bubbleConfigs"));

        ReadableMap subTitleMap = ReactMapFactory.getMap(map, "subTitleList");
        // When the map has no subTitleList entry, the earlier subTitleMap stays and is what gets
        // written to subTitleList below.
        if (null != subTitleMap) {
            ReadableMapKeySetIterator keys = subTitleMap.keySetIterator();
            String key;
            ReadableMap tmpMap;
            ConcurrentHashMap map2 = new ConcurrentHashMap<String, SubTitleItem>();
            SubTitleItem tmpItem = null;

            while (keys.hasNextKey()) {
                key = keys.nextKey();
                tmpMap = subTitleMap.getMap(key);
                tmpItem = new SubTitleItem();
                tmpItem.updateFromMap(tmpMap);

                // Items are stored under the outer map key, while a reload through getSubTitleMap
                // keys them by each item's key field instead.
                map2.put(key, tmpItem);
            }

            this.setSubTitleMap(map2);
        }

        this.guildInfo = new GuildInfo();
        this.guildInfo.updateFromMap(ReactMapFactory.getMap(map, "guild"));
        // guildJSON is rebuilt from the guild info every time, replacing any stored value.
        this.guildJSON = this.guildInfo.toJson();

        try {
            JSONObject json = ReactJsonConverter.toJsonObject(this.bubbleConfig.toWritableMap());
            if (null != json) {
                // If the conversion gives null, bubbleConfigsJSON keeps its previous text.
                this.bubbleConfigsJSON = json.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Written in the form getSubTitleMap parses: an array of {key, content, bg_url}.
        JSONArray subTitleListJSON = new JSONArray();

        if (null != this.subTitleMap) {
            for (SubTitleItem item : this.subTitleMap.values()) {
                if (null != item) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("key", item.key);
                        json.put("content", item.content);
                        // bg_url is the snake-case key that getSubTitleMap reads back, unlike the
                        // bgUrl key used in React maps.
                        json.put("bg_url", item.bgUrl);
                        subTitleListJSON.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // Always set, giving "[]" when there are no subtitles.
        this.subTitleList = subTitleListJSON.toString();

        // gameExtra, sex and emblem are copied as given, without the JSON handling above.
        this.gameExtra = ReactMapFactory.getString(map, "gameExtra");
        sex = ReactMapFactory.getInt(map, "sex");
        emblem = ReactMapFactory.getString(map, "emblem");
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = ReactMapFactory.createMap();
        if (null == map) return null;

        // userId and timestamp go out as doubles, exact only up to 2^53.
        map.putDouble("userId", userId);
        map.putString("avatarUrl", avatarUrl);
        map.putString("nickname", nickname);
        map.putString("title", title);
        map.putString("badgeUrl", badgeUrl);
        map.putDouble("timestamp", timestamp);
        map.putInt("vipLevel", vipLevel);
        map.putString("avatarFrameUrl", avatarFrameUrl);

        // bubbleConfigs and guild are left out when their objects are null, as after loading a row
        // without calling parseJsonFields.
        if (null != this.bubbleConfig) {
            map.putMap("bubbleConfigs", bubbleConfig.toWritableMap());
        }

        // subTitleList is always sent when a map can be created, as an empty map when
        // getSubTitleMap returns null.
        WritableMap subTitleMap = ReactMapFactory.createMap();
        if (null != subTitleMap) {
            SubTitleItem item;

            Map<String, SubTitleItem> subTitleObj = getSubTitleMap();
            if(subTitleObj != null) {
                Iterator<String> keys = subTitleObj.keySet().iterator();
                String key;

                while (keys.hasNext()) {
                    key = keys.next();
                    item = subTitleObj.get(key);
                    if (null != item) {
                        subTitleMap.putMap(key, item.toWritableMap());
                    }
                }
            }

            map.putMap("subTitleList", subTitleMap);
        }

        if (null != this.guildInfo) {
            map.putMap("guild", guildInfo.toWritableMap());
        }

        map.putString("gameExtra", gameExtra);
        map.putInt("sex", sex);
        map.putString("emblem", emblem);

        return map;
    }

    /**
     * One subtitle entry; React maps name its background bgUrl, while the stored JSON uses bg_url.
     */
    public static class SubTitleItem implements ReactConvertible {
        public String content;
        public String key;
        public String bgUrl;

        public void updateFromMap(ReadableMap map) {
            key = ReactMapFactory.getString(map, "key");
            content = ReactMapFactory.getString(map, "content");
            bgUrl = ReactMapFactory.getString(map, "bgUrl");
        }

        @Override
        public WritableMap toWritableMap() {
            WritableMap map = ReactMapFactory.createMap();
            if (null == map) return null;

            map.putString("key", key);
            map.putString("content", content);
            map.putString("bgUrl", bgUrl);

            return map;
        }
    }
}
