/*
 * Holds one emotion entry: the pack it belongs to, a display label, the key that
 * EmotionPack.findItem matches, an optional URL, and an icon bitmap that no constructor sets.
 */
package sh.lilith.lilithchat.lib.emotion;

import android.graphics.Bitmap;

public class EmotionItem {

    EmotionPack pack;
    String label;
    String key;
    String url;

    Bitmap icon;

    EmotionItem() {
        this(null, null, null);
    }

    EmotionItem(EmotionPack pack, String label, String key) {
        this(pack, label, key, null);
    }

    EmotionItem(EmotionPack pack, String label, String key, String url) {
        this.pack = pack;
        this.label = label;
        this.key = key;
        this.url = url;
    }

    public String getLabel() {
        return label;
    }
}
