/*
 * Encodes the text as UTF-8 and passes the bytes to HashUtils.md5; sign returns exactly what hash
 * does.
 */
package sh.lilith.lilithchat.lib.util;

import java.nio.charset.StandardCharsets;

import sh.lilith.lilithchat.lib.downloader.HashUtils;

/** Keys and signatures: the lower-case hex MD5 of a string (32 characters). */
public class KeyUtils {
    public static String hash(String text) {
        return HashUtils.md5(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String sign(String text) {
        return hash(text);
    }
}
