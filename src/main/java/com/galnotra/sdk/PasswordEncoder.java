/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits, or null for null
 * input.
 */
package com.galnotra.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * 密码摘要：调用方传入 密码+"PassHandler"，服务器只收到其 MD5（32 位小写十六进制），不收明文。
 */
public class PasswordEncoder {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking gives the unsigned byte value, so each byte yields exactly two digits,
                // e.g. -1 becomes "ff"; Locale.US keeps the digits ASCII.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
