/*
 * Builds emotion packs from bundled asset files and indexes them so callers can look up an item by
 * pack id and key. loadPacks runs a ThreadHelper task that loads two fixed INI-style configs, then
 * one JSON package for each id listed in an asset index file. Each load goes through loadPack,
 * which opens a reader for the chosen source and hands it to parseEmojiConfig or
 * parseGamePackJson. A parsed pack is kept only if it got an id other than -1 and at least one
 * item; it is then stored both in the id map and in the ordered list. findItem returns null for a
 * pack until that pack's background load has finished.
 */
package sh.lilith.lilithchat.lib.emotion;

import android.content.Context;
import android.os.Environment;
import android.util.JsonReader;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.DensityUtils;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.sdk.LocalizedStrings;
import sh.lilith.lilithchat.sdk.SdkSettings;

public class EmotionManager {

    /**
     * Created lazily with double-checked locking; volatile makes the fully built manager visible
     * to other threads.
     */
    private static volatile EmotionManager instance;
    public static EmotionManager getInstance() {
        if (instance == null) {
            synchronized (EmotionManager.class) {
                if (instance == null) {
                    // Every asset and file access below goes through this context from
                    // LilithChatInternal.getAppContext().
                    instance = new EmotionManager(LilithChatInternal.getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * Matches one or more word characters in square brackets, e.g. "[abc]".
     */
    private static final Pattern BRACKET_PATTERN = Pattern.compile("\\[\\w+\\]");

    /**
     * Keyed by pack id; a later pack with the same id replaces the earlier entry here, while packs
     * keeps both.
     */
    private SparseArray<EmotionPack> packsById;
    /**
     * Successfully loaded packs in load order: the emoji pack, the big pack, then game packs in
     * the order the index lists them.
     */
    private List<EmotionPack> packs;

    private Context context;

    private EmotionManager(Context context) {
        this.context = context;
        packsById = new SparseArray<EmotionPack>();
        packs = new ArrayList<EmotionPack>();
    }

    /**
     * Returns at once and does the loading on a task handed to ThreadHelper.execute. A second call
     * loads every pack again, replacing map entries but appending duplicates to packs.
     */
    public void loadPacks() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // The type chooses the parser and is also passed to EmotionPack as its fallback
                // thumbnail type.
                loadPack(EmotionPack.PackSource.ASSETS, "llh_chat_emotion/0/config.ini", EmotionPack.PackType.EMOJI);
                loadPack(EmotionPack.PackSource.ASSETS, "llh_chat_emotion/1/config.ini", EmotionPack.PackType.BIG);

                // An empty list here, as when the index file is absent, means only the two fixed
                // packs load.
                List<String> game_packs = listGamePackIds();
                for (int i=0;i<game_packs.size();i++) {
                    String pack_id_str = game_packs.get(i);
                    // Each id names a directory under llh_chat_emotion; e.g. id "5" opens
                    // llh_chat_emotion/5/package.json.
                    loadPack(EmotionPack.PackSource.ASSETS, "llh_chat_emotion/" + pack_id_str + "/package.json", EmotionPack.PackType.GAME);
                }
                Logger.info("emotion packs initialized.");
            }
        });
    }

    /**
     * Reads game pack ids, in array order, from llh_chat_emotion/llh_emotion_config.json, which
     * holds a flat JSON array of strings. An I/O failure partway returns whatever ids were read
     * before it.
     */
    private ArrayList<String> listGamePackIds() {
        String [] int_pack_dir;
        ArrayList<String> pack_id_list = new ArrayList<String>();
        try {
            //获取assets目录下的所有文件及目录名
            int_pack_dir = context.getAssets().list("llh_chat_emotion");
            if (int_pack_dir == null) {
                return pack_id_list;
            }
            if (int_pack_dir.length == 0) {
                return pack_id_list;
            }
            // Checks the listing first, so a missing index yields an empty list instead of an
            // exception from open.
            if (Arrays.asList(int_pack_dir).contains("llh_emotion_config.json")) {
                JsonReader reader = new JsonReader(new InputStreamReader(context.getAssets().open("llh_chat_emotion/llh_emotion_config.json")));
                reader.beginArray();
                while (reader.hasNext()) {
                    pack_id_list.add(reader.nextString());
                }
                reader.close();

            } else {
                return pack_id_list;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return pack_id_list;
        }
        return pack_id_list;
    }

    /**
     * Returns null when no pack with that id is loaded yet or the pack has no item with that key.
     */
    public EmotionItem findItem(int pack, String key) {
        EmotionPack p = packsById.get(pack);
        if (p != null) {
            return p.findItem(key);
        }
        return null;
    }

    /**
     * Resolves path against the source's root (asset manager, app files dir or external files dir)
     * and parses it into a new pack. INTERNAL_FILE and EXTERNAL_FILE do nothing when the file is
     * absent, and EXTERNAL_FILE also when external storage is not mounted. Any exception, such as
     * a missing asset or a bad number, is logged and the pack is dropped.
     */
    public void loadPack(EmotionPack.PackSource source, String path, EmotionPack.PackType type) {
        BufferedReader reader = null;
        try {
            switch (source) {
                case ASSETS:
                    reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path)));
                    break;
                case INTERNAL_FILE:
                    File file = new File(context.getFilesDir(), path);
                    if (file.isFile()) {
                        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    }
                    break;
                case EXTERNAL_FILE:
                    File externalDir = context.getExternalFilesDir(null);
                    if (externalDir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        file = new File(externalDir, path);
                        if (file.isFile()) {
                            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                        }
                    }
                    break;
            }

            if (reader != null) {
                // The base path is the directory part with its trailing slash, e.g.
                // "llh_chat_emotion/0/config.ini" gives "llh_chat_emotion/0/". A path without '/'
                // gives "", which EmotionPack turns into "/".
                int s = path.lastIndexOf('/');
                String prefix_path = "";
                prefix_path = s != -1 ? path.substring(0, s + 1) : prefix_path;

                EmotionPack pack = new EmotionPack(source, prefix_path, type);
                if (type == EmotionPack.PackType.GAME) {
                    parseGamePackJson(pack, reader);
                } else {
                    parseEmojiConfig(pack, reader);
                }

                // Rejects packs whose file set no id or produced no items; a game pack whose image
                // and URL arrays differ in length reaches this branch with zero items.
                if (pack.id != -1 && pack.getItemCount() > 0) {
                    packsById.put(pack.id, pack);
                    this.packs.add(pack);
                    Logger.info("added EmotionPack: %d, %d", pack.id, pack.getItemCount());
                } else {
                    Logger.error("failed to initialize EmotionPack: %d, %d", pack.id, pack.getItemCount());
                }
            }

        } catch (Exception e) {
            Logger.error("failed to initialize EmotionPack.");
            e.printStackTrace();
        } finally {
            // Runs after success, rejection and exception alike.
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Parses a line-based config: key=value settings up to a line starting with "===", then one
     * item per label=key line. Blank lines and lines starting with '#' are skipped in both
     * sections.
     */
    private void parseEmojiConfig(EmotionPack pack, BufferedReader reader) throws IOException {
        String line;
        boolean parsing_header = true;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // Only the first "===" line switches sections; later ones split into no parts below
            // and are skipped.
            if (parsing_header && line.startsWith("===")) {
                parsing_header = false;
                continue;
            }
            // Only lines that split into exactly two parts are used: "smile=e001" is kept, while
            // "a=b=c" and "a=" are skipped. Nothing is trimmed around '=', so "config_rows = 3"
            // matches no setting name.
            String[] key_value = line.split("=");
            if (key_value.length != 2) {
                continue;
            }
            // Header values must be decimal integers; any other text throws NumberFormatException,
            // which loadPack catches, and the whole pack is dropped.
            if (parsing_header) {
                if ("config_emotion_pack_id".equals(key_value[0])) {
                    pack.id = Integer.parseInt(key_value[1]);
                } else if ("config_rows".equals(key_value[0])) {
                    pack.rows = Integer.parseInt(key_value[1]);
                } else if ("config_columns".equals(key_value[0])) {
                    pack.columns = Integer.parseInt(key_value[1]);
                } else if ("config_hspacing".equals(key_value[0])) {
                    // Lengths from here on pass through DensityUtils.dpToPx with the context; id,
                    // rows and columns are stored as read.
                    pack.hSpacing = DensityUtils.dpToPx(context, Integer.parseInt(key_value[1]));
                } else if ("config_vspacing".equals(key_value[0])) {
                    pack.vSpacing = DensityUtils.dpToPx(context, Integer.parseInt(key_value[1]));
                } else if ("config_column_width".equals(key_value[0])) {
                    pack.columnWidth = DensityUtils.dpToPx(context, Integer.parseInt(key_value[1]));
                } else if ("config_grid_padding".equals(key_value[0])) {
                    pack.gridPadding = DensityUtils.dpToPx(context, Integer.parseInt(key_value[1]));
                } else if ("config_inset_left".equals(key_value[0])) {
                    pack.insetLeft = DensityUtils.dpToPx(context, Integer.parseInt(key_value[1]));
                } else if ("config_inset_right".equals(key_value[0])) {
                    pack.insetRight = DensityUtils.dpToPx(context, Integer.parseInt(key_value[1]));
                } else if ("config_inset_top".equals(key_value[0])) {
                    pack.insetTop = DensityUtils.dpToPx(context, Integer.parseInt(key_value[1]));
                } else if ("config_inset_bottom".equals(key_value[0])) {
                    pack.insetBottom = DensityUtils.dpToPx(context, Integer.parseInt(key_value[1]));
                } else if ("config_image_height".equals(key_value[0])) {
                    pack.imageHeight = DensityUtils.dpToPx(context, Integer.parseInt(key_value[1]));
                } else if ("config_has_delete_button".equals(key_value[0])) {
                    // Only the value 1 turns a flag on; 0 or any other integer turns it off.
                    pack.hasDeleteButton = Integer.parseInt(key_value[1]) == 1;
                } else if ("config_can_append_to_input_box".equals(key_value[0])) {
                    pack.canAppendToInputBox = Integer.parseInt(key_value[1]) == 1;
                } else if ("config_emotion_thumbnail".equals(key_value[0])) {
                    String key = key_value[1];
                    // The thumbnail has no label and is not added to the items, so findItem never
                    // returns it.
                    EmotionItem thumbnail = new EmotionItem(pack, null, key);
                    pack.setThumbnail(thumbnail);
                }
            } else {
                // Items keep their line order; the left side becomes the label and the right side
                // the lookup key.
                pack.addItem(new EmotionItem(pack, key_value[0], key_value[1]));
            }
        }
    }

    /**
     * Reads the whole JSON object, applies fixed grid settings, then takes the id, name, cover and
     * image lists from the file. When SdkSettings.getServerUrl() gives a non-empty suffix, a field
     * named with that suffix wins over the plain one if it exists.
     */
    private void parseGamePackJson(EmotionPack pack, BufferedReader reader) throws IOException, JSONException {
        String url_suffix = SdkSettings.getInstance().getServerUrl();
        StringBuffer buffer = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines are joined without separators, which JSON parsing does not need.
            buffer.append(line);
        }

        String content = buffer.toString();
        JSONObject json_info = new JSONObject(content);
        // getInt throws when "id" is missing, so loadPack drops the pack.
        pack.id = json_info.getInt("id");
        // Game packs take no layout from the file: always a 2x3 grid with these fixed dp sizes and
        // no delete button.
        pack.rows = 2;
        pack.columns = 3;
        pack.hSpacing = DensityUtils.dpToPx(context, 4.0f);
        pack.vSpacing = DensityUtils.dpToPx(context, 4.0f);
        pack.columnWidth = DensityUtils.dpToPx(context, 72.0f);
        pack.gridPadding = DensityUtils.dpToPx(context, 4.0f);
        pack.insetLeft = DensityUtils.dpToPx(context, 12.0f);
        pack.insetRight = DensityUtils.dpToPx(context, 12.0f);
        pack.insetTop = DensityUtils.dpToPx(context, 20.0f);
        pack.insetBottom = DensityUtils.dpToPx(context, 12.0f);
        pack.imageHeight = DensityUtils.dpToPx(context, 84.0f);
        pack.hasDeleteButton = false;
        pack.canAppendToInputBox = false;


        if (json_info.has("name")) {
            pack.name = json_info.getString("name");
        }
        // E.g. with suffix "eu" and a "cover_eu" field, that value is used; otherwise "cover" is
        // required and its absence throws.
        if (url_suffix != null && url_suffix.length() > 0 && json_info.has("cover_" + url_suffix)) {
            pack.cover = json_info.getString("cover_" + url_suffix);
        } else {
            pack.cover = json_info.getString("cover");
        }
        if (json_info.has("cover_url")) {
            pack.coverUrl = json_info.getString("cover_url");
        }

        if (json_info.has("version")) {
            pack.version = json_info.getInt("version");
        }

        // Built from the name and cover resolved above, so it uses the suffixed cover when one
        // applied.
        EmotionItem thumbnail = new EmotionItem(pack, pack.name, pack.cover, pack.coverUrl);
        pack.setThumbnail(thumbnail);

        String label = null;
        JSONArray cover_strings = null;
        JSONArray cover_urls = null;
        try {
            // Every item of the pack gets this same localized label.
            label = LocalizedStrings.getString("conversation_sub_title_sticker");
            if (url_suffix != null && url_suffix.length() > 0 && json_info.has("images_" + url_suffix)) {
                cover_strings = json_info.getJSONArray("images_" + url_suffix);
            } else {
                cover_strings = json_info.getJSONArray("images");
            }
            if (url_suffix != null && url_suffix.length() > 0 && json_info.has("URLs_" + url_suffix)) {
                cover_urls = json_info.getJSONArray("URLs_" + url_suffix);
            } else {
                cover_urls = json_info.getJSONArray("URLs");
            }
        } catch (JSONException e) {
            // ignored
        }


        // Image names and URLs are paired by index, so items are added only when both arrays are
        // non-empty and of equal length; otherwise none is added.
        if (cover_strings.length() > 0 && cover_urls.length() > 0 && cover_strings.length() ==  cover_urls.length()) {
            for (int i=0; i<cover_strings.length();i++) {
                EmotionItem item = new EmotionItem(pack, label, cover_strings.getString(i), cover_urls.getString(i));
                pack.addItem(item);
            }
        }
    }


}
