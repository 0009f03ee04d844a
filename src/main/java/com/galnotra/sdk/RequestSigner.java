/*
 * Builds encrypted payloads with RSA public keys read from raw resources. buildSignedPayload
 * encrypts a small JSON of CPU ABI and time, then prefixes a formatted timestamp and a formatted
 * MD5 checksum of timestamp plus ciphertext; loadPublicKey applies it with the ls_pbk key.
 * encryptWithKey picks the debug or release key by the SDK debug flag and caches it in tempKey.
 * Exceptions are caught and turned into empty strings.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.DeviceUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class RequestSigner {
    /**
     * Number of bytes fed to the digest per update in md5Hex.
     */
    public static final long CHUNK_SIZE = 8096;
    /**
     * Filled on first use and then reused, so the key chosen by the debug flag at that moment
     * stays for the rest of the process.
     */
    public static String tempKey = "";

    public static String loadPublicKey(Context context) {
        String str = "";
        try {
            String content = RsaUtil.loadKeyFromResource(context, context.getResources().getIdentifier("ls_pbk", "raw", context.getPackageName()));
            return buildSignedPayload(content);
        } catch (Exception e) {
            return str;
        }
    }

    public static String encryptWithKey(Context context, String content) {
        System.currentTimeMillis();
        try {
            if (TextUtils.isEmpty(tempKey)) {
                tempKey = RsaUtil.loadKeyFromResource(context, context.getResources().getIdentifier(SdkRuntime.getInstance().getAppConfig().isSDKDebug() ? "ls_enc_d" : "ls_enc_r", "raw", context.getPackageName()));
            }
            return RsaUtil.encryptWithPublicKey(content, tempKey);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String buildSignedPayload(String info) {
        try {
            long timestamp = System.currentTimeMillis();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cpu", DeviceUtils.retrieveDeviceAbi());
            params.put("timestamp", String.valueOf(timestamp));
            String timestampString = SignFormatter.formatTimestamp(timestamp);
            String content = RsaUtil.encryptWithPublicKey(mapToJson(params), info);
            // Layout: formatted timestamp, then the formatted checksum of timestamp string plus
            // ciphertext, then the ciphertext itself.
            return timestampString + SignFormatter.formatChecksum(md5Hex((timestampString + content).getBytes())) + content;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Needs at least one entry: for an empty map lastIndexOf returns -1 and substring throws.
     * Entry order follows HashMap iteration, for example {"cpu":"x","timestamp":"1"} or the
     * reverse.
     */
    public static String mapToJson(HashMap<String, String> params) {
        String json = "{";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            json = json + "\"" + ((String) entry.getKey()) + "\":";
            json = json + "\"" + ((String) entry.getValue()) + "\",";
        }
        // Removes the trailing comma left by the loop before closing the brace.
        return json.substring(0, json.lastIndexOf(",")) + "}";
    }

    public static String md5Hex(byte[] bytes) {
        // Null or empty input returns null, while a digest failure returns an empty string.
        if (bytes != null && bytes.length > 0) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                long i = 0;
                while (true) {
                    long j = CHUNK_SIZE;
                    long i2 = i + 1;
                    long start = i * j;
                    // Example: 10000 bytes are fed as bytes 0 to 8095 and then 8096 to 9999; the
                    // third start, 16192, ends the loop.
                    if (start >= ((long) bytes.length)) {
                        break;
                    }
                    messageDigest.update(ByteBuffer.wrap(bytes, (int) start, (int) Math.min(j, ((long) bytes.length) - start)));
                    i = i2;
                }
                return LoginDataStore.bytesToHex(messageDigest.digest());
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return null;
    }
}
