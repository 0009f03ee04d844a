/*
 * Computes MD5 of a file or a byte array and renders it as hex; both paths share md5Digest and
 * hex.
 */
package sh.lilith.lilithchat.lib.downloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests as 32 lower-case hex characters. */
public class HashUtils {
    /** The MD5 of a file's content; null when the file can't be read. */
    public static String computeHash(String path) {
        // Reads in 8 KB blocks so the file is never held whole in memory; a missing file throws
        // FileNotFoundException, an IOException, so it also gives null.
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = md5Digest();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            return hex(digest.digest());
        } catch (IOException e) {
            return null;
        }
    }

    public static String md5(byte[] data) {
        return hex(md5Digest().digest(data));
    }

    private static MessageDigest md5Digest() {
        try {
            // Every Java platform must provide MD5, so the checked exception is rethrown
            // unchecked.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking with 0xF drops the sign bits: (byte) 0xA5 is -91, -91 >> 4 is -6, -6 & 0xF
            // is 10, giving "a", then 0xA5 & 0xF gives "5".
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
