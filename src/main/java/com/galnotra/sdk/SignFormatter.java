/*
 * Two stateless helpers that left-pad with zeros: one pads a number, the other a lower-cased
 * string cut to its last 32 characters.
 */
package com.galnotra.sdk;

import java.util.Locale;

/**
 * Fixed-width parts of the signed payload (timestamp + checksum + cipher), so the receiver can
 * split it: a 13-digit millisecond timestamp and a 32-character lower-case checksum.
 */
public class SignFormatter {

    public static String formatTimestamp(long timestamp) {
        // For example, 42 gives 0000000000042, while a number longer than 13 digits is printed in
        // full.
        return String.format(Locale.US, "%013d", timestamp);
    }

    public static String formatChecksum(String checksum) {
        String value = checksum == null ? "" : checksum.toLowerCase(Locale.US);
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < 32) {
            sb.insert(0, '0');
        }
        // For example, "ABC" becomes 29 zeros followed by abc, a 40-character input keeps its last
        // 32, and null gives 32 zeros.
        return sb.substring(sb.length() - 32);
    }
}
