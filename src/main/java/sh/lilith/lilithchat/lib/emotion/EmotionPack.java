/*
 * Holds one pack's layout settings, metadata and ordered item list, which EmotionManager's parsers
 * fill through the public fields, addItem and setThumbnail. findItem scans the items in order by
 * key. copy, also used by clone, makes a shallow clone with its own item list and its own
 * thumbnail object, so adding items to a copy leaves the original's list unchanged while the item
 * objects stay shared.
 */
package sh.lilith.lilithchat.lib.emotion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class EmotionPack implements Cloneable{

    public static enum PackSource {
        ASSETS,
        INTERNAL_FILE,
        EXTERNAL_FILE
    }

    public static enum PackType {
        EMOJI,
        BIG,
        GAME
    }

    private PackSource source;
    private String basePath;

    /**
     * -1 marks a pack whose file never set an id; EmotionManager does not register such a pack.
     */
    public int id = -1;
    public String name;
    public int rows;
    public int columns;
    public int hSpacing;
    public int vSpacing;
    public int columnWidth;
    public int gridPadding;
    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public int insetBottom;
    /**
     * Stays WRAP_CONTENT unless the config sets config_image_height or the pack is a game pack.
     */
    public int imageHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
    public boolean hasDeleteButton;
    public boolean canAppendToInputBox;
    public String cover;
    public String coverUrl;
    public int version;


    private EmotionItem thumbnail;
    private PackType fallbackThumbnail;

    private List<EmotionItem> items;

    private BitmapFactory.Options decodeOptions;

    @Override
    public Object clone() {
        return copy();
    }

    public EmotionPack(PackSource source, String basePath, PackType fallbackThumbnail) {
        this.items = new ArrayList<EmotionItem>();
        this.source = source;
        this.fallbackThumbnail = fallbackThumbnail;

        // Ensures basePath ends with '/', e.g. "a/b" becomes "a/b/" and "" becomes "/".
        if (basePath.endsWith("/")) {
            this.basePath = basePath;
        } else {
            this.basePath = basePath + "/";
        }

        initDecodeOptions();
    }

    /**
     * RGB_565 stores two bytes per pixel and has no alpha; inInputShareable is set only below API
     * 17.
     */
    private void initDecodeOptions() {
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inPurgeable = false;
        decodeOptions.inInputShareable = (Build.VERSION.SDK_INT < 17);

    }

    public void setThumbnail(EmotionItem item) {
        thumbnail = item;
    }

    public void addItem(EmotionItem item) {
        items.add(item);
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the first item whose key equals key, or null for a null or empty key or when none
     * matches.
     */
    public EmotionItem findItem(String key) {
        if (!TextUtils.isEmpty(key)) {
            for (EmotionItem item : items) {
                if (item.key.equals(key)) {
                    return item;
                }
            }
        }
        return null;
    }

    public EmotionPack copy() {
        EmotionPack pack = null;
        try {
            pack = (EmotionPack) super.clone();
            pack.source = source;

            // A fresh thumbnail object with label, key, icon and pack copied, so later edits to
            // one pack's thumbnail fields leave the other's alone.
            pack.thumbnail = new EmotionItem();
            pack.thumbnail.label = thumbnail.label;
            pack.thumbnail.key = thumbnail.key;
            pack.thumbnail.icon = thumbnail.icon;
            pack.thumbnail.pack = thumbnail.pack;

            // Gives the copy its own decode options object.
            pack.initDecodeOptions();

            // A new list holding the same EmotionItem objects, whose pack field still points to
            // the original pack.
            pack.items = new ArrayList<EmotionItem>();
            pack.items.addAll(items);

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return pack;
    }
}
