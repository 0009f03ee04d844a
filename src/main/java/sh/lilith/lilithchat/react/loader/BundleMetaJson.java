/*
 * Loads meta.json text into a JSONObject and writes one back as UTF-8; reads return null for a
 * missing file, a read error or bad JSON, while writes report success as a boolean.
 */
package sh.lilith.lilithchat.react.loader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes a bundle's meta.json. Reads give null when the file is missing or not JSON.
 */
class BundleMetaJson {

    static JSONObject readFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Buffers the whole stream before decoding it as UTF-8, so a multi-byte character split across
     * two 4096-byte reads still decodes correctly. An IOException goes to the caller and only a
     * parse failure becomes null; the caller closes the stream.
     */
    static JSONObject readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        try {
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Replaces the file's whole content; an IOException is printed and turned into false, and
     * try-with-resources closes the stream either way.
     */
    static boolean writeFile(JSONObject meta, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    static boolean write(JSONObject meta, File file) {
        // Same result as writeFile, with the same arguments.
        return writeFile(meta, file);
    }
}
