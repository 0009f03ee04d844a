/*
 * Each byte becomes exactly two characters, so the output is always twice the input length.
 */
package com.galnotra.sdk.logalihelper;

/**
 * Hex helpers for digests.
 */
public class HexUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, in order.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte into 0..255, so the shift picks the right high nibble.
            // For example, byte -1 becomes 255, which gives "FF".
            int b = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[b >>> 4];
            // The low nibble comes second. For example, byte 10 gives "0" then "A".
            chars[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return new String(chars);
    }
}
