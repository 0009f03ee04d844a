/*
 * Turns log payloads into transport strings: a HashMap into JSON text, bytes into single-line
 * Base64, and a byte array into an MD5 hex digest.
 */
package com.galnotra.sdk.logalihelper;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * JSON, Base64 and MD5 helpers for log payloads.
 */
public class Base64Encoder {
    private static final long CHUNK_SIZE = 8096;

    /**
     * Any exception during conversion returns "" instead of throwing.
     */
    public static String toJsonString(HashMap params) {
        String jsonString = "";
        try {
            return new JSONObject(params).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return jsonString;
        }
    }

    /**
     * Standard Base64 on one line (no wrapping).
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Null or empty input returns null, and a failure returns "". The digest is fed in 8096-byte
     * slices, so 20000 bytes go in as 8096, 8096 and 3808. It is converted to hex by
     * HexUtils.bytesToHex.
     */
    public static String md5Hex(byte[] fileData) {
        if (fileData == null || fileData.length <= 0) {
            return null;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int i = 0;
            while (((long) i) * 8096 < ((long) fileData.length)) {
                md5.update(ByteBuffer.wrap(fileData, i * 8096, (int) Math.min(8096, ((long) fileData.length) - (((long) i) * 8096))));
                i++;
            }
            return HexUtils.bytesToHex(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
