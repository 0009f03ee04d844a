/*
 * Reads a key resource down to a bare Base64 string, then uses that string to RSA-encrypt UTF-8
 * text in chunks. loadKeyFromResource's result is meant as the key argument of
 * encryptWithPublicKey. The two methods share no state, and each call builds its own KeyFactory
 * and Cipher.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥工具：从 raw 资源读公钥（Base64 的 X.509 编码，可带 PEM 头尾），用它分段加密（PKCS#1 v1.5），
 * 结果 Base64（不换行）。
 */
public class RsaUtil {

    public static String loadKeyFromResource(Context context, int resId) throws IOException {
        InputStream in = context.getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // PEM-style dashed marker lines go first, then all whitespace including line breaks,
            // so Base64.decode gets only the key body.
            return text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        } finally {
            // The finally block closes the stream even when a read throws.
            in.close();
        }
    }

    public static String encryptWithPublicKey(String data, String key) throws GeneralSecurityException {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] plain = data.getBytes(StandardCharsets.UTF_8);
        // PKCS#1 v1.5 takes at most (key bytes - 11) per block.
        int block = (publicKey.getModulus().bitLength() + 7) / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each chunk gets its own doFinal, which also resets the cipher for the next chunk, and
        // every output block is modulus-sized. Example: a 2048-bit key gives (2048+7)/8 - 11 =
        // 245, so 600 bytes go in as 245, 245 and 110 and come out as 768 bytes. Empty data skips
        // the loop and yields an empty string.
        for (int off = 0; off < plain.length; off += block) {
            byte[] encrypted = cipher.doFinal(plain, off, Math.min(block, plain.length - off));
            out.write(encrypted, 0, encrypted.length);
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
