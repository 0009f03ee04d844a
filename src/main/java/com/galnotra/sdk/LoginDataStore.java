/*
 * Stores Java-serializable objects in the private SharedPreferences file "login_data_save". An
 * object is written with ObjectOutputStream, its bytes are turned into an uppercase hex string by
 * bytesToHex, and the string is saved under a key; getObject reads the string, decodes it with
 * hexToBytes and deserializes it. saveLoginResult repeats saveObject with the fixed key
 * LOGIN_RESULT_KEY. Serialization errors are logged or printed rather than thrown.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.LLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class LoginDataStore {
    public static final String LOGIN_RESULT_DETAIL_KEY = "loginResult_detail";
    public static final String LOGIN_RESULT_KEY = "loginResult";
    public static final String PREFS_NAME = "login_data_save";

    /**
     * obj must implement Serializable; otherwise writeObject throws NotSerializableException, an
     * IOException, so the error is logged and nothing is stored.
     */
    public static void saveObject(Context context, String key, Object obj) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            editor.putString(key, bytesToHex(baos.toByteArray()));
            // commit writes to disk before returning; its boolean result is not checked.
            editor.commit();
        } catch (IOException e) {
            LLog.e("", "failed to save obj", e);
        }
    }

    /**
     * Returns null when the key is absent, its value is empty, or reading fails with a stream or
     * class-not-found error. The stored class must still be loadable to deserialize.
     */
    public static Object getObject(Context context,String key) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences.contains(key)) {
                String data = preferences.getString(key, "");
                if (TextUtils.isEmpty(data)) {
                    return null;
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(hexToBytes(data));
                ObjectInputStream ois = new ObjectInputStream(bais);
                return ois.readObject();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (ClassNotFoundException e3) {
            e3.printStackTrace();
        }
        return null;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        if (bytes.length == 0) {
            return "";
        }
        // The capacity is only a starting size; the buffer grows to hold the two characters each
        // byte needs.
        StringBuffer hex = new StringBuffer(bytes.length);
        int i = 0;
        while (i < bytes.length) {
            // Masking with 255 maps a negative byte into 0 to 255, e.g. -1 becomes 255, prints as
            // "ff" and is uppercased to "FF".
            String tmp = Integer.toHexString(bytes[i] & 255);
            if (tmp.length() < 2) {
                // Pads one-digit values so every byte takes two characters, e.g. 10 gives "a",
                // stored as "0A", so {10, -1} encodes to "0AFF".
                hex.append(0);
            }
            hex.append(tmp.toUpperCase());
            i++;
        }
        return hex.toString();
    }

    /**
     * Uppercases and trims first, so lowercase or padded input is accepted. Returns null for an
     * odd length or any non-hex character; for example "0aff" decodes to {10, -1}.
     */
    public static byte[] hexToBytes(String hex) {
        String hex2 = hex.toUpperCase().trim();
        if (hex2.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[(hex2.length() / 2)];
        for (int i = 0; i < hex2.length(); i++) {
            char temp = hex2.charAt(i);
            int a = 0;
            if (temp >= '0' && temp <= '9') {
                a = (0 + temp) - 48;
            } else if (temp >= 'A' && temp <= 'F') {
                // Subtracting 55 maps 'A' (65) to 10 through 'F' (70) to 15, just as 48 maps '0'
                // to 0.
                a = (0 + temp) - 55;
            } else {
                return null;
            }
            int a2 = a * 16;
            // advance to the low nibble of the current pair
            i++;
            char temp2 = hex2.charAt(i);
            if (temp2 >= '0' && temp2 <= '9') {
                a2 += temp2 - '0';
            } else if (temp2 >= 'A' && temp2 <= 'F') {
                // '7' has code 55, so this is the same letter offset as in the high-nibble branch.
                a2 += temp2 - '7';
            } else {
                return null;
            }
            // i now points at the pair's second character, so i / 2 is the pair index: i = 1 gives
            // 0, i = 3 gives 1.
            bytes[i / 2] = (byte) a2;
        }
        return bytes;
    }

    public static void saveLoginResult(Context context, Object loginResult) {
        try {
            // Mode 0 is the same value as Context.MODE_PRIVATE used in saveObject.
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = preferences.edit();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(loginResult);
            editor.putString(LOGIN_RESULT_KEY, bytesToHex(baos.toByteArray()));
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
            LLog.e("", "保存obj失败");
        }
    }
}
