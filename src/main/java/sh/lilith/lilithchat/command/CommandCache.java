/*
 * Process-wide registry of chat commands keyed by their command string, filled from JSON and
 * exported as React Native maps. The singleton is created lazily with double-checked locking, and
 * adds and lookups go to a plain HashMap. Command and CommandListItem each parse snake_case JSON
 * keys and write camelCase map keys. Entries without a command_str or an id are dropped.
 */
package sh.lilith.lilithchat.command;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class CommandCache {
    /**
     * volatile is required for double-checked locking, so other threads never see a partly built
     * instance.
     */
    private static volatile CommandCache instance;

    // 命令标识和命令的映射
    private final Map<String, Command> commands = new HashMap<>();
    /**
     * Length of the longest command string added so far. It only grows, even when a command is
     * replaced by a shorter one.
     */
    private int maxKeyLength = 0;


    public static CommandCache getInstance() {
        if (instance == null ) {
            synchronized (CommandCache.class) {
                if (instance == null) {
                    instance = new CommandCache();
                }
            }
        }
        return instance;
    }


    private CommandCache() {

    }

    /**
     * Returns a new list on each call, in the HashMap's undefined order. Changes to the list do
     * not affect the cache.
     */
    public List<Command> getAllCommands() {
        List<Command> commandList = new ArrayList<>();
        Iterator<String> keyIterator = commands.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            commandList.add(commands.get(key));
        }
        return commandList;
    }



    /**
     * A null command or a null command string is ignored. A repeated key replaces the earlier
     * command.
     */
    public void addCommand(Command cmd) {
        if ((cmd == null) || (cmd.commandStr == null) ) {
            return;
        }
        commands.put(cmd.commandStr, cmd);
        maxKeyLength = Math.max(maxKeyLength, cmd.commandStr.length());
    }


    public Command getCommand(String key) {
        if (key != null) {
            return commands.get(key);
        }
        return null;
    }


    public void addCommandFromJson(String json) {
        addCommand(Command.fromJsonString(json));
    }

    public static class Command implements ReactConvertible {
        public String commandStr;
        public String commandEndStr;
        public String title;
        public String commandIconUrl;
        public final List<CommandListItem> items = new ArrayList<>();

        /**
         * On malformed JSON the stack trace is printed and jsonObj stays null. fromJson then
         * returns null, so addCommandFromJson adds nothing.
         */
        public static Command fromJsonString(String json) {
            if (json == null) {
                return null;
            }
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Command.fromJson(jsonObj);
        }

        public static Command fromJson(JSONObject jsonObj) {
            if (jsonObj == null) {
                return null;
            }
            String commandStr = null;
            // A missing command_str key makes the whole command null. A present key always yields
            // a string, so an empty command string is accepted.
            if (jsonObj.has("command_str")) {
                commandStr = jsonObj.optString("command_str");
            }

            if (commandStr == null) {
                return null;
            }

            Command cmd = new Command();
            cmd.commandStr = commandStr;
            if (jsonObj.has("title")) {
                cmd.title = jsonObj.optString("title");
            }
            if (jsonObj.has("command_end_str")) {
                cmd.commandEndStr = jsonObj.optString("command_end_str");
            }
            if (jsonObj.has("command_icon_url")) {
                cmd.commandIconUrl = jsonObj.optString("command_icon_url");
            }
            // List entries that are not objects, or that lack an id, are skipped without failing
            // the command.
            if (jsonObj.has("list")) {
                JSONArray listItems = jsonObj.optJSONArray("list");
                if ((listItems != null) && (listItems.length() > 0)) {
                    for (int i = 0; i < listItems.length(); i++) {
                        JSONObject listItemJson = listItems.optJSONObject(i);
                        CommandListItem item = CommandListItem.fromJson(listItemJson);
                        if (item != null) {
                            cmd.items.add(item);
                        }
                    }
                }
            }

            return cmd;
        }

        @Override
        public WritableMap toWritableMap() {
            // Returns null if the factory cannot create a map. If only the array cannot be
            // created, the list key is omitted.
            WritableMap map = ReactMapFactory.createMap();
            if (map == null) {
                return null;
            }

            // Field names are renamed for the React side, with URL in capitals, for example
            // commandIconURL.
            map.putString("title", title);
            map.putString("commandStr", commandStr);
            map.putString("commandEndStr", commandEndStr);
            map.putString("commandIconURL", commandIconUrl);

            WritableArray array = ReactMapFactory.createArray();
            if (array != null) {
                for (CommandListItem item : items) {
                    array.pushMap(item.toWritableMap());
                }
                map.putArray("list", array);
            }
            return map;
        }
    }

    /**
     * One selectable entry in a command's list. Only id is required, and the other fields stay
     * null when their keys are absent.
     */
    public static class CommandListItem implements ReactConvertible {
        public String id;
        public String title;
        public String subTitle;
        public String iconUrl;
        public String iconUrlInChat;
        public String extContent;

        public static CommandListItem fromJson(JSONObject jsonObj) {
            if (jsonObj == null) {
                return null;
            }
            String id = null;
            if (jsonObj.has("id")) {
                id = jsonObj.optString("id");
            }
            if (id == null) {
                return null;
            }

            CommandListItem item = new CommandListItem();
            item.id = id;

            if (jsonObj.has("title")) {
                item.title = jsonObj.optString("title");
            }

            if (jsonObj.has("sub_title")) {
                item.subTitle = jsonObj.optString("sub_title");
            }

            if (jsonObj.has("icon_url")) {
                item.iconUrl = jsonObj.optString("icon_url");
            }

            if (jsonObj.has("icon_url_in_chat")) {
                item.iconUrlInChat = jsonObj.optString("icon_url_in_chat");
            }

            if (jsonObj.has("ext_content")) {
                item.extContent = jsonObj.optString("ext_content");
            }

            return item;
        }

        @Override
        public WritableMap toWritableMap() {
            WritableMap map = ReactMapFactory.createMap();
            if (map == null) {
                return null;
            }

            // Absent fields are written as null values rather than being left out.
            map.putString("id", id);
            map.putString("title", title);
            map.putString("subTitle", subTitle);
            map.putString("iconURL", iconUrl);
            map.putString("iconURLInChat", iconUrlInChat);
            map.putString("extContent", extContent);

            return map;
        }
    }
}
