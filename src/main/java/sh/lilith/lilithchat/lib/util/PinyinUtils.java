/*
 * Converts text through one shared Transliterator, built on the first non-null call and reused
 * after that. synchronized keeps threads from building or using it at the same time, and null
 * input gives an empty string.
 */
package sh.lilith.lilithchat.lib.util;

import android.icu.text.Transliterator;

/** Names written in Latin letters: Chinese characters as toneless pinyin (Android's ICU transliterator). */
public class PinyinUtils {
    private static Transliterator transliterator;

    public static synchronized String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator.transliterate(text);
    }
}
